// Stand-in for the Mojo struct AccessibilityCollectionItemInfoData: the fields used here.
package org.chromium.ax.android.mojom;

public final class AccessibilityCollectionItemInfoData {
    public int rowIndex;
    public int rowSpan;
    public int columnIndex;
    public int columnSpan;
    public boolean isHeading;
    public boolean isSelected;
}
