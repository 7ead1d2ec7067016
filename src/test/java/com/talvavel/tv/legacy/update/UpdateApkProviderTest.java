/*
 * Registers UpdateApkProvider under its authority, writes a three-byte file with an update-style
 * name into the provider's directory, and queries it through the ContentResolver, where column 0
 * gives the display name and column 1 the size in bytes. A second file in the same directory under
 * another name yields a null cursor.
 */
package com.talvavel.tv.legacy.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    @Test
    public void servesOnlyWellNamedUpdatesThroughItsAuthority() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without this registration, resolver queries under this authority reach no provider.
        Robolectric.setupContentProvider(UpdateApkProvider.class, "com.talvavel.tv.legacy.tv4updates");
        File dir = UpdateApkProvider.directory(context);
        dir.mkdirs();
        File apk = new File(dir, "tv4-7-0123456789ab.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {1, 2, 3});
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = UpdateApkProvider.uri(context, apk);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("tv4-7-0123456789ab.apk", cursor.getString(0));
            assertEquals(3L, cursor.getLong(1));
        }
        File other = new File(dir, "other.apk");
        other.createNewFile();
        // Same directory, different name, so only the name decides the null result.
        assertNull(resolver.query(UpdateApkProvider.uri(context, other), null, null, null, null));
    }
}
