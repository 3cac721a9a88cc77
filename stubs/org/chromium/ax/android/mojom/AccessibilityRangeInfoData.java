// Stand-in for the Mojo struct AccessibilityRangeInfoData: the fields used here.
package org.chromium.ax.android.mojom;

public final class AccessibilityRangeInfoData {
    public int rangeType;
    public float min;
    public float max;
    public float current;
}
