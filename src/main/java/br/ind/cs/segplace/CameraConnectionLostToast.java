/*
 * Shows a short toast saying the server connection was lost and another try is coming;
 * CameraLoadThread posts it only while the activity is resumed.
 */
package br.ind.cs.segplace;

import android.widget.Toast;

class CameraConnectionLostToast implements Runnable {
    final CameraLoadThread loadThread;

    CameraConnectionLostToast(CameraLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        Toast.makeText(loadThread.mainActivity, "Conexão com o servidor perdida, tentando novamente...", Toast.LENGTH_SHORT).show();
    }
}
