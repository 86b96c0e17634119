/*
 * Talks to the server's door API for the doors listed in the current configuration. inicia turns
 * the "portas" array into Porta objects held in portas, and the open and status calls send a
 * request only for an id found in that list. The event queries build URLs from door ids and parse
 * the returned JSON into event objects. Each request goes through UtilRede.fazRequisicaoHTTP with
 * the token from nucleo. inicia must succeed before any call that locks portas, since
 * synchronizing on a null list throws NullPointerException.
 */
package br.com.evvonia.seekatvoipclient.controledeacesso;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.IntefaceNucleo;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.client.UtilRede;
import br.ind.cs.segplace.NucleoEvvonia;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControleDeAcessoImpl implements ControleDeAcesso {
	protected IntefaceNucleo nucleo;
	/**
	 * Replaced as a whole by inicia and used as the lock object by abrirPorta, getClonePortas and
	 * statusPorta; it stays null until inicia first succeeds.
	 */
	protected ArrayList<Porta> portas;
	/**
	 * When set, inicia compares its text with the incoming array and skips reloading on a match.
	 */
	protected JSONArray ultimaConfig;
	public final String TAG ="CTR_ACESSO";
	public ControleDeAcessoImpl(IntefaceNucleo nucleo){
		super();
		this.nucleo = nucleo;
	}

	/**
	 * Sends {"id":N} to /api/portas/abrir only when N matches a loaded door, and returns false
	 * without any request otherwise. The result is the response's Sucesso value, and an
	 * IOException gives false. A non-200 answer other than 401 or 403 yields an empty body whose
	 * parsing throws JSONException to the caller. The request runs inside the lock, so other calls
	 * that lock portas wait until it finishes.
	 */
	@Override
	public boolean abrirPorta(int id) throws ExceptionLogout, JSONException {
		String IDPorta = String.valueOf(id);
		String url = NucleoEvvonia.urlServidor + "/api/portas/abrir";
		synchronized (portas) {
			JSONObject postJSON;
			postJSON = new JSONObject("{\"id\":" + IDPorta + "}");
			for (Porta porta : portas) {
				if (porta.getId() == id) {
					try {
						String resposta = UtilRede.fazRequisicaoHTTP(url, postJSON, this.nucleo.getTokenAPI());
						Trace.d("RICARDO", resposta);
						JSONObject respostaJSON = new JSONObject(resposta);
						boolean res = respostaJSON.getBoolean("Sucesso");
						if (res) {
							return true;
						} else {
							return false;
						}
					} catch (IOException e) {
						Trace.e("CTR_ACESSO","Erro", e);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same flow as abrirPorta(int), matching the loaded list by p.getId(); the request body uses
	 * p's id, not the list entry's.
	 */
	@Override
	public boolean abrirPorta(Porta p) throws ExceptionLogout, JSONException {
		String IDPorta = String.valueOf(p.getId());
		String url = NucleoEvvonia.urlServidor + "/api/portas/abrir";
		synchronized (this.portas) {
			JSONObject postJSON;
			Trace.d("Interface", "Enviando abertura de porta");
			postJSON = new JSONObject("{\"id\":" + IDPorta + "}");
			for (Porta porta : this.portas) {
				if (porta.getId() == p.getId()) {
					try {
						String resposta = UtilRede.fazRequisicaoHTTP(url, postJSON,this.nucleo.getTokenAPI());
						Trace.d("RICARDO", resposta);
						JSONObject respostaJSON = new JSONObject(resposta);
						boolean res = respostaJSON.getBoolean("Sucesso");
						if (res) {
							return true;
						} else {
							return false;
						}
					} catch (IOException e) {
						Trace.e("CTR_ACESSO","Erro", e);
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Shallow copy taken under the lock: callers get their own list to iterate, but the Porta
	 * objects are the same ones held here.
	 */
	@Override
	public ArrayList<Porta> getClonePortas() {
		synchronized (portas) {
			return (ArrayList<Porta>) portas.clone();
		}
	}

	/**
	 * POSTs {"id":N} to /api/portas/eventos and expects an "eventos" array whose items carry
	 * descricao, usuario, grupo and data, with label optional. One missing required field, or an
	 * empty body from a non-200 answer, makes the whole call return null instead of a partial
	 * list. An IOException reaches the caller.
	 */
	@Override
	public ArrayList<EventoPorta> getEventosPorta(Porta p) throws ExceptionLogout, IOException, JSONException {
		String IDPorta = String.valueOf(p.getId());
		String url = NucleoEvvonia.urlServidor + "/api/portas/eventos";

		JSONObject postJSON;
		postJSON = new JSONObject("{\"id\":"+IDPorta+"}");
		String resposta = UtilRede.fazRequisicaoHTTP(url, postJSON, this.nucleo.getTokenAPI());
		Trace.d("RICARDO", resposta);
		ArrayList<EventoPorta> eventosPorta = new ArrayList<EventoPorta>();

		if(resposta != null){
			try {
				JSONObject respostaJSON = new JSONObject(resposta);
				JSONArray eventos = respostaJSON.getJSONArray("eventos");

				for(int i = 0; i<eventos.length();i++){
					JSONObject evento = eventos.getJSONObject(i);
					String descricao = evento.getString("descricao");
					String usuario = evento.getString("usuario");
					String label = evento.optString("label");
							int grupo = evento.getInt("grupo");
					long timestamp = evento.getLong("data");
					EventoPorta ep = new EventoPorta(descricao,label,timestamp,grupo,usuario);
					eventosPorta.add(ep);
				}
				return eventosPorta;
			} catch (JSONException e) {
				Trace.e("CTR_ACESSO","Erro", e);
			}
			return null;

		}else{
			return null;
		}
	}

	/**
	 * Sends a POST with no body to /api/portas/eventosV2/{id} and expects
	 * {"Sucesso":true,"eventos":{"eventos":[...]}}, with each item parsed by EventoPortaDesc.
	 * Returns null when Sucesso is false or on an IOException or JSONException.
	 */
	@Override
	public ArrayList<EventoPortaDesc> getEventosPortaDesc(Porta p) throws ExceptionLogout {
		String url = NucleoEvvonia.urlServidor + "/api/portas/eventosV2/"+p.id;
		try {
			String resposta = UtilRede.fazRequisicaoHTTP(url, null, this.nucleo.getTokenAPI());
			JSONObject jso = new JSONObject(resposta);

			System.out.println("katanaa "+url);
			System.out.println("katanab "+resposta);

			if(jso.getBoolean("Sucesso")) {
				JSONArray jsa = jso.getJSONObject("eventos").getJSONArray("eventos");
				ArrayList<EventoPortaDesc> eventos = new ArrayList<>();
				for(int i = 0; i < jsa.length(); i++){
					JSONObject json = jsa.getJSONObject(i);
					EventoPortaDesc ed = new EventoPortaDesc(json);
					eventos.add(ed);
				}

				return eventos;

			}
		} catch (IOException | JSONException e) {
			Trace.e("CTR_ACESSO","Erro", e);
		}
		return null;
	}

	/**
	 * Same response shape as getEventosPortaDesc, with the door and the last event id in the path:
	 * porta "12" and ultimoEvento 500 request /api/portas/eventosV2/12/500/desc.
	 */
	@Override
	public ArrayList<EventoPortaDesc> getEventosPortasDescAntigos(String porta, long ultimoEvento) throws ExceptionLogout {
		String url = NucleoEvvonia.urlServidor + "/api/portas/eventosV2/"+porta+"/"+ultimoEvento+"/desc";
		try {
			String resposta = UtilRede.fazRequisicaoHTTP(url, null, this.nucleo.getTokenAPI());
			JSONObject jso = new JSONObject(resposta);

			if(jso.getBoolean("Sucesso")) {
				System.out.println("katana2a: "+url);
				System.out.println("katana2b: "+resposta);
				JSONArray jsa = jso.getJSONObject("eventos").getJSONArray("eventos");
				ArrayList<EventoPortaDesc> eventos = new ArrayList<>();
				for(int i = 0; i < jsa.length(); i++){
					JSONObject json = jsa.getJSONObject(i);
					EventoPortaDesc ed = new EventoPortaDesc(json);
					eventos.add(ed);
				}

				return eventos;

			}
		} catch (IOException | JSONException e) {
			Trace.e("CTR_ACESSO","Erro", e);
		}
		return null;
	}

	/**
	 * Requests /api/portas/eventosV2/{porta}/{ultimo}/update/{ultimoHorario}, so 12, 500 and 1700
	 * give .../12/500/update/1700. It parses two arrays under eventos: new entries from "eventos"
	 * and changed ones from "atualizados". Returns null on any error or when Sucesso is false.
	 */
	@Override
	public EventoPortaUpdate getEventosPortasDescUpdate(String porta, long ultimo, long ultimoHorario) throws ExceptionLogout {
		String url = NucleoEvvonia.urlServidor + "/api/portas/eventosV2/"+porta+"/"+ultimo+"/update/"+ultimoHorario;
		System.out.println(url);
		try {
			String resposta = UtilRede.fazRequisicaoHTTP(url, null, this.nucleo.getTokenAPI());
			System.out.println(resposta);
			JSONObject jso = new JSONObject(resposta);
			if(jso.getBoolean("Sucesso")) {
				JSONArray jsa = jso.getJSONObject("eventos").getJSONArray("eventos");
				ArrayList<EventoPortaDesc> eventos = new ArrayList<>();
				for(int i = 0; i < jsa.length(); i++){
					JSONObject json = jsa.getJSONObject(i);
					EventoPortaDesc ed = new EventoPortaDesc(json);
					eventos.add(ed);
				}

				jsa = jso.getJSONObject("eventos").getJSONArray("atualizados");
				ArrayList<EventoPortaDesc> atualizados = new ArrayList<>();
				for(int i = 0; i < jsa.length(); i++){
					JSONObject json = jsa.getJSONObject(i);
					EventoPortaDesc ed = new EventoPortaDesc(json);
					atualizados.add(ed);
				}

				// optLong yields 0 when the response has no horario.
				return new EventoPortaUpdate(eventos, atualizados, jso.optLong("horario"));
			}
		} catch (IOException | JSONException e) {
			Trace.e("CTR_ACESSO","Erro", e);
		}
		return null;
	}

	/**
	 * Returns true when the portas array loads or matches ultimaConfig. Returns false when json
	 * lacks the array or any door fails to parse, and the previous list is then kept because
	 * portas is assigned only after jsonToArrayList finishes.
	 */
	@Override
	public boolean inicia(JSONObject json) {
		try {
			JSONArray jsonPortas = json.getJSONArray("portas");
			if(this.ultimaConfig != null && this.ultimaConfig.toString().equals(jsonPortas.toString()))
			{
				Trace.d(TAG, "Novas configurações iguais anterior, não faz nada");
				return true;
			}
			// A new list replaces the old one rather than being filled in place, so copies from
			// getClonePortas and code already holding the old list's lock keep the previous doors.
			this.portas = jsonToArrayList(jsonPortas);
			return true;
		} catch (JSONException e) {
			Trace.e(TAG, "Erro ao carregar novas config. Irá manter anterior", e);
		}
		return false;
	}

	/**
	 * Requires nome, id, fechada and trancada on every door and throws JSONException at the first
	 * one missing. ultimo-contato, ambiente and camera default to 0 through optLong, so camera is
	 * never null.
	 */
	protected ArrayList<Porta> jsonToArrayList(JSONArray array) throws JSONException {
		ArrayList<Porta> portas = new ArrayList<Porta>();
		for(int i = 0; i<array.length();i++){
			JSONObject porta = array.getJSONObject(i);
			String nome = porta.getString("nome");
			long id = porta.getLong("id");
			boolean fechada = porta.getBoolean("fechada");
			long ultimoContato = porta.optLong("ultimo-contato");
			long ambiente = porta.optLong("ambiente");
			boolean trancada = porta.getBoolean("trancada");
			Long camera = porta.optLong("camera");
			Porta novaPorta = new Porta(nome,id, fechada,ultimoContato,trancada,ambiente,camera);
			portas.add(novaPorta);
		}
		return portas;
	}

	/**
	 * Looks up the door under the lock but sends the request outside it. Returns -9997 when the id
	 * is not loaded, the response's Estado when Sucesso is true, and -9002 when Sucesso is false
	 * or an IOException occurs. A JSONException from parsing reaches the caller.
	 */
	@Override
	public int statusPorta(Porta p) throws ExceptionLogout, JSONException {
		String url = NucleoEvvonia.urlServidor + "/api/portas/status";
		Porta portaAux = null;
		synchronized (this.portas) {
			// With duplicate ids the last match wins. Only its presence matters, since the request
			// uses p's id.
			for(Porta porta:this.portas){
				if(porta.getId()==p.getId()){
					portaAux = porta;
				}
			}
		}
		if(portaAux == null){
			return -9997;
		}else{
			String IDPorta = String.valueOf(p.getId());
			try {
				JSONObject postJSON;
				postJSON = new JSONObject("{\"id\":" + IDPorta + "}");
				String resposta = UtilRede.fazRequisicaoHTTP(url, postJSON, this.nucleo.getTokenAPI());
				Trace.d("RICARDO", resposta);
				JSONObject respostaJSON = new JSONObject(resposta);
				boolean sucesso = respostaJSON.getBoolean("Sucesso");
				if(sucesso){
					return respostaJSON.getInt("Estado");
				}else{
					return -9002;
				}

			} catch (IOException e) {
				Trace.e("CTR_ACESSO","Erro", e);;
			}
			return -9002;
		}


	}
}
