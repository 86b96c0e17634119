/*
 * Four integer call-type codes, 1 to 4, split by incoming/outgoing and internal/external.
 */
package br.com.evvonia.seekatvoipclient.telecom;

public class TipoChamada {
    public static final int ENTRANTE_INTERNA = 1;
    public static final int SAINTE_INTERNA = 2;
    public static final int SAINTE_EXTERNA = 3;
    public static final int ENTRANTE_EXTERNA = 4;
}
