package br.com.evvonia.seekatvoipclient.rtp.audio;

/**
 * Linha de midia nao suportada. Nao verificada: nada a declara, e o multi-catch de
 * voip/sip/Invite a espera.
 */
public class LineNotSuported extends RuntimeException {
}
