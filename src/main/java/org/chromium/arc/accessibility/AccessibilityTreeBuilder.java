package org.chromium.arc.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.chromium.ax.android.mojom.AccessibilityActionInAndroid;
import org.chromium.ax.android.mojom.AccessibilityCollectionInfoData;
import org.chromium.ax.android.mojom.AccessibilityCollectionItemInfoData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityRangeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowInfoData;

/**
 * Converts Android accessibility windows and their node information into the CrAX mojo
 * types sent to Chrome, assigning Chrome-side node ids.
 */
class AccessibilityTreeBuilder {
    private static final String TAG = "ArcA11yBridge";

    // Android action ids that have a mojo equivalent. Other actions are exported as custom
    // actions when they carry a label.
    private static final Map<Integer, Integer> ACTION_TO_MOJO = buildActionTable();

    /** The window of one live surface: a task window, a notification or the input method. */
    static final class SurfaceWindowId {
        /** 0 for a task window, 1 for a notification window, 2 for the input method window. */
        final int target;
        /**
         * The ARC task id for a task window; liveSurfaces() passes 0 for the other kinds.
         */
        final int taskId;
        /** Notification key for a notification window, null otherwise. */
        @Nullable final String key;
        final int windowId;

        SurfaceWindowId(int target, int taskId, @Nullable String key, int windowId) {
            this.target = target;
            this.taskId = taskId;
            this.key = key;
            this.windowId = windowId;
        }
    }

    /** Notification keys and window ids of the surfaces that are live now. */
    static final class LiveSurfaces {
        /** Notification keys, bare (prefix stripped). */
        final Set<String> notificationKeys;
        /** Label -> current window id of every live surface. */
        final Map<String, SurfaceWindowId> windowIds;

        LiveSurfaces(Set<String> notificationKeys, Map<String, SurfaceWindowId> windowIds) {
            this.notificationKeys = notificationKeys;
            this.windowIds = windowIds;
        }
    }

    private final AccessibilityService mService;
    private final NodeIdMap mIds;

    // Window list snapshot shared by one tree build; null when no snapshot is open.
    @Nullable private List<AccessibilityWindowInfo> mCachedWindows;

    // Chrome-side ids of the nodes in the most recently built tree.
    private final Set<Integer> mEmittedNodeIds = new HashSet<>();

    // Id of the root node of the most recently built tree, or -1 before the first tree.
    private int mRootNodeId = -1;

    AccessibilityTreeBuilder(AccessibilityService service, NodeIdMap ids) {
        mService = service;
        mIds = ids;
    }

    /**
     * The Android accessibility windows on all displays.
     *
     * <p>When the window snapshot is open this returns that snapshot, so callers enumerating
     * windows during a build all see the same set.
     */
    List<AccessibilityWindowInfo> allWindows() {
        // The snapshot list itself is returned, not a copy, so callers must not modify it. Outside
        // a snapshot each call asks the service again and builds a new list.
        if (mCachedWindows != null) return mCachedWindows;
        List<AccessibilityWindowInfo> result = new ArrayList<>();
        SparseArray<List<AccessibilityWindowInfo>> windowsByDisplay =
                mService.getWindowsOnAllDisplays();
        // A null result or a null per-display list yields fewer or no windows rather than an
        // error.
        if (windowsByDisplay == null) return result;
        for (int i = 0; i < windowsByDisplay.size(); i++) {
            List<AccessibilityWindowInfo> windows = windowsByDisplay.valueAt(i);
            if (windows != null) result.addAll(windows);
        }
        return result;
    }

    /** Snapshots the window list for the duration of one tree build. */
    private void beginWindowSnapshot() {
        // Clearing first makes allWindows() fetch a fresh list instead of returning an older
        // snapshot. Snapshots do not nest: a begin or end inside a build replaces or closes that
        // build's snapshot, so the snapshot-owning methods must not call each other.
        mCachedWindows = null;
        mCachedWindows = allWindows();
    }

    private void endWindowSnapshot() {
        mCachedWindows = null;
    }

    // A window whose title carries this prefix is a notification surface; the rest of the title
    // is its notification key.
    private static final String NOTIFICATION_TITLE_PREFIX = "ArcNotif:";

    /**
     * The notification key a window represents, or null when it is not a notification surface.
     * The bare key, without the title prefix.
     */
    @Nullable
    static String notificationKeyOf(AccessibilityWindowInfo window) {
        CharSequence title = window.getTitle();
        if (title == null) return null;
        String titleText = title.toString();
        // Matching is case-sensitive and needs the prefix at the very start; a null title never
        // marks a notification.
        return titleText.startsWith(NOTIFICATION_TITLE_PREFIX)
                ? titleText.substring(NOTIFICATION_TITLE_PREFIX.length())
                : null;
    }

