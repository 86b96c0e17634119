// Stand-in for libstreaming's AudioQuality (settings of the device's audio encoder).
package majorkernelpanic.streaming.audio;

public class AudioQuality {
    public AudioQuality(int samplingRate, int bitRate) { }
}
