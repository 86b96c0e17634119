/*
 * Integer codes for the SIP connection state, with -1 meaning SIP failed to start.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

public class StatusConexao
{
	public final static int FALHA_INICIAR_SIP = -1;
	
	public final static int DESCONECTADO = 0;
	
	public final static int CONECTADO = 1;
	public final static int REGISTRADO = 2;
	public final static int INICIANDO_REDE = 3;

}
