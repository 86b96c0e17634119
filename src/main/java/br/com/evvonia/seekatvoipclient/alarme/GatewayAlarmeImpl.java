/*
 * Sends alarm commands and queries to a REST server and keeps the list of alarms from the last
 * accepted configuration. Each command method builds a path from a NucleoEvvonia base URL and the
 * given ids, sends it through UtilRede.fazRequisicaoHTTP with the token from nucleo, and reads the
 * JSON reply: null means success, and any other result is a message for the user. Query methods
 * parse the reply into model objects and return null on any failure. The two image methods open
 * their own HttpURLConnection and authenticate with a session cookie. inicia replaces the cached
 * alarm list under a lock, and getCloneAlarmes hands out copies of it.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.IntefaceNucleo;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.client.UtilRede;
import br.ind.cs.segplace.NucleoEvvonia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayAlarmeImpl implements GatewayAlarme {

    /**
     * Tag given to Trace for every log line this class writes; it is public and not final, so
     * other code can change it.
     */
    public String TAG = "ALARME";

    /**
     * Source of the API token sent with every request, read anew on each call.
     */
    protected IntefaceNucleo nucleo;

    /**
     * Cache of the alarms from the last configuration inicia accepted; inicia replaces it as a
     * whole, and getCloneAlarmes and inicia both lock on the list object.
     */
    protected ArrayList<Alarme> alarmes = new ArrayList<>();

    /**
     * When non-null, inicia compares the incoming alarm array's text with this and returns early
     * if they match.
     */
    protected JSONArray ultimaConfig;

    /**
     * Only stores the core reference; no request is made until a method is called.
     */
    public GatewayAlarmeImpl(IntefaceNucleo nucleo) {
        this.nucleo = nucleo;
    }

    /**
     * Returns null on success, the getMsgDeErro text when the server reports a failure, or a fixed
     * connection message on network or parse errors; ExceptionLogout is not caught here and
     * reaches the caller.
     */
    @Override
    public String anulaZona(String idAlarme, String idZona) throws ExceptionLogout {

        // Path is base URL + alarm + "/" + zone, e.g. alarm "1", zone "5" gives ".../1/5".
        // The parts are concatenated without encoding, so they must already be URL-safe.
        String caminho = NucleoEvvonia.urlAnularAlarme + idAlarme + "/" + idZona;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            // getBoolean throws JSONException when "Sucesso" is missing or not a boolean, so such
            // a reply is reported as a connection error.
            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                // optInt gives 0 when "Cod" is absent or not numeric, and 0 maps to the generic
                // failure text.
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            // Network failures and malformed replies end here and give the user the same text.
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * Same request and reply handling as anulaZona, using the arm base URL; e.g. alarm "2",
     * partition "1" gives ".../2/1".
     */
    @Override
    public String armaParticao(String idAlarme, String idParticao) throws ExceptionLogout {

        String caminho = NucleoEvvonia.urlArmarAlarme + idAlarme + "/" + idParticao;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    @Override
    public String armaTodasParticoes(String idAlarme) throws ExceptionLogout {
        // Partition "0" is the value sent to mean every partition of the alarm. armaParticao sends
        // the same request when called with idParticao "0".
        String caminho = NucleoEvvonia.urlArmarAlarme + idAlarme + "/0";

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * Turns a PGM output on through urlLigarPgm; idPgm is appended without encoding, like the
     * other ids.
     */
    @Override
    public String ativaPGM(String idAlarme, String idPgm) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlLigarPgm + idAlarme + "/" + idPgm;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * Uses its own base URL to undo a zone bypass; the reply is handled the same way as anulaZona.
     */
    @Override
    public String cancelarAnulacaoZona(String idAlarme, String idZona) throws ExceptionLogout {

        String caminho = NucleoEvvonia.urlCancelarAnulacao + idAlarme + "/" + idZona;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * Mirrors armaParticao against the disarm base URL.
     */
    @Override
    public String desarmaParticao(String idAlarme, String idParticao) throws ExceptionLogout {

        String caminho = NucleoEvvonia.urlDesarmarAlarme + idAlarme + "/" + idParticao;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * Sends partition "0" to the disarm URL, as armaTodasParticoes does for arming.
     */
    @Override
    public String desarmaTodasParticoes(String idAlarme) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlDesarmarAlarme + idAlarme + "/0";

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * Mirrors ativaPGM using urlDesligarPgm.
     */
    @Override
    public String desativaPGM(String idAlarme, String idPgm) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlDesligarPgm + idAlarme + "/" + idPgm;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if (json.getBoolean("Sucesso")) {
                return null;
            } else {
                return getMsgDeErro(json.optInt("Cod"));
            }

        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return "Erro ao se conectar com o servidor";
        }
    }

    /**
     * ArrayList.clone is shallow: callers can add to or remove from the copy without touching the
     * cache, but the Alarme objects are shared with it.
     */
    @Override
    public ArrayList<Alarme> getCloneAlarmes() {
        synchronized (alarmes) {
            return (ArrayList<Alarme>) alarmes.clone();
        }
    }

    /**
     * Returns an Alarme built from the reply's "Alarme" object. Null covers both a false "Sucesso"
     * and a network or parse error, so callers cannot tell them apart. The cached list is not
     * updated.
     */
    @Override
    public Alarme getEstado(String idAlarme) throws ExceptionLogout {
        // Unlike the other calls, this builds its URL from nucleo's IP and port rather than a
        // NucleoEvvonia constant, so it follows changes to the host at call time.
        String caminho = NucleoEvvonia.urlServidor + "/api/alarme/status/" + idAlarme;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if(json.getBoolean("Sucesso")){
                JSONObject alarme = json.getJSONObject("Alarme");
                return new Alarme(alarme);
            }else{
                return null;
            }
        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return null;
        }

    }

    /**
     * A reply with an empty "eventos" array gives an empty list, not null; null means the server
     * reported failure or the request or parse failed.
     */
    @Override
    public ArrayList<EventoAlarme> getEventosAlarmes(String idAlarme) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlHistoricoAlarme + idAlarme;

        try {

            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if(json.getBoolean("Sucesso")){
                JSONArray array = json.getJSONArray("eventos");

                ArrayList<EventoAlarme> result = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject evento = array.getJSONObject(i);
                    // A JSONException from any single event makes the whole call return null
                    // rather than a partial list.
                    result.add(new EventoAlarme(evento));
                }

                return result;
            }else{
                return null;
            }
        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return null;
        }

    }

    /**
     * Same flow as getEventosAlarmes, but reads from the description history URL and builds
     * EventoAlarmeDesc items.
     */
    @Override
    public ArrayList<EventoAlarmeDesc> getEventosAlarmesDesc(String idAlarme) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlHistoricoDescricao + idAlarme;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if(json.getBoolean("Sucesso")){
                JSONArray array = json.getJSONArray("eventos");

                ArrayList<EventoAlarmeDesc> result = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject evento = array.getJSONObject(i);
                    result.add(new EventoAlarmeDesc(evento));
                }

                return result;
            }else{
                return null;
            }
        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return null;
        }

    }

    /**
     * Adds the time as a decimal long after the alarm id; e.g. alarm "7" and horario 12345 give
     * ".../7/12345". The reply is parsed as in getEventosAlarmesDesc.
     */
    @Override
    public ArrayList<EventoAlarmeDesc> getEventosAlarmesDescAntigos(String idAlarme, long horario) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlHistoricoDescricao + idAlarme + "/" + horario;

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            JSONObject json = new JSONObject(resultado);

            if(json.getBoolean("Sucesso")){
                JSONArray array = json.getJSONArray("eventos");

                ArrayList<EventoAlarmeDesc> result = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject evento = array.getJSONObject(i);
                    result.add(new EventoAlarmeDesc(evento));
                }

                return result;
            }else{
                return null;
            }
        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return null;
        }

    }

    /**
     * Requests events between inicio and fim; e.g. alarm "3", inicio 100, fim 200 gives
     * ".../historicoAtualizaEventos/3/100/200". Returns null if the server reports failure or any
     * step throws.
     */
    @Override
    public EventoAlarmeUpdate getEventosAlarmesDescUpdate(String idAlarme, long inicio, long fim) throws ExceptionLogout {
        String caminho = NucleoEvvonia.urlServidor + "/api/v2/alarme/historicoAtualizaEventos/" + idAlarme + "/" + inicio + "/" + fim;

        System.out.println(caminho);

        try {
            String resultado = UtilRede.fazRequisicaoHTTP(caminho, null, nucleo.getTokenAPI());

            System.out.println(resultado);

            JSONObject json = new JSONObject(resultado);

            if(json.getBoolean("Sucesso")){


                // Here "eventos" is an object holding two arrays, "eventos" and "atualizados", not
                // an array as in the other history calls; if either is missing, the whole call
                // returns null.
                JSONArray array = json.getJSONObject("eventos").getJSONArray("eventos");

                ArrayList<EventoAlarmeDesc> result = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject evento = array.getJSONObject(i);
                    result.add(new EventoAlarmeDesc(evento));
                }

                JSONArray array1 = json.getJSONObject("eventos").getJSONArray("atualizados");
                ArrayList<EventoAlarmeDesc> result1 = new ArrayList<>();

                for (int i = 0; i < array1.length(); i++) {
                    JSONObject evento = array1.getJSONObject(i);
                    result1.add(new EventoAlarmeDesc(evento));
                }

                // optLong gives 0 when "horario" is missing, so the caller receives timestamp 0
                // rather than a failure.
                long timestamp = json.optLong("horario");

                // Arguments in order: new events, updated events, then the server's timestamp.
                return new EventoAlarmeUpdate(result,result1,timestamp);
            }else{
                return null;
            }
        } catch (IOException | JSONException e) {
            Trace.e(TAG, "Erro", e);
            return null;
        }

    }

    /**
     * Fetches a snapshot image by id and decodes it. It does not go through UtilRede and does not
     * declare ExceptionLogout; authentication is the session cookie alone.
     */
    @Override
    public Bitmap getImagemDisparo(String id) {
        String caminho = NucleoEvvonia.urlServidor + "/api/midia/getSnap/" + id;

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(caminho).openConnection();

            // esperar no máximo 8s para estabelecer a conexão
            urlConnection.setConnectTimeout(8 * 1000);
            // esperar no máximo 8s para a leitura dos dados
            urlConnection.setReadTimeout(8 * 1000);
            //enviar um User Agent
            urlConnection.setRequestProperty("User-agent","Evvonia Mobile Android");
            //Autenticar na requisição
            urlConnection.setRequestProperty("Cookie","session="+nucleo.getTokenAPI());

            urlConnection.connect();

            // HttpURLConnection throws IOException here for HTTP error statuses, so a failed
            // request ends in the catch block and returns null.
            InputStream in = urlConnection.getInputStream();
            // BitmapFactory.decodeStream returns null when the bytes are not an image it can
            // decode, so null can also come from a successful request.
            Bitmap imagem = BitmapFactory.decodeStream(in);
            in.close();
            urlConnection.disconnect();
            return imagem;

        } catch (IOException e) {
            // Unlike the other methods, the failure goes to the stack trace output rather than
            // through Trace.
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Same flow as getImagemDisparo, against the getMidia path instead of getSnap.
     */
    @Override
    public Bitmap getImagemMidia(String id) {
        try {
            String caminho = NucleoEvvonia.urlServidor + "/api/midia/getMidia/" + id;
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(caminho).openConnection();

            // esperar no máximo 8s para estabelecer a conexão
            urlConnection.setConnectTimeout(8 * 1000);
            // esperar no máximo 8s para a leitura dos dados
            urlConnection.setReadTimeout(8 * 1000);
            //enviar um User Agent
            urlConnection.setRequestProperty("User-agent", "Evvonia Mobile Android");
            //Autenticar na requisição
            urlConnection.setRequestProperty("Cookie", "session=" + nucleo.getTokenAPI());

            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            Bitmap imagem = BitmapFactory.decodeStream(in);
            in.close();
            urlConnection.disconnect();
            return imagem;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only status 8423 has its own message; any other code, including the 0 that optInt gives for
     * a missing "Cod", gets the generic text.
     */
    public String getMsgDeErro(int statusCentral) {
        switch (statusCentral) {
            // central ocupada
            case 8423:
                return "Operação não realizada\n Central ocupada";
        }
        return "Erro ao realizar a operação na central";
    }

    /**
     * Returns true when the configuration is accepted or matches ultimaConfig, and false when it
     * cannot be parsed. On false, the previous alarm list stays in place.
     */
    @Override
    public boolean inicia(JSONObject configuracoes) {
        try {
            // A missing "alarmes" key throws JSONException and ends in the false branch.
            JSONArray conf = configuracoes.getJSONArray("alarmes");

            // The check compares serialized text, so any difference in how the two arrays print
            // counts as a change.
            if(ultimaConfig!=null && ultimaConfig.toString().equals(conf.toString())){
                Trace.d(TAG, "Novas configurações iguais anterior, não faz nada");
                return true;
            }

            //Prepara tudo na variável da Thread
            ArrayList<Alarme> alarmes = jsonToArrayList(conf);

            //Quando já tá pronto muda a referência das partições para não conflitar com outras threads
            synchronized (this.alarmes) {
                // The new list is fully built before the swap, so a reader that clones under the
                // lock gets either the whole old list or the whole new one.
                this.alarmes = alarmes;
            }

            return true;

        } catch (JSONException e) {
            // One bad alarm entry anywhere in the array rejects the whole configuration.
            Trace.e(TAG, "Erro ao carregar novas config. Irá manter anterior", e);
            return false;
        }
    }

    /**
     * Builds one Alarme per element, in array order; an empty array gives an empty list, and a
     * non-object element throws JSONException.
     */
    protected ArrayList<Alarme> jsonToArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<Alarme> aux = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject alarmeJSON = jsonArray.getJSONObject(i);
            aux.add(new Alarme(alarmeJSON));
        }
        return aux;
    }

}
