// Stand-in for the Mojo union AccessibilityWindowKey: a window id (tag 0) or a task id (tag 1).
package org.chromium.ax.android.mojom;

public final class AccessibilityWindowKey {
    private int mTag;
    private int mWindowId;
    private int mTaskId;

    public int which() {
        return mTag;
    }

    public int getWindowId() {
        return mWindowId;
    }

    public void setWindowId(int windowId) {
        mTag = 0;
        mWindowId = windowId;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public void setTaskId(int taskId) {
        mTag = 1;
        mTaskId = taskId;
    }
}
