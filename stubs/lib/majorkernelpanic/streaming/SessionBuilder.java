// Stand-in for libstreaming's SessionBuilder (fork with build(DatagramSocket)): keeps the callback for the stand-in Session.
package majorkernelpanic.streaming;

import android.content.Context;

import java.net.DatagramSocket;

import majorkernelpanic.streaming.audio.AudioQuality;
import majorkernelpanic.streaming.gl.SurfaceView;
import majorkernelpanic.streaming.video.VideoQuality;

public class SessionBuilder {
    private static final SessionBuilder INSTANCE = new SessionBuilder();
    private Session.Callback callback;

    public static SessionBuilder getInstance() {
        return INSTANCE;
    }

    public void setCallback(Session.Callback callback) { this.callback = callback; }
    /**
     * Every setter except setCallback ignores its argument, and build passes the Session nothing
     * but the callback.
     */
    public void setCamera(int camera) { }
    public void setSurfaceView(SurfaceView surfaceView) { }
    public void setPreviewOrientation(int orientation) { }
    public void setContext(Context context) { }
    public void setAudioEncoder(int encoder) { }
    public void setAudioQuality(AudioQuality quality) { }
    public void setVideoEncoder(int encoder) { }
    public void setVideoQuality(VideoQuality quality) { }

    public Session build(DatagramSocket socket) {
        return new Session(callback);
    }
}
