package com.talvavel.tv.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer backend;

    @After
    public void stop() {
        if (backend != null) backend.stop(0);
    }

    @Test
    public void newerAndroidGetsOnlyTheOtherVersionNotice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.unsupportedOs);
        TextView message = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(message.getText().toString().contains("Android 6.0"));
    }

    @Test
    public void startsWithTabsAndShowsTheAuthCodeWhileUnauthorized() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/status", exchange -> {
            byte[] body = "{\"license\":{\"authorized\":false,\"reason\":\"\u8bbe\u5907\u672a\u767b\u8bb0\"},\"welcome\":\"\u4f60\u597d|\u6b22\u8fce\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("tv3_network", Context.MODE_PRIVATE).edit()
                .putString("statusUrl", "http://127.0.0.1:" + backend.getAddress().getPort() + "/status").commit();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "5.1.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertFalse(activity.unsupportedOs);
        assertEquals(5, activity.tabButtons.size());
        assertEquals("E\nM\nB\nY", activity.tabButtons.get(2).getText().toString());
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        for (int i = 0; i < 100 && activity.config == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(activity.config.authorized);
        assertEquals(View.VISIBLE, activity.authCodeView.getVisibility());
        assertTrue(activity.authCodeView.getText().toString().contains(activity.config.deviceCode));
        assertEquals("\u4f60\u597d", activity.splashView.titleView.getText().toString());
        assertEquals("\u8bbe\u5907\u672a\u767b\u8bb0", activity.currentPage.rows.get(0).title);
        controller.pause().stop().destroy();
    }
}
