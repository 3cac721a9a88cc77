// Stand-in for the Mojo struct AccessibilityEventData: the fields used here.
package org.chromium.ax.android.mojom;

import java.util.Map;

/**
 * Plain fields only, lacking generated Mojo structs' encode and decode methods.
 */
public final class AccessibilityEventData {
    public int eventType;
    public int sourceId;
    public int windowId;
    public int taskId;
    public boolean isInputMethodWindow;
    public String notificationKey;
    public AccessibilityNodeInfoData[] nodeData;
    public AccessibilityWindowInfoData[] windowData;
    public String[] eventText;
    public Map<Integer, Integer> intProperties;
    public Map<Integer, String> stringProperties;
    public Map<Integer, int[]> intListProperties;
}
