// Stand-in for the Mojo struct AccessibilityCollectionInfoData: the fields used here.
package org.chromium.ax.android.mojom;

public final class AccessibilityCollectionInfoData {
    public int rowCount;
    public int columnCount;
    public boolean isHierarchical;
    public int selectionMode;
}
