package br.com.evvonia.seekatvoipclient.armazenamento;

/**
 * Defaults used when no value is saved; numbers are kept as strings because they are stored and
 * parsed as strings.
 */
public class ConfiguracoesPadrao {
    /** Identificador da qualidade.
     */
    public static String idQualidade = "1";
    /** Identificador da porta sip local.
     *  -1 = porta aleatória
     */
    public static String portaSipLocal = "-1";
    /** Identificador da faixa de porta RTP.
     */
    public static String faixaRTPInicio = "44100";
    public static String faixaRTPFim = "44105";
    /**
     * Left at the Java default of false.
     */
    public static boolean avaliaRede;


}
