// Stand-in for the bridge to the Mojo host, a host program that is not rebuilt here. It runs Mojo
// work in order on a Mojo thread of its own, and answers each ArcService that asks for the bridge
// once a host side has connected through setArcBridgeHost.
package org.chromium.arc.bridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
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
    private final List<ArcService> mWaiting = new ArrayList<>();
    private final List<Integer> mWaitingVersions = new ArrayList<>();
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
        mWaiting.add(service);
        mWaitingVersions.add(version);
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
        for (int i = 0; i < mWaiting.size(); i++) {
            final ArcService service = mWaiting.get(i);
            final boolean ready = hostVersion >= mWaitingVersions.get(i);
            runOnMojoThread(() -> {
                if (ready) {
                    service.onBridgeReady(host);
                } else {
                    service.onBridgeVersionMismatch(hostVersion);
                }
            });
        }
        mWaiting.clear();
        mWaitingVersions.clear();
    }
}
