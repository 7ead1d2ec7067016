/*
 * An aspect-ratio entry of the settings menu applies its mode.
 */
package e;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class TextAction implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final int kind;

    public TextAction(MainActivity activity, String text, int kind) {
        this.activity = activity;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity.applyAspectRatio(activity, text);
    }
}
