/*
 * Logs a user in to a REST server, keeps the session cookie value as the API token, downloads the
 * device configuration and hands it to the alarm, RTSP camera, ambient control, access control and
 * call-management subsystems. The usual path is autenticaUsuario, which sets the token, then
 * iniciaLib, which decides whether the configuration is stale and calls baixaConfiguracoes and
 * then aplicaConfiguracoes, and finally iniciaAPI, which starts the call manager's listener on a
 * given IP. The token, the last configuration, the two timestamps and the subsystem objects are
 * state shared by all these methods, and logout clears it. iniciaAPI needs aplicaConfiguracoes to
 * have run first, because only that creates gestorDeChamadas and reads habilitaVoip; otherwise
 * iniciaAPI returns 2 or -7.
 */
package br.ind.cs.segplace;

import android.os.AsyncTask;
import android.util.Base64;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.IntefaceNucleo;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.alarme.GatewayAlarme;
import br.com.evvonia.seekatvoipclient.alarme.GatewayAlarmeImpl;
import br.com.evvonia.seekatvoipclient.ambiente.ControleDeAmbiente;
import br.com.evvonia.seekatvoipclient.ambiente.ControleDeAmbienteImpl;
import br.com.evvonia.seekatvoipclient.client.UtilRede;
import br.com.evvonia.seekatvoipclient.config.Categoria;
import br.com.evvonia.seekatvoipclient.config.Notificacao;
import br.com.evvonia.seekatvoipclient.controledeacesso.ControleDeAcesso;
import br.com.evvonia.seekatvoipclient.controledeacesso.ControleDeAcessoImpl;
import br.com.evvonia.seekatvoipclient.rtsp.GatewayRTSP;
import br.com.evvonia.seekatvoipclient.rtsp.GatewayRTSPImpl;
import br.com.evvonia.seekatvoipclient.telecom.GestorDeChamadasImpl;
import br.com.evvonia.seekatvoipclient.token.GatewayToken;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is passed as "this" to the subsystems it creates, so they can call back into it
 * through IntefaceNucleo; the AsyncTask side does no work here.
 */
public class NucleoEvvonia extends AsyncTask<String, Void, Boolean> implements IntefaceNucleo {

    /**
     * Created once in aplicaConfiguracoes and set back to null by logout; while it is null,
     * iniciaAPI, finalizaAPI, forcaRegistros and getIPListener treat the library as not ready.
     */
    protected GestorDeChamadasImpl gestorDeChamadas;
    protected GatewayAlarme gatewayAlarme;
    protected GatewayRTSP gatewayRTSP;
    protected ControleDeAcesso controleDeAcesso;
    protected ControleDeAmbiente controleDeAmbiente;
    /**
     * Created lazily in aplicaConfiguracoes and never cleared, so logout sends the server sign-out
     * only if configuration was applied at least once since construction.
     */
    protected GatewayToken gatewayToken;
    protected ListenerVoIP listener;
    /**
     * The session cookie value; a non-null value is the whole meaning of "logged in" for
     * getLogado, and baixaConfiguracoes refuses to run without it.
     */
    protected String token;
    protected String usuario;
    /**
     * The last configuration that was applied; null forces iniciaLib to download again.
     */
    protected JSONObject configuracao;
    /**
     * Time in milliseconds at which aplicaConfiguracoes last finished; 0 means never, which makes
     * the one-hour staleness test in iniciaLib true.
     */
    protected long ultimaAtualizacaoConfig;
    /**
     * Set by temNovasConfig; while it is greater than ultimaAtualizacaoConfig, iniciaLib downloads
     * again.
     */
    protected long demandaSincronismo;
    /**
     * Monitor shared by iniciaAPI and finalizaAPI so that starting and stopping the call API never
     * interleave; iniciaLib locks the instance instead, which is a different monitor.
     */
    protected Boolean lockApi;
    /**
     * Read from the "habilita-voip" key only when gestorDeChamadas is first created; while false,
     * iniciaAPI returns 2 without doing anything.
     */
    protected boolean habilitaVoip;
    protected boolean habilitaHikconnect;

