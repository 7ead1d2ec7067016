/*
 * This box's identity towards the backend: a random id kept in preferences and the short
 * authorization code derived from it that the user reads to an administrator.
 */
package h;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo {
    public final String id;
    public final String code;

    public DeviceInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tv3_device", Context.MODE_PRIVATE);
        String stored = prefs.getString("id", "");
        if (stored.length() == 0) {
            stored = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", stored).commit();
        }
        id = stored;
        code = stored.substring(0, 8).toUpperCase(Locale.US);
    }
}
