/*
 * Checks MainActivity start-up under Robolectric. At the runner's default SDK level the activity
 * sets unsupportedOs and shows only a notice that mentions Android 6.0. With SDK_INT forced to 22
 * it builds five tabs and the splash, loads the config from the backend set in tv3_network, and,
 * because that device is refused, shows the auth code.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void newerAndroidGetsOnlyTheOtherVersionNotice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.unsupportedOs);
        // The notice text is the first child of the first child of the content view.
        TextView message = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(message.getText().toString().contains("Android 6.0"));
    }

    @Test
    public void startsWithTabsAndShowsTheAuthCodeWhileUnauthorized() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("tv3_network", Context.MODE_PRIVATE).edit()
                .putString("statusUrl", StandIns.backend() + "/status").commit();
        // The version fields are overwritten before the activity is built, so it reads SDK 22 and
        // release 5.1.1 when it is created.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "5.1.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertFalse(activity.unsupportedOs);
        assertEquals(5, activity.tabButtons.size());
        // The third tab's label is stacked one letter per line.
        assertEquals("E\nM\nB\nY", activity.tabButtons.get(2).getText().toString());
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        // The config arrives asynchronously, so the main looper is idled and the thread sleeps, up
        // to 100 × 50 ms = 5 s, until it is set.
        for (int i = 0; i < 100 && activity.config == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(activity.config.authorized);
        assertEquals(View.VISIBLE, activity.authCodeView.getVisibility());
        // The auth code view shows the deviceCode from the loaded config.
        assertTrue(activity.authCodeView.getText().toString().contains(activity.config.deviceCode));
        assertEquals("\u672c\u673a\u66ff\u8eab\u540e\u53f0", activity.splashView.subtitleView.getText().toString());
        // While unauthorized, the first row of the current page carries the expected notice text.
        assertTrue(activity.currentPage.rows.get(0).title.contains("\u672a\u83b7\u6388\u6743"));
        controller.pause().stop().destroy();
    }
}
