package br.com.evvonia.seekatvoipclient.rtp.audio;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unidade de acesso H.264 remontada dos payloads RTP (RFC 6184): uma NAL unica, um STAP-A (24) ou
 * os fragmentos FU-A (28) de mesmo timestamp. getFrameTratado da as NALs em Annex B, cada uma
 * precedida de 00 00 01 (RXVideo le o tipo no byte 3).
 */
public class FrameH264 {
    static final byte[] INICIO = {0, 0, 1};

    private final long time;
    private final long timeCriacao = System.currentTimeMillis();
    private final int tipo;
    private final int seqInicial;
    private byte[] frameTratado;
    /** Fragmentos FU-A pela distancia de sequencia (16 bits, com sinal) ao primeiro recebido. */
    private TreeMap<Integer, byte[]> fragmentos;

    /**
     * completo: payload com NAL unica ou STAP-A; senao, o primeiro fragmento FU-A recebido.
     */
    public FrameH264(byte[] payload, long time, int seq, boolean completo) {
        this.time = time;
        this.seqInicial = seq;
        int t = payload[0] & 0x1F;
        if (completo) {
            // STAP-A: o tipo e o da primeira NAL agregada.
            tipo = t == 24 && payload.length > 3 ? payload[3] & 0x1F : t;
            frameTratado = t == 24 ? desagrega(payload) : trataBuffer(payload);
        } else {
            // Byte 1 is the FU header, whose low 5 bits hold the type of the fragmented NAL.
            tipo = payload[1] & 0x1F;
            fragmentos = new TreeMap<>();
            addPayloadRTP(payload, time, seq);
        }
    }

    /** NAL crua para Annex B. */
    public static byte[] trataBuffer(byte[] nal) {
        byte[] saida = new byte[nal.length + 3];
        System.arraycopy(INICIO, 0, saida, 0, 3);
        System.arraycopy(nal, 0, saida, 3, nal.length);
        return saida;
    }

    /** Acrescenta um fragmento FU-A; true quando a unidade ficou completa. */
    public boolean addPayloadRTP(byte[] payload, long time, int seq) {
        // The key is the signed 16-bit distance to the first fragment received, so sequence
        // numbers that wrap keep their order. With 65535 first, seq 0 gets key 1 and seq 1 gets
        // key 2. A fragment older than the first gets a negative key and sorts ahead of it. A
        // repeated seq replaces the earlier payload. Every call rebuilds the whole unit from all
        // fragments.
        fragmentos.put((int) (short) (seq - seqInicial), payload);
        frameTratado = remonta();
        return frameTratado != null;
    }

    /**
     * Fragmentos em sequencia sem falta, cada NAL de um fragmento S ate um E; a NAL volta com
     * F/NRI do indicador FU e o tipo do cabecalho FU.
     */
    private byte[] remonta() {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // Starting one below the first key lets the first entry pass the gap check.
        int anterior = fragmentos.firstKey() - 1;
        boolean aberta = false;
        for (Map.Entry<Integer, byte[]> e : fragmentos.entrySet()) {
            byte[] f = e.getValue();
            boolean inicio = (f[1] & 0x80) != 0;
            // Returns null on a missing sequence number, on an S bit while a NAL is still open, or
            // on no S bit when none is open. Later fragments can still complete the unit.
            if (e.getKey() != anterior + 1 || inicio == aberta) {
                return null;
            }
            anterior = e.getKey();
            if (inicio) {
                saida.write(INICIO, 0, 3);
                // Example: indicator 0x7C and FU header 0x85 give NAL header 0x65.
                saida.write((f[0] & 0xE0) | (f[1] & 0x1F));
            }
            saida.write(f, 2, f.length - 2);
            // The E bit (0x40) closes the NAL, so the next fragment must carry S.
            aberta = (f[1] & 0x40) == 0;
        }
        return aberta ? null : saida.toByteArray();
    }

    /** STAP-A: cada NAL vem apos 2 bytes de tamanho, a partir do byte 1. */
    private static byte[] desagrega(byte[] stap) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        int i = 1;
        while (i + 2 <= stap.length) {
            int tamanho = ((stap[i] & 0xFF) << 8) | (stap[i + 1] & 0xFF);
            i += 2;
            // A size that runs past the end stops parsing, and NALs already copied are kept.
            if (tamanho > stap.length - i) {
                break;
            }
            saida.write(INICIO, 0, 3);
            saida.write(stap, i, tamanho);
            i += tamanho;
        }
        return saida.toByteArray();
    }

    public long getTime() {
        return time;
    }

    public long getTimeCriacao() {
        return timeCriacao;
    }

    public int getTipo() {
        return tipo;
    }

    public boolean isCompleto() {
        return frameTratado != null;
    }

    public byte[] getFrameTratado() {
        return frameTratado;
    }
}
