/*
 * Ties the settings panel, the source bar and the channel logos to the main screen and, once the
 * startup has made it, to the image loader.
 */
package e;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class PanelCallbacks {
    public final MainActivity activity;
    public PosterCache imageLoader;

    public PanelCallbacks(MainActivity activity) {
        this.activity = activity;
    }
}
