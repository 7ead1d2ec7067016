/*
 * Self-update: reads the "update" entry of the status document (versionCode, url, size, sha256),
 * and when it is newer than this build downloads the package with VerifiedDownload into
 * UpdateApkProvider's folder and opens the system installer on it. Checks run 8 s after the
 * screen starts and then every six hours, or when the user asks.
 */
package com.talvavel.tv.legacy.update;

import android.content.Intent;
import android.os.Handler;

import c.ServerSession;

import com.talvavel.tv.legacy.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class Updater {
    public final MainActivity activity;
    public final ServerSession session;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler();
    public final Runnable checkTask = () -> check(false);
    public volatile boolean destroyed;
    public boolean running;

    public Updater(MainActivity activity, ServerSession session) {
        this.activity = activity;
        this.session = session;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(checkTask);
    }

    public void check(boolean manual) {
        if (destroyed) return;
        handler.removeCallbacks(checkTask);
        executor.execute(() -> {
            String message;
            try {
                message = download();
            } catch (Exception failure) {
                message = "\u66f4\u65b0\u5931\u8d25\uff1a" + MainActivity.errorMessage(failure);
            }
            String result = message;
            handler.post(() -> {
                if (destroyed) return;
                if (manual && result != null) activity.showToast(result);
                if (running) handler.postDelayed(checkTask, 6 * 3600 * 1000L);
            });
        });
    }

    /**
     * Returns a message for the user, or null once the installer was opened.
     */
    public final String download() throws Exception {
        JSONObject update = session.executeJson(new Request.Builder().url(session.statusUrl).build(), true).optJSONObject("update");
        int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        if (update == null || update.optInt("versionCode", 0) <= installed) return "\u5df2\u662f\u6700\u65b0\u7248\u672c";
        String url = update.optString("url", "");
        String sha256 = update.optString("sha256", "").toLowerCase(java.util.Locale.US);
        session.apiEntries.check(url);
        if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("\u5b89\u88c5\u5305\u6458\u8981\u65e0\u6548");
        File directory = UpdateApkProvider.directory(activity);
        directory.mkdirs();
        // The provider serves only names of the form tv4-<version>-<digest prefix>.apk.
        File apk = new File(directory, "tv4-" + update.optInt("versionCode") + "-" + sha256.substring(0, 12) + ".apk");
        try (Response response = session.execute(new Request.Builder().url(url).build(), false);
             OutputStream out = new FileOutputStream(apk)) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("http " + response.code());
            VerifiedDownload.copy(response.body().byteStream(), out, update.optLong("size", 0L), sha256,
                    () -> destroyed, (received, total) -> { });
        } catch (Exception failure) {
            apk.delete();
            throw failure;
        }
        handler.post(() -> {
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateApkProvider.uri(activity, apk), UpdateApkProvider.MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
        });
        return null;
    }
}
