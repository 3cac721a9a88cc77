package org.chromium.arc.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityHelperHost;
import org.chromium.ax.android.mojom.AccessibilityHelperInstance;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowKey;
import org.chromium.ax.android.mojom.Rect;
import org.chromium.mojo.bindings.Callbacks.Callback1;
import org.chromium.mojo.system.MojoException;

/**
 * Accessibility service that bridges Android's accessibility tree to Chrome over Mojo: it converts
 * accessibility events into {@link AccessibilityEventData}, and resolves actions and text bounds
 * requests back to live {@link AccessibilityNodeInfo} instances.
 */
public class ArcAccessibilityHelperBridge extends AccessibilityService
        implements AccessibilityHelperInstance, ArcService {

    private static final String TAG = "ArcA11yBridge";

    /** Bridge version requested for the AccessibilityHelperInstance. */
    private static final int BRIDGE_VERSION = 21;

    private static final int FILTER_TYPE_OFF = 0;
    private static final int FILTER_TYPE_FOCUS = 1;
    private static final int FILTER_TYPE_ALL = 2;

    /** The Chrome-side proxy; null until Mojo connects and after it closes. */
    private volatile AccessibilityHelperHost mHost;
    /** Android tree -> Mojo DTO converter; created in onServiceConnected(). */
    private AccessibilityTreeBuilder mTreeBuilder;
    /** Source (window, nodeId) -> ARC id registry, shared with {@link #mTreeBuilder}. */
    private final NodeIdMap mNodeIds = new NodeIdMap();

    /** Main-thread handler for work requested through Mojo calls. */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final WaylandAccessibilityProxy mWayland = new WaylandAccessibilityProxy();

    /** Notification surface keys already announced to the host. */
    private final Set<String> mAnnouncedNotifKeys = new HashSet<>();
    /** Accessibility window ids published per surface key. */
    private final Map<String, Integer> mPublishedWindowIds = new HashMap<>();

    /** Current filter type; written on the main thread. */
    private int mFilterType = FILTER_TYPE_OFF;

    @Override
    public void onServiceConnected() {
        Log.i(TAG, "accessibility service connected");
        mTreeBuilder = new AccessibilityTreeBuilder(this, mNodeIds);
        // The service starts subscribed to no events, and a later setFilter call switches them on.
        applyFilterToServiceInfo(FILTER_TYPE_OFF);
        // Once the bridge is ready, onBridgeReady() registers this instance.
        ArcBridgeSupport.getInstance().requestArcBridgeProxyAsync(this, this, BRIDGE_VERSION);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The volatile field is read once, so the null check and the later send use the same proxy
        // even if close() clears the field in between.
        AccessibilityHelperHost host = mHost;
        if (host == null || mFilterType == FILTER_TYPE_OFF) {
            return;
        }
        final AccessibilityEventData payload;
        try {
            // Surfaces are reconciled only in tree mode, and this happens before the payload is
            // built.
            if (mFilterType == FILTER_TYPE_ALL) syncSurfaces(host);
            if (mFilterType == FILTER_TYPE_FOCUS) {
                payload = buildFocusPayload(event);
            } else {
                payload = buildTreePayload(event);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "failed to convert accessibility event", e);
            return;  // Best-effort; drop the event.
        }
        // A null payload means the event type is not forwarded in the current mode.
        if (payload == null) return;
        // Conversion runs on the calling thread, and only the send moves to the Mojo thread, which
        // captures host and payload.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            try {
                host.onAccessibilityEvent(payload);
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to send accessibility event", e);
            }
        });
    }

    @Override
    public void onInterrupt() {
        Log.w(TAG, "accessibility service interrupted");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The node ids and surface state of this session are stale for the next one, so drop them.
        mNodeIds.clear();
        mAnnouncedNotifKeys.clear();
        clearPublishedWindowIds();
        return super.onUnbind(intent);
    }

    /**
     * Builds the node tree payload for {@code event}, falling back to an announcement-only payload
     * when the builder yields none; null drops the event.
     */
    private AccessibilityEventData buildTreePayload(AccessibilityEvent event) {
        AccessibilityEventData data = mTreeBuilder.buildTreeForEvent(event);
        if (data != null) return data;
        return buildAnnouncementPayload(event);
    }

    private AccessibilityEventData buildAnnouncementPayload(AccessibilityEvent event) {
        int type = event.getEventType();
        if (type != AccessibilityEvent.TYPE_ANNOUNCEMENT
                && type != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            return null;
        }
        AccessibilityEventData data = new AccessibilityEventData();
        // An announcement carries no nodes, so the node list is an empty array rather than null,
        // and the task and source ids are -1.
        data.nodeData = new AccessibilityNodeInfoData[0];
        data.windowId = event.getWindowId();
        data.taskId = -1;
        data.sourceId = -1;
        mTreeBuilder.populateEventProperties(data, event);
        return data;
    }

    /**
     * Takes one snapshot of the live surfaces and reconciles notifications by diff and ARC-window
     * ids by snapshot. Runs on the main thread.
     */
    private void syncSurfaces(AccessibilityHelperHost host) {
        // Both reconciliations use one snapshot, so they agree on which surfaces are live.
        AccessibilityTreeBuilder.LiveSurfaces live = mTreeBuilder.liveSurfaces();
        syncNotificationSurfaces(host, live.notificationKeys);
        syncAccessibilityWindowIds(live.windowIds);
    }

    /**
     * Publishes each live surface's window id unless it is already published, and clears the ids
     * of surfaces that are no longer live. Main thread only.
     */
    private void syncAccessibilityWindowIds(Map<String, AccessibilityTreeBuilder.SurfaceWindowId> live) {
        for (Map.Entry<String, AccessibilityTreeBuilder.SurfaceWindowId> e : live.entrySet()) {
            AccessibilityTreeBuilder.SurfaceWindowId resolved = e.getValue();
            Integer published = mPublishedWindowIds.get(e.getKey());
            // The stored Integer is unboxed here, so values are compared, and an unchanged id is
            // not sent again.
            if (published != null && published == resolved.windowId) continue;
            // Only a successful publish is recorded, so a failed one is attempted again on the
            // next sync.
            if (mWayland.setAccessibilityWindowId(
                        resolved.target, resolved.taskId, resolved.key, resolved.windowId)) {
                mPublishedWindowIds.put(e.getKey(), resolved.windowId);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "accessibility window id " + resolved.windowId + " published for " + e.getKey());
                }
            }
        }
        // Clear the ids of dropped surfaces; a key that no longer parses is just forgotten, and a
        // failed clear is retried on the next sync.
        Iterator<Map.Entry<String, Integer>> it = mPublishedWindowIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> published = it.next();
            // Live keys were handled by the loop above.
            if (live.containsKey(published.getKey())) continue;
            AccessibilityTreeBuilder.SurfaceWindowId gone = parseSurfaceKey(published.getKey());
            // Short-circuit: an unparsable key is removed without any Wayland call.
            if (gone == null ||
                        mWayland.setAccessibilityWindowId(gone.target, gone.taskId, gone.key, -1)) {
                it.remove();
            }
        }
    }

    /**
     * Clears every still-published window id, so a new session starts clean. Main thread only.
     */
    private void clearPublishedWindowIds() {
        // The results of the clears are ignored and the map is emptied anyway, unlike the sync
        // path, which keeps the entries that failed.
        for (String published : mPublishedWindowIds.keySet()) {
            AccessibilityTreeBuilder.SurfaceWindowId gone = parseSurfaceKey(published);
            if (gone != null) {
                mWayland.setAccessibilityWindowId(
                        gone.target, gone.taskId, gone.key, -1);
            }
        }
        mPublishedWindowIds.clear();
    }

    /**
     * Maps a surface key back to the target that publishes / clears its id: `ime` to target 2,
     * `notif:<key>` to target 1, `task:<id>` to target 0, and null for an unparsable key.
     */
    private static AccessibilityTreeBuilder.SurfaceWindowId parseSurfaceKey(String key) {
        // Every parsed result carries window id -1, the value used to clear. Example: "task:42"
        // gives target 0 with task 42, and "notif:abc" gives target 1 with key "abc".
        if (key.equals("ime")) {
            return new AccessibilityTreeBuilder.SurfaceWindowId(
                    2, 0, null, -1);
        }
        if (key.startsWith("notif:")) {
            return new AccessibilityTreeBuilder.SurfaceWindowId(
                    1, 0, key.substring("notif:".length()), -1);
        }
        if (key.startsWith("task:")) {
            try {
                // A task id that is non-numeric or overflows int yields null, so the caller just
                // forgets the key.
                int taskId = Integer.parseInt(key.substring("task:".length()));
                return new AccessibilityTreeBuilder.SurfaceWindowId(
                        0, taskId, null, -1);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        Log.w(TAG, "unknown surface key " + key);
        return null;
    }

    /**
     * Diffs {@code live} against the previously-announced notification keys and sends the host
     * state 0 for newly-present keys and state 1 for newly-absent ones. Main thread only; the
     * messages post to the mojo thread.
     */
    private void syncNotificationSurfaces(AccessibilityHelperHost host, Set<String> live) {
        // Equal sets mean nothing changed, so no lists are built and nothing is posted.
        if (live.equals(mAnnouncedNotifKeys)) return;
        List<String> opening = new ArrayList<>();
        // Example: announced {a, b} and live {b, c} give opening [c] and closing [a].
        for (String key : live) {
            if (!mAnnouncedNotifKeys.contains(key)) opening.add(key);
        }
        List<String> closing = new ArrayList<>();
        for (String key : mAnnouncedNotifKeys) {
            if (!live.contains(key)) closing.add(key);
        }
        // The announced set is updated before the send is posted, so keys whose send fails are not
        // sent again.
        mAnnouncedNotifKeys.clear();
        mAnnouncedNotifKeys.addAll(live);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "notification surfaces +" + opening + " -" + closing);
        }
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            try {
                // Within one batch, openings are sent before closings.
                for (String key : opening) host.onNotificationStateChanged(key, 0);
                for (String key : closing) host.onNotificationStateChanged(key, 1);
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to send notification surface state", e);
            }
        });
    }

    private AccessibilityEventData buildFocusPayload(AccessibilityEvent event) {
        // In focus mode only view-focus events produce a payload.
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            return null;
        }
        return mTreeBuilder.buildFocusEvent(event);
    }

    // AccessibilityHelperInstance callbacks

    @Override
    public void init(AccessibilityHelperHost host, InitResponse callback) {
        Log.i(TAG, "Chrome connected");
        // The host is stored before the callback is answered, so events arriving after init can be
        // forwarded.
        mHost = host;
        callback.call();
    }

    @Override
    public void setFilter(final int filterType) {
        Log.i(TAG, "setFilter: " + filterType);
        // The filter is changed on the main thread, the same thread that reads mFilterType and
        // owns the surface state.
        mMainHandler.post(() -> {
            mFilterType = filterType;
            if (filterType == FILTER_TYPE_OFF) {
                // Drop the state of the session that just ended.
                mNodeIds.clear();
                mAnnouncedNotifKeys.clear();
                clearPublishedWindowIds();
            }
            // The subscription is applied after the old session state has been cleared.
            applyFilterToServiceInfo(filterType);
        });
    }

    @Override
    public void setExploreByTouchEnabled(boolean enabled) {
        Log.i(TAG, "setExploreByTouchEnabled: " + enabled);
        mMainHandler.post(() -> {
            AccessibilityServiceInfo info = getServiceInfo();
            // Before the service is connected there is no info, and the request is dropped.
            if (info == null) return;
            if (enabled) {
                info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            } else {
                info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            }
            setServiceInfo(info);
        });
    }

    @Override
    public void performAction(AccessibilityActionData actionData, PerformActionResponse callback) {
        mMainHandler.post(() -> {
            // An exception counts as a failed action, so the callback is still answered.
            boolean ok = false;
            try {
                ok = doPerformAction(actionData);
            } catch (RuntimeException e) {
                Log.e(TAG, "performAction failed", e);
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "performAction type=" + actionData.actionType
                        + " node=" + actionData.nodeId + " -> " + ok);
            }
            respond(callback, ok);
        });
    }

    @Override
    public void refreshWithExtraData(AccessibilityActionData actionData,
            RefreshWithExtraDataResponse callback) {
        // Responds with the text bounds, or null when they are unavailable.
        mMainHandler.post(() -> {
            Rect bounds = null;
            try {
                bounds = doGetTextLocation(actionData);
            } catch (RuntimeException e) {
                Log.e(TAG, "refreshWithExtraData failed", e);
            }
            respond(callback, bounds);
        });
    }

    @Override
    public void requestSendAccessibilityTree(AccessibilityWindowKey windowKey) {
        // The builder's tree can be momentarily empty, so postTreeRequest retries a few times on
        // the main thread until it has data.
        postTreeRequest(windowKey, /*attempt=*/ 0);
    }

    private void postTreeRequest(final AccessibilityWindowKey windowKey, final int attempt) {
        // Attempts run from 0 to 3, which gives at most four tries: one immediate and three
        // retries 300ms apart, about 900ms in all. An exception stops the retries.
        mMainHandler.postDelayed(() -> {
            try {
                if (!sendTreeForWindowKey(windowKey) && attempt < 3) {
                    postTreeRequest(windowKey, attempt + 1);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "requestSendAccessibilityTree failed", e);
            }
        }, attempt == 0 ? 0 : 300);  // First attempt immediate; retries every 300ms
    }

    @Override
    public void setNativeChromeVoxArcSupportForFocusedWindow(
            boolean enabled, SetNativeChromeVoxArcSupportForFocusedWindowResponse callback) {
        // Reports 0 when enabling and 2 when disabling.
        callback.call(enabled ? 0 : 2);
    }

    @Override
    public void close() {
        // Only drops the host; the service itself stays up.
        Log.i(TAG, "Mojo connection closed");
        // Events arriving after this see a null host and are dropped, while sends already posted
        // keep the host they captured.
        mHost = null;
    }

    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "Mojo connection error", e);
        mHost = null;
    }

    // ArcService callbacks

    @Override
    public void onBridgeReady(ArcBridgeHost arcBridgeHost) {
        Log.i(TAG, "bridge ready, registering AccessibilityHelperInstance");
        arcBridgeHost.onAccessibilityHelperInstanceReady(this);
    }

    @Override
    public void onBridgeVersionMismatch(int hostVersion) {
        Log.e(TAG, "bridge host version " + hostVersion + " < "
                + BRIDGE_VERSION
                + "; accessibility disabled");
    }

    // Action execution

    private boolean doPerformAction(AccessibilityActionData data) {
        // Action type 31 is refused before any node is resolved.
        if (data.actionType == 31) return false;
        // Resolve the target with the window id carried by the action itself.
        AccessibilityNodeInfo node =
                mTreeBuilder.resolveNode(data.nodeId, data.windowId);
        if (node == null) {
            Log.w(TAG, "performAction: no node for id " + data.nodeId);
            return false;
        }
        int action;
        if (data.actionType == 30) {
            // Custom action: the Android action id is passed through directly.
            action = data.customActionId;
        } else {
            action = AccessibilityTreeBuilder.toAndroidAction(data.actionType);
            // 0 is the builder's result for an action type it does not map.
            if (action == 0) {
                Log.w(TAG, "performAction: unmapped action " + data.actionType);
                return false;
            }
        }
        // Arguments without a mapping were left out of the bundle, so they do not fail the action.
        return node.performAction(action, buildActionArguments(data));
    }

    /** Packs the action's argument maps into the Bundle Android's performAction expects. */
    private static Bundle buildActionArguments(AccessibilityActionData data) {
        Bundle args = new Bundle();
        if (data.intParameters != null) {
            for (Map.Entry<Integer, Integer> e : data.intParameters.entrySet()) {
                // Unknown int argument types get no key and are skipped.
                String key = intArgumentKey(e.getKey());
                if (key != null) args.putInt(key, e.getValue());
            }
        }
        if (data.stringParameters != null) {
            for (Map.Entry<Integer, String> e : data.stringParameters.entrySet()) {
                // Only string keys 0 and 1 are mapped, and any other key is ignored.
                if (e.getKey() == 1) {
                    args.putCharSequence(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, e.getValue());
                } else if (e.getKey() == 0) {
                    args.putString(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING, e.getValue());
                }
            }
        }
        if (data.floatParameters != null) {
            for (Map.Entry<Integer, Float> e : data.floatParameters.entrySet()) {
                if (e.getKey() == 0) {
                    args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, e.getValue());
                }
            }
        }
        return args;
    }

    // GET_TEXT_LOCATION with extras refresh.

    private Rect doGetTextLocation(AccessibilityActionData data) {
        AccessibilityNodeInfo node =
                mTreeBuilder.resolveNode(data.nodeId, data.windowId);
        if (node == null) return null;

        int start = data.startIndex;
        // endIndex is exclusive: start 3 and end 7 give length 4. An empty or reversed range
        // returns null before the node is queried.
        int length = data.endIndex - start;
        if (length <= 0) return null;

        Bundle args = new Bundle();
        args.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX, start);
        args.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH, length);

        // Each missing step from here on answers null rather than partial bounds.
        if (!node.refreshWithExtraData(
                    AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY, args)) {
            return null;
        }

        Bundle extras = node.getExtras();
        if (extras == null) return null;
        Parcelable[] parcelables = extras.getParcelableArray(
                AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY);
        if (parcelables == null) return null;

        // Union of the bounds of all characters in the range.
        android.graphics.Rect union = null;
        for (Parcelable p : parcelables) {
            // Entries that are not RectF, nulls included, are skipped.
            if (!(p instanceof RectF)) continue;
            RectF f = (RectF) p;
            android.graphics.Rect ir = new android.graphics.Rect();
            // roundOut grows the rect to the enclosing integer rect: (1.2, 3.7)-(5.1, 8.0) becomes
            // (1, 3)-(6, 8).
            f.roundOut(ir);
            if (union == null) {
                union = ir;
            } else {
                // The union covers the gaps between characters, and across lines it spans the full
                // block.
                union.union(ir);
            }
        }
        return union == null ? null : AccessibilityTreeBuilder.toMojoRect(union);
    }

    /** Sends the tree for {@code key}; returns false only when it should be retried. */
    private boolean sendTreeForWindowKey(AccessibilityWindowKey key) {
        AccessibilityHelperHost host = mHost;
        // With no host, or outside tree mode, success is reported so the retry loop stops.
        if (host == null || mFilterType != FILTER_TYPE_ALL) return true;  // Success (no-op).
        // Variant 0 carries a window id, and any other variant is looked up by task id.
        boolean isWindow = key.which() == 0;
        final AccessibilityEventData data = isWindow
                ? mTreeBuilder.buildTreeForWindowId(key.getWindowId())
                : mTreeBuilder.buildTreeForTaskId(key.getTaskId());
        if (data == null) {
            Log.w(TAG, "requestSendAccessibilityTree: no tree yet for "
                    + (isWindow ? "window " + key.getWindowId() : "task " + key.getTaskId()));
            // Only a missing tree is retried.
            return false;  // Retry
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "requestSendAccessibilityTree: sent tree for "
                    + (isWindow ? "window " + key.getWindowId() : "task " + key.getTaskId())
                    + " (task=" + data.taskId + " rootWindow=" + data.windowId + ")");
        }
        // The host captured above is used, even if the field is cleared before the send runs.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> host.onAccessibilityEvent(data));
        return true;  // Success
    }

