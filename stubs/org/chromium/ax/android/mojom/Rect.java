// Stand-in for the Mojo struct Rect: the fields used here.
package org.chromium.ax.android.mojom;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
