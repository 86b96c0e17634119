/*
 * Checks that PacoteRTP parses a packet that starts at an offset inside a larger array. The length
 * 15 covers the header and three payload bytes, so the bytes on either side must be ignored.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacoteRTPTest {

    @Test
    public void recebidoForaDoInicioDoArray() {
        // 3 bytes before the packet; PT 8, seq 0x1234, timestamp 0x80000001 (high bit set), payload 1 2 3
        byte[] dados = {9, 9, 9, (byte) 0x80, 8, 0x12, 0x34, (byte) 0x80, 0, 0, 1, 0, 0, 0x05, 0x39, 1, 2, 3, 9};
        PacoteRTP p = new PacoteRTP(dados, 3, 15);
        assertEquals(8, p.getpayloadtype());
        assertEquals(0x1234, p.getsequencenumber());
        // The timestamp has its top bit set, so it must be read as unsigned into the long and not
        // sign-extended.
        assertEquals(0x80000001L, p.gettimestamp());
        assertArrayEquals(new byte[]{1, 2, 3}, p.payload);
    }
}
