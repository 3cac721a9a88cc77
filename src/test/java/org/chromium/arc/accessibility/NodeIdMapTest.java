/*
 * Checks how the node id map turns a window id and a source node id into an int id and back. Ids
 * start at 1 << 30, differ between windows for the same source node and repeat for the same pair.
 * Only kept windows' ids survive retainWindows, and clear restarts the count from the base.
 */
package org.chromium.arc.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodeIdMapTest {
    private final NodeIdMap mIds = new NodeIdMap();

    @Test
    public void idsArePerWindowAndStable() {
        int first = mIds.idFor(1, 7);
        assertEquals(1 << 30, first);
        assertNotEquals(first, mIds.idFor(2, 7));
        assertEquals(first, mIds.idFor(1, 7));
        assertEquals(7, mIds.refFor(first).sourceNodeId);
        assertEquals(1, mIds.refFor(first).windowId);
    }

    @Test
    public void retainReleasesOnlyDroppedWindowsAndClearRestartsTheCount() {
        int kept = mIds.idFor(1, 7);
        int dropped = mIds.idFor(2, 7);
        // Window 1's mapping stays, and window 2's is released.
        mIds.retainWindows(Set.of(1));
        assertNull(mIds.refFor(dropped));
        assertEquals(kept, mIds.idFor(1, 7));
        // A released id is not handed out again before clear().
        assertEquals(dropped + 1, mIds.idFor(2, 7));

        // clear drops every mapping and resets the count, so the next pair gets the base id again.
        mIds.clear();
        assertNull(mIds.refFor(kept));
        assertEquals(1 << 30, mIds.idFor(3, 9));
    }
}
