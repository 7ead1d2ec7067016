package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvavel.tv.legacy.notice.NoticeView;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command's host, run by stubs/start.sh: Robolectric stands in for an Android 5.1 TV box
 * (SDK_INT 22). It points the app's backend setting at -Dbackend, boots the real MainActivity,
 * sends the remote keys of -Dkeys (UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, INFO, PLAY, 0-9, and
 * TYPE=text into the focused field, where {emby} and {webdav}
 * stand for -Demby and -Dwebdav), lets
 * the looper and clock run with real time, and after each step prints the texts on screen, the
 * latest toast and the activities started since the step before, and the focused view, and writes
 * target/screens/NN-step.png. Left out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int step;
    private int toasts;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("tv3_network", Context.MODE_PRIVATE).edit()
                .putString("statusUrl", System.getProperty("backend", "")).commit();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "5.1.1");
        // A remote-driven box is never in touch mode.
        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry").getMethod("getInstrumentation")
                .invoke(null)).setInTouchMode(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        // Robolectric has no video decoder: the player's states run on every source while the
        // picture stays black, and the surface exists once the window is shown, as on a box.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        show(activity, "start", Long.getLong("startMs", 4000L));
        for (String key : System.getProperty("keys", "").split(",")) {
            key = key.trim();
            if (key.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (key.startsWith("TYPE=")) {
                // Text typed into the focused field, as with a remote's on-screen keyboard.
                View field = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView().findFocus();
                if (field instanceof TextView) ((TextView) field).append(key.substring(5).replace("{emby}", System.getProperty("emby", "")).replace("{webdav}", System.getProperty("webdav", "")));
                show(activity, "TYPE", Long.getLong("stepMs", 1500L));
                continue;
            }
            int code = code(key);
            View target = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
            long now = SystemClock.uptimeMillis();
            Object window = target.getViewRootImpl();
            if (dialog != null && dialog.isShowing() && !target.hasWindowFocus()) {
                // A dialog that opens takes the window focus, as on a device.
                window.getClass().getMethod("windowFocusChanged", boolean.class).invoke(window, true);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // Through the window's ViewRootImpl, as a remote's key arrives, so D-pad keys move
                // the focus.
                Object root = target.getViewRootImpl();
                root.getClass().getMethod("dispatchInputEvent", InputEvent.class).invoke(root, new KeyEvent(now, now, action, code, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(activity, key, Long.getLong("stepMs", 1500L));
        }
        controller.pause().stop().destroy();
    }

    private static int code(String key) {
        switch (key.toUpperCase()) {
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "BACK": return KeyEvent.KEYCODE_BACK;
            case "MENU": return KeyEvent.KEYCODE_MENU;
            case "INFO": return KeyEvent.KEYCODE_INFO;
            case "PLAY": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            default:
                if (key.length() == 1 && Character.isDigit(key.charAt(0))) return KeyEvent.KEYCODE_0 + key.charAt(0) - '0';
                throw new IllegalArgumentException("unknown key " + key);
        }
    }

    private void show(MainActivity activity, String name, long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("== " + (++step) + " " + name + " ==\n");
        texts(root, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.shownToastCount() > toasts) out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            out.append("  [activity] ").append(started.getAction()).append(' ').append(started.getData()).append(' ').append(started.getType()).append('\n');
        }
        View focus = (dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root).findFocus();
        out.append("focus: ").append(focus == null ? "none" : focus instanceof TextView ? "\"" + ((TextView) focus).getText().toString().replace("\n", "") + "\""
                : focus.getClass().getSimpleName() + (focus.getContentDescription() == null ? "" : " " + focus.getContentDescription())).append('\n');
        System.out.print(out);
        screenshot(root, String.format("%02d-%s", step, name));
        if (dialog != null && dialog.isShowing()) screenshot(dialog.getWindow().getDecorView(), String.format("%02d-%s-dialog", step, name));
    }

    private static void screenshot(View root, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof NoticeView && ((NoticeView) view).message() != null) {
            out.append("  [notice] ").append(((NoticeView) view).message().text.replace("\n", " / ")).append('\n');
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