    /**
     * Base URL taken from the "segplace.servidor" system property, with a default; every endpoint
     * below is concatenated from it once, at class load for the static ones and at construction
     * for the instance ones, so changing the property later has no effect on them.
     */
    public static final String urlServidor = System.getProperty("segplace.servidor", "https://service.example:443");
    protected String urlEntrar = urlServidor + "/api/entrar";
    protected String urlTesteToken = urlServidor + "/api/testeToken";
    protected String urlSair = urlServidor + "/api/sair";
    protected String urlDispositivos = urlServidor + "/api/dispositivos/get";
    protected String urlInsertVisitante = urlServidor + "/api/visitante/insert";
    /**
     * Public and static, unlike the URLs above, so they can be read without an instance.
     */
    public static String urlAnularAlarme = urlServidor + "/api/alarme/annul/";
    public static String urlLigarPgm = urlServidor + "/api/alarme/pgma/";
    public static String urlDesligarPgm = urlServidor + "/api/alarme/pgmd/";
    public static String urlHistoricoAlarme = urlServidor + "/api/alarme/historico/";
    public static String urlHistoricoDescricao = urlServidor + "/api/alarme/historicoDesc/";
    public static String urlConfigGet = urlServidor + "/api/config/get";
    public static String urlConfigUpdate = urlServidor + "/api/config/update";
    public static String urlListaCategoriasNotificacao = urlServidor + "/api/config/listaCategoriasNotificacao";
    public static String urlGetClipe = urlServidor + "/api/midia/getClipe/";
    public static String urlGetMidia = urlServidor + "/api/midia/getMidia/";
    public static String urlArmarAlarme = urlServidor + "/api/alarme/arm/";
    public static String urlVerificaDisparoPorAmbiente = urlServidor + "/api/alarme/verificaDisparoPorAmbiente/";
    public static String urlDesarmarAlarme = urlServidor + "/api/alarme/disarm/";

    public static String urlCancelarAnulacao = urlServidor + "/api/alarme/cancel_annul/";

    /**
     * Starts with no configuration and zero timestamps, so the first iniciaLib always downloads;
     * habilitaHikconnect keeps Java's default of false.
     */
    public NucleoEvvonia(ListenerVoIP listener) {
        this.listener = listener;
        this.configuracao = null;
        this.ultimaAtualizacaoConfig = 0;
        this.demandaSincronismo = 0;
        // Objeto próprio usado como lock de acesso à API
        lockApi = new Boolean(true);
        habilitaVoip = false;
    }



    /**
     * Replaces the token and user without touching the stored configuration or the running
     * subsystems.
     */
    public void atualizaCredenciais(String token, String usuario) {
        Trace.d("TOKEN", "Mudou credenciais");
        this.setToken(token);
        this.usuario = usuario;
    }

    /**
     * Sends the current token to the token-test endpoint; any non-null reply that parses as a JSON
     * object counts as logged in, and its content is not inspected. A reply that doesn't parse
     * gives false, while IOException and ExceptionLogout from UtilRede reach the caller.
     */
    public boolean atualizaEstadoLogin() throws ExceptionLogout, IOException {
            Trace.d("[Nucleo]", "atualizaEstadoLogin");
            try {
                String resposta = UtilRede.fazRequisicaoHTTP(this.urlTesteToken, null, this.token);

                if(resposta!=null){
                    // Parsed only to check that the reply is valid JSON.
                    JSONObject jsonObj = new JSONObject(resposta);
                    return true;
                }
            } catch (JSONException ex) {
                Trace.e("[Nucleo]", ex.getMessage(), ex);
            }
            return false;

    }




    @Override
    protected Boolean doInBackground(String... params) {

        return true;
    }

