/*
 * Contract for loading environments from a JSON configuration, listing them, and reading or
 * changing the selected environment's id.
 */
package br.com.evvonia.seekatvoipclient.ambiente;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ControleDeAmbiente {

    boolean inicia(JSONObject nova_configuracao);
    ArrayList<Ambiente> getCloneAmbientes();
    long getAmbienteSelecionado();
    boolean selecionaAmbiente(long ambiente);
}
