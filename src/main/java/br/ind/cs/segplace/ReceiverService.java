/*
 * Broadcast receiver that starts the VoIP service after boot or on a restart broadcast, and
 * reinitializes it when connectivity changes. The static listener, set through setListener,
 * decides both branches: null starts a new ListenerVoIP service, non-null skips the start and
 * receives the reinit call.
 */
package br.ind.cs.segplace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import br.com.evvonia.seekatvoipclient.Trace;

public class ReceiverService extends BroadcastReceiver {
    public static ListenerVoIP listener;

    public static void setListener(ListenerVoIP listener) {
        ReceiverService.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Trace.d("EvvoniaService-onReceive", "recebeu evento");
        Trace.d("EvvoniaService-onReceive", "recebeu evento "+intent.getAction());
        boolean bootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        boolean reiniciarServico = "com.android.REINICIA_SERVICO".equals(intent.getAction());
        if(bootCompleted || reiniciarServico) {
            if(listener == null) {
                Intent i = new Intent(context, ListenerVoIP.class);
                    // From Android 8 on, a service started from the background must be started as
                    // a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(i);
                    else
                        context.startService(i);

            } else {
                Trace.d("EvvoniaService-onReceive", "Serviço já está ativo");
            }
        }

        else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if(listener != null) {
                // The reinit runs on its own thread because onReceive runs on the main thread; a
                // connectivity change with no listener does nothing.
                new Thread(){
                    @Override
                    public void run() {
                        listener.iniciaLibEApi();
                    }
                }.start();

            }
        }

        else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {

        }
    }
}
