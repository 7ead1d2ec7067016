/*
 * A decoder error of one TvPlayer token becomes the player's error.
 */
package playback;

import android.media.MediaPlayer;

import com.talvavel.tv.legacy.media.TvPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final TvPlayer player;
    public final int token;
    public final MediaPlayer decoder;

    public PlayerErrorListener(TvPlayer player, int token, MediaPlayer decoder) {
        this.player = player;
        this.token = token;
        this.decoder = decoder;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The codes what and extra go into the shown message. Returning true marks the error as
        // handled, so MediaPlayer does not go on to call the completion listener.
        player.handleError("播放失败（" + what + "/" + extra + "），请尝试其他线路", token);
        return true;
    }
}
