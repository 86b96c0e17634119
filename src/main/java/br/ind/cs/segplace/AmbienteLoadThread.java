/*
 * Fetches the notification categories and notification settings on a worker thread for the
 * settings screen. If either list is null, it shows the connection-lost toast while resumed, waits
 * three seconds and posts AmbienteRetryTask. Otherwise it posts ShowAmbientesTask with both lists
 * and clears MainActivity's navigating flag. Unlike the other loaders it stores nothing on
 * MainActivity; the lists go straight into the task.
 */
package br.ind.cs.segplace;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.config.Categoria;
import br.com.evvonia.seekatvoipclient.config.Notificacao;

import java.util.ArrayList;

class AmbienteLoadThread extends Thread{
    final MainActivity mainActivity;
    final int retries;

    AmbienteLoadThread(MainActivity mainActivity, int retries) {
        super();
        this.mainActivity = mainActivity;
        this.retries = retries;
    }

    @Override
    public void run(){
        final ArrayList<Categoria> categorias= MainActivity.voipListener.getCategorias();
        final ArrayList<Notificacao> notificacao= MainActivity.voipListener.getNotificacoes();
        // Both lists are needed for the screen, so one null result is enough to retry.
        if(categorias==null || notificacao==null){
            if(mainActivity.resumed){
                mainActivity.runOnUiThread(new AmbienteConnectionLostToast(this));
            }
            try {
                sleep(3000);
            } catch (InterruptedException e1){
                Trace.e("Interface", "ERRO", e1);
            }
            mainActivity.runOnUiThread(new AmbienteRetryTask(this));
        }else {
            mainActivity.runOnUiThread(new ShowAmbientesTask(this, categorias,notificacao));
            // The flag is cleared here on the worker thread, so it can be false before the queued
            // screen change runs.
            mainActivity.navigating = false;
        }
    }
}
