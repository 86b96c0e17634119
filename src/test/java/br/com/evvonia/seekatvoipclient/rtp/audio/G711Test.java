/*
 * Checks both G.711 codecs in three ways: fixed codes, full round trips over every 8-bit code and
 * every 16-bit sample, and SDP codec choice between two lists. pcm builds the little-endian input
 * that encode reads two bytes per sample.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class G711Test {

    /** PCM 16 bits little-endian, como AudioRecord/AudioTrack. */
    private static byte[] pcm(int... amostras) {
        byte[] b = new byte[amostras.length * 2];
        for (int i = 0; i < amostras.length; i++) {
            b[2 * i] = (byte) amostras[i];
            b[2 * i + 1] = (byte) (amostras[i] >> 8);
        }
        return b;
    }

    @Test
    public void codigosConhecidos() {
        byte[] entrada = pcm(0, 32767, -32768, -1);
        byte[] u = new byte[4], a = new byte[4], saida = new byte[8];

        // For mu-law, 32767 is clipped to 32635; adding bias 0x84 gives 32767, so exponent 7,
        // mantissa 15 and code ~0x7F = 0x80. The sample -1 becomes magnitude 0, exponent 0, and
        // code 0x7F, the negative zero.
        assertEquals(4, new G711U().encode(entrada, 0, 8, u));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x80, 0x00, 0x7F}, u);
        assertEquals(8, new G711U().decode(u, 0, 4, saida));
        // 0x80 decodes to ((15<<3)+0x84)<<7 - 0x84 = 32124. Both zero codes decode to 0.
        assertArrayEquals(pcm(0, 32124, -32124, 0), saida);

        assertEquals(4, new G711A().encode(entrada, 0, 8, a));
        // For A-law, 32767>>3 = 4095 falls in segment 7 with step 15, giving 0x7F ^ 0xD5 = 0xAA.
        // The samples 0 and -1 shift to 0 and -1 and become 0xD5 and 0x55.
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xAA, 0x2A, 0x55}, a);
        new G711A().decode(a, 0, 4, saida);
        // Segment 0 decodes to step*16 + 8, so zero comes back as +8 and -1 as -8. The code 0xAA
        // gives (240 + 0x108) << 6 = 32256.
        assertArrayEquals(pcm(8, 32256, -32256, -8), saida);
    }

    @Test
    public void idaEVolta() {
        for (G711 codec : new G711[]{new G711A(), new G711U()}) {
            // Todo codigo decodificado volta ao mesmo codigo (menos o zero negativo da lei mu).
            byte[] codigos = new byte[256], volta = new byte[256];
            for (int c = 0; c < 256; c++) {
                codigos[c] = (byte) c;
            }
            byte[] linear = new byte[512];
            codec.decode(codigos, 0, 256, linear);
            codec.encode(linear, 0, 512, volta);
            for (int c = 0; c < 256; c++) {
                // mu-law 0x7F decodes to 0, and 0 encodes to 0xFF. That makes it the only code
                // that does not return as itself.
                int esperado = codec instanceof G711U && c == 0x7F ? 0xFF : c;
                assertEquals(codec.getNome() + " " + c, esperado, volta[c] & 0xFF);
            }
            // Toda amostra volta com o erro de quantizacao do seu segmento (passo/2 ~ |x|/32).
            int[] x = new int[65536];
            for (int i = 0; i < x.length; i++) {
                x[i] = i - 32768;
            }
            byte[] cod = new byte[x.length], dec = new byte[2 * x.length];
            codec.encode(pcm(x), 0, 2 * x.length, cod);
            codec.decode(cod, 0, x.length, dec);
            for (int i = 0; i < x.length; i++) {
                int y = (short) ((dec[2 * i] & 0xFF) | (dec[2 * i + 1] << 8));
                // The allowed error is half a segment step, about |x|/32, plus 16 for samples near
                // zero, where |x|/32 rounds to nothing.
                assertTrue(codec.getNome() + " " + x[i] + "->" + y, Math.abs(y - x[i]) <= Math.abs(x[i]) / 32 + 16);
            }
        }
    }

    @Test
    public void negociacaoFicaComOsCodecsEmComum() {
        // PCMA appears only in the second list, so it must be dropped, leaving PCMU and then the
        // DTMF payload.
        ArrayList<Codec> escolhidos = Codec.escolheCodecSDP(new ArrayList<Codec>(Arrays.asList(new G711U(), new DTMFPayLoad())),
                new ArrayList<Codec>(Arrays.asList(new G711A(), new G711U(), new DTMFPayLoad())));
        assertEquals(2, escolhidos.size());
        assertEquals("PCMU", escolhidos.get(0).getNome());
        assertTrue(escolhidos.get(1) instanceof DTMFPayLoad);
    }
}
