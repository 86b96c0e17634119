// Stand-in for libstreaming's Session (drives the phone's camera and H.264 encoder, a device): posts the Callback sequence on the main looper, sends nothing.
package majorkernelpanic.streaming;

import android.os.Handler;
import android.os.Looper;

import majorkernelpanic.streaming.video.VideoStream;

public class Session {
    public interface Callback {
        void onBitrateUpdate(long bitrate);
        void onSessionError(int reason, int streamType, Exception e);
        void onPreviewStarted();
        void onSessionConfigured();
        void onSessionStarted();
        void onSessionStopped();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoStream videoStream = new VideoStream();
    private final Callback callback;
    private volatile boolean streaming;

    Session(Callback callback) {
        this.callback = callback;
    }

    public VideoStream getVideoTrack() {
        return videoStream;
    }

    public void setDestination(String destination) {
    }

    /**
     * Only the callback is posted; no camera or encoder is set up, so onSessionError and
     * onBitrateUpdate never fire.
     */
    public void configure() {
        mainHandler.post(callback::onSessionConfigured);
    }

    public void startPreview() {
        mainHandler.post(callback::onPreviewStarted);
    }

    public void stopPreview() {
    }

    public void start() {
        streaming = true;
        mainHandler.post(callback::onSessionStarted);
    }

    public void stop() {
        streaming = false;
        mainHandler.post(callback::onSessionStopped);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void switchCamera() {
    }

    public void release() {
    }
}
