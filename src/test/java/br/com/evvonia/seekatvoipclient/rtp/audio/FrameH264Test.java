package br.com.evvonia.seekatvoipclient.rtp.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameH264Test {

    @Test
    public void stapAViraNalsAnnexB() {
        byte[] stap = {0x78, 0, 4, 0x67, 0x42, 0, 0x1F, 0, 2, 0x68, (byte) 0xCE};
        FrameH264 frame = new FrameH264(stap, 9000, 1, true);
        assertEquals(7, frame.getTipo());
        assertArrayEquals(new byte[]{0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 1, 0x68, (byte) 0xCE},
                frame.getFrameTratado());
    }
}
