package br.com.evvonia.seekatvoipclient.rtp.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Pacotes RTP de um evento telephone-event (RFC 4733) no payload 101. TXAudio envia um por ciclo,
 * trocando o timestamp pelo do audio atual (o mesmo em todo o evento).
 */
public class GeradorDTMF {
    static final String EVENTOS = "0123456789*#ABCD";
    static final int VOLUME = 10; // -10 dBm0
    static final int PASSO = 160; // 20 ms a 8000 Hz
    static final int PACOTES = 8; // 160 ms de tom
    static final int FINAIS = 3; // o pacote final (bit E) vai tres vezes

    /**
     * Os pacotes de um digito (0-9, *, #, A-D): duracao crescente de 160 em 160, marker so no
     * primeiro, e o ultimo, com bit E, repetido. Outro caractere nao gera pacotes.
     */
    public static List<PacoteRTP> createDtmfPackets(char digito) {
        List<PacoteRTP> pacotes = new ArrayList<>();
        // Lowercase a-d map to the same events as A-D.
        int evento = EVENTOS.indexOf(Character.toUpperCase(digito));
        if (evento < 0) {
            return pacotes;
        }
        // i runs from 1 to 10. Packets 1-7 have growing durations; 8-10 all have 1280 and the E
        // bit.
        for (int i = 1; i < PACOTES + FINAIS; i++) {
            int duracao = Math.min(i, PACOTES) * PASSO;
            int fim = i >= PACOTES ? 0x80 : 0;
            // Event, E bit plus volume, then the duration as 16 bits big-endian. For i=3 the
            // duration is 480, sent as 01 E0.
            byte[] dados = {(byte) evento, (byte) (fim | VOLUME), (byte) (duracao >> 8), (byte) duracao};
            PacoteRTP p = new PacoteRTP(DTMFPayLoad.payload, 0, dados, dados.length, true);
            if (i == 1) {
                p.marker = 1;
                // The marker goes into header byte 1 as well as the field, so the bytes sent carry
                // it.
                p.header[1] |= (byte) 0x80;
            }
            pacotes.add(p);
        }
        return pacotes;
    }
}
