// Stand-in for libstreaming's VideoQuality (settings of the device's H.264 encoder).
package majorkernelpanic.streaming.video;

public class VideoQuality {
    public VideoQuality(int resX, int resY, int framerate, int bitrate) { }
}