// Filter
//
// Tree mode (`all`) subscribes to every event type; events the tree builder cannot resolve are
// dropped in onAccessibilityEvent.
//
// Focus mode (`focus`) subscribes to exactly TYPE_VIEW_FOCUSED.

    /** Applies the event-type subscription for filterType. */
    private void applyFilterToServiceInfo(int filterType) {
        AccessibilityServiceInfo info = getServiceInfo();
        // Before connection there is no info to change, and only mFilterType records the mode.
        if (info == null) return;
        switch (filterType) {
            case FILTER_TYPE_FOCUS:
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED;
                break;
            case FILTER_TYPE_ALL:
                info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
                break;
            case FILTER_TYPE_OFF:
            default:
                // No events; the service stays bound.
                info.eventTypes = 0;
                break;
        }
        setServiceInfo(info);
    }

    // Helpers

    /** Runs {@code callback.call(value)} on the Mojo thread. */
    private static <T> void respond(final Callback1<T> callback, final T value) {
        // Results are computed on the main thread, but the callback is answered on the Mojo
        // thread.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> callback.call(value));
    }

    private static String intArgumentKey(int argType) {
        // This maps a Mojo argument type to an Android bundle key. Unmapped types return null, and
        // the caller drops them.
        switch (argType) {
            case 0:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT;
            case 1:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT;
            case 2:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT;
            case 3:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT;
            case 4:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT;
            case 5:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_MOVE_WINDOW_X;
            case 6:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_MOVE_WINDOW_Y;
            case 7:
                return AccessibilityNodeInfo.ACTION_ARGUMENT_PRESS_AND_HOLD_DURATION_MILLIS_INT;
            default:
                return null;
        }
    }
}
