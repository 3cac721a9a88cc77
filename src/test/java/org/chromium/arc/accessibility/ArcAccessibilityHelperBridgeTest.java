package org.chromium.arc.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.ax.android.mojom.AccessibilityEventData;
import org.chromium.ax.android.mojom.AccessibilityHelperHost;
import org.chromium.ax.android.mojom.AccessibilityHelperInstance;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArcAccessibilityHelperBridgeTest {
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
            notifications.add(notificationKey + "=" + state);
        }
    }

    /**
     * Plays the system's side of the service connection: it starts with the info that the system
     * reads from the manifest, and keeps the info that the service sets.
     */
    static class Connection extends IAccessibilityServiceConnection.Default {
        AccessibilityServiceInfo info;

        Connection() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE);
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

    @Before
    public void setUp() throws Exception {
        mConnection = new Connection();
        ArcBridgeSupport.getInstance().setArcBridgeHost(mHost, 21);
        mService = bind(mConnection);
    }

    /** Binds the service the way the system does, and waits until it has asked for the bridge. */
    private static ArcAccessibilityHelperBridge bind(Connection connection) throws Exception {
        ArcAccessibilityHelperBridge service =
                Robolectric.buildService(ArcAccessibilityHelperBridge.class).create().get();
        IAccessibilityServiceClient.Stub.asInterface(
                        service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)))
                .init(connection, 1, new Binder());
        idle();
        return service;
    }

    /** Runs the main looper's due work, then waits for all that was sent to the Mojo thread. */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch flushed = new CountDownLatch(1);
        ArcBridgeSupport.getInstance().runOnMojoThread(flushed::countDown);
        assertTrue(flushed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void boundServiceRegistersWithTheBridgeUnlessTheHostIsTooOld() throws Exception {
        assertEquals(List.of(mService), mHost.registered);
        assertEquals(0, mConnection.info.eventTypes);
        int configured = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        assertEquals(configured, mConnection.info.flags & configured);
        int capabilities = AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT
                | AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION;
        assertEquals(capabilities, mConnection.info.getCapabilities() & capabilities);

        Host oldHost = new Host();
        ArcBridgeSupport.getInstance().setArcBridgeHost(oldHost, 20);
        bind(new Connection());
        assertTrue(oldHost.registered.isEmpty());
    }
}
