/*
 * A text-size button of the skin dialog: 0 标准, 1 大字, 2 特大.
 */
package e;

import android.app.Dialog;
import android.view.View;

import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * Saves the chosen mode as text_size, closes the dialog, then asks the activity to apply its
 * display settings.
 */
public final class TextScaleAction implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;
    public final Dialog dialog;

    public TextScaleAction(MainActivity activity, int mode, Dialog dialog) {
        this.activity = activity;
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // apply() writes to disk later but updates the in-memory preferences at once, so
        // applyDisplaySettings already sees the new mode.
        activity.settings.prefs.edit().putInt("text_size", mode).apply();
        dialog.dismiss();
        activity.applyDisplaySettings();
    }
}