    /**
     * Sends a GET, the HttpURLConnection default, to the devices endpoint with the token as a
     * "session" cookie, reads the body line by line and parses it as a JSONObject. It either
     * returns an object or throws: a null token gives ExceptionEvvonia, which iniciaLib maps to
     * -1; I/O or parse errors map to -3.
     */
    protected JSONObject baixaConfiguracoes() throws ExceptionEvvonia, IOException, JSONException {
        String aJsonString;
        if (token == null) {
            throw new ExceptionEvvonia("Login necessário");
        } else {
            HttpURLConnection conn = (HttpURLConnection) (new URL(urlDispositivos)).openConnection();
            conn.setRequestProperty("User-agent", "Acme Mobile Android");
            Trace.d("[Nucleo]", "tokenAPI definido");
            conn.setRequestProperty("Cookie", "session=" + token);
            Trace.d("[Nucleo]", "Conecta");
            try {
                // HttpURLConnection throws IOException here for an error status such as 401 or
                // 500, so an expired session surfaces to iniciaLib as -3.
                InputStream is = conn.getInputStream();
                Trace.d("[Nucleo]", "Conecta");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                Trace.d("[Nucleo]", "Conecta");
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    response.append(line + "\n");
                }
                reader.close();

                aJsonString = response.toString();
                Trace.d("[Nucleo]", "JSON:" + aJsonString);
                return new JSONObject(aJsonString);
            } finally {
                conn.disconnect();
            }
        }
    }

    @Override
    public void derrubouTodasAsChamadas(String motivo) {
        listener.derrubaTodasChamadas(motivo);
    }

    /**
     * Posts {"nome","email"} as UTF-8 JSON with 30-second timeouts and no session cookie. It
     * returns null on success, or a message for the user otherwise: "Sem autorização." for 401 or
     * 403, a generic error when "Sucesso" is false, "Serviço indisponível" when the reply is not
     * JSON or lacks "Sucesso", and "Rede indisponível" on I/O failure.
     */
    protected String agendaVisita(String nome, String email) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(this.urlInsertVisitante)).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("nome", nome);
            jsonParam.put("email", email);
            OutputStream os = connection.getOutputStream();
            os.write(jsonParam.toString().getBytes("UTF-8"));
            // Reading the response code is what sends the request and waits for the reply; the
            // second call returns the cached code.
            if (connection.getResponseCode() != 403 && connection.getResponseCode() != 401) {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();

                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line + "\n");
                }

                connection.disconnect();
                os.close();
                is.close();
                Trace.d("[Nucleo]", "JSON:" + response.toString());
                jsonParam = new JSONObject(response.toString());
                if (jsonParam.getBoolean("Sucesso")) {
                    return null;
                } else {
                    return "Erro ao tentar agendar uma visita. Tente novamente mais tarde.";
                }
            } else {
                connection.disconnect();
                os.close();
                return "Sem autorização.";
            }
        } catch (JSONException e) {
            return "Serviço indisponível. Tente novamente mais tarde.";
        } catch (IOException e) {
            return "Rede indisponível. Tente novamente mais tarde.";
        }
    }

    @Override
    public void enviaNotificacaoDetalhada(String titulo, String mensagem, int idInterno, boolean alarme) {
        if (this.listener != null) {
            this.listener.mostraNotificacao(titulo, mensagem, idInterno, -1, alarme);
        } else {
            Trace.d("[Nucleo]", "servico eh null");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Servico eh null. Nao conseguiu mostrar notificacao");
        }

    }


    /**
     * Reads the user's event configuration and builds one Notificacao per element of
     * config-eventos.categorias. It returns an empty list when that object has no "categorias",
     * null when "Sucesso" is false, and null on I/O or JSON errors, including a missing
     * "config-eventos". ExceptionLogout reaches the caller.
     */
    public ArrayList<Notificacao> getNotificacoes() throws ExceptionLogout {
        String url = this.urlConfigGet;

        try {
            String JSONConfig = UtilRede.fazRequisicaoHTTP(url, null, this.getTokenAPI());
            JSONObject config = new JSONObject(JSONConfig);
            Trace.d("CONFIG TESTE", JSONConfig);
            ArrayList<Notificacao> categorias;
            JSONArray categoriasJson;
            JSONObject not;
            if (config.getBoolean("Sucesso")) {
                if (config.getJSONObject("config-eventos").has("categorias")) {
                    categoriasJson = config.getJSONObject("config-eventos").getJSONArray("categorias");
                    categorias = new ArrayList<>();
                    for (int i = 0; i < categoriasJson.length(); i++) {
                        not = categoriasJson.getJSONObject(i);
                        categorias.add(new Notificacao(not));
                    }
                    return categorias;
                } else {
                    return new ArrayList<>();
                }
            } else {
                return null;
            }
        } catch (IOException | JSONException erro) {
            Trace.e("[Nucleo]", "Erro", erro);
            return null;

        }
    }

    @Override
    public void finalizaAPI(String mensagem) {
        Trace.v("[Nucleo]", "Tenta Obter Lock de acesso a API...");
        synchronized (this.lockApi) {
            Trace.v("[Nucleo]", "Pegou Lock de acesso a API!!!");

            Trace.v("[Nucleo]", "Finaliza API");
            if (this.gestorDeChamadas != null) {
                this.gestorDeChamadas.finalizaAPI(mensagem);
            } else {
                Trace.e("[Nucleo]", "LIB não está pronta. Não irá fazer nada!!!!");
            }
            Trace.d("[Nucleo]", "Não vai finalizar serviço de primeiro plano!!!!");

        }
    }

    @Override
    public void forcaRegistros() {
        if (this.gestorDeChamadas != null) {
            this.gestorDeChamadas.forcaNovoRegistro();
        } else {
            Trace.e("[Nucleo]", "PILHA SIP NOK");
        }

    }

    /**
     * Same request pattern as getNotificacoes but reads a top-level "categorias" array; here a
     * missing array is a JSONException and gives null, not an empty list.
     */
    public ArrayList<Categoria> getCategorias() throws ExceptionLogout {
        String url = this.urlListaCategoriasNotificacao;

        try {
            String JSONConfig = UtilRede.fazRequisicaoHTTP(url, null, this.getTokenAPI());
            JSONObject config = new JSONObject(JSONConfig);
            Trace.d("CONFIG TESTE", JSONConfig);
            if (config.getBoolean("Sucesso")) {
                JSONArray categoriasJson = config.getJSONArray("categorias");
                ArrayList<Categoria> categorias = new ArrayList<>();

                for (int i = 0; i < categoriasJson.length(); i++) {
                    JSONObject not = categoriasJson.getJSONObject(i);
                    categorias.add(new Categoria(not));
                }

                return categorias;
            } else {
                return null;
            }



        } catch (IOException | JSONException erro) {
            Trace.e("[Nucleo]", "Erro", erro);
            return null;
        }
    }

    @Override
    public String getIP() {
        return "service.example";
    }

    @Override
    public String getIPListener() {
        // Null until aplicaConfiguracoes has created the call manager.
        if (this.gestorDeChamadas != null) {
            return this.gestorDeChamadas.getIPListerner();
        }
        return null;
    }

    @Override
    public Boolean getLogado() {

        // Checks only that a token is held locally; atualizaEstadoLogin is the method that asks
        // the server.
        return this.token != null;
    }

    @Override
    public String getPorta() {

        return "443";
    }

    @Override
    public String getTokenAPI() {
        return this.token;
    }

    public ControleDeAcesso getControleDeAcesso() {

        return this.controleDeAcesso;
    }

    public ControleDeAmbiente getControleDeAmbiente() {

        return this.controleDeAmbiente;
    }

    @Override
    public int iniciaAPI(String IP) {


        if(!this.habilitaVoip){
            return 2;
        }
        if (IP == null) {
            return -2;
        }
        Trace.v("[Nucleo]", "Tenta Obter Lock de acesso a API...");
        synchronized (this.lockApi) {
            Trace.v("[Nucleo]", "Pegou Lock de acesso a API!!!");

            Trace.v("[Nucleo]", "Sobe serviço de primeiro plano!!!");
            if (this.gestorDeChamadas != null) {
                Trace.v("[Nucleo]", "Verifica se API Executando");
                if (this.gestorDeChamadas.isListernerActive()) {
                    Trace.v("[Nucleo]", "API está Executando.Verifica se IP está certo");

                    // A listener with no IP counts as a mismatch and is restarted.
                    if (this.gestorDeChamadas.getIPListerner() != null ? this.gestorDeChamadas.getIPListerner().equals(IP) : false) {
                        Trace.v("[Nucleo]", "API está Executando Com IP Certo. Não faz nada");

                    } else {
                        Trace.e("[Nucleo]", "API está Executando Com IP ERRADO. Reinicia API");


                        // Calls in progress are ended first, with a message for the user, because
                        // they are bound to the old address.
                        this.gestorDeChamadas.finalizaAPI("Houve uma troca de rede durante a chamada.\n A chamada foi finalizada.");

                        try {
                            if (this.gestorDeChamadas.iniciaAPI(IP)) {
                                Trace.v("[Nucleo]", "Iniciou API com ip:" + IP);


                                return 1;// API iniciada com sucesso ou ja estavao Executando
                            }
                        } catch (ExceptionEvvonia e) {
                            Trace.e("[Nucleo]", "Erro ao iniciar API", e);

                            return -6;
                        }


                        return -5;// API nao iniciada
                    }
                } else {
                    try {
                        if (this.gestorDeChamadas.iniciaAPI(IP)) {
                            Trace.v("[Nucleo]", "Iniciou API com ip:" + IP);


                            return 1;// API iniciada com sucesso ou ja estavao Executando
                        }
                    } catch (ExceptionEvvonia e) {
                        Trace.e("[Nucleo]", "Erro ao iniciar API", e);


                        return -6;
                    }


                    return -5;// API nao iniciada


                }


            } else {
                Trace.e("[Nucleo]", "Lib não está pronta. Não é possível subir API antes da lib");
                return -7;

            }
            // Reached only when the listener was already running on the requested IP.
            return 1;// API iniciada com sucesso ou ja estavao Executando
        }
    }

    /**
     * @return 1 ok, valor negativo em caso de erro
     */
    @Override
    public synchronized int iniciaLib(boolean reinicia) {

        // Downloads again when reinicia is true, when the last apply is more than 3600000 ms (one
        // hour) old, when a sync demand is newer than that apply, or when no configuration is
        // held. For example, if the last apply was at T and temNovasConfig ran at T+5 min, the
        // demand is newer and the configuration is downloaded even though it is under an hour old.
        // Returns -3 for network or JSON errors, -1 when there is no token or no configuration, -4
        // when applying fails, and 1 otherwise. It locks the instance, not lockApi.
        Trace.v("[Nucleo]", "Inicia Lib");
        // Verifica se está na hora de atualizar as configurações
        Trace.v("[Nucleo]", "Verifica Status das configurações");

        // After construction or logout, ultimaAtualizacaoConfig is 0 and configuracao is null, so
        // this test is true.
        if (reinicia || ((this.ultimaAtualizacaoConfig + 3600000) < System.currentTimeMillis()) || (this.demandaSincronismo > this.ultimaAtualizacaoConfig) || configuracao == null) {

            JSONObject novaConfiguracao;
            Trace.v("[Nucleo]", "Configurações são antigas ou existe demanda por sincronismo");
            try {
                Trace.v("[Nucleo]", "Baixa Configurações do Servidor");
                novaConfiguracao = this.baixaConfiguracoes();

            } catch (IOException | JSONException e) {
                Trace.e("[Nucleo]", "Erro ao baixar configuraçoes", e);
                return -3;
            } catch (ExceptionEvvonia e) {
                Trace.e("[Nucleo]", "Erro ao baixar configuraçoes", e);
                return -1;
            }

            if (novaConfiguracao == null) {
                Trace.e("[Nucleo]", "Não conseguiu baixar configurações. Não irá subir lib Acme");

                return -1;
            } else {
                Trace.v("[Nucleo]", "Aplica Configurações Baixadas");

                if (this.aplicaConfiguracoes(novaConfiguracao)) {
                    return 1;
                } else {
                    return -4;
                }
            }
        } else {
            Trace.v("[Nucleo]", "Configurações são atuais e não existe demanda por sincronismo");

            return 1;
        }
    }

    public GatewayAlarme getGatewayAlarme() {

        return this.gatewayAlarme;
    }

    public GatewayRTSP getGatewayRTSP() {

        return this.gatewayRTSP;
    }

    public GestorDeChamadasImpl getGestorDeChamadas() {

        return this.gestorDeChamadas;
    }

    public String getUsuario() {

        return this.usuario;
    }

    public boolean isHabilitaHikconnect() {
        return habilitaHikconnect;
    }

    public boolean isHabilitaVoip() {
        return habilitaVoip;
    }


    /**
     * Sends name:password as a Basic Authorization header, encoded in Base64 with NO_WRAP so the
     * header has no line break, and takes the token from the "session" cookie. A 401 or 403 throws
     * ExceptionEvvonia. Any other status returns true only if a token is then held, and saves it
     * through the listener. usuario is overwritten before the request even when login fails.
     */
    protected boolean autenticaUsuario(String name, String password) throws ExceptionEvvonia {
        try {
            // Envia credenciais
            this.usuario = name;
            HttpURLConnection conn = (HttpURLConnection) (new URL(this.urlEntrar)).openConnection();
            Trace.d("[Nucleo]", "Adiciona autenticacao user:" + name + "url:" + this.urlEntrar);
            String userCredentials = name + ":" + password;
            // getBytes() uses the platform's default charset.
            String basicAuth = "Basic " + new String(Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP));
            conn.setRequestProperty("Authorization", basicAuth);
            conn.setRequestProperty("User-agent", "Acme Mobile Android");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            Trace.d("[Nucleo]", "Conecta");
            conn.connect();

            if (conn.getResponseCode() != 403 && conn.getResponseCode() != 401) {
                Trace.d("[Nucleo]", "Fez Login");
                String setToken = conn.getHeaderField("Set-Cookie");
                Trace.d("[Nucleo]", "setToken recebido=" + (setToken != null));
                if (setToken != null) {
                    // For "session=abc; Path=/" the parts are "session=abc" and " Path=/"; only
                    // the first starts with "session", and the text between its first and second
                    // "=" becomes the token, here "abc".
                    String[] partes = setToken.split(";");

                    for (String parte : partes) {
                        if (parte.startsWith("session")) {
                            this.setToken(parte.split("=")[1]);
                            Trace.d("[Nucleo]", "Recebeu token");
                        }
                    }
                }

                // This checks the field, not just this response, so a token kept from an earlier
                // login also leads to true when no cookie came back.
                if (this.token != null) {
                    this.listener.salvaUsuarioToken(name, this.token);
                    return true;
                }
            } else {
                throw new ExceptionEvvonia("Usuário ou Senha incorretos");
            }
        } catch (IOException e) {
            // Network errors are only printed and end in false. Bad credentials instead throw
            // ExceptionEvvonia, so callers can tell the two apart.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Clears the user, token, configuration and update time at once, so the next iniciaLib
     * downloads again, then stops the call API and drops the call manager. The next
     * aplicaConfiguracoes therefore builds a new one and reads the feature flags again. The other
     * subsystem objects are kept and re-initialised with the next configuration. The server
     * sign-out runs on its own thread, using the old token saved in tokenAnterior because
     * this.token is already null.
     */
    public void logout() {

        Trace.d("LOGOUT", "Apaga usuário e senha");
        this.usuario = null;
        final String tokenAnterior = this.token;
        this.setToken(null);
        this.ultimaAtualizacaoConfig = 0;
        this.configuracao = null;
        // Must run before gestorDeChamadas is set to null, otherwise finalizaAPI would find no
        // manager to stop.
        this.finalizaAPI("logout");
        this.gestorDeChamadas = null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Trace.d("LOGOUT", "Sair da api");
                try {

                    if (gatewayToken != null) {
                        // Network failures here are only printed; local state is already cleared
                        // either way.
                        String resposta = UtilRede.fazRequisicaoHTTP(NucleoEvvonia.this.urlSair, null, tokenAnterior);

                        Trace.d("LOGOUT", "Saiu da api R:" + resposta);
                    }


                } catch (IOException | ExceptionLogout er) {
                    er.printStackTrace();
                }
                Trace.d("LOGOUT", "Completou Logout");
            }
        }).start();

        // Runs right after the thread starts, without waiting for the server's reply.
        listener.setPronto(false);


        Trace.d("LOGOUT", "Completou Logout");


    }

    /**
     * Sends {"categorias":[{alarma, ambiente, categoria, audio}, ...]} with the token, omitting
     * "ambiente" when it is -1. It returns null on success, or a message for the user when
     * "Sucesso" is false or the request or parse fails; ExceptionLogout reaches the caller. An
     * empty list still sends an empty array.
     */
    public String salvaConfiguracoes(ArrayList<Notificacao> notificacoes) throws ExceptionLogout {
        String url = this.urlConfigUpdate;

        try {
            JSONObject conjuntoCategorias = new JSONObject();
            JSONArray categorias = new JSONArray();

            for (Notificacao notificacao : notificacoes) {
                JSONObject categoria = new JSONObject();
                categoria.put("alarma", notificacao.isAlarma());
                if (notificacao.getAmbiente() != -1) {
                    categoria.put("ambiente", notificacao.getAmbiente());
                }

                categoria.put("categoria", notificacao.getCategoria());
                categoria.put("audio", notificacao.getAudio());
                categorias.put(categoria);
            }

            conjuntoCategorias.put("categorias", categorias);

            String r = UtilRede.fazRequisicaoHTTP(url, conjuntoCategorias, this.getTokenAPI());

            JSONObject resposta = new JSONObject(r);

            if (resposta.getBoolean("Sucesso")) {
                return null;
            } else {
                return "Erro ao salvar as configurações, tente novamente mais tarde";
            }
        } catch (IOException | JSONException erro) {
            Trace.e("[Nucleo]", "Erro", erro);
            return "Erro ao se conectar com o servidor";
        }
    }

    @Override
    public void recebeuLogout() {

        this.listener.logout();

    }

    public void setToken(String token) {
        // Only whether the token is set is logged, never its value.
        Trace.d("TOKEN_API", "Chamou set Token, definido=" + (token != null));
        this.token = token;
    }

    /**
     * Creates each subsystem once, in the order token gateway, alarm, RTSP, ambient control,
     * access control, call manager, then passes the new configuration to every one. A subsystem
     * that rejects it only logs and keeps its old settings, so this method reaches the end and
     * returns true on every path shown. It then asks Firebase for the messaging token, records the
     * update time, stores the configuration and marks the listener ready.
     */
    public boolean aplicaConfiguracoes(JSONObject configuracoes) {
        Trace.d("[Nucleo]", "Inicia Token");
        if (this.gatewayToken == null) {
            this.gatewayToken = new GatewayToken("service.example", "443", this);
        }

        Trace.d("[Nucleo]", "Token OK");
        Trace.d("[Nucleo]", "Inicia Alarmes");
        if (this.gatewayAlarme == null) {
            this.gatewayAlarme = new GatewayAlarmeImpl(this);
        }

        if (this.gatewayAlarme.inicia(configuracoes)) {
            Trace.d("[Nucleo]", "Alarmes OK");
        } else {
            Trace.e("[Nucleo]", "Erro ao atualizar configurações de Alarme. Está operando com configurações antigas");
        }

        Trace.d("[Nucleo]", "Inicia Cameras");
        if (this.gatewayRTSP == null) {
            this.gatewayRTSP = new GatewayRTSPImpl();
        }

        if (this.gatewayRTSP.iniciaRTSP(configuracoes)) {
            Trace.d("[Nucleo]", "Cameras OK");
        } else {
            Trace.e("[Nucleo]", "Erro ao atualizar configurações de RTSP. Está operando com configurações antigas");
        }

        Trace.d("[Nucleo]", "Inicia Controles de Ambientes");
        if (this.controleDeAmbiente == null) {
            this.controleDeAmbiente = new ControleDeAmbienteImpl(this.listener);
        }

        if (this.controleDeAmbiente.inicia(configuracoes)) {
            Trace.d("[Nucleo]", "Controles de Ambientes OK");
        } else {
            Trace.e("[Nucleo]", "Erro ao atualizar configurações de Controle de Acesso. Está operando com configurações antigas");
        }

        Trace.d("[Nucleo]", "Inicia Controles de Acesso");
        if (this.controleDeAcesso == null) {
            this.controleDeAcesso = new ControleDeAcessoImpl(this);
        }

        if (this.controleDeAcesso.inicia(configuracoes)) {
            Trace.d("[Nucleo]", "Controles de Acesso OK");
        } else {
            Trace.e("[Nucleo]", "Erro ao atualizar configurações de Controle de Acesso. Está operando com configurações antigas");
        }

        Trace.d("[Nucleo]", "Inicia Telecom");

            // The feature flags are read only when the call manager is created, so a later change
            // reaches them only after logout. A missing or non-boolean key is logged and the flag
            // keeps its previous value.
            if (this.gestorDeChamadas == null) {
                try{
                this.habilitaVoip = configuracoes.getBoolean("habilita-voip");
            }catch (JSONException e){
                    Trace.e("[Nucleo]","ERRO",e);
            }
                try {
                    this.habilitaHikconnect = configuracoes.getBoolean("habilita-hikconnect");
                } catch (JSONException e) {
                    Trace.e("[Nucleo]", "ERRO", e);
                }
                this.gestorDeChamadas = new GestorDeChamadasImpl(this.listener, this);

            }

        // Runs on every apply, so a call manager that already exists still receives the new
        // configuration.
        if (this.gestorDeChamadas.inicia(configuracoes)) {
            Trace.d("[Nucleo]", "Telecom OK");
        } else {
            Trace.e("[Nucleo]", "Erro ao atualizar configurações de Controle de Acesso. Está operando com configurações antigas");
        }


        // Pega token do Firebase


        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                Trace.v("[Nucleo]", "getRegistrationToken(): firebase called onComplete(): task=" + task);
                // On failure nothing is sent, and the next attempt comes only with the next apply.
                if (!task.isSuccessful()) {
                    System.out.print("Fetching FCM registration token failed");

                    return;
                }

                // Get new FCM registration token
                final String token = task.getResult();
                // The upload runs on its own thread because the Task callback runs on the main
                // thread by default. It reads the session token when the thread runs, not when the
                // callback was set up.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            gatewayToken.salvaTokenFirebase(token, NucleoEvvonia.this.token);
                        } catch (ExceptionLogout e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });


        // The one-hour window in iniciaLib is counted from here, after every subsystem has been
        // updated.
        this.ultimaAtualizacaoConfig = System.currentTimeMillis();
        this.configuracao = configuracoes;
        this.listener.setPronto(true);
        Trace.d("[Nucleo]", "Lib Pronta");


        return true;
    }

    @Override
    public void temNovasConfig() {
        // Records the demand before calling iniciaLib, so it is newer than the last apply. For
        // example, last apply at T and this call at T+1 s force a download, unless both happened
        // in the same millisecond.
        demandaSincronismo = System.currentTimeMillis();
        iniciaLib(false);
    }


}
