/*
 * When boot completes, reads the secure setting that lists enabled accessibility services, appends
 * the bridge service's flattened component name unless it is already listed, and writes the list
 * back; any runtime failure is logged rather than thrown from onReceive.
 */
package org.chromium.arc.accessibility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

// Adds the accessibility helper service to the enabled accessibility services on boot.
public class AccessibilityBootReceiver extends BroadcastReceiver {
    private static final String TAG = "ArcA11yBridge";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        try {
            ensureEnabled(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "failed to enable the accessibility helper", e);
        }
    }

    private static void ensureEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String component = new ComponentName(context, ArcAccessibilityHelperBridge.class).flattenToString();
        String enabled = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (containsComponent(enabled, component)) return;  // Already enabled.
        // A null or empty setting becomes just the component; otherwise it is appended after a
        // colon, so "A" becomes "A:component".
        String updated = TextUtils.isEmpty(enabled) ? component : enabled + ":" + component;
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, updated);
        Log.i(TAG, "enabled " + component);
    }

    private static boolean containsComponent(String enabled, String component) {
        if (TextUtils.isEmpty(enabled)) return false;
        // Compares whole colon-separated entries, so a component that only appears as a substring
        // of another entry counts as absent.
        for (String entry : enabled.split(":")) {
            if (component.equals(entry)) return true;
        }
        return false;
    }
}
