/*
 * The decoder of one TvPlayer token is prepared: resume, start and tell the listener.
 */
package playback;

import android.media.MediaPlayer;

import com.talvavel.tv.legacy.media.TvPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final TvPlayer player;
    public final int token;
    public final MediaPlayer decoder;

    public PlayerPreparedListener(TvPlayer player, int token, MediaPlayer decoder) {
        this.player = player;
        this.token = token;
        this.decoder = decoder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare from an older generation or from a decoder no longer installed is dropped.
        if (!player.generationCounter.isCurrent(token) || player.player != decoder) return;
        // The 30-second PlaybackTimeoutTask is cancelled so it cannot fail a stream that did get
        // ready.
        if (player.timeoutTask != null) player.handler.removeCallbacks(player.timeoutTask);
        player.prepared = true;
        // The saved position is a long and seekTo takes an int, so it is clamped to
        // Integer.MAX_VALUE.
        if (player.resumePosition > 0) decoder.seekTo((int) Math.min(Integer.MAX_VALUE, player.resumePosition));
        // Without a play request the decoder stays prepared but paused at the resume position.
        if (player.playRequested) decoder.start();
        player.listener.state("正在播放");
        player.listener.ready();
        player.refreshVideoSize();
    }
}
