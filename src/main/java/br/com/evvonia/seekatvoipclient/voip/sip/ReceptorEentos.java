/*
 * Callback for recording a missed call from a name, login and millisecond value.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

public interface ReceptorEentos
{

	void adicionaRegistroChamadaPerdida(String nome, String login, long millis);
	
}
