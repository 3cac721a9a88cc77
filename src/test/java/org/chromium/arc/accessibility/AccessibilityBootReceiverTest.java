/*
 * Checks that the boot receiver adds this package's bridge service to the
 * enabled-accessibility-services setting when boot completes. It ignores other broadcasts sent to
 * it, keeps the entries already there and adds itself only once across repeated boots.
 */
package org.chromium.arc.accessibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityBootReceiverTest {
    private static final String KEY = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;

    @Test
    public void bootEnablesTheServiceOnceAndKeepsOtherEntries() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds an unrelated entry so the test can see that the receiver appends to the setting
        // rather than overwriting it.
        Settings.Secure.putString(context.getContentResolver(), KEY, "other/.Service");

        // Sent to the receiver itself, so that its own check, not only its filter, is exercised.
        broadcast(context, new Intent(Intent.ACTION_SCREEN_ON)
                .setClass(context, AccessibilityBootReceiver.class));
        assertEquals("other/.Service", Settings.Secure.getString(context.getContentResolver(), KEY));

        broadcast(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two boots yield one appended entry, joined to the existing entry with a colon.
        assertEquals("other/.Service:org.chromium.arc.accessibility/"
                        + "org.chromium.arc.accessibility.ArcAccessibilityHelperBridge",
                Settings.Secure.getString(context.getContentResolver(), KEY));
    }

    /**
     * Robolectric queues broadcasts on the main looper, so idling it delivers this one before the
     * caller asserts.
     */
    private static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
