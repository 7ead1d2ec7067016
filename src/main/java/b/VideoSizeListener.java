/*
 * Hands a video size that the media proxy learns from a playlist to the player's listener, on the
 * player's thread.
 */
package b;

import com.talvavel.tv.legacy.media.TvPlayer;

public final class VideoSizeListener {
    public final TvPlayer player;
    public final TvPlayer.Listener listener;

    public VideoSizeListener(TvPlayer player, TvPlayer.Listener listener) {
        this.player = player;
        this.listener = listener;
    }

    public void report(final int width, final int height) {
        player.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!player.closed) listener.videoSize(width, height);
            }
        });
    }
}
