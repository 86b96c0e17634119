/*
 * Base activity for screens that react to call events: subclasses must handle all calls being
 * dropped, a far end ending, an incoming call, call-state text and opening the login screen.
 */
package br.com.evvonia.seekatvoipclient;

import androidx.appcompat.app.AppCompatActivity;

import br.com.evvonia.seekatvoipclient.telecom.Interfone;

public abstract class InterfaceAtividade extends AppCompatActivity {

	public abstract void derrubouTodasAsChamadas(String motivo);
	
	public abstract void destinoFinalizou(Interfone interfone);
	
	public abstract void recebendoChamada(Interfone interfone, String name, String phoneNumber, boolean notifica);

    public abstract void atualizaEstadoChamada(String estadoDaChamada);

    public abstract void abrirTelaLogin();
}
