// Stand-in for libstreaming's NV21Convertor (matches camera frames to the device encoder's colour format): copies the frame as is.
package majorkernelpanic.streaming.hw;

import java.nio.ByteBuffer;

public class NV21Convertor {
    public void convert(byte[] data, ByteBuffer buffer) {
        buffer.put(data);
    }
}
