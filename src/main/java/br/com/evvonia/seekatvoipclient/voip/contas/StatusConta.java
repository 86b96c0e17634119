/*
 * Integer codes for Conta.estado, set as calls start, ring, are answered and end; only LIVRE
 * allows a new call.
 */
package br.com.evvonia.seekatvoipclient.voip.contas;

/**
 * Estados possíveis de uma conta SIP
 * 
 */
public class StatusConta {

	public static final int LIVRE 		   =0;
	public static final int DESTINO_RINGANDO         =1;
	public static final int GERANDO_CHAMADA           =2;
	public static final int OCUPADO 	   =3;
	public static final int RINGANDO      	   =4;
	public static final int PROCESSANDO_CHAMADA       =5;

}
