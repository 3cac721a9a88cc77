// Stand-in for the Mojo struct AccessibilityWindowInfoData: the fields used here.
package org.chromium.ax.android.mojom;

import java.util.Map;

public final class AccessibilityWindowInfoData {
    public int windowId;
    public int rootNodeId;
    public int windowType;
    public Rect boundsInScreen;
    public Map<Integer, Boolean> booleanProperties;
    public Map<Integer, String> stringProperties;
    public Map<Integer, Integer> intProperties;
    public Map<Integer, int[]> intListProperties;
}
