// Stand-in for libVLC's Media (native, not loadable on the JVM): holds the URI and the options handed to the renderer.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    /** libVLC's libvlc_state_t values. */
    public static class State {
        /**
         * Buffering, which is 2 in libVLC, has no constant here.
         */
        public static final int NothingSpecial = 0, Opening = 1, Playing = 3, Paused = 4, Stopped = 5, Ended = 6, Error = 7;
    }

    final Uri uri;
    public final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    public Uri getUri() {
        return uri;
    }

    public void release() {
    }
}
