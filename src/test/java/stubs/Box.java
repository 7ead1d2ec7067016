package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.talvavel.tv.legacy.ui.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * An Android 5.1 box (SDK_INT 22) running the app against the backend stand-in: the setting points
 * at it, the video surface exists, and Robolectric's media player plays any source.
 */
public final class Box {
    private Box() {
    }

    public static ActivityController<MainActivity> start() throws Exception {
        String base = StandIns.backend();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("tv3_network", Context.MODE_PRIVATE).edit().putString("statusUrl", base + "/status").commit();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.config != null);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return controller;
    }

    /**
     * Lets the main looper and the clock run with real time until the condition holds (10 s at most).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A request to a stand-in as this device, with its X-Device-Id.
     */
    public static Response call(MainActivity activity, Request.Builder request) throws Exception {
        return activity.session.httpClient.newCall(request.header("X-Device-Id", activity.session.deviceInfo.id).build()).execute();
    }

    /**
     * The playlist that the media proxy serves for what the player is playing, as the player reads it.
     */
    public static String servedPlaylist(MainActivity activity) throws Exception {
        String local = activity.player.proxy.localUrl(activity.player.proxy.session.mainPath);
        try (Response playlist = activity.session.httpClient.newCall(new Request.Builder().url(local).build()).execute()) {
            return playlist.body().string();
        }
    }
}
