/*
 * Buttons of the player bar and the unsupported-OS screen: 0 exit, 1 previous, 2 next, 3 more,
 * 4 back to the catalog, 5 pause or play.
 */
package e;

import android.view.View;

import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * The kind is fixed at construction and picks one of the branches below; any value other than 0 to
 * 4 falls to the default branch, so 5 and every unlisted number toggle playback.
 */
public final class ClickAction implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ClickAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                break;
            case 1:
                // Previous and next differ only in the step they pass to switchRelative, -1 or +1,
                // so both buttons share one stepping path.
                activity.switchRelative(-1);
                break;
            case 2:
                activity.switchRelative(1);
                break;
            case 3:
                activity.showSettingsMenu();
                break;
            case 4:
                activity.stopPlayback();
                break;
            // This is the only branch that touches the player directly; after toggling it,
            // showControls is called so the bar appears following the press.
            default:
                activity.player.toggle();
                activity.showControls();
                break;
        }
    }
}
