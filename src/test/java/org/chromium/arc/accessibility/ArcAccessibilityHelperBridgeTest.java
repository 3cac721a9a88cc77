/*
 * Drives the bridge service end to end under Robolectric. A shadowed service manager answers the
 * Wayland lookup and records each surface publish, and a shadowed node answers text-location
 * requests. Host records what the service sends over the Mojo pipe. setUp connects the host to the
 * bridge at version 21, then binds the service through its client interface with a Connection that
 * holds the service info, then installs a window set of two tasks, two notifications and the input
 * method. Most tests open a session and set a filter with connect, then send events or host
 * requests, then call idle so the main looper and the Mojo thread finish before asserting.
 */
package org.chromium.arc.accessibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ServiceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.accessibility.AccessibilityWindowInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.ax.android.mojom.AccessibilityActionData;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityHelperHost;
import org.chromium.ax.android.mojom.AccessibilityHelperInstance;
import org.chromium.ax.android.mojom.AccessibilityNodeInfoData;
import org.chromium.ax.android.mojom.AccessibilityWindowKey;
import org.chromium.ax.android.mojom.Rect;
import org.chromium.mojo.system.MojoException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ArcAccessibilityHelperBridgeTest.ShadowWayland.class,
        ArcAccessibilityHelperBridgeTest.ShadowTextLocation.class})
