/*
 * Handles push messages and token changes, turning them into status-bar notifications or calls on
 * the shared receptor. Each message goes from onMessageReceived to processaMensagemRecebida. A
 * notification payload is shown through envia. Data typed call, UpdateConfig or logout starts a
 * service and waits for the static receptor before calling it. Other data carrying categoria,
 * title and body becomes a maximum-priority notification. Both envia and that data path run
 * validaLimiteNotificacao first, which trims the app's active notifications to a cap and may post
 * one summary in their place. createID hands out notification ids kept in the ServerCS
 * preferences, which also hold the API token and per-category settings. Token registration and
 * removal go to the server through UtilRede, and inventarioCelular builds a device report for
 * crash logs.
 */
package br.com.evvonia.seekatvoipclient.token;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.IntefaceNucleo;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.client.UtilRede;
import br.ind.cs.segplace.NucleoEvvonia;
import br.ind.cs.segplace.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayToken extends FirebaseMessagingService {
    /**
     * Static, so it is shared across instances: the instance the system creates through the
     * no-argument constructor sees the receptor stored by the three-argument constructor.
     * iniciaServico waits for it to become non-null, and the message and token paths skip their
     * receptor calls while it is null.
     */
    protected static IntefaceNucleo receptor;//para receber info quando abrir a interface
    protected String ip,porta;
    public static final String TAG = "FIREBASE";

    /**
     * Stores ip and porta on this instance only, but receptor goes into the static field. Building
     * one instance with a receptor makes it visible to every later message or token callback, and
     * a null receptor argument clears it.
     */
    public GatewayToken(String ip, String porta, IntefaceNucleo receptor) {
        this.ip=ip;
        this.porta=porta;
        this.receptor=receptor;
    }

    /**
     * No-argument form used when the platform instantiates the messaging service; it leaves ip and
     * porta null and does not touch the static receptor.
     */
    public GatewayToken() {
        Trace.d(TAG,"New GatewayToken novo: ");
    }

    /**
     * Entry point for each push message. Any exception from processing is caught here so it does
     * not leave the callback. It is logged, recorded in Crashlytics and followed by the
     * inventarioCelular report as a Crashlytics log line. A failure while building that report is
     * caught separately and only logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            processaMensagemRecebida(remoteMessage);
        }catch (Exception e) {
            Trace.d(TAG, "Erro ao processar nova mensagem ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            try{
                FirebaseCrashlytics.getInstance().log(inventarioCelular());
            }catch (Exception e2){
                Trace.d(TAG, "Erro ao processar inventario", e2);
            }
        }
    }

    /**
     * Runs both payload checks independently, so a message carrying both a notification part and
     * data is handled by both branches and can produce two notifications. Exceptions in the data
     * branch are caught at its end and only logged; exceptions from the notification branch reach
     * onMessageReceived.
     */
    protected void processaMensagemRecebida(RemoteMessage remoteMessage){
        Trace.d(TAG, "Firebase Message Recebida!");
        String titulo="";
        // A notification payload is shown through envia with the default icon, as a notification
        // that a tap dismisses.
        if (remoteMessage.getNotification() != null){
            titulo=remoteMessage.getNotification().getTitle();
            Trace.d(TAG, "Notificação Recebida! "+titulo);
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            envia(body,title,-1,true);
        }

        // Data with one of the three control types goes to the receptor. Any other data is shown
        // only when categoria, title and body are all present; otherwise nothing happens.
        if (remoteMessage.getData() != null){//para Data Only
            Trace.d(TAG, "Dados Recebidos! "+remoteMessage.getData());
            try {
                String tipo = remoteMessage.getData().get("type");
                // call is matched in any letter case, while UpdateConfig and logout must match
                // exactly. For example, type CALL triggers forcaRegistros, but type updateconfig
                // falls to the notification branch.
                if (tipo!=null && (tipo.toLowerCase().equals("call") || tipo.equals("UpdateConfig") || tipo.equals("logout"))) {
                    // Blocks this callback for up to about 15 seconds while waiting for the static
                    // receptor to be set.
                    iniciaServico();
                    if (receptor!= null) {//se consegui inicializar o receptor!
                        Trace.d(TAG, "Iniciou receptor!");
                        if (tipo.toLowerCase().equals("call")) {
                            receptor.forcaRegistros();
                        }
                        if (tipo.equals("UpdateConfig")) {
                            receptor.temNovasConfig();
                        }
                        if (tipo.equals("logout")) {
                            receptor.recebeuLogout();
                        }
                    } else
                        Trace.d(TAG,"NAO Iniciou receptor!");
                } else {//se nao for chamada, atualizacao de config nem logout
                    // Any other type, or no type at all, is treated as a displayable event read
                    // from the data keys categoria, title and body.
                    String categoria = remoteMessage.getData().get("categoria");
                    String tituloNota = remoteMessage.getData().get("title");
                    String bodyNota = remoteMessage.getData().get("body");
                    System.out.println("AAAcat " + categoria);
                    Trace.d(TAG, "categoria: " + categoria);
                    Trace.d(TAG, "titulo: " + tituloNota);
                    Trace.d(TAG, "body: " + bodyNota);
                    if (categoria != null && tituloNota != null && bodyNota != null) {
                        Trace.d(TAG, "Tem categoria, titulo e corpo");
                        String ambiente=remoteMessage.getData().get("ambienteID");
                        Trace.d(TAG, "ambiente: " + ambiente);
                        String tela=remoteMessage.getData().get("tela");
                        Trace.d(TAG, "tela: " + tela);
                        String dispositivoID=remoteMessage.getData().get("dispositivoID");
                        Trace.d(TAG, "dispositivoID: " + dispositivoID);
                        String estado=remoteMessage.getData().get("estado");
                        Trace.d(TAG, "estado: " + estado);
                        // The ServerCS preferences are shared with createID and hold TOKEN_API and
                        // the notificacao_categoria_ values.
                        SharedPreferences dados = getApplicationContext().getSharedPreferences("ServerCS", Context.MODE_PRIVATE);
                        Trace.d(TAG, "Buscou SharedPreferences");
                        // Suffix for the channel id. A missing key gives 0, so categoria 1 with no
                        // stored value maps to channel 1_0.
                        int notificacao_categoria=dados.getInt("notificacao_categoria_" + categoria, 0);
                        // Only this one case checks the server: tela alarme, a non-null ambienteID
                        // and categoria exactly 1. Any other combination goes straight to the
                        // high-priority notification.
                        if ("alarme".equals(tela) && ambiente!=null && "1".equals(categoria)){//se alarme apagado
                            Trace.d(TAG, "Verifica se ainda estah em disparo");
                            String url=NucleoEvvonia.urlVerificaDisparoPorAmbiente+ambiente;
                            // An empty response, a failed request or a reply without "Sucesso" or
                            // "EmDisparo" falls through to the firing notification.
                            try {
                                // The request carries the stored API token, or null when none is
                                // stored, and uses the check URL with the ambiente id appended.
                                String respostaJSON=UtilRede.fazRequisicaoHTTP(url, null, dados.getString("TOKEN_API", null));
                                if (!respostaJSON.equals("")){
                                    JSONObject respostaObj=new JSONObject(respostaJSON);
                                    // Only a reply with Sucesso true and EmDisparo false
                                    // downgrades the event to a default-priority notification
                                    // through envia and ends processing. A missing key throws
                                    // JSONException, which is caught below and leads to the firing
                                    // path.
                                    if (respostaObj.getBoolean("Sucesso") && !respostaObj.getBoolean("EmDisparo")){
                                        Trace.d(TAG, "Conseguiu fazer requisicao e nao esta em disparo");
                                        Trace.d(TAG, "Mostra notificaçao sem disparo");
                                        envia(bodyNota,tituloNota,-1,true);
                                        return;
                                    }
                                }
                            } catch (IOException | JSONException e) {
                                Trace.e(TAG, "Erro", e);
                            }
                            Trace.d(TAG, "Segue com disparo");

                        }
                        Trace.d(TAG, "Buscou notificacao_categoria "+notificacao_categoria);
                        // Cria a Intencao que executa quando a notificacao eh clicada
                        ComponentName cN = new ComponentName(this, "br.ind.cs.segplace.MainActivity");
                        Trace.d(TAG, "Criou ComponentName");
                        Intent notificationIntent = new Intent().setComponent(cN);
                        Trace.d(TAG, "Criou Intent");
                        // With SINGLE_TOP, a main activity already on top receives the intent as a
                        // new intent instead of a second instance being started.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Trace.d(TAG, "Setou Flags");
                        Bundle extras=new Bundle();
                        Trace.d(TAG, "Criou Bundle");
                        // The four extras are added together when at least one is present, so
                        // absent ones are stored as null; with none present the bundle stays
                        // empty.
                        if (ambiente!=null || tela!=null ||  dispositivoID!=null ||  estado!=null){
                            extras.putString("estado",estado);
                            extras.putString("ambienteID",ambiente);
                            extras.putString("dispositivoID",dispositivoID);
                            extras.putString("tela",tela);
                            Trace.d(TAG, "setou variaveis no Bundle");
                        }
                        notificationIntent.putExtras(extras);
                        Trace.d(TAG, "Adicionou dados extras no notificationIntent");
                        // A unique action per notification keeps intents from comparing equal.
                        // Otherwise matching intents with request code 0 would share one
                        // PendingIntent and carry the extras of the first one.
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                        Trace.d(TAG, "setou acao em notificationIntent");
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        Trace.d(TAG, "Criou o PendingIntent");

                        // Obtem o gerenciador de notificacoes
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Trace.d(TAG, "Obteve NotificationManager");
                        // Built from categoria and the stored suffix; for example, categoria 2
                        // with stored value 5 gives 2_5. The trim check and any summary it posts
                        // use the same id.
                        String channelId = categoria + "_" + notificacao_categoria;
                        //verifica e limita quantidade de notificação
                        validaLimiteNotificacao(notificationManager, channelId, R.drawable.cs_logo_128);
                        // Maximum priority and auto-cancel set this apart from notifications
                        // posted by envia, which use default priority.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);
                        builder.setSmallIcon(R.drawable.cs_logo_128);//Icone
                        builder.setColor(getResources().getColor(R.color.secundaria));
                        builder.setAutoCancel(true);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        builder.setContentIntent(pendingIntent);//Adiciona o Clique
                        builder.setContentTitle(tituloNota);
                        builder.setContentText(bodyNota);
                        Trace.d(TAG, "Fabricou NotificationCompat");
                        // Tag APAGAVEL marks the notification as removable by
                        // validaLimiteNotificacao, and createID gives a new id so earlier
                        // notifications are not replaced.
                        notificationManager.notify("APAGAVEL", createID(), builder.build());//pega id aleatório
                        Trace.d(TAG, "Notificou nova notificacao");
                    }
                }
            } catch (Exception e){
                Trace.e(TAG, "Erro", e);
            }
        }
    }


    /**
     * Starts a service named by explicit component, then polls the static receptor once per second
     * until it is non-null or 15 seconds have passed. It returns in both cases, so callers must
     * still check receptor for null.
     */
    protected void iniciaServico(){
        Intent servico = new Intent();
        ComponentName cn = new ComponentName("br.ind.cs.segplace", "br.ind.cs.segplace.ListenerVoIP");
        servico.setComponent(cn);
        Trace.d(TAG,"Criou Intent");
        startService(servico);
        Trace.d(TAG, "Iniciou Serviço: ");

        long tempoTimeout=System.currentTimeMillis()+ 15000;//15 segundos
        while (tempoTimeout >System.currentTimeMillis() && receptor==null){//permanece no loop até dar Timeout ou encontrar o receptor
            try {
                // An interrupt only prints the trace; the loop keeps going until the deadline.
                Thread.sleep(1000);//1s apenas
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a refreshed messaging token on the server, but only when a receptor exists and
     * reports a non-null API token; otherwise the new token is only logged. A logout exception
     * from the save is printed and swallowed.
     */
    @Override
    public void onNewToken(String tokenFirebase) {
        Trace.d(TAG,"New Token: "+tokenFirebase);
        if (receptor != null) {//tenta salvar apenas se tiver receptor inicializado
            String token = receptor.getTokenAPI();
            if (token != null) {
                try {
                    salvaTokenFirebase(tokenFirebase, token);
                } catch (ExceptionLogout e1) {
                    e1.printStackTrace();
                }
            } else Trace.d(TAG,"App deslogado");
        }
    }

    /**
     * Sends the messaging token to the server's insert endpoint, authenticated with the API token,
     * and returns the Sucesso flag from the JSON reply. Network or parse failures are logged and
     * give false. ExceptionLogout is not caught here, so it reaches the caller.
     */
    public boolean salvaTokenFirebase(String tokenFirebase, String token) throws ExceptionLogout {
        String url=NucleoEvvonia.urlServidor+"/api/firebase/insert/";
        try {
            JSONObject params = new JSONObject();
            params.put("token", tokenFirebase);
            String respostaJSON=UtilRede.fazRequisicaoHTTP(url, params, token);
            JSONObject respostaObj=new JSONObject(respostaJSON);
            return respostaObj.getBoolean("Sucesso");
        } catch (IOException | JSONException e) {
            Trace.e(TAG,"Erro", e);
        }
        return false;
    }

    /**
     * Asks the server to delete this device's registration, then deletes the local Firebase
     * installation whatever the server replied. Because removeuClientSide stays true, the result
     * is the server's Sucesso flag, and any exception in the server step gives false.
     */
    public boolean removeTokenFirebase(String token){
        String url=NucleoEvvonia.urlServidor+"/api/firebase/delete/";
        boolean removeuServerSide=false;
        try {
            String respostaJSON=UtilRede.fazRequisicaoHTTP(url, null, token);
            JSONObject respostaObj=new JSONObject(respostaJSON);
            removeuServerSide=respostaObj.getBoolean("Sucesso");
        } catch (Exception e) {
            Trace.e(TAG,"Erro", e);
        }
        Trace.d(TAG,"removeToken, Server Side - "+removeuServerSide);

        //remove o token firebase do app localmente
        boolean removeuClientSide=true;
        // The delete runs as a Task whose outcome is not awaited, so the method returns before the
        // local removal completes.
        FirebaseInstallations.getInstance().delete();
        Trace.d(TAG,"removeToken, Client Side - "+removeuClientSide);
        return removeuServerSide && removeuClientSide;//true se os dois forem bem sucedidos
    }

    /**
     * Produces notification ids that never decrease: the last id from preferences plus a random 0
     * to 99. For example, stored 40 and a draw of 0.57 give 40 + 57 = 97, which is saved for the
     * next call. A draw below 0.01 adds 0 and repeats the stored id.
     */
    public int createID(){
        SharedPreferences dados = getApplicationContext().getSharedPreferences("ServerCS", Context.MODE_PRIVATE);
        int ultimoID=1;
        try{
            // The first call finds no key and starts from 1; a stored value of another type
            // throws, is printed and leaves 1.
            ultimoID=dados.getInt("ULTIMO_ID_NOTIFICACAO",1);
        }catch (Exception e){
            e.printStackTrace();
        }
        Trace.d(TAG,"Cria ID quase unico");
        int id=ultimoID+(int)(Math.random() * 100);
        SharedPreferences.Editor editor = dados.edit();
        editor.putInt("ULTIMO_ID_NOTIFICACAO",id);
        // commit writes synchronously, so the next call, even one right after, reads the new
        // value.
        editor.commit();
        return id;
    }

    /**
     * Posts a plain notification on a fixed channel; a tap opens the main activity. iconResourceID
     * -1 selects the default logo, and clicavel decides whether a tap dismisses it.
     */
    protected void envia(String corpo, String titulo, int iconResourceID, boolean clicavel){
        Trace.d("Notificacao","Envia de notificacao");
        String channelId="";
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (iconResourceID==-1)
            iconResourceID=R.drawable.cs_logo_128;

        // Channels exist from API 26, and creating the same channel id again on each call is
        // allowed. Below 26, channelId stays empty, which older versions ignore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// channel id and channel name
            Trace.d("Notificacao", "Build >= 26");
            channelId = "Segplace";
            String channelName = "Segplace";
            Trace.d("Notificacao", "getSystemService");
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                Trace.d("Notificacao", "createNotificationChannel");
                notificationManager.createNotificationChannel(notificationChannel);
            }else Trace.d("Notificacao", "Manager eh null");
        }
        // Trims older notifications before posting, so the new notification lands in an already
        // trimmed shade.
        validaLimiteNotificacao(notificationManager, channelId, iconResourceID);
        Trace.d("Notificacao","segue....");
        ComponentName cN = new ComponentName(getApplicationContext(), "br.ind.cs.segplace.MainActivity");
        Trace.d("Notificacao","Criou ComponentName");
        Intent resultIntent = new Intent().setComponent(cN);
        Trace.d("Notificacao","Criou Intent");
        Bundle extras=new Bundle();
        Trace.d("Notificacao","Criou Bundle");
        resultIntent.putExtras(extras);
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Trace.d("Notificacao","configurou resultIntent");

        //Gera um PendingIntent para ser disparado quando a notificacao for clicada
        PendingIntent intent = PendingIntent
                .getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        Trace.d("Notificacao","Criou PendingIntent");
        // cria notificacao
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(),channelId);
        mBuilder.setSmallIcon(iconResourceID);
        mBuilder.setColor(getResources().getColor(R.color.secundaria));
        // With clicavel false, the notification stays after a tap.
        mBuilder.setAutoCancel(clicavel);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setContentIntent(intent);
        mBuilder.setContentTitle(titulo);
        mBuilder.setContentText(corpo);
        Trace.d("Notificacao","Criou NotificationCompat");
        // Posted under tag APAGAVEL, so a later trim may cancel it.
        notificationManager.notify("APAGAVEL",createID(), mBuilder.build());
        Trace.d("Notificacao","Terminou");
    }

    /**
     * Caps the app's active notifications at 18 on API 24 and up. When 18 or more are present, the
     * first 17 taken from the priority queue are kept. Each remaining one is cancelled unless it
     * has id 666 or tag NAO_APAGAVEL. If anything was cancelled and the id-666 summary is not
     * among the remaining ones, a summary with tag NAO_APAGAVEL and id 666 is posted on channelId.
     */
    protected void validaLimiteNotificacao(NotificationManager notificationManager, String channelId, int iconResourceID){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//N = 24
            // The enabled, paused and bubble flags are only logged; they do not change what is
            // trimmed.
            boolean areNotificationsEnabled=notificationManager.areNotificationsEnabled();
            boolean areNotificationsPaused = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//Q = 29
                areNotificationsPaused = notificationManager.areNotificationsPaused();
            }
            boolean areBubblesEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//S = 31
                areBubblesEnabled = notificationManager.areBubblesEnabled();
                Trace.d("Notificacao","areBubblesEnabled="+areBubblesEnabled);
            }
            Trace.d("Notificacao","areNotificationsEnabled="+areNotificationsEnabled);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//Q = 29
                Trace.d("Notificacao","areNotificationsPaused="+areNotificationsPaused);
            }
            int quantidadeMaxima = 18;
            Trace.d("Notificacao", "Verifica se tem " + quantidadeMaxima + " ou mais notificaçoes apresentadas");
            boolean estahNotificandoMensagensApagadas=false;
            boolean removeuNotificacao=false;
            StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
            // Order comes from CustomStatusBarNotificationComparator, so which notifications count
            // as kept depends on that comparator.
            Queue<StatusBarNotification> filaActve = new PriorityQueue<StatusBarNotification>(new CustomStatusBarNotificationComparator());
            for (int i=0;i<barNotifications.length;i++) {
                // Only notifications from the app's own package are counted.
                if ("br.ind.cs.segplace".equals(barNotifications[i].getPackageName())) {
                    filaActve.add(barNotifications[i]);
                }
            }
            // Example: with 20 active, 17 are polled and kept and the other 3 are checked for
            // cancellation; with 17 or fewer, nothing is removed.
            if (filaActve.size()>=quantidadeMaxima){//18
                Trace.d("Notificacao", quantidadeMaxima + " ou mais notificacoes. Remove mais antigas");
                for (int ui=0;ui<quantidadeMaxima-1;ui++){//deixa apenas as 17 mais novas
                    StatusBarNotification barNot = filaActve.poll();
                    Trace.d("Notificacao", "Mantém" + barNot.getNotification().toString());
                    Trace.d("Notificacao", "Mantém"+barNot.toString());
                }
                // Iterating a PriorityQueue visits the rest in no defined order, which does not
                // matter here because every remaining element is examined.
                for (StatusBarNotification barNot: filaActve){
                    Trace.d("Notificacao",barNot.toString());
                    // The summary notification, id 666, is never cancelled here; finding it among
                    // the rest only stops a new summary from being posted.
                    if (barNot.getId()==666){
                        Trace.d("Notificacao", "Estah notificando mensagens apagadas");
                        estahNotificandoMensagensApagadas=true;
                    }else if (!"NAO_APAGAVEL".equals(barNot.getTag())){
                        notificationManager.cancel(barNot.getTag(), barNot.getId());
                        removeuNotificacao=true;
                        Trace.d("Notificacao","Cancelou notificacao id="+barNot.getId()+" tag="+barNot.getTag());
                    }else{
                        Trace.d("Notificacao", "Notificação não apagavel");
                    }
                }
            }
            // No summary appears when nothing was cancelled, for example when all remaining ones
            // are tagged NAO_APAGAVEL.
            if (removeuNotificacao && !estahNotificandoMensagensApagadas){//se removeu notifica o usuario!
                Trace.d("Notificacao", "Cria notificaçãode mensagem apagada");
                ComponentName cN = new ComponentName(getApplicationContext(), "br.ind.cs.segplace.MainActivity");
                Intent resultIntent = new Intent().setComponent(cN);
                Trace.d("Notificacao","Criou Intent");
                Bundle extras=new Bundle();
                Trace.d("Notificacao","Criou Bundle");
                resultIntent.putExtras(extras);
                resultIntent.setAction(Long.toString(System.currentTimeMillis()));
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Trace.d("Notificacao","configurou resultIntent");
                PendingIntent intent = PendingIntent
                        .getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
                // cria notificacao
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(),channelId);
                mBuilder.setSmallIcon(iconResourceID);
                mBuilder.setColor(getResources().getColor(R.color.secundaria));
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                mBuilder.setContentIntent(intent);
                mBuilder.setContentTitle("Existem outros eventos novos no Segplace");
                mBuilder.setContentText("Acesse o aplicativo para conferir");
                // Same tag and id each time, so a new summary replaces an existing one instead of
                // stacking, and its tag keeps it out of later trims.
                notificationManager.notify("NAO_APAGAVEL", 666, mBuilder.build());
                Trace.d("Notificacao", "Gerou notificacao de eventos apagados");
            }
            Trace.d("Notificacao", "Limpou a barra de notificacoes. Segue o jogo...");
        }
    }


    /**
     * Collects power, notification, airplane-mode and permission states into a text report used as
     * a Crashlytics log. Version-gated values are added only on API levels that provide them.
     */
    protected String inventarioCelular(){
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // A HashMap, so the key = value lines after the header come out in no fixed order.
        Map<String,String> inventario=new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23
            boolean areDeviceIdleModeON=mPowerManager.isDeviceIdleMode();//devio parece estar parada há algum tempo
            inventario.put("DeviceIdleMode", ""+areDeviceIdleModeON);
            boolean isIgnoringBatteryOptimizations=mPowerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
            inventario.put("DeviceLightIdleMode", ""+isIgnoringBatteryOptimizations);
            int currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
            inventario.put("CurrentInterruptionFilter", ""+currentInterruptionFilter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//N = 24
            boolean areNotificationsEnabled=notificationManager.areNotificationsEnabled();
            inventario.put("NotificationsEnabled", ""+areNotificationsEnabled);
        }
        boolean isInteractive=mPowerManager.isInteractive();
        inventario.put("Interactive", ""+isInteractive);
        boolean isPowerSaveMode=mPowerManager.isPowerSaveMode();//economia de bateria
        inventario.put("PowerSaveMode", ""+isPowerSaveMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//P = 28
            int locationPowerSaveMode=mPowerManager.getLocationPowerSaveMode();
            inventario.put("LocationPowerSaveMode", ""+locationPowerSaveMode);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// Q = 29
            boolean areNotificationsPaused = notificationManager.areNotificationsPaused();
            inventario.put("NotificationsPaused", ""+areNotificationsPaused);
            List<NotificationChannel> notificationChannels;
            notificationChannels = notificationManager.getNotificationChannels();
            // Each channel is stored under its display name, so two channels sharing a name keep
            // only the later one.
            for (NotificationChannel nc: notificationChannels){
                inventario.put((String) nc.getName(), nc.toString());
            }
        }

        // Airplane mode is read from global settings with a default of 0, so a missing setting
        // reports false.
        inventario.put("AIRPLANE_MODE_ON", ""+(Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//S = 31 BatteryDischargePredictionPersonalized
            boolean areBubblesEnabled = false;
            areBubblesEnabled = notificationManager.areBubblesEnabled();
            boolean isBatteryDischargePredictionPersonalized = mPowerManager.isBatteryDischargePredictionPersonalized();
            inventario.put("BatteryDischargePredictionPersonalized", ""+isBatteryDischargePredictionPersonalized);
            inventario.put("BubblesEnabled", ""+areBubblesEnabled);
        }
        // Each permission value is the checkSelfPermission result written as text: 0 for granted,
        // -1 for denied.
        inventario.put("POST_NOTIFICATIONS", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS));
        inventario.put("ACCESS_NETWORK_STATE", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE));
        inventario.put("ACCESS_WIFI_STATE", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE));
        inventario.put("INTERNET", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET));
        inventario.put("USE_SIP", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.USE_SIP));
        inventario.put("READ_PHONE_STATE", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE));
        inventario.put("RECORD_AUDIO", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO));
        inventario.put("RECEIVE_BOOT_COMPLETED", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED));
        inventario.put("WAKE_LOCK", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK));
        inventario.put("MODIFY_AUDIO_SETTINGS", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS));
        inventario.put("VIBRATE", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE));
        inventario.put("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        inventario.put("FOREGROUND_SERVICE", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE));
        inventario.put("CAMERA", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA));
        inventario.put("USE_FULL_SCREEN_INTENT", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FULL_SCREEN_INTENT));
        inventario.put("SYSTEM_ALERT_WINDOW", ""+ ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW));

        // Otm Bateria is true when the app is not exempt from battery optimizations; below API 23
        // it stays false.
        boolean isBatteryOptimized=false;
//POWERMANAGER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPowerManager != null) //23 checa se esta desotimizado no celular
            isBatteryOptimized = !mPowerManager.isIgnoringBatteryOptimizations(getPackageName());

        // The header lines come first in a fixed order, followed by one line per inventory entry.
        StringBuilder relatorio = new StringBuilder();
        relatorio.append("Versão: 1.2.5\n");
        relatorio.append("API: "+Build.VERSION.SDK_INT+"\n");
        relatorio.append("Marca: "+Build.MANUFACTURER +"\n");
        relatorio.append("Modelo: "+Build.MODEL +"\n");
        relatorio.append("Otm Bateria: "+isBatteryOptimized +"\n");
        for (Map.Entry<String, String> entry: inventario.entrySet()){
            relatorio.append(entry.getKey()+" = "+entry.getValue()+"\n");
        }
        return relatorio.toString();
    }
}