    /**
     * Collects the notification keys and the window ids of the live surfaces: notification
     * windows, the input method window, and one window per task, preferring the task's first
     * root window over its sub-windows.
     */
    LiveSurfaces liveSurfaces() {
        Set<String> keys = new HashSet<>();
        Map<String, SurfaceWindowId> windows = new HashMap<>();
        Set<Integer> tasks = new HashSet<>();
        for (AccessibilityWindowInfo w : allWindows()) {
            String notification = notificationKeyOf(w);
            if (notification != null) {
                keys.add(notification);
                // Labels are prefixed by surface kind so a task, the input method and a
                // notification cannot collide. Two windows with the same notification key keep
                // only the later one in the map.
                windows.put(
                        "notif:" + notification,
                        new SurfaceWindowId(1, 0, notification, w.getId()));
                continue;
            }

            if (w.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                // With more than one input method window, the last one listed wins.
                windows.put("ime", new SurfaceWindowId(2, 0, null, w.getId()));
                continue;
            }

            int taskId = w.getTaskId();
            // A window with no task that is neither a notification nor the input method is not a
            // surface.
            if (taskId == -1) continue;

            boolean isRoot = w.getParent() == null;
            String key = "task:" + taskId;
            // A sub-window is kept only while the task has no entry yet; the first root window of
            // a task replaces it, later roots are ignored.
            if (!isRoot && windows.containsKey(key) || isRoot && !tasks.add(taskId)) continue;
            windows.put(key, new SurfaceWindowId(0, taskId, null, w.getId()));
        }
        return new LiveSurfaces(keys, windows);
    }

    /** Finds the live window whose accessibility id is windowId. */
    @Nullable
    AccessibilityWindowInfo findWindowById(int windowId) {
        for (AccessibilityWindowInfo window : allWindows()) {
            if (window.getId() == windowId) return window;
        }
        return null;
    }

    /** Finds the live window backing an ARC task. */
    @Nullable
    AccessibilityWindowInfo findWindowByTaskId(int taskId) {
        // Return the first root window of the task; fall back to the first sub-window when there
        // is no root.
        AccessibilityWindowInfo firstSubWindow = null;
        for (AccessibilityWindowInfo window : allWindows()) {
            if (window.getTaskId() != taskId) continue;
            // The first root in allWindows() order wins, matching the choice in liveSurfaces().
            if (window.getParent() == null) return window;
            if (firstSubWindow == null) firstSubWindow = window;
        }
        return firstSubWindow;
    }

    /** The topmost ancestor of a window, following at most 16 parent links. */
    static AccessibilityWindowInfo rootWindowOf(AccessibilityWindowInfo startWindow) {
        AccessibilityWindowInfo window = startWindow;
        // The cap stops the walk on a parent cycle; a chain deeper than 16 yields the 16th
        // ancestor rather than the top.
        for (int depth = 0; depth < 16; ++depth) {
            AccessibilityWindowInfo parent = window.getParent();
            if (parent == null) break;
            window = parent;
        }
        return window;
    }

    /**
     * Builds the tree of the root window of the event's window, with the event fields populated.
     *
     * <p>Returns null when the event window cannot be found or yields no tree.
     */
    @Nullable
    AccessibilityEventData buildTreeForEvent(AccessibilityEvent event) {
        beginWindowSnapshot();
        try {
            // Looked up in the snapshot, so the window found and the windows pruned later come
            // from the same list.
            AccessibilityWindowInfo targetWindow = findWindowById(event.getWindowId());
            if (targetWindow == null) return null;

            // The tree always covers the top window, so an event from a child window is sent with
            // its whole window family.
            AccessibilityWindowInfo buildWindow = rootWindowOf(targetWindow);

            AccessibilityEventData data = buildTree(buildWindow);
            if (data == null) return null;

            // Runs after buildTree, so the redirect below checks against this tree's ids.
            populateEventProperties(data, event);
            return data;
        } finally {
            endWindowSnapshot();
        }
    }

    /** Builds the tree of the given window, for window-scoped requests. Owns its snapshot. */
    @Nullable
    AccessibilityEventData buildTreeForWindowId(int windowId) {
        beginWindowSnapshot();
        try {
            AccessibilityWindowInfo window = findWindowById(windowId);
            // Like buildTreeForEvent, builds from the top ancestor, not the window itself.
            return window == null ? null : buildTree(rootWindowOf(window));
        } finally {
            endWindowSnapshot();
        }
    }

