package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.javax.sdp.SdpException;

import android.gov.nist.javax.sdp.fields.AttributeField;

import br.com.evvonia.seekatvoipclient.Trace;

/**
 * Base dos codecs G.711 (ITU-T): 8000 Hz, um byte por amostra. Um quadro de 20 ms tem 160
 * amostras PCM de 16 bits little-endian (320 bytes, como AudioRecord/AudioTrack os dao) e 160
 * bytes codificados.
 */
public abstract class G711 extends CodecAudio {

    protected G711(String nome) {
        this.nome = nome;
        txAmostragem = 8000;
        tamanhoBuffer = 320;
        timesIncrement = 160;
        tamanhoAmostra = 160;
    }

    /** Uma amostra PCM de 16 bits para o codigo de 8 bits. */
    protected abstract int codifica(int pcm);

    /** Um codigo de 8 bits (0-255) para a amostra PCM de 16 bits. */
    protected abstract int decodifica(int codigo);

    @Override
    public int encode(byte[] buffer, int inicio, int tamanho, byte[] destino) {
        // A trailing odd byte is ignored; destino needs at least tamanho/2 bytes.
        int n = tamanho / 2;
        for (int i = 0; i < n; i++) {
            int j = inicio + 2 * i;
            // Low byte masked, high byte sign-carrying; the short cast keeps -32768..32767. Bytes
            // FF 7F give 32767.
            destino[i] = (byte) codifica((short) ((buffer[j] & 0xFF) | (buffer[j + 1] << 8)));
        }
        return n;
    }

    @Override
    public int decode(byte[] buffer, int inicio, int tamanho, byte[] destino) {
        // destino needs 2*tamanho bytes, written low byte first.
        for (int i = 0; i < tamanho; i++) {
            int pcm = decodifica(buffer[inicio + i] & 0xFF);
            destino[2 * i] = (byte) pcm;
            destino[2 * i + 1] = (byte) (pcm >> 8);
        }
        return tamanho * 2;
    }

    @Override
    public int getTamanhoBuffer() {
        return tamanhoBuffer;
    }

    @Override
    public long getTimesIncrement() {
        return timesIncrement;
    }

    @Override
    public int getTamanhoAmostra() {
        return tamanhoAmostra;
    }

    @Override
    public AttributeField[] getAtributos() {
        AttributeField rtpmap = new AttributeField();
        try {
            rtpmap.setName("rtpmap");
            // Ex.: "8 PCMA/8000".
            rtpmap.setValue(getPayload() + " " + nome + "/" + txAmostragem);
        } catch (SdpException e) {
            // The attribute is returned even when setting it failed.
            Trace.e(CodecAudio.TAG, "Erro", e);
        }
        return new AttributeField[]{rtpmap};
    }

    @Override
    public String getNome() {
        return nome;
    }

    @Override
    public String getTrasportType() {
        return "RTP/AVP";
    }

    @Override
    public int getNumPorts() {
        return 1;
    }

    @Override
    public String getMedia() {
        return "audio";
    }
}
