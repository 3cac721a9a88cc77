package org.chromium.arc.accessibility;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The {@code (windowId, sourceNodeId) -> ARC id} registry shared between
 * {@link AccessibilityTreeBuilder} (which allocates ids while walking the Android tree) and
 * {@link ArcAccessibilityHelperBridge} (which resolves an incoming action or bounds query back to a
 * live node). Ids are allocated from {@link #FIRST_ID} upwards and released per window via
 * {@link #retainWindows(Set)}.
 */
class NodeIdMap {
    /**
     * Allocation starts at 1073741824 and counts up.
     */
    private static final int FIRST_ID = 1 << 30;

    /** Per-window maps keyed by source nodeId; ids are globally unique across windows. */
    private final SparseArray<HashMap<Long, Integer>> mByWindow = new SparseArray<>();
    private final SparseArray<NodeRef> mById = new SparseArray<>();
    private int mNextId = FIRST_ID;

    /** Returns the ARC id for {@code sourceNodeId} under {@code windowId}, allocating one if new. */
    int idFor(int windowId, long sourceNodeId) {
        // A window's table is created the first time one of its nodes gets an id.
        HashMap<Long, Integer> window = mByWindow.get(windowId);
        if (window == null) {
            window = new HashMap<>();
            mByWindow.put(windowId, window);
        }
        Integer existing = window.get(sourceNodeId);
        // The same (window, source) pair keeps one id until its window is dropped or the map is
        // cleared.
        if (existing != null) return existing;
        // Released ids are not handed out again until clear() resets the counter.
        int id = mNextId++;
        window.put(sourceNodeId, id);
        mById.put(id, new NodeRef(windowId, sourceNodeId));
        return id;
    }

    NodeRef refFor(int id) {
        // Returns null for an id that was never allocated or has since been released.
        return mById.get(id);
    }

    /** Drops the id tables of every window not in {@code presentWindowIds}. */
    void retainWindows(Set<Integer> presentWindowIds) {
        // Iterating backwards means removeAt(i) shifts only entries that were already visited.
        for (int i = mByWindow.size() - 1; i >= 0; i--) {
            if (!presentWindowIds.contains(mByWindow.keyAt(i))) {
                for (Map.Entry<Long, Integer> entry : mByWindow.valueAt(i).entrySet()) {
                    // The reverse entries go too, so refFor stops resolving ids of dropped
                    // windows.
                    mById.remove(entry.getValue());
                }
                mByWindow.removeAt(i);
            }
        }
    }

    /** Drops all ids and restarts the allocation counter. */
    void clear() {
        mByWindow.clear();
        mById.clear();
        // After a reset, an id issued before clear() can name a different node.
        mNextId = FIRST_ID;
    }

    /** The Android-side identity behind an ARC id (see {@link #refFor}). */
    static final class NodeRef {
        final int windowId;
        final long sourceNodeId;

        NodeRef(int windowId, long sourceNodeId) {
            this.windowId = windowId;
            this.sourceNodeId = sourceNodeId;
        }
    }
}
