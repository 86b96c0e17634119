package br.com.evvonia.seekatvoipclient.rtp.audio;

/**
 * G.711 lei mu (PCMU), payload RTP estatico 0.
 */
public class G711U extends G711 {
    public static int payload = 0;

    public G711U() {
        super("PCMU");
    }

    @Override
    public int getPayload() {
        return payload;
    }

    /**
     * Magnitude (negativos: -pcm-1, como o codigo de referencia do ITU-T G.191; limitada a
     * 32635) mais o vies 0x84; expoente = posicao do bit mais alto (bits 7-14), 4 bits de
     * mantissa; o codigo sai complementado.
     */
    @Override
    protected int codifica(int pcm) {
        int sinal = 0;
        if (pcm < 0) {
            sinal = 0x80;
            // -pcm-1 maps -32768 to 32767, so negating cannot overflow.
            pcm = -pcm - 1;
        }
        // The clamp keeps the sum within 15 bits (32635 + 132 = 32767). The bias always sets bit 7
        // or higher, so exp never needs to go below 0.
        pcm = Math.min(pcm, 32635) + 0x84;
        int exp = 7;
        while (exp > 0 && (pcm & (0x80 << exp)) == 0) {
            exp--;
        }
        int mantissa = (pcm >> (exp + 3)) & 0x0F;
        // Example: pcm 0 biases to 0x84, with exp 0 and mantissa 0, and complements to 0xFF.
        return ~(sinal | (exp << 4) | mantissa) & 0xFF;
    }

    @Override
    protected int decodifica(int codigo) {
        codigo = ~codigo & 0xFF;
        int pcm = (((codigo & 0x0F) << 3) + 0x84) << ((codigo & 0x70) >> 4);
        // Removes the bias; codes 0x7F and 0xFF both decode to 0.
        return (codigo & 0x80) != 0 ? 0x84 - pcm : pcm - 0x84;
    }
}
