/*
 * Contract for door access control: loading doors from configuration, opening them, querying their
 * state and fetching their event history. Implementations report a rejected session by throwing
 * ExceptionLogout.
 */
package br.com.evvonia.seekatvoipclient.controledeacesso;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface ControleDeAcesso {


	boolean abrirPorta(int id) throws ExceptionLogout, JSONException;

	boolean abrirPorta(Porta p) throws ExceptionLogout, JSONException;

	ArrayList<Porta> getClonePortas();

	ArrayList<EventoPorta> getEventosPorta(Porta p) throws ExceptionLogout, IOException, JSONException;

	ArrayList<EventoPortaDesc> getEventosPortaDesc(Porta p) throws ExceptionLogout;

	ArrayList<EventoPortaDesc> getEventosPortasDescAntigos(String porta, long ultimo) throws ExceptionLogout;

	EventoPortaUpdate getEventosPortasDescUpdate(String porta, long ultimo, long ultimoHorario) throws ExceptionLogout;

	/**
	 * Returns whether the configuration in json was accepted; the door list it loads is what
	 * abrirPorta, statusPorta and getClonePortas work from.
	 */
	boolean inicia(JSONObject json);

	int statusPorta(Porta p) throws ExceptionLogout, JSONException;
}
