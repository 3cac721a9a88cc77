// Stand-in for the Mojo interface AccessibilityHelperInstance, which this project implements for
// the host: its calls, their responses, and the pipe's close and error notices.
package org.chromium.ax.android.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.system.MojoException;

/**
 * Declares close and onConnectionError itself, which generated Mojo interfaces inherit, and has no
 * Manager or Proxy for binding a pipe.
 */
public interface AccessibilityHelperInstance {
    interface InitResponse extends Callbacks.Callback0 {}

    interface PerformActionResponse extends Callbacks.Callback1<Boolean> {}

    interface RefreshWithExtraDataResponse extends Callbacks.Callback1<Rect> {}

    interface SetNativeChromeVoxArcSupportForFocusedWindowResponse
            extends Callbacks.Callback1<Integer> {}

    void init(AccessibilityHelperHost host, InitResponse callback);

    void setFilter(int filterType);

    void setExploreByTouchEnabled(boolean enabled);

    void performAction(AccessibilityActionData actionData, PerformActionResponse callback);

    void refreshWithExtraData(
            AccessibilityActionData actionData, RefreshWithExtraDataResponse callback);

    void requestSendAccessibilityTree(AccessibilityWindowKey windowKey);

    void setNativeChromeVoxArcSupportForFocusedWindow(
            boolean enabled, SetNativeChromeVoxArcSupportForFocusedWindowResponse callback);

    void close();

    void onConnectionError(MojoException e);
}
