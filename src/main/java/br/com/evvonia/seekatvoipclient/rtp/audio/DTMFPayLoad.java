/*
 * Declares a pseudo-codec for telephone events on payload type 101 at 8000 Hz. Encoding, decoding
 * and sizing all return 0. Its real job is supplying the rtpmap and fmtp SDP attributes that
 * announce DTMF events 0-16.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.javax.sdp.SdpException;

import android.gov.nist.javax.sdp.fields.AttributeField;

import br.com.evvonia.seekatvoipclient.Trace;

public class DTMFPayLoad extends CodecAudio {
    public static String nome = "telephone-event";
    public static int payload = 101;

    public DTMFPayLoad() {
        txAmostragem = 8000;
    }

    @Override
    public int encode(byte[] buffer, int inicio, int tamanho, byte[] destino) {
        return 0;
    }

    @Override
    public int decode(byte[] buffer, int inicio, int tamanho, byte[] destino) {
        return 0;
    }

    @Override
    public int getTamanhoBuffer() {
        return 0;
    }

    @Override
    public long getTimesIncrement() {
        return 0;
    }

    @Override
    public int getTamanhoAmostra() {
        return 0;
    }

    @Override
    public int getPayload() {
        return payload;
    }

    @Override
    public AttributeField[] getAtributos() {
        // Builds, for example, rtpmap "101 telephone-event/8000" and fmtp "101  0-16". If
        // SdpException is raised it is logged, and both fields are still returned, possibly partly
        // filled.
        AttributeField rtpmap = new AttributeField(), fmtp = new AttributeField();
        try {
            rtpmap.setName("rtpmap");
            rtpmap.setValue(payload + " " + nome + "/" + txAmostragem);
            fmtp.setName("fmtp");
            fmtp.setValue(payload + "  0-16");
        } catch (SdpException e) {
            Trace.e(CodecAudio.TAG, "Erro", e);
        }
        return new AttributeField[]{rtpmap, fmtp};
    }

    @Override
    public String getNome() {
        return nome;
    }

    @Override
    public int getNumPorts() {
        return 1;
    }

    @Override
    public String getMedia() {
        return null;
    }

    @Override
    public String getTrasportType() {
        return null;
    }
}
