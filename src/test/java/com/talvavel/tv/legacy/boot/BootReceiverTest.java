/*
 * Robolectric test of the boot broadcast: a boot opens MainActivity marked as coming from boot,
 * and after the stored auto_start preference is set to false the next boot opens nothing. The
 * first half relies on there being no stored preference, so auto-start counts as on by default.
 */
package com.talvavel.tv.legacy.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.talvavel.tv.legacy.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootOpensTheScreenOnlyWhileAutoStartIsOn() {
        // The SDK level is pinned to 22 so the receiver runs its code path for that API level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper delivers the broadcast before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.talvavel.tv.legacy.FROM_BOOT", false));

        // commit() writes synchronously, so the next broadcast already sees auto_start off.
        app.getSharedPreferences("tv4_state", Context.MODE_PRIVATE).edit().putBoolean("auto_start", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is queued, because the first launch was already taken by getNextStartedActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
