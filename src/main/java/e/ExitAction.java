/*
 * The exit confirmation: 1 from live playback, 2 from browsing. Stopping first saves progress.
 */
package e;

import android.content.DialogInterface;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class ExitAction implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ExitAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) activity.stopPlayback();
        activity.finish();
    }
}