    /** Builds the tree of the task's root window, for task-scoped requests. Owns its snapshot. */
    @Nullable
    AccessibilityEventData buildTreeForTaskId(int taskId) {
        beginWindowSnapshot();
        try {
            AccessibilityWindowInfo window = findWindowByTaskId(taskId);
            return window == null ? null : buildTree(rootWindowOf(window));
        } finally {
            endWindowSnapshot();
        }
    }

    /**
     * The live node behind a Chrome node id. An id the map does not know is taken as a window id
     * and resolves to that window's root; any other id is looked up by its source node id in the
     * window it was issued from.
     */
    @Nullable
    AccessibilityNodeInfo resolveNode(int nodeId, int fallbackWindowId) {
        // Takes its own snapshot, so like the build methods it must not run while a build holds
        // one.
        beginWindowSnapshot();
        try {
            // An id the map does not know is tried as a window id, so node ids and window ids are
            // read from one space here.
            NodeIdMap.NodeRef ref = mIds.refFor(nodeId);
            if (ref == null) {
                AccessibilityWindowInfo window = findWindowById(nodeId);
                return window == null ? null : window.getRoot();
            }
            // Search in the window the id was issued from. Fall back to the given window only
            // when that window is gone.
            AccessibilityWindowInfo window = findWindowById(ref.windowId);
            // In the fallback window the node is matched by source node id alone, so a node there
            // with the same source id is returned.
            if (window == null) window = findWindowById(fallbackWindowId);
            if (window == null) return null;
            AccessibilityNodeInfo root = window.getRoot();
            return root == null ? null : findBySourceNodeId(root, ref.sourceNodeId, 0);
        } finally {
            endWindowSnapshot();
        }
    }

