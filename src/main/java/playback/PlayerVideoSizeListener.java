/*
 * A video size change of one TvPlayer token.
 */
package playback;

import android.media.MediaPlayer;

import com.talvavel.tv.legacy.media.TvPlayer;

public final class PlayerVideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final TvPlayer player;
    public final int token;
    public final MediaPlayer decoder;

    public PlayerVideoSizeListener(TvPlayer player, int token, MediaPlayer decoder) {
        this.player = player;
        this.token = token;
        this.decoder = decoder;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // MediaPlayer reports 0×0 while the size is unknown or there is no video, so only positive
        // sizes reach the listener.
        if (player.generationCounter.isCurrent(token) && width > 0 && height > 0) player.listener.videoSize(width, height);
    }
}
