/*
 * Robolectric tests of DeviceIdUtils.getDeviceId after writing android_id into the settings
 * provider. An ordinary value must yield a UUID built from the hash codes of android_id and
 * Build.SERIAL, while the second test's value must yield a random id that is stored in the
 * sdk_uuid preferences under deviceId and returned again. The static cache is cleared before each
 * test so that an id stored by one test cannot reach the next.
 */
package com.midaza.positionsdk.positioning.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.midaza.positionsdk.positioning.MidazaPositioningTest;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the device id. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The preferences are cached statically from the first context; each test has a new one. */
    @Before
    public void forgetCachedPreferences() throws Exception {
        MidazaPositioningTest.clearStatics(DeviceIdUtils.class, "preferences", "editor");
    }

    @Test
    public void idComesFromAndroidIdAndSerial() {
        Settings.System.putString(context.getContentResolver(), "android_id", "1234abcd5678ef90");
        // Each String.hashCode is an int widened to a long for the UUID halves, so the expected id
        // is computed the same way instead of written out.
        assertEquals(new UUID("1234abcd5678ef90".hashCode(), Build.SERIAL.hashCode()).toString(),
                DeviceIdUtils.getDeviceId(context));
    }

    @Test
    public void knownBadAndroidIdGivesOneStoredRandomId() {
        Settings.System.putString(context.getContentResolver(), "android_id", "9774d56d682e549c");
        String id = DeviceIdUtils.getDeviceId(context);
        assertNotEquals(new UUID("9774d56d682e549c".hashCode(), Build.SERIAL.hashCode()).toString(), id);
        // A second call that returns the same id shows the id was stored, not drawn again.
        assertEquals(id, DeviceIdUtils.getDeviceId(context));
        assertEquals(id, context.getSharedPreferences("sdk_uuid", Context.MODE_PRIVATE).getString("deviceId", null));
    }
}
