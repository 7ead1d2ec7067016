/*
 * 2 flips the reversed up/down keys, 3 opens the EMBY (true) or custom sources again.
 */
package e;

import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * Chooses its action by kind. Kind 3 selects a source page using value; any other kind stores the
 * negation of value as reverse_updown and redraws menu section 6.
 */
public final class ToggleAction implements Runnable {
    public final MainActivity activity;
    public final boolean value;
    public final int kind;

    public ToggleAction(MainActivity activity, boolean value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            activity.selectEmbySource(value);
            return;
        }
        // Storing !value flips the setting when value holds the state currently shown.
        activity.settings.prefs.edit().putBoolean("reverse_updown", !value).apply();
        activity.showMenuSection(true, 6);
    }
}
