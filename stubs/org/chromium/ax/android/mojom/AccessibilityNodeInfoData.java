// Stand-in for the Mojo struct AccessibilityNodeInfoData: the fields used here.
package org.chromium.ax.android.mojom;

import java.util.Map;

/**
 * Bare fields, without the generated Mojo struct's serialization or constructor defaults.
 */
public final class AccessibilityNodeInfoData {
    public int id;
    public int windowId;
    public boolean isVirtualNode;
    public Rect boundsInScreen;
    public Map<Integer, Boolean> booleanProperties;
    public Map<Integer, String> stringProperties;
    public Map<Integer, Integer> intProperties;
    public Map<Integer, int[]> intListProperties;
    public AccessibilityCollectionInfoData collectionInfo;
    public AccessibilityCollectionItemInfoData collectionItemInfo;
    public AccessibilityRangeInfoData rangeInfo;
    public AccessibilityActionInAndroid[] standardActions;
    public AccessibilityActionInAndroid[] customActions;
}
