/*
 * Tests BufferH264 over a real UDP pair on the loopback interface. Each test sends hand-built RTP
 * packets from one socket and has the buffer read them with lePacoteRede, then checks the SPS/PPS
 * and FrameH264 units it keeps. Both sockets are closed in finally, so a failed assertion does not
 * leave ports open.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferH264Test {

    private DatagramSocket rx, tx;

    /** Envia um pacote RTP (PT 96, timestamp 9000) e o faz ler pelo buffer. */
    private boolean recebe(BufferH264 buffer, int seq, byte[] payload) throws Exception {
        // The packet has a bare 12-byte header with no CSRC or extension: 0x80 is version 2, and
        // 96 is the payload type without the marker bit. Bytes 6-7 give timestamp 0x2328 = 9000,
        // and the SSRC stays zero.
        byte[] p = new byte[12 + payload.length];
        p[0] = (byte) 0x80;
        p[1] = 96;
        // The (byte) casts keep the low 16 bits of seq, so 65535 is sent as FF FF.
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[6] = 0x23;
        p[7] = 0x28;
        System.arraycopy(payload, 0, p, 12, payload.length);
        tx.send(new DatagramPacket(p, p.length, rx.getLocalSocketAddress()));
        return buffer.lePacoteRede();
    }

    private BufferH264 abre() throws Exception {
        rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive on this socket waits at most 3 s, so a lost datagram cannot hang the test.
        rx.setSoTimeout(3000);
        tx = new DatagramSocket();
        return new BufferH264(null, rx);
    }

    @Test
    public void stapADaSpsEPps() throws Exception {
        try {
            BufferH264 buffer = abre();
            // 0x78 means NRI 3 and type 24 (STAP-A). It carries a 4-byte SPS (0x67, type 7) and a
            // 2-byte PPS (0x68, type 8), each after a 16-bit size. Both are expected with a 00 00
            // 01 prefix, and the frame takes the first NAL's type, 7.
            recebe(buffer, 7, new byte[]{0x78, 0, 4, 0x67, 0x42, 0, 0x1F, 0, 2, 0x68, (byte) 0xCE});
            assertArrayEquals(new byte[]{0, 0, 1, 0x67, 0x42, 0, 0x1F}, buffer.bufferSPS);
            assertArrayEquals(new byte[]{0, 0, 1, 0x68, (byte) 0xCE}, buffer.bufferPPS);
            assertEquals(7, buffer.frames.get(0).getTipo());
        } finally {
            rx.close();
            tx.close();
        }
    }

    @Test
    public void remontaFuAForaDeOrdem() throws Exception {
        try {
            BufferH264 buffer = abre();
            // NAL IDR 0x65 1..8 em tres FU-A: indicador 0x7C, cabecalhos S 0x85, meio 0x05, E 0x45.
            assertFalse(recebe(buffer, 65535, new byte[]{0x7C, (byte) 0x85, 1, 2, 3}));
            // Fragments are keyed by the signed 16-bit distance to the first one received. So 1 -
            // 65535 wraps to 2, and the later 0 wraps to 1, which sorts them in order across the
            // wraparound.
            assertFalse(recebe(buffer, 1, new byte[]{0x7C, 0x45, 7, 8}));
            // Keys 0 and 2 leave a gap at 1, so remonta returns null.
            assertFalse(buffer.frames.get(0).isCompleto());
            // Once the gap is filled, the NAL header is rebuilt as (0x7C & 0xE0) | (0x85 & 0x1F) =
            // 0x65. Then the bytes after each 2-byte FU prefix are appended.
            assertTrue(recebe(buffer, 0, new byte[]{0x7C, 0x05, 4, 5, 6}));

            assertEquals(1, buffer.frames.size());
            FrameH264 frame = buffer.frames.get(0);
            assertEquals(5, frame.getTipo());
            assertEquals(9000, frame.getTime());
            assertArrayEquals(new byte[]{0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6, 7, 8}, frame.getFrameTratado());
        } finally {
            rx.close();
            tx.close();
        }
    }
}
