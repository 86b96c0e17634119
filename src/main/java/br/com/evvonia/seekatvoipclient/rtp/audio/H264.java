package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.javax.sdp.SdpException;

import android.gov.nist.javax.sdp.fields.AttributeField;

import br.com.evvonia.seekatvoipclient.Trace;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * H.264 (RFC 6184) num payload dinamico, relogio de 90000 Hz. Codec.criaCodec nao passa o payload
 * recebido, por isso todo H264 anuncia o mesmo (96, o do empacotador do libstreaming). O envio e
 * do libstreaming (TXVideo) e a recepcao de BufferH264/FrameH264, por isso encode/decode nao
 * servem.
 */
public class H264 extends CodecVideo {
    public static String nome = "H264";
    /**
     * Static and shared: changing it changes getPayload, rtpmap and fmtp for every instance.
     */
    public static int payload = 96;

    public H264() {
        // At 90 kHz a 30 fps stream advances the timestamp 3000 per frame.
        txAmostragem = 90000;
        numPorts = 1;
    }

    @Override
    public int getPayload() {
        return payload;
    }

    @Override
    public String getNome() {
        return nome;
    }

    @Override
    public AttributeField[] getAtributos() {
        // Both attributes carry the same payload number, which must match the m-line format from
        // getPayload.
        AttributeField rtpmap = new AttributeField(), fmtp = new AttributeField();
        try {
            rtpmap.setName("rtpmap");
            rtpmap.setValue(payload + " " + nome + "/" + txAmostragem);
            fmtp.setName("fmtp");
            // Modo 1: a recepcao aceita FU-A e STAP-A; perfil baseline restrito, nivel 3.1.
            fmtp.setValue(payload + " profile-level-id=42e01f;packetization-mode=1");
        } catch (SdpException e) {
            // Both attributes are returned even if setting one failed.
            Trace.e(Codec.TAG, "Erro", e);
        }
        return new AttributeField[]{rtpmap, fmtp};
    }

    @Override
    public ArrayList<PacoteRTP> encode(byte[] buffer, int inicio, int tamanho, long horaEnvio) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArrayList<PacoteRTP> encode(InputStream in, long horaEnvio) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int decode(byte[] buffer, int inicio, int tamanho, byte[] destino) {
        throw new UnsupportedOperationException();
    }
}
