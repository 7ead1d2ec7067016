/*
 * Buffering start and end (701, 702) and the first video frame (3) of one TvPlayer token.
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
        if (!player.generationCounter.isCurrent(token)) return false;
        if (what == 701) {
            player.buffering = true;
            player.listener.state("正在缓冲…");
        } else if (what == 702) {
            player.buffering = false;
            player.listener.state("正在播放");
        } else if (what == 3) {
            player.refreshVideoSize();
        }
        return false;
    }
}
