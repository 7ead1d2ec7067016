/*
 * The decoder of one TvPlayer token reached the end of its stream.
 */
package playback;

import android.media.MediaPlayer;

import com.talvavel.tv.legacy.media.TvPlayer;

/**
 * Checks both the token and the decoder identity, so a decoder that was released or replaced
 * cannot end the current playback.
 */
public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final TvPlayer player;
    public final int token;
    public final MediaPlayer decoder;

    public PlayerCompletionListener(TvPlayer player, int token, MediaPlayer decoder) {
        this.player = player;
        this.token = token;
        this.decoder = decoder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the TvPlayer's current decoder of the current generation reports the end.
        if (player.generationCounter.isCurrent(token) && player.player == decoder) player.listener.ended();
    }
}
