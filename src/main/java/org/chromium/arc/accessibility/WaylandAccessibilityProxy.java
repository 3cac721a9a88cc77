/*
 * Publishes an accessibility window id for a task to the "Wayland" system service as a one-way
 * binder call, caching the binder until it dies.
 */
package org.chromium.arc.accessibility;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

class WaylandAccessibilityProxy {
  private static final String TAG = "ArcA11yBridge";
  static final String INTERFACE_DESCRIPTOR = "org.chromium.arc.wayland.IWaylandService";
  static final int SET_ACCESSIBILITY_WINDOW_ID_TRANSACTION = 54;

  /**
   * Cached binder, cleared after a RemoteException and replaced by service() once it is no longer
   * alive.
   */
  private IBinder mService;

  /**
   * True means the call was queued, not handled: FLAG_ONEWAY sends no reply.
   */
  boolean setAccessibilityWindowId(
      int target, int taskId, String key, int windowId) {
    IBinder service = service();
    if (service == null) {
      return false;
    }
    Parcel data = Parcel.obtain();
    try {
      // The receiver must read fields in this order: token, target, task id, key, window id.
      data.writeInterfaceToken(INTERFACE_DESCRIPTOR);
      data.writeInt(target);
      data.writeInt(taskId);
      data.writeString(key);
      data.writeInt(windowId);
      service.transact(SET_ACCESSIBILITY_WINDOW_ID_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
      return true;
    } catch (RemoteException ex) {
      Log.w(TAG, "Wayland service died publishing accessibility window id", ex);
      mService = null;
      return false;
    } finally {
      data.recycle();
    }
  }

  private IBinder service() {
    if (mService != null && mService.isBinderAlive()) {
      return mService;
    }
    // Queried again on each call while absent, so later calls can succeed.
    mService = ServiceManager.getService("Wayland");
    if (mService == null) {
      Log.w(TAG, "Wayland service not available yet");
    }
    return mService;
  }
}
