/*
 * Exercises the tree builder directly against a Robolectric bridge service whose window list each
 * test sets, using the bridge test's node, window and event factories. It covers which windows
 * become live surfaces, the mojo-to-Android action table and its inverse, redirection of event
 * sources, the size caps on a tree and the clamping of rectangles.
 */
package org.chromium.arc.accessibility;

import static org.chromium.arc.accessibility.ArcAccessibilityHelperBridgeTest.event;
import static org.chromium.arc.accessibility.ArcAccessibilityHelperBridgeTest.node;
import static org.chromium.arc.accessibility.ArcAccessibilityHelperBridgeTest.window;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.chromium.ax.android.mojom.AccessibilityActionInAndroid;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTreeBuilderTest {
    private static final int APP = AccessibilityWindowInfo.TYPE_APPLICATION;

    /**
     * The service is built but neither created nor bound; it only supplies the window list the
     * builder reads.
     */
    private final ArcAccessibilityHelperBridge mService =
            Robolectric.buildService(ArcAccessibilityHelperBridge.class).get();
    private final AccessibilityTreeBuilder mBuilder =
            new AccessibilityTreeBuilder(mService, new NodeIdMap());

    private void setWindows(AccessibilityWindowInfo... windows) {
        shadowOf(mService).setWindows(Arrays.asList(windows));
    }

    @Test
    public void liveSurfacesTakeOneWindowPerTaskAndLabelEachKind() {
        AccessibilityWindowInfo sub = window(12, 5, APP, null, null);
        AccessibilityWindowInfo root = window(13, 5, APP, null, null, sub);
        AccessibilityWindowInfo lone = window(15, 8, APP, null, null);
        // Task 5 has three windows: 12, 13 (which holds 12 as a child) and 14. Window 16 has no
        // task and holds 15 as a child.
        setWindows(sub, root, window(14, 5, APP, null, null), lone,
                window(16, -1, APP, null, null, lone),
                window(30, -1, AccessibilityWindowInfo.TYPE_SYSTEM, "ArcNotif:k", null),
                window(40, -1, AccessibilityWindowInfo.TYPE_INPUT_METHOD, null, null));

        AccessibilityTreeBuilder.LiveSurfaces live = mBuilder.liveSurfaces();
        assertEquals(Set.of("k"), live.notificationKeys);
        // Each surface is keyed by kind: task id, notification key taken from the title after
        // "ArcNotif:", or the single input method. Window 16, with task -1 and no notification
        // title, gets no key.
        assertEquals(Set.of("task:5", "task:8", "notif:k", "ime"), live.windowIds.keySet());
        // Of task 5's windows, the test expects 13, the one holding 12 as a child window, to stand
        // for the task.
        assertEquals(13, live.windowIds.get("task:5").windowId);
        assertEquals(15, live.windowIds.get("task:8").windowId);
        assertEquals("k", live.windowIds.get("notif:k").key);
        // Target 1 marks a notification surface and 2 the input method, the same numbers the
        // bridge test sees in each publish.
        assertEquals(1, live.windowIds.get("notif:k").target);
        assertEquals(2, live.windowIds.get("ime").target);
        assertEquals(13, mBuilder.findWindowByTaskId(5).getId());
    }

    @Test
    public void actionTableAndItsInverseAgree() {
        AccessibilityNodeInfo node = node(1, 1, "x");
        List<Integer> mapped = new ArrayList<>();
        // Every mojo action from 0 to 33 has an Android counterpart except 30 and 31, which map to
        // 0 and are skipped.
        for (int mojo = 0; mojo <= 33; mojo++) {
            int android = AccessibilityTreeBuilder.toAndroidAction(mojo);
            assertEquals(mojo == 30 || mojo == 31, android == 0);
            if (android == 0) continue;
            mapped.add(mojo);
            node.addAction(new AccessibilityAction(android, null));
        }
        // A labelled action outside the table is custom; an unlabelled one is dropped.
        node.addAction(new AccessibilityAction(0x7f0a0001, "Zoom"));
        node.addAction(new AccessibilityAction(0x7f0a0002, null));

        AccessibilityNodeInfoData data = mBuilder.convertNode(node, 1);
        // Standard actions come back in ascending mojo order, the order in which they were added
        // to the node.
        assertEquals(mapped, Arrays.stream(data.standardActions).map(action -> action.id).toList());
        AccessibilityActionInAndroid[] custom = data.customActions;
        assertEquals(1, custom.length);
        assertEquals(0x7f0a0001, custom[0].id);
    }

    @Test
    public void eventSourceOutsideTheTreeIsRedirectedToItsRoot() {
        setWindows(window(10, 5, APP, null, node(10, 1, "a", node(10, 2, "b"))));
        AccessibilityEventData inside =
                mBuilder.buildTreeForEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, 10, 2));
        // The click source, node 2, is the tree's second node, after the root.
        assertEquals(inside.nodeData[1].id, inside.sourceId);
        AccessibilityEventData outside =
                mBuilder.buildTreeForEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, 10, 9));
        // Node 9 is not in window 10's tree, so the event's source falls back to the root node.
        assertEquals(outside.nodeData[0].id, outside.sourceId);
    }

    @Test
    public void treesAreCappedInNodesAndWindows() {
        AccessibilityNodeInfo root = node(10, 1, "root");
        // The root plus 5002 children makes 5003 nodes, of which the builder keeps 5001.
        for (int i = 0; i < 5002; i++) shadowOf(root).addChild(node(10, 2 + i, null));
        AccessibilityWindowInfo[] children = new AccessibilityWindowInfo[70];
        for (int i = 0; i < children.length; i++) children[i] = window(100 + i, 5, APP, null, null);
        setWindows(window(10, 5, APP, null, root, children));

        AccessibilityEventData data = mBuilder.buildTreeForWindowId(10);
        assertEquals(5001, data.nodeData.length);
        // Window 10 plus its 70 child windows makes 71, of which only 65 are sent.
        assertEquals(65, data.windowData.length);
    }

    @Test
    public void mojoRectsNeverHaveNegativeSize() {
        org.chromium.ax.android.mojom.Rect rect =
                AccessibilityTreeBuilder.toMojoRect(new Rect(100, 50, 40, 20));
        // A rect whose right and bottom lie before its left and top is clamped to zero width and
        // height at its left-top corner. An ordinary rect passes through unchanged.
        assertEquals(List.of(100, 50, 100, 50),
                List.of(rect.left, rect.top, rect.right, rect.bottom));
        rect = AccessibilityTreeBuilder.toMojoRect(new Rect(1, 2, 3, 4));
        assertEquals(List.of(1, 2, 3, 4), List.of(rect.left, rect.top, rect.right, rect.bottom));
    }
}
