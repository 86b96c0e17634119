// Stand-in for libVLC's IVLCVout (video output bound to an Android surface).
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);
        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoView);
    void setWindowSize(int width, int height);
    void attachViews();
    void detachViews();
    void addCallback(Callback callback);
}
