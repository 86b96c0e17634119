/*
 * Four distinct public int result codes, 0 to 3; the class has no state or behavior.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

public class ResultadoVideo {
    public static final int DESTINO_REJEITOU = 0;
    public static final int FALHA_AO_INICIAR_TX = 1;
    public static final int VIDEO_SENDO_ENVIADO = 2;
    public static final int ENVIO_DE_VIDEO_INTEROMPIDO = 3;

}
