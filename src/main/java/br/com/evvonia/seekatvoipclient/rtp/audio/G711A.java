package br.com.evvonia.seekatvoipclient.rtp.audio;

/**
 * G.711 lei A (PCMA), payload RTP estatico 8.
 */
public class G711A extends G711 {
    public static int payload = 8;

    public G711A() {
        super("PCMA");
    }

    @Override
    public int getPayload() {
        return payload;
    }

    /**
     * 13 bits de magnitude em 8 segmentos (3 bits) de 16 passos (4 bits); bit 7 = 1 positivo;
     * bits pares invertidos (XOR 0x55).
     */
    @Override
    protected int codifica(int pcm) {
        int mascara = 0xD5; // sinal positivo ^ 0x55
        // 16-bit sample to a 13-bit signed range.
        pcm >>= 3;
        if (pcm < 0) {
            mascara = 0x55;
            // -pcm-1 maps -4096 to 4095, so the loop below stops at segment 7 at most.
            pcm = -pcm - 1;
        }
        int seg = 0;
        while ((pcm >> (seg + 5)) != 0) {
            seg++;
        }
        // Segments 0 and 1 share the same step, so both shift by 1. The mask drops the leading bit
        // that the segment already implies.
        int passo = (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
        return ((seg << 4) | passo) ^ mascara;
    }

    @Override
    protected int decodifica(int codigo) {
        codigo ^= 0x55;
        int seg = (codigo & 0x70) >> 4;
        int pcm = (codigo & 0x0F) << 4;
        // Output is at the middle of the step: code 0xD5 decodes to 8, not 0.
        pcm = seg == 0 ? pcm + 8 : (pcm + 0x108) << (seg - 1);
        return (codigo & 0x80) != 0 ? pcm : -pcm;
    }
}
