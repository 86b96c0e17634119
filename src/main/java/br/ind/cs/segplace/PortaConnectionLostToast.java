/*
 * Shows a short toast saying the server connection was lost and another try is coming;
 * PortaLoadThread posts it only while the activity is resumed.
 */
package br.ind.cs.segplace;

import android.widget.Toast;

class PortaConnectionLostToast implements Runnable {
    final PortaLoadThread loadThread;

    PortaConnectionLostToast(PortaLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        Toast.makeText(loadThread.mainActivity, "Conexão com o servidor perdida, tentando novamente...", Toast.LENGTH_SHORT).show();
    }
}
