// Stand-in for the bridge to the Mojo host, a host program that is not rebuilt here. It runs Mojo
// work in order on a Mojo thread of its own, and answers each ArcService that asks for the bridge
// once a host side has connected through setArcBridgeHost.
package org.chromium.arc.bridge;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.arc.mojom.ArcBridgeHost;

public final class ArcBridgeSupport {
    private static final ArcBridgeSupport INSTANCE = new ArcBridgeSupport();

    private final ExecutorService mMojoThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Mojo");
        thread.setDaemon(true);
        return thread;
    });
    /** Services waiting for the bridge, with the version each asked for. */
    private final Map<ArcService, Integer> mWaiting = new LinkedHashMap<>();
    private ArcBridgeHost mHost;
    private int mHostVersion;

    public static ArcBridgeSupport getInstance() {
        return INSTANCE;
    }

    public void runOnMojoThread(Runnable task) {
        mMojoThread.execute(task);
    }

    public synchronized void requestArcBridgeProxyAsync(
            Context context, ArcService service, int version) {
        mWaiting.put(service, version);
        answerWaiting();
    }

    /** The host side connects with its ArcBridgeHost and the bridge version it speaks. */
    public synchronized void setArcBridgeHost(ArcBridgeHost host, int version) {
        mHost = host;
        mHostVersion = version;
        answerWaiting();
    }

    private void answerWaiting() {
        if (mHost == null) return;
        final ArcBridgeHost host = mHost;
        final int hostVersion = mHostVersion;
        for (Map.Entry<ArcService, Integer> waiting : mWaiting.entrySet()) {
            final ArcService service = waiting.getKey();
            final boolean ready = hostVersion >= waiting.getValue();
            runOnMojoThread(() -> {
                if (ready) {
                    service.onBridgeReady(host);
                } else {
                    service.onBridgeVersionMismatch(hostVersion);
                }
            });
        }
        mWaiting.clear();
    }
}
