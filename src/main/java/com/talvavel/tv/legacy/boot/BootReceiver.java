/*
 * Reopens MainActivity after the device finishes booting, marked with a FROM_BOOT extra. It does
 * nothing when VersionGate rejects the SDK level, the broadcast is not boot-completed, or
 * auto_start in tv4_state is false, which it defaults to true when unset.
 */
package com.talvavel.tv.legacy.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import b.VersionGate;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VersionGate.isSupported(Build.VERSION.SDK_INT)) return;
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!context.getSharedPreferences("tv4_state", Context.MODE_PRIVATE).getBoolean("auto_start", true)) return;
        Intent open = new Intent(context, MainActivity.class);
        // A receiver context has no activity task, so NEW_TASK is needed, and CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("com.talvavel.tv.legacy.FROM_BOOT", true);
        try {
            context.startActivity(open);
        } catch (RuntimeException ex) {
            Log.w("TV4Boot", "Unable to open app: " + ex.getClass().getSimpleName());
        }
    }
}
