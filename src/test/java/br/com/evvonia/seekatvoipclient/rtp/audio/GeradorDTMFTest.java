/*
 * Checks the serialized packets createDtmfPackets returns for one digit: the header bits,
 * consecutive sequence numbers, and the 4-byte event payload.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class GeradorDTMFTest {

    @Test
    public void pacotesDeUmDigito() {
        List<PacoteRTP> pacotes = GeradorDTMF.createDtmfPackets('#');
        // The generator loops i = 1..10 (PACOTES + FINAIS - 1), so there are ten packets; i = 8, 9
        // and 10 carry the E bit.
        assertEquals(10, pacotes.size());
        int seq = pacotes.get(0).getsequencenumber();
        for (int i = 0; i < pacotes.size(); i++) {
            byte[] b = pacotes.get(i).getBytes();
            // That is 12 header bytes, plus event, E/volume, and a 16-bit duration.
            assertEquals(16, b.length);
            assertEquals(0x80, b[0] & 0xFF); // V=2
            assertEquals((i == 0 ? 0x80 : 0) | 101, b[1] & 0xFF); // marker so no primeiro
            assertEquals((seq + i) & 0xFFFF, ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
            // '#' is at index 11 of EVENTOS.
            assertEquals(11, b[12]); // evento '#'
            assertEquals((i >= 7 ? 0x80 : 0) | 10, b[13] & 0xFF); // bit E nos tres finais, volume 10
            // The duration grows by 160 up to 1280 and stays there for the three final packets.
            assertEquals(Math.min(i + 1, 8) * 160, ((b[14] & 0xFF) << 8) | (b[15] & 0xFF));
        }
        assertEquals(5, GeradorDTMF.createDtmfPackets('5').get(0).payload[0]);
    }
}
