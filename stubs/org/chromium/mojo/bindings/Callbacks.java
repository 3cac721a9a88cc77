// Stand-in for Mojo's Java bindings' response callbacks: the two arities this project uses.
package org.chromium.mojo.bindings;

public interface Callbacks {
    interface Callback0 {
        void call();
    }

    interface Callback1<T1> {
        void call(T1 arg1);
    }
}
