/*
 * Runs the background Android service behind the app's intercom calls, alarm panels, door control
 * and RTSP cameras. It also acts as the single front for the bound screen. The constructor builds
 * the core and the connection manager, and onCreate hands them the stored token and user, takes a
 * Wi-Fi lock, creates a wake lock and starts watching the network. onStartCommand then logs in
 * from the stored token on a worker thread. A successful login enters the foreground and holds the
 * wake lock. Most queries are gated by the pronto flag, and any ExceptionLogout from the core
 * leads to logout, which wipes the stored session, clears pronto, leaves the foreground and opens
 * the login screen.
 */
package br.ind.cs.segplace;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.ExceptionSistemaNaoPronto;
import br.com.evvonia.seekatvoipclient.InterfaceAtividade;
import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.alarme.Alarme;
import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeDesc;
import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeUpdate;
import br.com.evvonia.seekatvoipclient.ambiente.Ambiente;
import br.com.evvonia.seekatvoipclient.client.UtilRede;
import br.com.evvonia.seekatvoipclient.config.Categoria;
import br.com.evvonia.seekatvoipclient.config.Notificacao;
import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaDesc;
import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaUpdate;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.com.evvonia.seekatvoipclient.telecom.GerenteConexao;
import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import majorkernelpanic.streaming.gl.SurfaceView;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenerVoIP extends Service implements InterfaceServico {
    /**
     * Opened in onCreate from the private "ServerCS" file and null before that. Login, logout and
     * isUsuarioValido all need onCreate to have run first. The same editor below is reused for
     * every commit.
     */
    protected SharedPreferences preferencias;
    protected SharedPreferences.Editor editor;
    /**
     * Created in onCreate but not acquired there. It is acquired only when the service enters the
     * foreground and released only by finalizaServicoDePrimeiroPlano(false).
     */
    protected PowerManager.WakeLock wakeLock;
    /**
     * The single binder returned to every client from onBind.
     */
    protected final IBinder binder = new LocalBinder();
    /**
     * Built last in onCreate, so the notification helpers below fail if they are called before
     * onCreate finishes.
     */
    protected VoipNotifier notificador;
    protected String tag = "ListenerVoIP";
    protected NucleoEvvonia core;
    protected GerenteConexao gerenteConexao;
    protected ReceiverService receptorRede;
    /**
     * Readiness gate read by most queries. It starts false, logout sets it false again, and in
     * this class it becomes true only through setPronto.
     */
    protected boolean pronto;
    /**
     * The bound screen, set by registraAtividade and cleared in onUnbind. While it is null, UI
     * updates are skipped and incoming calls launch MainActivity instead.
     */
    protected InterfaceAtividade atividade;
    /**
     * Full-mode Wi-Fi lock, acquired in onCreate and held for the whole life of the service until
     * onDestroy releases it.
     */
    protected WifiManager.WifiLock wifiLock;

    public ListenerVoIP() {
        super();
        // Both objects are built before onCreate, when the service has no usable Context yet.
        // Stored credentials reach the core only later, from onCreate.
        core = new NucleoEvvonia(this);
        gerenteConexao = new GerenteConexao(this);
        // Sets a process-wide JVM property: a 3000 ms default connect timeout for URL connections
        // that honour it.
        System.setProperty("sun.net.client.defaultConnectTimeout", "3000");

        pronto = false;
    }

    /**
     * Requests only when an activity is bound, because the dialog needs one. It also needs an SDK
     * above Lollipop, the permission not yet granted, and the rationale flag false. Request code 1
     * is shared with the other permission requests.
     */
    private void pedePermissaoWakeLock(){
        if(atividade != null){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK)
                        != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(atividade, android.Manifest.permission.WAKE_LOCK)
                        ){
                    ActivityCompat.requestPermissions(atividade,
                            new String[]{android.Manifest.permission.WAKE_LOCK},
                            1);
                }
            }
        }
    }

    /**
     * The same pattern is used by the gateway wrappers below. The call is forwarded to the core,
     * and an ExceptionLogout is logged and triggers logout. The fallback here is an empty list, so
     * callers never get null, while unchecked exceptions are not caught.
     */
    public ArrayList<EventoAlarmeDesc> getEventosAlarmesDesc(String idAlarme) {
        try {
            return core.getGatewayAlarme().getEventosAlarmesDesc(idAlarme);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return new ArrayList<>();
    }

    public ArrayList<EventoAlarmeDesc> fetchOlderEvents(String idAlarme, long days) {
        try {
            return core.getGatewayAlarme().getEventosAlarmesDescAntigos(idAlarme, days);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the list wrappers, this returns null after a logout, so callers must check for null.
     * total and init are passed through unchanged.
     */
    public EventoAlarmeUpdate fetchEventUpdates(String idAlarme, long total, long init) {
        try {
            return core.getGatewayAlarme().getEventosAlarmesDescUpdate(idAlarme, total, init);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Same forwarding pattern, for the door event list of the given Porta; after a logout the
     * result is an empty list.
     */
    public ArrayList<EventoPortaDesc> getEventosPorta(Porta porta) {
        try {
            return core.getControleDeAcesso().getEventosPortaDesc(porta);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return new ArrayList<>();
    }

    public ArrayList<EventoPortaDesc> getEventosPortasAntigos(String idPorta, long days) {
        try {
            return core.getControleDeAcesso().getEventosPortasDescAntigos(idPorta, days);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return new ArrayList<>();
    }

    /**
     * Returns null after a logout, like the alarm update variant.
     */
    public EventoPortaUpdate getEventosPortasUpdate(String idPorta, long total, long init) {
        try {
            return core.getControleDeAcesso().getEventosPortasDescUpdate(idPorta, total, init);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * The if(false) branch never runs. It only gives the try block a statement that can throw
     * ExceptionLogout, so the catch clause is accepted. The method returns null after a logout.
     */
    public Bitmap getClipThumbnail(String idEvento) {
        try {
            if (false) {
                throw (ExceptionLogout) null;
            }
            return core.getGatewayAlarme().getImagemDisparo(idEvento);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Same shape as getClipThumbnail, but it asks the gateway for the media image of the event.
     */
    public Bitmap getMediaImage(String idEvento) {
        try {
            if (false) {
                throw (ExceptionLogout) null;
            }
            return core.getGatewayAlarme().getImagemMidia(idEvento);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Fetches the whole intercom list on every call, passing both flags through, then searches it
     * in order by id. It returns null when nothing matches or after a logout.
     */
    public Interfone getInterfonePorId(int idInterfone, boolean forcar, boolean alterarCanal) {
        try {
            ArrayList<Interfone> lista = core.getGestorDeChamadas().getInterfones(forcar, alterarCanal,
                    "servidor.example", "443");
            for (Interfone i : lista) {
                if (i.getId() == idInterfone) {
                    return i;
                }
            }
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Always fetches with true,false. Unlike getInterfonePorId, it catches every exception,
     * records it to Crashlytics and does not log out. The first intercom whose number equals
     * numero wins.
     */
    public Interfone getInterfonePorNumero(String numero) {
        Interfone interfone = null;
        try {
            ArrayList<Interfone> lista = core.getGestorDeChamadas().getInterfones(true,false,
                    "servidor.example", "443");
            for (Interfone i : lista) {
                if (i.getNumeroInterfone().equals(numero)) {
                    interfone = i;
                    break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return interfone;
    }

    /**
     * Null means not ready, which differs from an empty list (ready, but none in the selected
     * ambiente). Example: with ambiente 7 selected and intercoms in ambientes 7, 3 and 7, two are
     * returned.
     */
    public ArrayList<Interfone> getInterfonesAmbiente(boolean forcar) {
        if (pronto) {
            try {
                ArrayList<Interfone> interfones = core.getGestorDeChamadas().getInterfones(true, forcar,
                        "servidor.example", "443");
                ArrayList<Interfone> filtrados = new ArrayList<>();
                long idAmbiente;
                idAmbiente = core.getControleDeAmbiente().getAmbienteSelecionado();
                for (Interfone i : interfones) {
                    if (i.getAmbiente() == idAmbiente) filtrados.add(i);
                }
                return filtrados;
            } catch (ExceptionLogout exceptionLogout) {
                Trace.e(tag, "ERRO", exceptionLogout);
                logout();
            }
        }
        return null;
    }

    /**
     * Logs the core's login state under the TOKEN_API tag, then returns it.
     */
    public boolean isLogado(){
        Trace.d("TOKEN_API", core.getLogado() + "");
        return core.getLogado();
    }

    /**
     * No gateway call here, so there is no logout path. The core's door list is filtered by the
     * selected ambiente, and the result is null when not ready.
     */
    public ArrayList<Porta> getPortasAmbiente() {
        if (pronto) {
            Trace.d(tag, "Busca Portas");
            ArrayList<Porta> portas = core.getControleDeAcesso().getClonePortas();
            ArrayList<Porta> filtradas = new ArrayList<>();
            long idAmbiente = core.getControleDeAmbiente().getAmbienteSelecionado();
            Trace.d(tag, "Ambiente selecionado:" + idAmbiente);
            for (Porta p : portas) {
                Trace.d(tag, "Ambiente selecionadoaaaaaaaaaaa:" + p.getId());
                if (p.getAmbiente() == idAmbiente) {
                    filtradas.add(p);
                    Trace.d(tag, "Adiciona Porta:" + p.getId() + " ao retorno");
                }
            }
            return filtradas;
        }
        return null;
    }

    public String getTokenAPI() {
        return core.getTokenAPI();
    }

    /**
     * A null token still yields a cookie, because string concatenation turns it into
     * "session=null".
     */
    public String getCookie() {
        return "session=" + core.getTokenAPI();
    }

    public Alarme fetchAlarm(String macAlarme){
        try {
            return core.getGatewayAlarme().getEstado(macAlarme);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Returns the server's "Token" only when "Sucesso" is true. The result is null when not ready,
     * on I/O or JSON failure (including a missing key) or when Sucesso is false. It is "" after a
     * logout, so callers can tell the two apart.
     */
    public String getAccessToken() {
        Trace.e(tag, "Get Token Web.");

        if(pronto){
            String retorno = null;
            String urlLogin = NucleoEvvonia.urlServidor + "/api/token/gerarLink";

            try {
                String json = UtilRede.fazRequisicaoHTTP(urlLogin, new JSONObject(), core.getTokenAPI());

                JSONObject resposta = new JSONObject(json);

                if (resposta != null) {
                    Boolean sucesso = resposta.getBoolean("Sucesso");

                    if (sucesso) {
                        retorno = resposta.getString("Token");
                    }
                }
            } catch (IOException | JSONException e) {
                Trace.e(tag, "ERRO", e);
            } catch (ExceptionLogout exceptionLogout) {
                Trace.e(tag, "ERRO", exceptionLogout);
                logout();
                retorno = "";
            }

            return retorno;
        }else{
            Trace.e(tag, "Sistema ainda não está pronto");
            return null;
        }
    }

    public String getIP() {
        return core.getUsuario();
    }

    /**
     * Returns false while not ready, whatever the core's flag says.
     */
    public boolean isModoCameraExterna() {
        if (pronto) {
            return core.isHabilitaHikconnect();
        }
        return false;
    }

    /**
     * Same gating as isModoCameraExterna, applied to the core's VoIP flag.
     */
    public boolean isSipRegistrado() {
        if (pronto) {
            return core.isHabilitaVoip();
        }
        return false;
    }

    public String getCadastro(String nome, String email){
        return  core.agendaVisita(nome,email);
    }

    /**
     * First asks for the microphone and wake-lock permissions, which do nothing without a bound
     * activity. VIDEO_CHAMADA intercoms then call with video and both surfaces, and every other
     * type calls audio-only with null surfaces. interfone must not be null.
     */
    public void iniciaChamadaRede(Interfone interfone, SurfaceView local, android.view.SurfaceView remoto) {
        Trace.d(tag, "iniciaChamadaRede");
        pedePermissaoGravacao();
        pedePermissaoWakeLock();
        if(interfone.getTipoVideo().equals(Interfone.TIPO_VIDEO.VIDEO_CHAMADA)){
            core.getGestorDeChamadas().iniciaChamada(interfone.getContaAssociada(), interfone.getNumeroInterfone(), true, local, remoto);
        }else{
            core.getGestorDeChamadas().iniciaChamada(interfone.getContaAssociada(), interfone.getNumeroInterfone(), false, null, null);
        }
    }

    /**
     * Returns false without touching the gateway when not ready. Otherwise the result is the
     * gateway's own.
     */
    public boolean startCameraVideo(CameraRTSP camera, android.view.SurfaceView remoto){
        Trace.d(tag, "iniciaStream");
        Trace.d(tag, "pronto=" + pronto);
        if(pronto){
            Trace.d(tag, "Sistema pronto");
            Trace.d(tag, "RTSP=" + core.getGatewayRTSP());
            return core.getGatewayRTSP().iniciaStream(camera, remoto, true);
        }else{
            Trace.e(tag, "Erro ao inciar stream, aplicativo não está pronto");
            return false;
        }
    }

    /**
     * Returns false before onCreate, when the preferences are not open yet.
     */
    public boolean isModoVisitante(){
        if(preferencias != null){
            return preferencias.getBoolean("MODO_VISITANTE", false);
        }
        return false;
    }

    /**
     * A non-visitor is always valid. A visitor stays valid for 1000*60*10 = 600000 ms after
     * LAST_LOGIN. Example: LAST_LOGIN 1000000 is still valid at 1500000 and has expired at
     * 1700000. A missing LAST_LOGIN reads as 0, which has already expired.
     */
    public boolean isUsuarioValido(){
        System.out.println("IS USUARIO VALIDO " + preferencias.getBoolean("MODO_VISITANTE", false) + preferencias.getString("LOGIN_USUARIO", null));
        if(this.isModoVisitante()) {
            long lastLogin = preferencias.getLong("LAST_LOGIN", 0);

            System.out.println("VISITANTE VALIDO? " + (new Date().getTime() < lastLogin + (1000 * 60 * 10)));

            if (new Date().getTime() < lastLogin + (1000 * 60 * 10)) {
                return true;
            } else {
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Returns null on success, otherwise a message for the user. A non-empty password is checked
     * against the server first. A null or empty password skips that check and relies on the token
     * already stored in the core.
     */
    public String realizaLogin(String login, String password , boolean subirServicos) {
        String msg = null;

        if(core != null){
            if(isUsuarioValido()){
                Trace.d(tag, "Realiza Login usuario=" + login);
                int result = -1;
                if((login != null && password != null) && !"".equals(password)){
                    try {
                        // A false result and an ExceptionEvvonia give different messages, and both
                        // return before the lib starts.
                        if(!core.autenticaUsuario(login, password)){
                            return "Erro ao realizar login";
                        }
                    } catch (ExceptionEvvonia e) {
                        return "Usuário e/ou senha incorretos";
                    }
                }

                // Without a token the lib is never started, result stays -1 and the message is
                // "Login necessário".
                if(core.getTokenAPI() != null){
                    // The API starts only when the lib returns 1, so result holds the code of
                    // whichever step ran last.
                    result = core.iniciaLib(false);
                    if(result == 1){
                        result = core.iniciaAPI(GerenteConexao.getIP(false));
                    }

                    // Result 1 always enters the foreground and result 2 never does. Any other
                    // value except -1 enters it only when subirServicos is set. Example: -3 with
                    // subirServicos true still enters the foreground while reporting no server
                    // access.
                    if((result == 1 || (result != -1 && subirServicos)) && result != 2){
                        iniciaServicoDePrimeiroPlano(false);
                    }

                    switch (result) {
                        case -1:
                            msg = "Usuário e/ou senha incorretos";
                            break;
                        case -2:
                            msg = "Sem Conexão com a Rede";
                            break;
                        case -3:
                            msg = "Sem Acesso ao Servidor";
                            break;
                        case -4:
                            msg = "Erro ao aplicar novas configurações";
                            break;
                        case -5:
                            msg = "Erro ao subir pilha SIP";
                            break;
                        case -6:
                            msg = "Não conseguiu alocar porta local para SIP";
                            break;
                        case -7:
                            msg = "Erro ao subir aplicação";
                            break;
                        case 1:
                        case 2:
                            // Keeps the current visitor flag and stamps LAST_LOGIN, which restarts
                            // the 10-minute visitor window.
                            editor.putBoolean("MODO_VISITANTE", this.isModoVisitante());
                            editor.putLong("LAST_LOGIN", new Date().getTime());
                            editor.commit();
                            msg = null;
                            break;
                        default:
                            msg = "Erro Desconhecido";
                    }
                }else{
                    msg = "Login necessário";
                }
                // A token-only login hides every error except -1. Traced from onStartCommand: with
                // a stored token and result -2, the message becomes null and no logout follows.
                // With no token, result stays -1, "Login necessário" survives and the thread logs
                // out.
                if(((password == null || "".equals(password)) && result != -1)){
                    msg = null;
                }
            }else{
                msg = "Sessão de visitiante expirou.";
            }
        }else{
            msg = "Sistema não está pronto. Tente novamente em alguns segundos";
        }

        return msg;
    }

    /**
     * Visitor login: login is used as both user and password. There is no expiry check and no
     * token check. Success stores MODO_VISITANTE true and starts the 10-minute window. Unlike
     * realizaLogin, no error is hidden for a missing password.
     */
    public String realizaLoginUsuario(String login, boolean subirServicos) {
        String msg = null;

        if(core != null){
            Trace.d(tag, "Realiza Login usuario=" + login);
            try {
                if(!core.autenticaUsuario(login, login)){
                    return "Erro ao realizar login";
                }
            } catch (ExceptionEvvonia e) {
                return "Usuário e/ou senha incorretos";
            }

            int result = core.iniciaLib(false);
            if(result == 1){
                result = core.iniciaAPI(GerenteConexao.getIP(false));
            }

            if((result == 1 || (result != -1 && subirServicos)) && result != 2){
                iniciaServicoDePrimeiroPlano(false);
            }

            switch (result) {
                case -1:
                    msg = "Usuário e/ou senha incorretos";
                    break;
                case -2:
                    msg = "Sem Conexão com a Rede";
                    break;
                case -3:
                    msg = "Sem Acesso ao Servidor";
                    break;
                case -4:
                    msg = "Erro ao aplicar novas configurações";
                    break;
                case -5:
                    msg = "Erro ao subir pilha SIP";
                    break;
                case -6:
                    msg = "Não conseguiu alocar porta local para SIP";
                    break;
                case -7:
                    msg = "Erro ao subir aplicação";
                    break;
                case 1:
                case 2:
                    editor.putBoolean("MODO_VISITANTE", true);
                    editor.putLong("LAST_LOGIN", new Date().getTime());
                    editor.commit();
                    msg = null;
                    break;
                default:
                    msg = "Erro Desconhecido";
            }
        }else{
            msg = "Sistema não está pronto. Tente novamente em alguns segundos";
        }
        return msg;
    }

    /**
     * Called from many catch blocks, and from worker threads such as the ones in onStartCommand
     * and verificaSessao. Stored keys are cleared first, so the next onCreate finds no token.
     * pronto drops before the core logs out, so gated queries stop.
     */
    public void logout() {
        Trace.d("LOGOUT", "Inicia Logout");
        editor.putString("USUARIO_LOGIN", null);
        editor.putString("LOGIN_SENHA", null);
        editor.putString("TOKEN_API", null);
        editor.putLong("AMBIENTE", -1);
        editor.putBoolean("MODO_VISITANTE", false);
        editor.putLong("LAST_LOGIN", 0);
        editor.commit();
        Trace.d("LOGOUT", "LIMPOU BASE");

        pronto = false;

        if(core != null){
            core.logout();
        }else {
            Trace.e(tag, "Nucleo não existe. Não faz nada!!!!");
        }

        // false releases the wake lock and removes the foreground notification.
        finalizaServicoDePrimeiroPlano(false);

        if(atividade != null){
            // The login screen must be opened on the UI thread, and logout may be running on a
            // worker thread, so the work is posted through the activity.
            atividade.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have unbound (and gone) since the post: no screen to open.
                    if (atividade == null) return;
                    Trace.d("LOGOUT", "Vai chamar tela de login");
                    atividade.abrirTelaLogin();
                    Trace.d("LOGOUT", "chamou tela de login");
                }
            });
        }
    }

    /**
     * Ends the account's call. An intercom that shows video over RTSP also has its stream stopped,
     * while a null interfone only ends the call.
     */
    public void finalizaChamadaConta(String macUsuario, Interfone interfone){
        Trace.e(tag, "Finaliza Chamada da conta " + macUsuario);

        core.getGestorDeChamadas().finalizaChamada(macUsuario,false, null);

        if(interfone != null && interfone.getTipoVideo().equals(Interfone.TIPO_VIDEO.VIDEO_RTSP)){
            paraStream();
        }
    }

    /**
     * CIFRA intercoms open through the call manager with their cifras, using macUsuario when given
     * and otherwise the intercom's associated account. Every other type opens the intercom's Porta
     * through access control. A null interfone is only logged.
     */
    public void abrirPortaInterfone(String macUsuario, Interfone interfone){
        if(interfone != null){
            if(interfone.getTipoAcesso().equals(Interfone.TIPO_ACESSO.CIFRA)){
                if(macUsuario != null){
                    core.getGestorDeChamadas().abrirPorta(macUsuario, interfone.getCifras());
                }else{
                    core.getGestorDeChamadas().abrirPorta(interfone.getContaAssociada(), interfone.getCifras());
                }
            }else{
                try {
                    core.getControleDeAcesso().abrirPorta(interfone.getPorta());
                } catch (JSONException jsonException) {
                    Trace.e(tag, "ERRO", jsonException);
                } catch (ExceptionLogout exceptionLogout) {
                    Trace.e(tag, "ERRO", exceptionLogout);
                    logout();
                }
            }
        }else{
            Trace.e(tag, "Não encontrou interfone");
        }
    }

    /**
     * Gated like the other stream calls: when not ready it only logs.
     */
    public void mudaTamanhoStream(int width, int height){
        Trace.d(tag, "mudaTamanhoStream");
        if(pronto){
            core.getGatewayRTSP().mudaTamanhoStream(width, height);
        }else{
            Trace.e(tag, "Erro mudar o tamanho da stream, aplicativo não está pronto");
        }
    }

    /**
     * Returns null on success and the server's "Msg" on refusal. The default text stays when the
     * request or parsing fails, including a missing "Msg", which throws before the assignment. The
     * result is "" after a logout and a readiness message when not ready.
     */
    public String alteraSenha(String senhaAtual, String confirmacao) {
        Trace.e(tag, "Altera senha.");

        String retorno = "Erro no envio do comando ao servidor";

        if(pronto){
            String urlLogin = NucleoEvvonia.urlServidor + "/api/usuario/updatePassword";

            try {
                JSONObject payload = new JSONObject();
                payload.put("senha-atual", senhaAtual);
                payload.put("senha-nova", confirmacao);
                String json = UtilRede.fazRequisicaoHTTP(urlLogin, payload, core.getTokenAPI());
                JSONObject resposta = new JSONObject(json);

                if (resposta != null) {
                    Boolean sucesso = resposta.getBoolean("Sucesso");

                    if (sucesso) {
                        retorno = null;
                    } else {
                        retorno = resposta.getString("Msg");
                        if(retorno == null){
                            retorno = "Erro não identificado durante troca de senha";
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                Trace.e(tag, "ERRO", e);
            } catch (ExceptionLogout exceptionLogout) {
                Trace.e(tag, "ERRO", exceptionLogout);
                logout();
                retorno = "";
            }
        }else{
            Trace.e(tag, "Sistema ainda não está pronto");
            retorno = "Sistema ainda não está pronto";
        }

        return retorno;
    }

    /**
     * The gateway stop runs on a new thread so a UI-thread caller is not blocked. The method
     * returns before the stream has actually stopped.
     */
    public void paraStream(){
        if(pronto){
            new Thread(new Runnable(){
                public void run(){
                    core.getGatewayRTSP().paraStream();
                }
            }).start();
        }else{
            Trace.e(tag, "Erro ao parar stream, aplicativo não está pronto");
        }
    }

    @Override
    public void cancelaNotificacao(int id){
        notificador.cancelNotification(id);
    }

    /**
     * Alarm commands return the gateway's string and null after a logout. armPartition, armAlarm,
     * the disarm and PGM methods and cancelZoneBypass follow the same shape.
     */
    public String bypassZone(String idAlarme, String idZona) {
        try {
            return core.getGatewayAlarme().anulaZona(idAlarme, idZona);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Replaces any earlier activity. Only onUnbind clears it.
     */
    public void registraAtividade(InterfaceAtividade atividade){
        Trace.d(tag, "Registra atividade");
        this.atividade = atividade;
    }

    @Override
    public void destinoAtendeu(Interfone interfone) {
    }

    /**
     * true keeps the foreground and the wake lock after the call. The activity gets a status text
     * carrying duration, then its destinoFinalizou on a separate thread. Exceptions from the
     * status update are logged and not rethrown.
     */
    @Override
    public void destinoFinalizou(Interfone interfone, String remoteTag, int duration) {
        finalizaServicoDePrimeiroPlano(true);

        if(interfone != null && interfone.getTipoVideo().equals(Interfone.TIPO_VIDEO.VIDEO_RTSP)){
            Trace.d(tag, "Para Video do Interfone:" + interfone.getId());
            paraStream();
        }

        if(atividade != null){
            try{
                Trace.d(tag, "");
                atividade.atualizaEstadoChamada("Chamada Finalizada cod:" + duration);

                new Thread() {
                    public void run() {
                        atividade.destinoFinalizou(interfone);
                    }
                }.start();

            }catch (Exception exception){
                Trace.e(tag, "ERRO", exception);
            }
        }
        Trace.d(tag, "TERMINOU DE AVISAR INTERFACE");
    }

    public String armPartition(String idAlarme, String idParticao){
        try {
            return core.getGatewayAlarme().armaParticao(idAlarme, idParticao);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Checks five permissions and adds each ungranted one once, in fixed order, then sends them
     * all in one request with code 1. When all are granted, nothing is requested.
     */
    public void pedePermissoes() {
        int record_audio = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        int sip = ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_SIP);
        int camera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int draw = ContextCompat.checkSelfPermission(this, android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        int notificacao = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (record_audio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if (sip != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.USE_SIP);
        }

        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }

        if (draw != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        }

        if(notificacao != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }

        // Asked only with a bound activity, as in pedePermissaoGravacao: the app may have closed
        // while the login finished.
        if (atividade != null && !listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(atividade,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    1);
        }
    }

    @Override
    public void enviaNotificacao(int id, String status){
        notificador.handleStatus(id, status);
    }

    /**
     * Same flow as destinoFinalizou, but the reason text is shown, null is reported as the
     * intercom and no stream is stopped.
     */
    @Override
    public void erroNoAtendimento(String motivo){
        finalizaServicoDePrimeiroPlano(true);

        if(atividade != null){
            try{
                Trace.d(tag, "");
                atividade.atualizaEstadoChamada(motivo);

                new Thread() {
                    public void run() {
                        atividade.destinoFinalizou(null);
                    }
                }.start();

            }catch (Exception exception){
                Trace.e(tag, "ERRO", exception);
            }
        }
        Trace.d(tag, "TERMINOU DE AVISAR INTERFACE");
    }

    public String armAlarm(String idAlarme){
        try {
            return core.getGatewayAlarme().armaTodasParticoes(idAlarme);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Called when a call starts and when one arrives. It asks only under the same conditions as
     * the wake-lock request.
     */
    public void pedePermissaoGravacao() {
        if(atividade != null){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(atividade, android.Manifest.permission.RECORD_AUDIO)
                        ){
                    ActivityCompat.requestPermissions(atividade,
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            1);
                }
            }
        }
    }

    /**
     * Only stops the core API with the given reason. pronto, the foreground and the wake lock are
     * left as they are.
     */
    @Override
    public void finalizaListernerVoIP(String motivo){
        if(core != null){
            core.finalizaAPI(motivo);
        }else {
            Trace.e(tag, "Nucleo não existe. Não faz nada!!!!");
        }
    }

    /**
     * true is a no-op, used when a call ends so the device stays awake. The isHeld check matters
     * because releasing a reference-counted wake lock that is not held throws. wakeLock exists
     * only after onCreate.
     */
    @Override
    public void finalizaServicoDePrimeiroPlano(boolean mantiverLigadoWakeLock){
        Trace.d(tag, "finalizaServicoDePrimeiroPlano");
        if(!mantiverLigadoWakeLock){
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            stopForeground(true);
        }
    }

    public void atenderChamadaRede(int idInterfone, String macUsuario, SurfaceView local, android.view.SurfaceView remoto){
        Trace.d(tag, "atenderChamadaRede");
        // Example: an intercom found with a non-VIDEO_CHAMADA type is answered audio-only, and its
        // RTSP camera is streamed into remoto before returning early.
        Interfone interfone = getInterfonePorId(idInterfone, false, false);
        if(interfone != null){
            if(!interfone.getTipoVideo().equals(Interfone.TIPO_VIDEO.VIDEO_CHAMADA)){
                core.getGestorDeChamadas().atender(macUsuario, false,false, null, null);

                CameraRTSP camera = core.getGatewayRTSP().getCamera(interfone.getCameraRTSP());

                if(camera != null){
                    core.getGatewayRTSP().iniciaStream(camera, remoto, false);
                }else{
                    Trace.e(tag, "Não encontrou camera associada a interfone " + interfone.getNome());
                }
                return;
            }
        }else{
            Trace.e(tag, "Não encontrou interfone associada a conta " + macUsuario + " idInterfone:" + idInterfone);
        }
        // Reached when the intercom is not found or is a VIDEO_CHAMADA one. The call is answered
        // with video on both surfaces.
        core.getGestorDeChamadas().atender(macUsuario, true, true, local, remoto);
    }

    @Override
    public SharedPreferences getBase() {
        return preferencias;
    }

    /**
     * An empty list, rather than null, when there is no core.
     */
    @Override
    public ArrayList<Conta> getContasVOIP() {
        if(core != null){
            return core.getGestorDeChamadas().getCloneContas();
        }else{
            Trace.e(tag, "Nucleo não está pronto");
        }

        return new ArrayList<>();
    }

    @Override
    public Context getContexto() {
        return getApplicationContext();
    }

    @Override
    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    @Override
    public String getIPListener() {
        if(core != null){
            return core.getIPListener();
        }else{
            return null;
        }
    }

    /**
     * The same literal is repeated in enviaRelatorioErro, so both places must change together.
     */
    @Override
    public String getVersaoAPP() {
        return "1.2.5";
    }

    public String activatePgm(String idAlarme, String idPGM){
        try {
            return core.getGatewayAlarme().ativaPGM(idAlarme, idPGM);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Writes the same keys that onCreate reads and logout clears, with a single commit.
     */
    public void salvaUsuarioToken(String usuario, String token){
        editor.putString("USUARIO_LOGIN", usuario);
        editor.putString("TOKEN_API", token);
        editor.commit();
    }

    /**
     * The same lib-then-API sequence as a login, but with no messages, no foreground and no
     * preference writes.
     */
    public void iniciaLibEApi(){
        int result;

        if(core != null){
            result = core.iniciaLib(false);
            if(result == 1){
                Trace.d(tag, "Iniciou Lib!!!!");
                result = core.iniciaAPI(GerenteConexao.getIP(false));
            }else{
                Trace.e(tag, "Erro ao subir a lib. COD:" + result);
            }
        }else{
            Trace.e(tag, "Nucleo não existe. Não faz nada!!!!");
        }
    }

    /**
     * Changes the filter that every *Ambiente query and getAmbienteSelecionado use.
     */
    public void selecionaAmbiente(long ambiente) {
        core.getControleDeAmbiente().selecionaAmbiente(ambiente);
    }

    /**
     * Any exception from the lib is printed and swallowed.
     */
    @Override
    public void iniciaLib(){
        if(core != null){
            try {
                core.iniciaLib(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Trace.e(tag, "Nucleo não existe. Não faz nada!!!!");
        }
    }

    @Override
    public void iniciaListenerVoIP(String ip){
        if(core != null){
            core.iniciaAPI(ip);
        }else{
            Trace.e(tag, "Nucleo não existe. Não faz nada!!!!");
        }
    }

    /**
     * Only false does anything. It posts the persistent notification, enters the foreground and
     * acquires the wake lock unless it is already held, so the single release in
     * finalizaServicoDePrimeiroPlano lets the device sleep again.
     */
    @Override
    public void iniciaServicoDePrimeiroPlano(boolean mantemLigadoWakeLock){
        // System.out line aside, only the false branch has any effect.
        if(!mantemLigadoWakeLock) {
            System.out.println("debug nao chamada");
            String CHANNEL_ID = "";
            // Notification channels exist only from Android O. Creating a channel that already
            // exists just updates it, so repeated calls are harmless. Low importance keeps the
            // notification silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                CHANNEL_ID = "Segplace";
                NotificationChannel chan = new NotificationChannel(
                        CHANNEL_ID, "Segplace",
                        NotificationManager.IMPORTANCE_LOW);
                if (nm != null) {
                    nm.createNotificationChannel(chan);
                } else {
                    // Without a NotificationManager the service asks to stop, yet the code still
                    // goes on to build the notification.
                    stopSelf();
                }
            }

            ComponentName component = new ComponentName(this, "br.ind.cs.segplace.MainActivity");
            Intent i = new Intent().setComponent(component);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = new Bundle();
            i.putExtras(bundle);
            // PendingIntent matching ignores extras but compares the action. A fresh action on
            // each call stops getActivity from returning an older PendingIntent.
            i.setAction(Long.toString(System.currentTimeMillis()));

            // FLAG_IMMUTABLE is required for apps targeting Android 12 or later.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    i, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            mNotifyBuilder.setSmallIcon(R.drawable.cs_logo);
            mNotifyBuilder.setColor(getResources().getColor(R.color.primaria));
            mNotifyBuilder.setContentTitle("Segplace");
            mNotifyBuilder.setContentText("Segplace Operando");
            mNotifyBuilder.setContentIntent(pendingIntent);
            mNotifyBuilder.setShowWhen(false);

            // Reusing id 1 replaces any notification posted by an earlier call.
            startForeground(1, mNotifyBuilder.build());

            // The lock is reference-counted, so acquiring it twice would need two releases before
            // the device could sleep.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public boolean isPronto(){
        return pronto;
    }

    /**
     * Order matters here. The preferences must exist before the core gets its credentials. The
     * wake lock is created here and only acquired later. notificador is built last.
     */
    @Override
    public void onCreate(){
        Trace.d("Service", "onCreate");

        Trace.d("Service", "Registra Servico");
        // Static hook that the broadcast receiver uses to reach this service. onDestroy clears it.
        ReceiverService.setListener(this);

        Trace.d("Service", "Busca usuario e senha");
        preferencias = getApplicationContext().getSharedPreferences("ServerCS", Context.MODE_PRIVATE);
        editor = preferencias.edit();

        // Lendo Token API e Usuario do XML
        core.atualizaCredenciais(preferencias.getString("TOKEN_API", null), preferencias.getString("USUARIO_LOGIN", null));

        Trace.d("Service", "Pega WIFILOCK");
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"MyWifiLock");
        wifiLock.acquire();
        Trace.d("Service", "Pegou WIFILOCK");

        Trace.d("Service", "Pega wakeLock");
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "segplace:WakeLock");
        Trace.d("Service", "Pegou wakeLock");

        Trace.d("Service", "Inicia Monitoração de rede");
        // The branch chosen here must match the one in onDestroy. Android N and later use the
        // connection manager as the default-network callback, while older versions register a
        // CONNECTIVITY_ACTION receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(gerenteConexao);
        }else{
            receptorRede = new ReceiverService();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receptorRede, filter);
        }

        notificador = new VoipNotifier(this);
    }

    /**
     * Releases resources in reverse of onCreate, shuts the API down and leaves the foreground. The
     * restart request is broadcast last, with extra reiniciar=sim, after the static listener has
     * been cleared.
     */
    @Override
    public void onDestroy(){
        Trace.d("Service", "onDestroy");

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        Trace.d("Service", "Deixando de Monitorar a Rede");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(gerenteConexao);
        }else{
            unregisterReceiver(receptorRede);
        }

        Trace.d("Service", "Finaliza a API");
        core.finalizaAPI("Fechando App");

        Intent broadcastIntent = new Intent("com.android.REINICIA_SERVICO", null);
        broadcastIntent.putExtra("reiniciar", "sim");

        finalizaServicoDePrimeiroPlano(false);
        ReceiverService.setListener(null);

        sendBroadcast(broadcastIntent);
    }

    /**
     * The login runs on a worker thread because it does network I/O, and it is skipped when
     * already ready. Any non-null message logs out. START_STICKY asks the system to recreate the
     * service after it is killed, possibly with a null intent, which is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Trace.d("Service", "onStartCommand");
        if(!pronto){
            Thread thread_login = new Thread(){
                public void run(){
                    String resultado = realizaLogin(null, null, true);
                    if(resultado != null){
                        logout();
                    }
                }
            };

            thread_login.start();
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent){
        Trace.d("Service", "onTaskRemoved");
    }

    public class LocalBinder extends Binder {
        public ListenerVoIP getService() {
            // Return this instance so clients can call public methods
            return ListenerVoIP.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind on the next bind. Clearing atividade stops
        // callbacks from reaching a screen that is gone.
        super.onUnbind(intent);
        atividade = null;
        return true;
    }

    /**
     * Unlike the other camera queries, this does not check pronto.
     */
    public CameraRTSP getCameraRTSP(int id){
        if(core == null){
            return null;
        }else{
            return core.getGatewayRTSP().getCamera(id);
        }
    }

    /**
     * Delegates unchanged to the Context implementation.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver, filter);
    }

    /**
     * Null when not ready. Otherwise the gateway's cameras in the selected ambiente.
     */
    public ArrayList<CameraRTSP> getCamerasAmbiente() {
        if (pronto) {
            ArrayList<CameraRTSP> cameras = core.getGatewayRTSP().getCameras();
            ArrayList<CameraRTSP> filtradas = new ArrayList<>();
            long idAmbiente = core.getControleDeAmbiente().getAmbienteSelecionado();
            for (CameraRTSP p : cameras) {
                if (p.getAmbiente() == idAmbiente) {
                    filtradas.add(p);
                }
            }
            return filtradas;
        }
        return null;
    }

    /**
     * Throws instead of returning null when not ready, unlike the other *Ambiente queries.
     */
    public ArrayList<Alarme> getAlarmesAmbiente() throws ExceptionSistemaNaoPronto {
        if (!pronto) {
            throw new ExceptionSistemaNaoPronto();
        }
        ArrayList<Alarme> listaAlarmes = core.getGatewayAlarme().getCloneAlarmes();
        ArrayList<Alarme> filtrados = new ArrayList<>();
        long idAmbiente = core.getControleDeAmbiente().getAmbienteSelecionado();
        for (Alarme a : listaAlarmes) {
            if (a.getAmbiente() == idAmbiente) {
                filtrados.add(a);
            }
        }
        return filtrados;
    }

    public long getAmbienteSelecionado() {
        return core.getControleDeAmbiente().getAmbienteSelecionado();
    }

    /**
     * A NullPointerException from the core becomes an empty list. Null comes back only when not
     * ready.
     */
    public ArrayList<Ambiente> getAmbientes() {
        if(pronto){
            try{
                return core.getControleDeAmbiente().getCloneAmbientes();
            }catch (NullPointerException exception){
                Trace.e(tag, "ERRO", exception);
                return new ArrayList<>();
            }
        }
        return null;
    }

    /**
     * Returns null after a logout. getCategorias and salvaConfigNotificacoes behave the same way.
     */
    public ArrayList<Notificacao> getNotificacoes(){
        try {
            return core.getNotificacoes();
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }

        return null;
    }

    public ArrayList<Categoria> getCategorias(){
        try {
            return core.getCategorias();
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }

        return null;
    }

    public String salvaConfigNotificacoes(ArrayList<Notificacao> configs){
        try {
            return core.salvaConfiguracoes(configs);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }

        return null;
    }

    public String cancelZoneBypass(String idAlarme, String idZona){
        try {
            return core.getGatewayAlarme().cancelarAnulacaoZona(idAlarme, idZona);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }

        return null;
    }

    /**
     * The only place in this class where pronto can become true.
     */
    public void setPronto(boolean pronto) {
        this.pronto = pronto;
    }

    public boolean temPermissao(String permissao) {
        return ContextCompat.checkSelfPermission(this, permissao) == PackageManager.PERMISSION_GRANTED;
    }

    public void mostraNotificacao(String titulo, String mensagem, int id, int iconId, boolean isSound){
        notificador.showNotification(titulo, mensagem, id, iconId, isSound);
    }

    /**
     * -9999 marks a JSON failure or a logout, so callers can tell it apart from a status returned
     * by the door.
     */
    public int getPortaStatus(Porta porta){
        try {
            return core.getControleDeAcesso().statusPorta(porta);
        } catch (JSONException jsonException) {
            Trace.e(tag, "ERRO", jsonException);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return -9999;
    }

    /**
     * false covers both a refused open and a failure.
     */
    public boolean abrirPorta(Porta porta) {
        try {
            return core.getControleDeAcesso().abrirPorta(porta);
        } catch (JSONException jsonException) {
            Trace.e(tag, "ERRO", jsonException);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return false;
    }

    public void derrubaTodasChamadas(String msg) {
        // Copying the field first means a concurrent onUnbind between the check and the call
        // cannot null it.
        InterfaceAtividade atividade = this.atividade;
        if(atividade != null){
            atividade.derrubouTodasAsChamadas(msg);
        }
    }

    @Override
    public void sendBroadcast(Intent intent){
        super.sendBroadcast(intent);
    }

    /**
     * Sends the user's description together with the Trace buffer and device data. Returns null on
     * success and fixed texts on failure.
     */
    public String enviaRelatorioErro(String descricao){
        Trace.e(tag, "enviaReportRede");

        String retorno = "Erro no envio do comando ao servidor";

        if(pronto){
            String urlLogin = NucleoEvvonia.urlServidor + "/api/report/insert";

            try {
                JSONObject payload = new JSONObject();
                final int pid = android.os.Process.myPid();
                Trace.e(tag, "log PID: " +  pid);

                StringBuilder log = new StringBuilder();
                LinkedList<StringBuffer> buffer = Trace.getBuffer();

                String ls = System.getProperty("line.separator");
                // Each buffered trace entry becomes one line of the log field.
                for(StringBuffer sb : buffer){
                    log.append(sb);
                    log.append(ls);
                }

                boolean otmBateria = false;
                int api = Build.VERSION.SDK_INT;
                // isIgnoringBatteryOptimizations exists only from Android M. otmBateria is true
                // when the app is still under battery optimization, and it stays false on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    if (powerManager != null) {
                        otmBateria = !powerManager.isIgnoringBatteryOptimizations(getPackageName());
                    }
                }

                boolean permRecordAudio = temPermissao(android.Manifest.permission.RECORD_AUDIO);
                boolean permUseSip = temPermissao(android.Manifest.permission.USE_SIP);
                boolean permCamera = temPermissao(android.Manifest.permission.CAMERA);

                // Must match the literal in getVersaoAPP.
                String versao = "1.2.5";
                String brand = Build.MANUFACTURER;
                String modelo = Build.MODEL;
                String dados_celular = "Versão: " + versao + "\nAPI: " + api + "\nMarca: " + brand + "\nModelo: " + modelo
                                + "\nOtm Bateria: " + otmBateria + "\nPerm RECORD_AUDIO: " + permRecordAudio + "\nPerm USE_SIP: " + permUseSip + "\nPerm CAMERA: " + permCamera;

                payload.put("descricao", descricao);
                payload.put("log", log.toString());
                payload.put("dados_celular", dados_celular);

                Trace.e(tag, "Tamanho dos dados:" + log.length());
                String json = UtilRede.fazRequisicaoHTTP(urlLogin, payload, core.getTokenAPI());
                JSONObject resposta = new JSONObject(json);

                if (resposta != null) {
                    Boolean sucesso = resposta.getBoolean("Sucesso");

                    if (sucesso) {
                        retorno = null;
                    } else {
                        retorno = "Erro no envio do erro :(";
                    }
                }
            } catch (IOException | JSONException e) {
                Trace.e(tag, "ERRO", e);
            } catch (ExceptionLogout exceptionLogout) {
                Trace.e(tag, "ERRO", exceptionLogout);
                logout();
            }
        }else{
            String status = "Sistema ainda não está pronto";
            Trace.e(tag, status);
            retorno = status;
        }

        return retorno;
    }

    /**
     * With no bound screen, MainActivity is launched with extras describing the ringing call.
     * Otherwise it is brought to the front without extras and the activity is told directly.
     * NEW_TASK is needed because the activity is started from a service context.
     */
    @Override
    public void recebendoChamada(Interfone interfone, String from, String to) {
        if(atividade == null){
            Trace.e(tag, "Recebendo chamada de: " + from + " para: " + to + " atividade eh null");
            ComponentName component = new ComponentName(this, "br.ind.cs.segplace.MainActivity");
            Intent i = new Intent().setComponent(component);

            Bundle bundle = new Bundle();
            bundle.putString("estado", "ringando");
            if(interfone != null){
                bundle.putString("interfone", interfone.getNumeroInterfone());
                bundle.putInt("idInterfone", interfone.getId());
            }
            bundle.putString("from", from);
            bundle.putString("to", to);
            i.putExtras(bundle);

            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); //0x30000000

            startActivity(i);

        }else{
            ComponentName component = new ComponentName(this, "br.ind.cs.segplace.MainActivity");
            Intent i = new Intent().setComponent(component);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); //0x30000000
            startActivity(i);

            if(interfone != null){
                Trace.e(tag, "Recebendo chamada de: " + from + " para: " + to + " id interfone:" + interfone.getId());
            }else{
                Trace.e(tag, "Chamada não é de interfone");
            }
            atividade.recebendoChamada(interfone, from, to, true);
        }

        // Runs in both branches, but it only asks when an activity is bound.
        pedePermissaoGravacao();
    }

    @Override
    public void atualizaEstadoChamada(String estado){
        if(atividade != null){
            atividade.atualizaEstadoChamada(estado);
        }
    }

    /**
     * The checks run in order and the first failure wins. null means valid. Example: nome "A"
     * gives the short-name message, and the email rules are not checked. Both arguments must be
     * non-null. The pattern requires a top-level domain of 2 to 6 letters.
     */
    public String validaDadosCadastro(String nome, String email) {
        String msg = null;
        if(nome.length() == 0){
            msg = "Campo nome é obrigatório.";
        }else if(nome.length() < 2){
            msg = "Nome muito curto. Entre um nome válido.";
        }else if(nome.length() > 100){
            msg = "Nome muito longo. Entre um nome com até 100 caracteres.";
        }else if(email.length() == 0){
            msg = "Campo de email é obrigatório.";
        }else if(email.length() > 100){
            msg = "Email muito longo. Entre um email com até 100 caracteres.";
        }else if(!Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$")
                .matcher(email).matches()){
            msg = "Entre um email válido.";
        }

        return msg;
    }

    public String disarmPartition(String idAlarme, String idParticao) {
        try {
            return core.getGatewayAlarme().desarmaParticao(idAlarme, idParticao);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    public String disarmAlarm(String idAlarme) {
        try {
            return core.getGatewayAlarme().desarmaTodasParticoes(idAlarme);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    public String deactivatePgm(String idAlarme, String idPGM) {
        try {
            return core.getGatewayAlarme().desativaPGM(idAlarme, idPGM);
        } catch (ExceptionLogout exceptionLogout) {
            Trace.e(tag, "ERRO", exceptionLogout);
            logout();
        }
        return null;
    }

    /**
     * Runs on a new thread. It logs out when the core reports the login is no longer valid or
     * throws ExceptionLogout. An IOException is only logged, so a network failure alone never ends
     * the session.
     */
    public void verificaSessao() {
        new Thread(new Runnable(){
            public void run(){
                try {
                    if(!core.atualizaEstadoLogin()) logout();
                } catch (ExceptionLogout exceptionLogout) {
                    Trace.e(tag, exceptionLogout.getMessage(), exceptionLogout);
                    logout();
                } catch (IOException e) {
                    Trace.e(tag, e.getMessage(), e);
                }
            }
        }).start();
    }

}
