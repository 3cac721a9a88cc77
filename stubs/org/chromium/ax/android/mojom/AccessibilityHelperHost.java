// Stand-in for the Mojo interface AccessibilityHelperHost, which the host at the other end of the
// pipe implements: the calls this project makes.
package org.chromium.ax.android.mojom;

public interface AccessibilityHelperHost {
    void onAccessibilityEvent(AccessibilityEventData eventData);

    void onNotificationStateChanged(String notificationKey, int state);
}