public class ArcAccessibilityHelperBridgeTest {
    /** Stands in for the "Wayland" system service, recording what each publish sent. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class ShadowWayland extends ShadowServiceManager {
        /**
         * Each entry reads "code:int:int:string:int" in the order the proxy writes them. The tests
         * read these fields as target kind, task id, notification key and window id, with -1 as
         * the window id when a surface is withdrawn.
         */
        static final List<String> sPublished = new ArrayList<>();
        private static final Binder sWayland = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws if the caller did not write the proxy's interface descriptor first, so a
                // parcel with the wrong header fails the test.
                data.enforceInterface(WaylandAccessibilityProxy.INTERFACE_DESCRIPTOR);
                sPublished.add(code + ":" + data.readInt() + ":" + data.readInt() + ":"
                        + data.readString() + ":" + data.readInt());
                return true;
            }
        };

        @Implementation
        protected static IBinder getService(String name) {
            // Only the "Wayland" lookup is intercepted; every other name goes to Robolectric's own
            // service manager.
            return name.equals("Wayland") ? sWayland : ShadowServiceManager.getService(name);
        }
    }

    /** Plays the app's part in a text-location request: character i spans x 10i+0.5 to 10i+8.5. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowTextLocation extends ShadowAccessibilityNodeInfo {
        @RealObject private AccessibilityNodeInfo mRealNode;

        @Implementation
        protected boolean refreshWithExtraData(String key, Bundle args) {
            int start = args.getInt(
                    AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX);
            int length =
                    args.getInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH);
            RectF[] boxes = new RectF[length];
            for (int i = 0; i < length; i++) {
                // For start 1 and length 2 this gives the boxes (10.5, 0, 18.5, 20.2) and (20.5,
                // 0, 28.5, 20.2).
                boxes[i] = new RectF(10 * (start + i) + 0.5f, 0, 10 * (start + i) + 8.5f, 20.2f);
            }
            // The boxes are stored under the requested key in the real node's extras, where the
            // caller reads them once refresh returns true.
            mRealNode.getExtras().putParcelableArray(key, boxes);
            return true;
        }
    }

    /** Plays the host at the other end of the Mojo pipe. */
    static class Host implements ArcBridgeHost, AccessibilityHelperHost {
        final List<AccessibilityHelperInstance> registered = new ArrayList<>();
        final List<AccessibilityEventData> events = new ArrayList<>();
        final List<String> notifications = new ArrayList<>();

        @Override
        public void onAccessibilityHelperInstanceReady(AccessibilityHelperInstance instance) {
            registered.add(instance);
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEventData eventData) {
            events.add(eventData);
        }

        @Override
        public void onNotificationStateChanged(String notificationKey, int state) {
            // Entries read "key=state". The tests expect 0 when a notification surface appears and
            // 1 when it disappears.
            notifications.add(notificationKey + "=" + state);
        }
    }

    /**
     * Plays the system's side of the service connection: it starts with the info that the system
     * reads from the manifest, and keeps the info that the service sets.
     */
    static class Connection extends IAccessibilityServiceConnection.Default {
        /**
         * Starts as the info derived from the manifest and is replaced by whatever the service
         * passes to setServiceInfo. Tests read the service's current event types, flags and
         * capabilities here.
         */
        AccessibilityServiceInfo info;

        Connection() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE);
            // Takes the first service in the app that answers the accessibility service intent,
            // which the tests treat as the bridge.
            info = new AccessibilityServiceInfo(context.getPackageManager()
                    .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0), context);
        }

        @Override
        public AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Override
        public void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    private final Host mHost = new Host();
    private Connection mConnection;
    private ArcAccessibilityHelperBridge mService;
    // Backs the shadow service's window list. Tests edit this list and call setWindows again to
    // make a change visible.
    private final List<AccessibilityWindowInfo> mWindows = new ArrayList<>();
    // Task 5's window 10 with child window 11, task 6's window 20, notifications n1 and n2 and
    // the input method, each with a root node; window 10's nodes are a(b, c), where a stands for
    // a view and the others for virtual children.
    private final AccessibilityNodeInfo mB = node(10, 2, "b");
    private final AccessibilityNodeInfo mC = node(10, 3, "c");
    // Window 11 is both in mWindows and a child window of 10, so the service sees it at both
    // levels.
    private final AccessibilityWindowInfo mSubWindow =
            window(11, 5, AccessibilityWindowInfo.TYPE_APPLICATION, null, node(11, 1, "d"));
    private final AccessibilityWindowInfo mNotification1 =
            window(30, -1, AccessibilityWindowInfo.TYPE_SYSTEM, "ArcNotif:n1", node(30, 1, "n"));

    @Before
    public void setUp() throws Exception {
        mConnection = new Connection();
        // The bridge is a process-wide singleton. Setting the host before binding means the
        // service's request is answered as soon as it is made.
        ArcBridgeSupport.getInstance().setArcBridgeHost(mHost, 21);
        mService = bind(mConnection);
        // The recording list is static, so clearing it here drops publishes left from binding or
        // from earlier tests.
        ShadowWayland.sPublished.clear();
        // Node a's id carries the host-view virtual id, so the tree reports a as non-virtual while
        // b and c are virtual.
        long viewA = AccessibilityNodeInfo.makeNodeId(1, AccessibilityNodeProvider.HOST_VIEW_ID);
        AccessibilityWindowInfo task5 = window(10, 5, AccessibilityWindowInfo.TYPE_APPLICATION,
                "Task", node(10, viewA, "a", mB, mC), mSubWindow);
        mWindows.addAll(Arrays.asList(task5, mSubWindow,
                window(20, 6, AccessibilityWindowInfo.TYPE_APPLICATION, null, node(20, 1, "e")),
                mNotification1,
                window(31, -1, AccessibilityWindowInfo.TYPE_SYSTEM, "ArcNotif:n2", node(31, 1, "n")),
                window(40, -1, AccessibilityWindowInfo.TYPE_INPUT_METHOD, null, node(40, 1, "k"))));
        shadowOf(mService).setWindows(mWindows);
    }

    static AccessibilityNodeInfo node(
            int windowId, long sourceId, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // sourceId is the node's own id within windowId; for mB this is node 2 of window 10.
        node.setSourceNodeId(sourceId, windowId);
        node.setText(text);
        for (AccessibilityNodeInfo child : children) shadowOf(node).addChild(child);
        return node;
    }

    static AccessibilityWindowInfo window(int id, int taskId, int type, String title,
            AccessibilityNodeInfo root, AccessibilityWindowInfo... children) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        window.setId(id);
        window.setTaskId(taskId);
        window.setType(type);
        window.setTitle(title);
        shadowOf(window).setRoot(root);
        for (AccessibilityWindowInfo child : children) shadowOf(window).addChild(child);
        return window;
    }

    static AccessibilityEvent event(int type, int windowId, long sourceId) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setWindowId(windowId);
        event.setSourceNodeId(sourceId);
        return event;
    }

    /** Opens a Mojo session with the test's host and sets the filter. */
    private void connect(int filterType) throws InterruptedException {
        // The empty callback discards init's answer.
        mService.init(mHost, () -> {});
        mService.setFilter(filterType);
        idle();
    }

    private void send(AccessibilityEvent event) throws InterruptedException {
        mService.onAccessibilityEvent(event);
        idle();
    }

    /** Sends a click event from window 10 and returns the node ids of the tree that came back. */
    private int[] sendClick() throws InterruptedException {
        send(event(AccessibilityEvent.TYPE_VIEW_CLICKED, 10, 2));
        // last() is the host's most recent event, which here is the one the click produced.
        AccessibilityNodeInfoData[] nodes = last().nodeData;
        return Arrays.stream(nodes).mapToInt(node -> node.id).toArray();
    }

    private AccessibilityEventData last() {
        return mHost.events.get(mHost.events.size() - 1);
    }

    private static String texts(AccessibilityEventData data) {
        StringBuilder texts = new StringBuilder();
        // String property 2 holds the node's text, as the "abcd" check in
        // treeEventCarriesTheTopWindowFamily shows.
        for (AccessibilityNodeInfoData node : data.nodeData) texts.append(node.stringProperties.get(2));
        return texts.toString();
    }

    /** Binds the service the way the system does, and waits until it has asked for the bridge. */
    private static ArcAccessibilityHelperBridge bind(Connection connection) throws Exception {
        ArcAccessibilityHelperBridge service =
                Robolectric.buildService(ArcAccessibilityHelperBridge.class).create().get();
        // Calls the client's init the way the system does, passing the Connection, connection id 1
        // and a fresh window token binder.
        IAccessibilityServiceClient.Stub.asInterface(
                        service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)))
                .init(connection, 1, new Binder());
        // Binding leaves work on the main looper, and the bridge's answer runs on the Mojo thread;
        // idle waits for both.
        idle();
        return service;
    }

    /** Runs the main looper's due work, then waits for all that was sent to the Mojo thread. */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch flushed = new CountDownLatch(1);
        // The Mojo executor runs one task at a time in order, so this countdown runs only after
        // every task queued before it. The five-second wait fails the test if the Mojo thread
        // stalls.
        ArcBridgeSupport.getInstance().runOnMojoThread(flushed::countDown);
        assertTrue(flushed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void boundServiceRegistersWithTheBridgeUnlessTheHostIsTooOld() throws Exception {
        assertEquals(List.of(mService), mHost.registered);
        // No filter has been set yet, so the service subscribes to no event types.
        assertEquals(0, mConnection.info.eventTypes);
        int configured = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        // Masking keeps only the bits under test, since other flags may also be set.
        assertEquals(configured, mConnection.info.flags & configured);
        int capabilities = AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT
                | AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION;
        assertEquals(capabilities, mConnection.info.getCapabilities() & capabilities);

        Host oldHost = new Host();
        // With host version 20 the new service gets a version mismatch instead of registering.
        // Under the bridge's check that the host version is at least the requested one, success at
        // 21 and failure at 20 pin the requested version at exactly 21.
        ArcBridgeSupport.getInstance().setArcBridgeHost(oldHost, 20);
        bind(new Connection());
        assertTrue(oldHost.registered.isEmpty());
    }

    @Test
    public void sessionForwardsEventsUntilClosedOrBroken() throws Exception {
        AccessibilityEvent click = event(AccessibilityEvent.TYPE_VIEW_CLICKED, 10, 2);
        boolean[] answered = {false};
        // The init callback runs before any idle, so the answer is given during the call.
        mService.init(mHost, () -> answered[0] = true);
        assertTrue(answered[0]);
        mService.setFilter(2);
        idle();
        send(click);
        assertEquals(1, mHost.events.size());

        // After close, events are dropped until connect opens a new session.
        mService.close();
        send(click);
        assertEquals(1, mHost.events.size());

        connect(2);
        send(click);
        assertEquals(2, mHost.events.size());
        // A pipe error ends the session just as close does.
        mService.onConnectionError(new MojoException());
        send(click);
        assertEquals(2, mHost.events.size());
    }

    @Test
    public void filterSetsTheSubscriptionAndOffDropsTheSessionState() throws Exception {
        connect(1);
        // Filter 1 subscribes only to focus events, 2 to all event types and 0 to none.
        assertEquals(AccessibilityEvent.TYPE_VIEW_FOCUSED, mConnection.info.eventTypes);
        connect(2);
        assertEquals(AccessibilityEvent.TYPES_ALL_MASK, mConnection.info.eventTypes);
        int[] ids = sendClick();
        ShadowWayland.sPublished.clear();
        mHost.notifications.clear();

        connect(0);
        assertEquals(0, mConnection.info.eventTypes);
        // Turning the filter off withdraws all five published surfaces: tasks 5 and 6, both
        // notifications and the input method. Child window 11 is never published on its own.
        assertEquals(5, ShadowWayland.sPublished.size());
        assertTrue(ShadowWayland.sPublished.stream().allMatch(sent -> sent.endsWith(":-1")));
        connect(2);
        send(event(AccessibilityEvent.TYPE_VIEW_CLICKED, 20, 1));
        // Ids were allocated afresh and notifications announced again.
        assertEquals(ids[0], last().nodeData[0].id);
        // Both notifications are announced again because filter 0 dropped the record of those
        // already seen.
        assertEquals(Set.of("n1=0", "n2=0"), new HashSet<>(mHost.notifications));
    }

    @Test
    public void treeEventCarriesTheTopWindowFamily() throws Exception {
        mB.addAction(AccessibilityAction.ACTION_CLICK);
        mB.addAction(new AccessibilityAction(0x7f0a0001, "Zoom"));
        mC.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0, 100, 40));
        connect(2);

        // The click comes from child window 11, yet the event describes its parent window 10 and
        // task 5, with window 11 second in windowData.
        AccessibilityEvent click = event(AccessibilityEvent.TYPE_VIEW_CLICKED, 11, 1);
        click.setAction(AccessibilityNodeInfo.ACTION_CLICK);
        send(click);
        AccessibilityEventData data = last();
        assertEquals(10, data.windowId);
        assertEquals(5, data.taskId);
        assertEquals(1, data.eventType);
        // The event's Android click action travels as mojo action 4, the same number the node's
        // click action maps to.
        assertEquals(4, (int) data.intProperties.get(0));
        assertEquals(2, data.windowData.length);
        assertEquals(11, data.windowData[1].windowId);
        // Node order is window 10's a, b and c, followed by window 11's d.
        assertEquals("abcd", texts(data));
        AccessibilityNodeInfoData[] nodes = data.nodeData;
        // a's first int-list property holds its children's ids in order.
        assertArrayEquals(new int[] {nodes[1].id, nodes[2].id}, nodes[0].intListProperties.get(0));
        assertEquals(nodes[0].id, data.windowData[0].rootNodeId);
        // The source, node 1 of window 11, is d, the fourth node.
        assertEquals(nodes[3].id, data.sourceId);
        assertFalse(nodes[0].isVirtualNode);
        assertTrue(nodes[1].isVirtualNode);
        assertEquals(4, nodes[1].standardActions[0].id);
        assertEquals("Zoom", nodes[1].customActions[0].label);
        // The percent range type becomes 2, and the current value 40 is carried as a float.
        assertEquals(2, nodes[2].rangeInfo.rangeType);
        assertEquals(40f, nodes[2].rangeInfo.current, 0f);

        AccessibilityEvent announcement = event(AccessibilityEvent.TYPE_ANNOUNCEMENT, -1,
                AccessibilityNodeInfo.UNDEFINED_NODE_ID);
        announcement.getText().add("hello");
        send(announcement);
        // An announcement with no window or source still reaches the host, with an empty tree and
        // its text in eventText.
        assertEquals(0, last().nodeData.length);
        assertArrayEquals(new String[] {"hello"}, last().eventText);
        assertEquals(14, last().eventType);
    }

    @Test
    public void surfacesArePublishedAndNotificationsAnnounced() throws Exception {
        connect(2);
        sendClick();
        assertEquals(Set.of("n1=0", "n2=0"), new HashSet<>(mHost.notifications));
        // Each task is published with target 0 and its task id, each notification with target 1
        // and its key, and the input method with target 2. The last field is the surface's window
        // id.
        assertEquals(Set.of("54:0:5:null:10", "54:0:6:null:20", "54:1:0:n1:30", "54:1:0:n2:31",
                             "54:2:0:null:40"),
                new HashSet<>(ShadowWayland.sPublished));

        ShadowWayland.sPublished.clear();
        mWindows.remove(mNotification1);
        shadowOf(mService).setWindows(mWindows);
        sendClick();
        // Dropping n1's window reports n1=1 and withdraws only its surface, with window id -1.
        // Surfaces still present are not published again.
        assertEquals(List.of("n1=1"), mHost.notifications.subList(2, mHost.notifications.size()));
        assertEquals(List.of("54:1:0:n1:-1"), ShadowWayland.sPublished);
    }

    @Test
    public void focusFilterSendsOnlyTheFocusedNode() throws Exception {
        connect(1);
        AccessibilityEvent focused = event(AccessibilityEvent.TYPE_VIEW_FOCUSED, 10, 2);
        // The focused node is supplied on the event itself.
        shadowOf(focused).setSourceNode(mB);
        send(focused);
        // Under filter 1 the click is not forwarded, so only the focus event arrives.
        send(event(AccessibilityEvent.TYPE_VIEW_CLICKED, 10, 2));

        assertEquals(1, mHost.events.size());
        assertEquals("b", texts(last()));
        // The tree holds just the focused node b, which is also the source.
        assertEquals(last().nodeData[0].id, last().sourceId);
        assertEquals(0, last().eventType);
    }

    @Test
    public void performActionRunsTheMappedActionOnTheLiveNode() throws Exception {
        connect(2);
        int[] ids = sendClick();
        List<Boolean> results = new ArrayList<>();
        // ids[1] is b and ids[2] is c in the tree sendClick got for window 10.
        mService.performAction(action(ids[1], 4, 10), results::add);
        AccessibilityActionData setText = action(ids[2], 21, 10);
        setText.stringParameters = Map.of(1, "new");
        // Int key 1 becomes the selection start. Key 99 has no Android argument and is left out,
        // so the bundle holds only the text and the selection start.
        setText.intParameters = Map.of(1, 2, 99, 1);
        mService.performAction(setText, results::add);
        // An id never handed out and action 34, outside the 0 to 33 table, both answer false
        // without touching a node.
        mService.performAction(action(12345, 4, 10), results::add);
        mService.performAction(action(ids[1], 34, 10), results::add);
        idle();

        // Results arrive in call order and are checked after idle.
        assertEquals(List.of(true, true, false, false), results);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(mB).getPerformedActions());
        Bundle args = shadowOf(mC).getPerformedActionsWithArgs().get(0).second;
        assertEquals("new", args.getCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        assertEquals(2, args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT));
        assertEquals(2, args.size());
    }

    private static AccessibilityActionData action(int nodeId, int actionType, int windowId) {
        AccessibilityActionData data = new AccessibilityActionData();
        data.nodeId = nodeId;
        data.actionType = actionType;
        data.windowId = windowId;
        return data;
    }

    @Test
    public void textLocationIsTheUnionOfTheRangesCharacters() throws Exception {
        connect(2);
        int[] ids = sendClick();
        List<Rect> results = new ArrayList<>();
        AccessibilityActionData range = action(ids[1], 0, 10);
        range.startIndex = 1;
        range.endIndex = 3;
        // Characters 1 and 2 span x 10.5 to 28.5 and y 0 to 20.2, and the union is rounded outward
        // to (10, 0, 29, 21).
        mService.refreshWithExtraData(range, results::add);
        AccessibilityActionData reversed = action(ids[1], 0, 10);
        reversed.startIndex = 3;
        reversed.endIndex = 1;
        // A start index after the end index gives no rectangle, so the callback receives null.
        mService.refreshWithExtraData(reversed, results::add);
        idle();

        Rect union = results.get(0);
        assertEquals(List.of(10, 0, 29, 21),
                List.of(union.left, union.top, union.right, union.bottom));
        assertNull(results.get(1));
    }

    @Test
    public void treeRequestSendsTheKeysTreeAndRetriesAMissingOne() throws Exception {
        connect(2);
        AccessibilityWindowKey window = new AccessibilityWindowKey();
        window.setWindowId(11);
        // Asking for child window 11 returns the tree of its top window 10, and asking for task 6
        // returns window 20's tree.
        mService.requestSendAccessibilityTree(window);
        AccessibilityWindowKey task = new AccessibilityWindowKey();
        task.setTaskId(6);
        mService.requestSendAccessibilityTree(task);
        idle();
        assertEquals(10, mHost.events.get(0).windowId);
        assertEquals(20, last().windowId);

        AccessibilityWindowKey later = new AccessibilityWindowKey();
        later.setWindowId(50);
        // Window 50 does not exist yet, so nothing is sent at first.
        mService.requestSendAccessibilityTree(later);
        idle();
        assertEquals(2, mHost.events.size());
        mWindows.add(window(50, 7, AccessibilityWindowInfo.TYPE_APPLICATION, null, node(50, 1, "f")));
        shadowOf(mService).setWindows(mWindows);
        // Advancing the main looper by 300 ms lets the service's delayed retry run now that window
        // 50 exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();
        assertEquals(50, last().windowId);
    }

    @Test
    public void exploreByTouchSetsAndClearsTheFlag() throws Exception {
        mService.setExploreByTouchEnabled(true);
        idle();
        int flag = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        // Enabling touch exploration sets the request flag in the service info the connection
        // holds, and disabling clears it.
        assertEquals(flag, mConnection.info.flags & flag);
        mService.setExploreByTouchEnabled(false);
        idle();
        assertEquals(0, mConnection.info.flags & flag);
    }

    @Test
    public void nativeSupportAnswersZeroWhenEnablingAndTwoWhenDisabling() {
        List<Integer> answers = new ArrayList<>();
        // Both answers arrive during the calls, with no idle.
        mService.setNativeChromeVoxArcSupportForFocusedWindow(true, answers::add);
        mService.setNativeChromeVoxArcSupportForFocusedWindow(false, answers::add);
        assertEquals(List.of(0, 2), answers);
    }

    @Test
    public void unbindClearsPublishedWindowsAndIds() throws Exception {
        connect(2);
        int[] ids = sendClick();
        ShadowWayland.sPublished.clear();

        mService.onUnbind(new Intent());
        // Unbinding withdraws the same five surfaces that filter 0 does.
        assertEquals(5, ShadowWayland.sPublished.size());
        assertTrue(ShadowWayland.sPublished.stream().allMatch(sent -> sent.endsWith(":-1")));
        List<Boolean> results = new ArrayList<>();
        mService.performAction(action(ids[1], 4, 10), results::add);
        idle();
        // Node ids from before unbind no longer resolve, so the action fails.
        assertEquals(List.of(false), results);
    }
}
