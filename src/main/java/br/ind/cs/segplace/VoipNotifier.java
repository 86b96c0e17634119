/*
 * Posts and removes VoIP status notifications, using the listener as the Android Context.
 * handleStatus turns a status code into a message and icon and calls showNotification, which uses
 * the status as the id under the fixed tag "NAO_APAGAVEL". cancelNotification removes
 * notifications by that same tag and id. Three shared flags record which error notices are up: an
 * offline notice suppresses start, download and alert notices, and cancelling ids 1, 2 or 6 clears
 * the matching flag.
 */
package br.ind.cs.segplace;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import br.com.evvonia.seekatvoipclient.Trace;

public class VoipNotifier {
    protected ListenerVoIP listener;
    protected NotificationManager notificationManager;

    /**
     * Set by status 1 and cleared only by cancelNotification(1). While it is set, statuses 2, 4
     * and 6 post nothing.
     */
    protected boolean serverOffline = false;
    /**
     * Set by status 2 or 4. Status 1 uses it to remove both of those ids.
     */
    protected boolean startFailed = false;
    /**
     * Keeps status 6 to one notice at a time until cancelNotification(6) clears it.
     */
    protected boolean alertActive = false;

    public VoipNotifier(ListenerVoIP voipListener) {
        listener = voipListener;
        notificationManager = (NotificationManager) listener.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Ids 1 and 2 clear their flag and cancel. Id 6 cancels only while an alert is flagged, so a
     * second cancel(6) does nothing. Other ids, such as 4, cancel without touching any flag, so
     * startFailed stays set after cancel(4).
     */
    public void cancelNotification(int id){
        if (id == 1) {
            serverOffline = false;
        } else if (id == 2) {
            startFailed = false;
        } else if (id == 6) {
            if (alertActive) {
                alertActive = false;
            } else {
                return;
            }
        }

        notificationManager.cancel("NAO_APAGAVEL", id);
    }

    /**
     * An icon of -1 selects the app logo. evento sets auto-cancel, so event notices vanish when
     * tapped while status notices stay. Posting with an existing tag and id replaces that
     * notification.
     */
    public void showNotification(String message, String title, int id, int icon, boolean evento){
        int importancia;
        String CHANNEL_ID = "Segplace";


        Trace.d("Notificacao", "Envia de notificacao");
        if(icon == -1){
            icon = R.drawable.cs_logo_128;
        }

        // From API 26 a notification needs a channel, so the "Segplace" channel with default
        // importance is created before each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Trace.d("Notificacao", "Build >= 26");
            NotificationManager  notificationManager;
            notificationManager = (NotificationManager) listener.getSystemService(Context.NOTIFICATION_SERVICE);
            Trace.d("Notificacao", "getSystemService");

            importancia = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Segplace", importancia);
            if (this.notificationManager != null) {
                Trace.d("Notificacao", "createNotificationChannel");
                this.notificationManager.createNotificationChannel(notificationChannel);
            }
            else{
                Trace.d("Notificacao", "Manager eh null");
                listener.stopSelf();
            }
        }
        else{
            // Channels do not exist before API 26, so the builder's channel id is not used there.
            CHANNEL_ID = "";
        }

        Trace.d("Notificacao", "segue....");

        //building the intent
        ComponentName componentName;
        Intent resultIntent;
        Bundle extras;

        componentName = new ComponentName(listener.getApplicationContext(), "br.ind.cs.segplace.MainActivity");
        Trace.d("Notificacao", "Criou ComponentName");
        resultIntent = new Intent().setComponent(componentName);
        Trace.d("Notificacao", "Criou Intent");
        extras= new Bundle();
        Trace.d("Notificacao", "Criou Bundle");
        resultIntent.putExtras(extras);
        // A distinct action on each call keeps this intent from matching an earlier one.
        // PendingIntent.getActivity with request code 0 then builds a new pending intent instead
        // of reusing the previous one.
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        // SINGLE_TOP delivers the intent to a MainActivity already at the top of the stack instead
        // of starting another.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Trace.d("Notificacao", "configurou resultIntent");

        PendingIntent resultPendingIntent = PendingIntent.getActivity(listener.getBaseContext(),
                                            0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        Trace.d("Notificacao", "Criou PendingIntent");


        NotificationCompat.Builder construtorNotificacao;

        //creating the notification
        construtorNotificacao = new NotificationCompat.Builder(listener, CHANNEL_ID);
        construtorNotificacao.setSmallIcon(icon); // small icon.
        construtorNotificacao.setColor(listener.getResources().getColor(R.color.secundaria));
        construtorNotificacao.setAutoCancel(evento);
        construtorNotificacao.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        construtorNotificacao.setContentIntent(resultPendingIntent);
        construtorNotificacao.setContentTitle(title);
        construtorNotificacao.setContentText(message);

        Trace.d("Notificacao", "Criou NotificationCompat");

        notificationManager.notify("NAO_APAGAVEL", id, construtorNotificacao.build()); //resultado e uma notificacao
        Trace.d("Notificacao", "Terminou");

    }

    /**
     * tela is only written to the log. Statuses 0 and 5 post tappable event notices, 1 to 4 and 6
     * post persistent errors, and any other code posts nothing.
     */
    public void handleStatus(int status, String description) {
        final String tela, message;
        boolean eventual, cancelavel;
        int icon;

        switch(status) {
            case 0:
                eventual = true;
                message = "Você perdeu uma chamada do interfone";
                tela = "home";
                showNotification(message, "Segplace", status, R.drawable.phone_png, eventual);
                break;
            case 1:
                tela = "telefone_contas";

                message = "Sem contato com o servidor";
                // The server-offline error takes over from a start or download failure: ids 2 and
                // 4 are removed and their flag cleared.
                if (startFailed) {
                    notificationManager.cancel("NAO_APAGAVEL", 2);
                    notificationManager.cancel("NAO_APAGAVEL", 4);
                    startFailed = false;
                }
                eventual = false;
                icon = R.drawable.cross_icone;
                // For example, after status 4, status 1 removes ids 2 and 4, posts id 1 and sets
                // serverOffline, so a following status 2 is ignored.
                showNotification(message,"Segplace",status, icon, eventual);
                serverOffline = true;
                break;
            case 2:
                tela = "telefone_contas";
                if (!serverOffline) {
                    message = "Falha ao iniciar o VoIP";
                    eventual = false;
                    icon = R.drawable.cross_icone;
                    showNotification(message,"Segplace",status, icon, eventual);
                    startFailed = true;
                }
                break;
            case 3:
                tela = "telefone_contas";

                // Status 3 shows the caller's description with no flag check.
                message = description;

                cancelavel = false;
                icon = R.drawable.cross_icone;
                showNotification(message, "Segplace", status, icon, cancelavel);
                break;
            case 4:
                tela = "telefone_contas";

                if (!serverOffline) {
                    message = "Falha ao baixar dados do servidor";
                    cancelavel = false;
                    icon = R.drawable.cross_icone;
                    showNotification(message, "Segplace", status, icon, cancelavel);
                    // Download failure sets the same flag as a start failure, so a later offline
                    // status clears both ids.
                    startFailed = true;
                }
                break;
            case 5:
                String title;

                // The alarm uses its own title and the app logo. Its id is always 5, so a new
                // alarm replaces the previous one.
                title = "Alarme Disparado!";

                eventual = true;
                icon = R.drawable.cs_logo_128;
                tela = "telefone_contas";

                message = description;
                showNotification(message, title, status, icon, eventual);
                break;
            case 6:
                tela = "telefone_contas";

                message = description;

                cancelavel = false;
                icon = R.drawable.cross_icone;
                // The first status 6 posts and sets alertActive. A second one is dropped until
                // cancelNotification(6), and none is posted while offline.
                if (!(serverOffline) && !(alertActive)) {
                    showNotification(message, "Segplace", status, icon, cancelavel);
                    alertActive = true;
                }
                break;
            default:
                tela = "home";
                message = "";
                break;
        }
        Trace.d("Interface", "Tela:" + tela + " Tipo:" + status);
    }
}
