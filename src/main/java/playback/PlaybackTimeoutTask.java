/*
 * Fires 30 s after a decoder of one TvPlayer token was started; still unprepared, it fails.
 */
package playback;

import com.talvavel.tv.legacy.media.TvPlayer;

public final class PlaybackTimeoutTask implements Runnable {
    public final TvPlayer player;
    public final int token;
    public final int kind;

    public PlaybackTimeoutTask(TvPlayer player, int token, int kind) {
        this.player = player;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!player.prepared) player.handleError("连接超时，请尝试其他线路", token);
    }
}
