/*
 * Keeps a push stream to the backend open while the screen runs and the authorization grants a
 * push URL, reconnecting with a growing delay. Each message line is JSON: "popup" shows a notice,
 * any other type makes the app load its config again.
 */
package d;

import android.os.Handler;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.notice.NoticeMessage;
import com.talvavel.tv.legacy.ui.MainActivity;

import org.json.JSONObject;

import r.PushSocket;

public final class PushClient {
    public final MainActivity activity;
    public final Handler handler = new Handler();
    public final Runnable reconnectTask = this::connect;
    public Models.Config config;
    public String url = "";
    public int generation;
    public int attempts;
    public boolean active;
    public PushSocket socket;

    public PushClient(MainActivity activity) {
        this.activity = activity;
    }

    public void connect() {
        if (!active || url.length() == 0 || socket != null) return;
        socket = new PushSocket(this, generation, activity.session.httpClient, url);
        activity.workExecutor.execute(socket);
    }

    public void onMessage(int from, JSONObject message) {
        if (from != generation || !active) return;
        attempts = 0;
        if ("popup".equals(message.optString("type"))) {
            NoticeMessage notice = NoticeMessage.parse(message.optJSONObject("notice"), config == null ? null : config.noticeSettings, false);
            if (notice != null) activity.noticeController.popup(notice);
        } else {
            activity.refreshAuthorization(false);
        }
    }

    public void onClosed(int from) {
        if (from != generation) return;
        socket = null;
        if (!active) return;
        attempts++;
        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, Math.min(60000L, 2000L << Math.min(attempts, 5)));
    }
}
