// Stand-in for libstreaming's VideoStream (camera + H.264 encoder, a device): takes the destination, sends nothing.
package majorkernelpanic.streaming.video;

import java.io.IOException;
import java.net.InetAddress;

public class VideoStream {
    public void setDestinationPorts(int port) { }
    public void setDestinationAddress(InetAddress address) { }
    public void setStreamingMethod(byte mode) { }
    public void startPreview() throws IOException { }
}
