/*
 * Checks AppUtils, DateFormatter and DeviceInfo helpers under Robolectric: text emptiness, size
 * and time formatting, folder layout and recursive delete, file names from paths and URLs, and the
 * device id when phone permissions are denied.
 */
package com.melvera.redkangaroo.family.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void aReplyBodyIsUsableOnlyWithText() {
        assertFalse(AppUtils.isNotEmpty(null));
        assertFalse(AppUtils.isNotEmpty(""));
        // Whitespace alone counts as empty.
        assertFalse(AppUtils.isNotEmpty(" \n"));
        assertTrue(AppUtils.isNotEmpty("{\"code\":1}"));
    }

    @Test
    public void sizesAndTimesAreWrittenForReading() {
        assertEquals("1023B", AppUtils.formatSize(1023));
        // Units step by 1024: 1023 stays in bytes, while 1536 / 1024 = 1.5 is shown with two
        // decimals.
        assertEquals("1.50KB", AppUtils.formatSize(1536));
        assertEquals("5.00MB", AppUtils.formatSize(5 * 1024 * 1024));
        assertEquals("2.00GB", AppUtils.formatSize(2L * 1024 * 1024 * 1024));

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        // reset follows every change of the default zone so that the next format uses it, and the
        // old zone is put back at the end for other tests.
        DateFormatter.reset();
        // 2024-01-05 01:30 UTC
        long t = 1704418200000L;
        // 01:30 UTC plus eight hours gives 09:30 on the same day.
        assertEquals("2024-01-05 09:30", DateFormatter.formatTime(t));
        assertEquals("2024-01-05", DateFormatter.formatDate(t));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateFormatter.reset();
        assertEquals("2024-01-05 01:30", DateFormatter.formatTime(t));
        TimeZone.setDefault(zone);
        DateFormatter.reset();
    }

    @Test
    public void foldersAreMadeAndDeletedWithTheirContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File user = AppUtils.getUserDir(context, "u7", 3);
        // The user folder is base/u7/3, built from the id and the number.
        assertEquals(new File(new File(AppUtils.getBaseDir(context), "u7"), "3"), user);
        AppUtils.makeDirectory(user);
        assertTrue(user.isDirectory());
        FileOutputStream out = new FileOutputStream(new File(user, "a.zip"));
        out.write(1);
        out.close();

        AppUtils.deleteDir(new File(AppUtils.getBaseDir(context), "u7"));
        // Deleting u7 also removes the 3 folder and the file written inside it.
        assertFalse(user.getParentFile().exists());
    }

    @Test
    public void pathsGiveTheirFileNames() {
        assertEquals("pic.jpg", AppUtils.getFileName("/x/pic.jpg"));
        // The query after ? is dropped.
        assertEquals("b.apk", AppUtils.getFileName("http://files.example/a/b.apk?v=1"));
        // The relative path is the URL's path after the host, without the leading slash.
        assertEquals("a/b.zip", AppUtils.getRelativePath("http://files.example/a/b.zip"));
        assertEquals("a%20b.mp3", AppUtils.encodeFileName("a b.mp3"));
    }

    @Test
    public void theDeviceIsToldApartWithoutPhonePermissions() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DeviceInfo info = DeviceInfo.getInstance(context);
        // The TelephonyManager held by DeviceInfo is reached through its private field to deny
        // READ_PHONE_STATE, so getDeviceId falls back to the ANDROID_ID set above.
        shadowOf((TelephonyManager) ReflectionHelpers.getField(info, "telephonyManager")).setReadPhoneStatePermission(false);
        assertEquals("a1b2c3d4e5f60718", info.getDeviceId(context));
        // The carrier is then expected to be reported as OTHERS.
        assertEquals(DeviceInfo.Carrier.OTHERS, info.getCarrier());
    }
}
