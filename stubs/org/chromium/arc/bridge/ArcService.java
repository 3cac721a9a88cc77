// Stand-in for the bridge's ArcService, through which a service hears whether the bridge is ready.
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
    void onBridgeReady(ArcBridgeHost arcBridgeHost);

    void onBridgeVersionMismatch(int hostVersion);
}