    /**
     * Depth is 0 at the window root; nodes more than 100 levels below it are never found, and
     * resolveNode then returns null. Children are searched in order and the first match wins.
     */
    @Nullable
    private static AccessibilityNodeInfo findBySourceNodeId(
            AccessibilityNodeInfo node, long sourceNodeId, int depth) {
        // Depth-limited search.
        if (depth > 100) return null;
        if (node.getSourceNodeId() == sourceNodeId) return node;
        for (int i = 0; i < node.getChildCount(); ++i) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            AccessibilityNodeInfo found = findBySourceNodeId(child, sourceNodeId, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    // A cap on the number of nodes exported from a single tree.
    private static final int MAX_TREE_NODES = 5000;

    @Nullable
    // Builds a tree (window infos and nodes) for the given root window and its child windows.
    // Returns null if no window or no node was collected.
    private AccessibilityEventData buildTree(AccessibilityWindowInfo rootWindow) {
        List<AccessibilityWindowInfo> windowInfos = new ArrayList<>();
        collectWindowSubtree(rootWindow, windowInfos);

        List<AccessibilityWindowInfoData> windowData = new ArrayList<>();
        List<AccessibilityNodeInfoData> nodes = new ArrayList<>();
        for (AccessibilityWindowInfo window : windowInfos) {
            AccessibilityNodeInfo rootNode = window.getRoot();
            // 0 marks a window without a root node; such a window is still exported.
            int rootNodeId = 0;
            if (rootNode != null) {
                // Ids are assigned per window, so equal source node ids in different windows
                // stay distinct.
                rootNodeId = mIds.idFor(window.getId(), rootNode.getSourceNodeId());
                collectNodes(rootNode, window.getId(), nodes);
            }
            windowData.add(convertWindow(window, rootNodeId));
        }
        // Returning here leaves mEmittedNodeIds, mRootNodeId and the id map from the previous
        // successful build untouched.
        if (windowData.isEmpty() || nodes.isEmpty()) return null;

        // Remember the emitted ids, so event sources outside this tree can be redirected to its
        // root.
        mEmittedNodeIds.clear();
        for (AccessibilityNodeInfoData node : nodes) {
            mEmittedNodeIds.add(node.id);
        }
        // The root window is collected first, so this is its root node; when it has none, it is
        // the root of the first child window, in depth-first order, that has one.
        mRootNodeId = nodes.get(0).id;

        AccessibilityEventData data = new AccessibilityEventData();
        data.windowData = windowData.toArray(new AccessibilityWindowInfoData[0]);
        data.nodeData = nodes.toArray(new AccessibilityNodeInfoData[0]);
        data.windowId = rootWindow.getId();
        data.taskId = rootWindow.getTaskId();
        data.isInputMethodWindow = rootWindow.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD;
        // Carry the surface identity of a notification window.
        String notificationKey = notificationKeyOf(rootWindow);
        data.notificationKey = notificationKey;
        // A tree is not caused by any node, so leave the source unset.
        data.sourceId = -1;
        // 5 is what toMojoEventType gives for TYPE_WINDOW_STATE_CHANGED; populateEventProperties
        // overwrites it when the tree answers an event.
        data.eventType = 5;
        // Non-IME windows must have a task id or notification key to be useful to consumers.
        if (data.taskId == -1
                && !data.isInputMethodWindow
                && notificationKey == null) {
            // Only logged; the tree is still returned.
            Log.w(TAG, "window " + rootWindow.getId() + " has no task id");
        }

        // The trace is built only when debug logging is on, so the bounds queries cost nothing
        // otherwise.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder trace = new StringBuilder("tree task=")
                    .append(data.taskId)
                    .append(" rootWindow=")
                    .append(data.windowId)
                    .append(" nodes=")
                    .append(nodes.size())
                    .append(" windows=[");
            for (AccessibilityWindowInfo window : windowInfos) {
                Rect bounds = new Rect();
                window.getBoundsInScreen(bounds);
                trace.append(window.getId())
                        .append(":task=")
                        .append(window.getTaskId())
                        .append(":type=")
                        .append(window.getType())
                        .append(':')
                        .append(bounds.toShortString())
                        .append(' ');
            }
            trace.append(']');
            Log.d(TAG, trace.toString());
        }

        // Drop ids of windows that left the screen now that every node of this build is
        // mapped.
        pruneStaleIds();
        return data;
    }

    // Bound on the collected window list; collection stops once more windows than this are held.
    private static final int MAX_WINDOWS = 64;

    // Collects a window plus its child windows, depth first.
    private void collectWindowSubtree(
            AccessibilityWindowInfo window, List<AccessibilityWindowInfo> out) {
        // The check runs before the add, so a window is still taken at a size of MAX_WINDOWS: at
        // most 65 windows are collected. Once the cap is passed, a window and all its child
        // windows are left out.
        if (out.size() > MAX_WINDOWS) return;
        out.add(window);
        for (int i = 0; i < window.getChildCount(); ++i) {
            AccessibilityWindowInfo child = window.getChild(i);
            if (child != null) collectWindowSubtree(child, out);
        }
    }

    // Forgets Chrome ids of windows that are no longer on screen.
    private void pruneStaleIds() {
        // Outside a snapshot this queries the service afresh.
        Set<Integer> alive = new HashSet<>();
        for (AccessibilityWindowInfo window : allWindows()) {
            alive.add(window.getId());
        }
        mIds.retainWindows(alive);
    }

    /** Fills in the event fields of data from the event. */
    void populateEventProperties(AccessibilityEventData data, AccessibilityEvent event) {
        // Overwrites the eventType 5 that buildTree sets.
        data.eventType = toMojoEventType(event.getEventType());
        // Map the event's source node when Android reports one.
        long sourceNodeId = event.getSourceNodeId();
        int sourceId = -1;
        // Both the source node id and the window id are needed, because Chrome ids are keyed by
        // the pair.
        if (sourceNodeId != AccessibilityNodeInfo.UNDEFINED_NODE_ID && event.getWindowId() != -1) {
            sourceId = mIds.idFor(event.getWindowId(), sourceNodeId);
        }
        // A source that is not in the last emitted tree is replaced by that tree's root.
        if (!mEmittedNodeIds.isEmpty() && !mEmittedNodeIds.contains(sourceId)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "event source " + sourceId
                                + " is not in the tree; re-serializing from the root");
            }
            // mRootNodeId is never -1 here, because the set is non-empty only after a successful
            // build.
            sourceId = mRootNodeId;
        }
        data.sourceId = sourceId;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // getSource() is queried only for this debug line.
            AccessibilityNodeInfo src = event.getSource();
            if (src != null) {
                Rect srcBounds = new Rect();
                src.getBoundsInScreen(srcBounds);
                Log.d(TAG, "event " + AccessibilityEvent.eventTypeToString(event.getEventType())
                                + " source=" + data.sourceId + " bounds=" + srcBounds.toShortString()
                                + " text=" + src.getText() + " desc=" + src.getContentDescription());
            }
        }

        List<CharSequence> texts = event.getText();
        // Null entries are dropped; eventText stays unset when nothing remains.
        if (texts != null && !texts.isEmpty()) {
            List<String> stringTexts = new ArrayList<>(texts.size());
            for (CharSequence text : texts) {
                if (text != null) stringTexts.add(text.toString());
            }
            if (!stringTexts.isEmpty()) {
                data.eventText = stringTexts.toArray(new String[0]);
            }
        }

        Map<Integer, Integer> intProps = new HashMap<>();
        // The performed action, when it has a mojo equivalent.
        Integer mojoAction = ACTION_TO_MOJO.get(event.getAction());
        // Key 0 is omitted when the action has no entry in the table.
        if (mojoAction != null) intProps.put(0, mojoAction);
        // Indices of a selection or scroll event.
        intProps.put(1, event.getFromIndex());
        intProps.put(2, event.getToIndex());
        intProps.put(3, event.getItemCount());
        intProps.put(4, event.getCurrentItemIndex());
        // The scroll position and deltas.
        intProps.put(5, event.getScrollX());
        intProps.put(6, event.getScrollY());
        intProps.put(7, event.getMaxScrollX());
        intProps.put(8, event.getMaxScrollY());
        intProps.put(9, event.getScrollDeltaX());
        intProps.put(10, event.getScrollDeltaY());
        data.intProperties = intProps;
        Map<Integer, String> stringProps = new HashMap<>();
        putIfPresent(stringProps, 0, event.getClassName());
        putIfPresent(stringProps, 1, event.getPackageName());
        putIfPresent(stringProps, 2,
                event.getContentDescription());
        if (!stringProps.isEmpty()) data.stringProperties = stringProps;
        Map<Integer, int[]> intListProps = new HashMap<>();
        // Which parts of the content the event says changed.
        intListProps.put(
                0, new int[] {event.getContentChangeTypes()});
        data.intListProperties = intListProps;
    }

    /**
     * Builds a focus event carrying only the event's source node. Null when the event names no
     * node.
     */
    @Nullable
    AccessibilityEventData buildFocusEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source == null) return null;

        AccessibilityEventData data = new AccessibilityEventData();
        // 0 is the value toMojoEventType gives TYPE_VIEW_FOCUSED; taskId is -1 because no window
        // lookup is made.
        data.eventType = 0;
        data.windowId = event.getWindowId();
        data.taskId = -1;
        data.sourceId = mIds.idFor(event.getWindowId(), source.getSourceNodeId());
        // Only the source is converted; mEmittedNodeIds and mRootNodeId keep their values, and no
        // snapshot is opened.
        data.nodeData = new AccessibilityNodeInfoData[] {convertNode(source, event.getWindowId())};
        return data;
    }

    private AccessibilityWindowInfoData convertWindow(AccessibilityWindowInfo window, int rootNodeId) {
        AccessibilityWindowInfoData data = new AccessibilityWindowInfoData();
        data.windowId = window.getId();
        data.rootNodeId = rootNodeId;
        data.windowType = toMojoWindowType(window.getType());
        Rect bounds = new Rect();
        window.getBoundsInScreen(bounds);
        data.boundsInScreen = toMojoRect(bounds);

        Map<Integer, Boolean> boolProps = new HashMap<>();
        // The keys are fixed property indices, so insertion order does not matter.
        boolProps.put(1, window.isFocused());
        boolProps.put(0, window.isAccessibilityFocused());
        boolProps.put(2, window.isInPictureInPictureMode());
        boolProps.put(3, window.isActive());
        data.booleanProperties = boolProps;

        Map<Integer, String> stringProps = new HashMap<>();
        // A notification window's title carries its notification key, not a title to show.
        if (notificationKeyOf(window) == null) {
            putIfPresent(stringProps, 0, window.getTitle());
        }
        if (!stringProps.isEmpty()) data.stringProperties = stringProps;

        Map<Integer, Integer> intProps = new HashMap<>();
        intProps.put(1, window.getLayer());
        AccessibilityWindowInfo parent = window.getParent();
        // Key 2 is absent for a top-level window.
        if (parent != null) intProps.put(2, parent.getId());

        // The node an anchored window is attached to.
        AccessibilityNodeInfo anchor = window.getAnchor();
        if (anchor != null) {
            // The anchor's own window id is used, so the id can point into a window other than
            // this one.
            intProps.put(
                    0,
                    mIds.idFor(anchor.getWindowId(), anchor.getSourceNodeId()));
        }
        data.intProperties = intProps;

        int childWindowCount = window.getChildCount();
        if (childWindowCount > 0) {
            List<Integer> childWindowIds = new ArrayList<>(childWindowCount);
            for (int i = 0; i < childWindowCount; i++) {
                AccessibilityWindowInfo child = window.getChild(i);
                // Null children are skipped; the list is set only when at least one child remains.
                if (child != null) childWindowIds.add(child.getId());
            }
            if (!childWindowIds.isEmpty()) {
                Map<Integer, int[]> intListProps = new HashMap<>();
                intListProps.put(0, toIntArray(childWindowIds));
                data.intListProperties = intListProps;
            }
        }
        return data;
    }

    // Converts a node and its descendants in depth-first order, up to MAX_TREE_NODES nodes.
    private void collectNodes(
            AccessibilityNodeInfo node, int windowId, List<AccessibilityNodeInfoData> out) {
        // The node list is shared by all windows of one build, so the cap covers the whole tree,
        // not each window. The call that finds exactly MAX_TREE_NODES nodes logs once and adds its
        // own node without its children, so a truncated tree holds MAX_TREE_NODES + 1 nodes; every
        // later call sees a larger size and returns silently.
        if (out.size() >= MAX_TREE_NODES) {
            if (out.size() == MAX_TREE_NODES) {
                Log.w(TAG, "node limit " + MAX_TREE_NODES + " reached; tree truncated");
                // Emit the node at the limit, then stop.
                out.add(convertNode(node, windowId));
            }
            return;
        }
        out.add(convertNode(node, windowId));
        for (int i = 0; i < node.getChildCount(); ++i) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            collectNodes(child, windowId, out);
        }
    }

    // Converts a node into its mojo form.
    AccessibilityNodeInfoData convertNode(AccessibilityNodeInfo node, int windowId) {
        AccessibilityNodeInfoData data = new AccessibilityNodeInfoData();
        // Chrome-side id, unique across windows (see idFor()).
        data.id = mIds.idFor(windowId, node.getSourceNodeId());
        data.windowId = windowId;
        // A node with a virtual descendant id is a virtual node.
        data.isVirtualNode =
                AccessibilityNodeInfo.getVirtualDescendantId(node.getSourceNodeId())
                != AccessibilityNodeProvider.HOST_VIEW_ID;

        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        data.boundsInScreen = toMojoRect(bounds);

        Map<Integer, Boolean> boolProps = new HashMap<>();
        boolProps.put(0, node.isCheckable());
        boolProps.put(1, node.isChecked());
        boolProps.put(2, node.isFocusable());
        boolProps.put(3, node.isFocused());
        boolProps.put(4, node.isSelected());
        boolProps.put(5, node.isClickable());
        boolProps.put(6, node.isLongClickable());
        boolProps.put(7, node.isEnabled());
        boolProps.put(8, node.isPassword());
        boolProps.put(9, node.isScrollable());
        boolProps.put(10, node.isAccessibilityFocused());
        boolProps.put(11, node.isVisibleToUser());
        boolProps.put(12, node.isEditable());
        boolProps.put(13, node.canOpenPopup());
        boolProps.put(14, node.isDismissable());
        boolProps.put(15, node.isMultiLine());
        boolProps.put(16, node.isContentInvalid());
        boolProps.put(17, node.isContextClickable());
        boolProps.put(18, node.isImportantForAccessibility());
        boolProps.put(19, node.isScreenReaderFocusable());
        boolProps.put(20, node.isShowingHintText());
        boolProps.put(21, node.isHeading());
        // Whether the node offers character locations as extra data.
        boolProps.put(22,
                node.getAvailableExtraData().contains(
                        AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY));
        data.booleanProperties = boolProps;

        Map<Integer, String> stringProps = new HashMap<>();
        putIfPresent(stringProps, 0, node.getPackageName());
        putIfPresent(stringProps, 1, node.getClassName());
        putIfPresent(stringProps, 2, node.getText());
        putIfPresent(stringProps, 3, node.getContentDescription());
        // Key 10 sits out of order; the keys, not insertion order, carry the meaning.
        putIfPresent(stringProps, 10, node.getStateDescription());
        putIfPresent(stringProps, 7, node.getTooltipText());
        putIfPresent(stringProps, 8, node.getPaneTitle());
        putIfPresent(stringProps, 9, node.getHintText());
        if (node.getViewIdResourceName() != null) {
            stringProps.put(4, node.getViewIdResourceName());
        }
        // Role information carried in the node's extras.
        Bundle extras = node.getExtras();
        // A role string is added only when its extra is present.
        if (extras != null) {
            putIfPresent(stringProps, 5,
                    extras.getCharSequence("AccessibilityNodeInfo.chromeRole"));

            putIfPresent(stringProps, 6,
                    extras.getCharSequence("AccessibilityNodeInfo.roleDescription"));
        }
        // Unlike the event's, a node's string map is always set, even when empty.
        data.stringProperties = stringProps;

        Map<Integer, Integer> intProps = new HashMap<>();
        intProps.put(5, node.getTextSelectionStart());
        intProps.put(6, node.getTextSelectionEnd());
        intProps.put(7, node.getInputType());
        intProps.put(8, toMojoLiveRegion(node.getLiveRegion()));
        intProps.put(4, node.getMaxTextLength());
        putNodeRef(intProps, 0, node.getLabelFor());
        putNodeRef(intProps, 1, node.getLabeledBy());
        putNodeRef(
                intProps, 2, node.getTraversalBefore());
        putNodeRef(
                intProps, 3, node.getTraversalAfter());
        data.intProperties = intProps;

        int numChildren = node.getChildCount();
        if (numChildren > 0) {
            List<Integer> childIds = new ArrayList<>(numChildren);
            for (int i = 0; i < numChildren; ++i) {
                AccessibilityNodeInfo child = node.getChild(i);
                // Children take the parent's window id, so their ids match those collectNodes
                // assigns them.
                if (child != null) childIds.add(mIds.idFor(windowId, child.getSourceNodeId()));
            }
            if (!childIds.isEmpty()) {
                Map<Integer, int[]> intListProps = new HashMap<>();
                intListProps.put(0, toIntArray(childIds));
                data.intListProperties = intListProps;
            }
        }

        data.collectionInfo = toMojoCollectionInfo(node.getCollectionInfo());
        data.collectionItemInfo =
                toMojoCollectionItemInfo(node.getCollectionItemInfo());
        data.rangeInfo = toMojoRangeInfo(node.getRangeInfo());
        populateActions(node, data);
        return data;
    }

    private static void populateActions(AccessibilityNodeInfo node, AccessibilityNodeInfoData data) {
        List<AccessibilityNodeInfo.AccessibilityAction> actions =
                node.getActionList();
        if (actions == null || actions.isEmpty()) return;
        List<AccessibilityActionInAndroid> standardActions = new ArrayList<>();
        List<AccessibilityActionInAndroid> customActions = new ArrayList<>();
        for (AccessibilityNodeInfo.AccessibilityAction action : actions) {
            // Standard actions keep their label, which may be null. An action with no table entry
            // and no label is dropped.
            Integer mojoId = ACTION_TO_MOJO.get(action.getId());
            AccessibilityActionInAndroid actionData = new AccessibilityActionInAndroid();
            CharSequence label = action.getLabel();
            // Actions with a mojo equivalent are standard actions.
            if (mojoId != null) {
                // Standard ids are mojo ids; custom ids below stay Android ids, in the same field.
                actionData.id = mojoId;
                actionData.label = label != null ? label.toString() : null;
                standardActions.add(actionData);
            } else if (label != null) {
                // Other actions are kept as custom actions, with their Android id, only when
                // they have a label.
                actionData.id = action.getId();
                actionData.label = label.toString();
                customActions.add(actionData);
            }
        }
        // Each array stays unset when it would be empty.
        if (!standardActions.isEmpty()) {
            data.standardActions = standardActions.toArray(new AccessibilityActionInAndroid[0]);
        }
        if (!customActions.isEmpty()) {
            data.customActions = customActions.toArray(new AccessibilityActionInAndroid[0]);
        }
    }

    @Nullable
    private static AccessibilityCollectionInfoData toMojoCollectionInfo(
            @Nullable AccessibilityNodeInfo.CollectionInfo info) {
        if (info == null) return null;
        AccessibilityCollectionInfoData data = new AccessibilityCollectionInfoData();
        data.rowCount = info.getRowCount();
        data.columnCount = info.getColumnCount();
        data.isHierarchical = info.isHierarchical();
        // An unknown selection mode is sent as 0, the same as none.
        switch (info.getSelectionMode()) {
            case AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_MULTIPLE:
                data.selectionMode = 2;
                break;
            case AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE:
                data.selectionMode = 1;
                break;
            case AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE:
            default:
                data.selectionMode = 0;
        }
        return data;
    }

    @Nullable
    private static AccessibilityCollectionItemInfoData toMojoCollectionItemInfo(
            AccessibilityNodeInfo.CollectionItemInfo info) {
        if (info == null) return null;
        AccessibilityCollectionItemInfoData data = new AccessibilityCollectionItemInfoData();
        data.rowIndex = info.getRowIndex();
        data.rowSpan = info.getRowSpan();
        data.columnIndex = info.getColumnIndex();
        data.columnSpan = info.getColumnSpan();
        data.isHeading = info.isHeading();
        data.isSelected = info.isSelected();
        return data;
    }

    @Nullable
    private static AccessibilityRangeInfoData toMojoRangeInfo(
            AccessibilityNodeInfo.RangeInfo info) {
        if (info == null) return null;
        AccessibilityRangeInfoData data = new AccessibilityRangeInfoData();
        data.min = info.getMin();
        data.max = info.getMax();
        data.current = info.getCurrent();
        // An unknown range type is sent as 1, the same as float.
        switch (info.getType()) {
            case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT:
                data.rangeType = 0;
                break;
            case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT:
                data.rangeType = 2;
                break;
            case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT:
            default:
                data.rangeType = 1;
        }
        return data;
    }

    /** Inverse of ACTION_TO_MOJO: the Android action id a mojo action maps to, or 0. */
    static int toAndroidAction(int mojoAction) {
        // Each mojo id appears once in the table, so the inverse is unique. The Integer is unboxed
        // for ==, so it compares by value. A value absent from the table, such as 30 or 31, gives
        // 0. Each call scans the whole table.
        for (Map.Entry<Integer, Integer> entry : ACTION_TO_MOJO.entrySet()) {
            if (entry.getValue() == mojoAction) return entry.getKey();
        }
        return 0;
    }

    // Android actions with a mojo counterpart; all other actions are treated as custom actions.
    private static Map<Integer, Integer> buildActionTable() {
        HashMap<Integer, Integer> map = new HashMap<>();
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS, 0);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS,
                1);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT,
                2);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION,
                3);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK, 4);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK,
                5);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS,
                6);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
                7);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_AT_MOVEMENT_GRANULARITY,
                8);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY,
                9);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT,
                10);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT,
                11);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD,
                12);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD,
                13);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY, 14);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE, 15);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_CUT, 16);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_SELECTION,
                17);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND, 18);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE,
                19);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS, 20);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT, 21);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN,
                29);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION,
                26);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP,
                27);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT,
                24);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN,
                23);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT,
                25);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK,
                22);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS,
                28);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP,
                32);
        addAction(map, AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP,
                33);
        return map;
    }

    private static void addAction(Map<Integer, Integer> map,
            AccessibilityNodeInfo.AccessibilityAction action, int mojoId) {
        // A second put for the same Android id would replace the first; each action appears once
        // in the table.
        map.put(action.getId(), mojoId);
    }

    static org.chromium.ax.android.mojom.Rect toMojoRect(Rect src) {
        org.chromium.ax.android.mojom.Rect rect = new org.chromium.ax.android.mojom.Rect();
        rect.left = src.left;
        rect.top = src.top;
        // right and bottom are clamped so a rect never has negative width or height. Example: left
        // 100, right 40 gives right 100 and width 0.
        rect.right = Math.max(src.left, src.right);
        rect.bottom = Math.max(src.top, src.bottom);
        return rect;
    }

    private static void putIfPresent(Map<Integer, String> map, int key, @Nullable CharSequence value) {
        if (value != null) map.put(key, value.toString());
    }

    private void putNodeRef(Map<Integer, Integer> map, int key, @Nullable AccessibilityNodeInfo node) {
        if (node != null) {
            map.put(key, mIds.idFor(node.getWindowId(), node.getSourceNodeId()));
        }
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        // Callers add only ids from idFor, so unboxing here has no nulls to meet.
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    static int toMojoEventType(int androidEventType) {
        switch (androidEventType) {
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return 0;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return 1;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return 2;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return 3;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                return 4;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return 5;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return 6;
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return 7;
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return 8;
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
                return 9;
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END:
                return 10;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return 11;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return 12;
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return 13;
            case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                return 14;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return 15;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return 16;
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return 17;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return 18;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return 19;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return 20;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return 21;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                return 22;
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return 23;
            case AccessibilityEvent.TYPE_ASSIST_READING_CONTEXT:
                return 24;
            // Event types not listed map to 25.
            default:
                return 25;
        }
    }

    private static int toMojoLiveRegion(int androidLiveRegionType) {
        switch (androidLiveRegionType) {
            case View.ACCESSIBILITY_LIVE_REGION_POLITE:
                return 1;
            case View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE:
                return 2;
            case View.ACCESSIBILITY_LIVE_REGION_NONE:
            // Unknown region types map to 0, as none does.
            default:
                return 0;
        }
    }

    private static int toMojoWindowType(int androidWindowType) {
        switch (androidWindowType) {
            case AccessibilityWindowInfo.TYPE_APPLICATION:
                return 1;
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                return 2;
            case AccessibilityWindowInfo.TYPE_SYSTEM:
                return 4;
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY:
                return 0;
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER:
                return 3;
            // Window types not listed map to 5.
            default:
                return 5;
        }
    }
}
