/*
 * Buffering start and end and the first video frame of one TvPlayer token.
 */
package playback;

import android.media.MediaPlayer;

import com.talvavel.tv.legacy.media.TvPlayer;

public final class PlayerInfoListener implements MediaPlayer.OnInfoListener {
    public final TvPlayer player;
    public final int token;
    public final MediaPlayer decoder;

    public PlayerInfoListener(TvPlayer player, int token, MediaPlayer decoder) {
        this.player = player;
        this.token = token;
        this.decoder = decoder;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // A stale generation ignores all info. The method returns false here and at the end, so
        // every event is passed on as not handled.
        if (!player.generationCounter.isCurrent(token)) return false;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // The buffering flag and the status text switch together, and they are cleared again
            // on MEDIA_INFO_BUFFERING_END.
            player.buffering = true;
            player.listener.state("正在缓冲…");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            player.buffering = false;
            player.listener.state("正在播放");
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // The first rendered frame is where a video size becomes known, so the size is read
            // again here.
            player.refreshVideoSize();
        }
        return false;
    }
}
