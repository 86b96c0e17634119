/*
 * Gives video codecs a common base: they turn a raw buffer or an InputStream into lists of RTP
 * packets stamped with a send time, decode incoming data, and describe themselves through SDP
 * attributes. Media type and transport are static and shared by every video codec.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.gov.nist.javax.sdp.fields.AttributeField;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class CodecVideo extends Codec {

    public static String media = "video";
    public static String transportType = "RTP/AVP";
    protected int numPorts;
    protected long timesIncrement;
    protected int txAmostragem;

    public String getTransportType() {
        return transportType;
    }

    /**
     * Returns the payload field inherited from Codec.
     */
    @Override
    public int getPayload() {
        return payload;
    }

    public abstract AttributeField[] getAtributos();

    /**
     * Converts each SDP attribute to one text line, preserving order; no attributes gives an empty
     * array.
     */
    public String[] getAtributosToString() {
        AttributeField[] att = getAtributos();
        String[] textos = new String[att.length];
        for (int i = 0; i < att.length; i++) {
            textos[i] = att[i].toString();
        }
        return textos;
    }

    public abstract ArrayList<PacoteRTP> encode(byte[] buffer, int inicio, int tamanho, long horaEnvio);

    public abstract ArrayList<PacoteRTP> encode(InputStream in, long horaEnvio);

    public abstract int decode(byte[] buffer, int inicio, int tamanho, byte[] destino);

    @Override
    public String getNome() {
        return nome;
    }

    public String getMedia() {
        return media;
    }

    public int getNumPorts() {
        return numPorts;
    }

    public long getTimesIncrement() {
        return timesIncrement;
    }

    public int getTxAmostragem() {
        return txAmostragem;
    }
}
