// Stand-in for the Mojo struct AccessibilityActionInAndroid: the fields used here.
package org.chromium.ax.android.mojom;

public final class AccessibilityActionInAndroid {
    public int id;
    public String label;
}
