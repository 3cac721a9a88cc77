// Stand-in for the Mojo struct AccessibilityActionData: the fields used here.
package org.chromium.ax.android.mojom;

import java.util.Map;

public final class AccessibilityActionData {
    public int nodeId;
    public int windowId;
    public int actionType;
    public int customActionId;
    public int startIndex;
    public int endIndex;
    public Map<Integer, Integer> intParameters;
    public Map<Integer, String> stringParameters;
    public Map<Integer, Float> floatParameters;
}
