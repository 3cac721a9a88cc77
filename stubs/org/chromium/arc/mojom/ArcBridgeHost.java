// Stand-in for the Mojo interface ArcBridgeHost on the host side of the bridge: the one call this
// project makes.
package org.chromium.arc.mojom;

import org.chromium.ax.android.mojom.AccessibilityHelperInstance;

public interface ArcBridgeHost {
    void onAccessibilityHelperInstanceReady(AccessibilityHelperInstance instance);
}
