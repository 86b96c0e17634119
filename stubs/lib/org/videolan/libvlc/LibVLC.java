// Stand-in for libVLC's LibVLC (native library instance, not loadable on the JVM).
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
