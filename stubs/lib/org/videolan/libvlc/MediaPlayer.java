// Stand-in for libVLC's MediaPlayer (native renderer, not loadable on the JVM): play() opens a TCP connection to the
// media's host:port in the background and reports Playing if it connects, Error if not; it decodes nothing.
package org.videolan.libvlc;

import android.net.Uri;
import android.view.SurfaceView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    private final Vout vout = new Vout();
    private Media media;
    private volatile int state = Media.State.NothingSpecial;
    private volatile boolean released;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setVolume(int volume) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /**
     * libVLC streams and decodes the media; this only tries a TCP connect to the host, with a
     * three-second timeout, and moves state from Opening to Playing or Error. The synchronized
     * block shares the MediaPlayer lock with stop(), so a stop during the connect is not
     * overwritten.
     */
    public void play() {
        state = Media.State.Opening;
        final Uri uri = media.uri;
        new Thread(() -> {
            int result;
            try (Socket socket = new Socket()) {
                int port = uri.getPort() > 0 ? uri.getPort() : "rtsp".equalsIgnoreCase(uri.getScheme()) ? 554 : 80;
                socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
                result = Media.State.Playing;
            } catch (Exception e) {
                result = Media.State.Error;
            }
            synchronized (this) {
                if (state == Media.State.Opening) state = result;
            }
        }).start();
    }

    public synchronized void stop() {
        if (state != Media.State.NothingSpecial) state = Media.State.Stopped;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return state == Media.State.Playing;
    }

    public int getPlayerState() {
        return state;
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView view;
        private boolean attached;

        public void setVideoView(SurfaceView videoView) { view = videoView; }
        public void setWindowSize(int width, int height) { }
        public void addCallback(Callback callback) { callbacks.add(callback); }

        public void attachViews() {
            if (view == null || attached) return;
            attached = true;
            for (Callback c : callbacks) c.onSurfacesCreated(this);
        }

        public void detachViews() {
            if (!attached) return;
            attached = false;
            for (Callback c : callbacks) c.onSurfacesDestroyed(this);
        }
    }
}
