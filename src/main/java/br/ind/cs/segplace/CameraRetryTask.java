/*
 * Runs on the UI thread after a failed camera load. With attempts left it calls openCameras with
 * one fewer; otherwise it clears navigating, goes back one screen and reports that the server
 * could not be reached.
 */
package br.ind.cs.segplace;

import android.widget.Toast;

class CameraRetryTask implements Runnable {
    final CameraLoadThread loadThread;

    CameraRetryTask(CameraLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        int retries = loadThread.retries;
        MainActivity mainActivity = loadThread.mainActivity;
        // From openCameras(3), loads run with 3, 2 and 1 before this branch gives up.
        if (retries - 1 != 0) {
            mainActivity.openCameras(retries - 1);
        } else {
            // onBackPressed returns early while navigating is set, so the flag is cleared first.
            mainActivity.navigating = false;
            loadThread.mainActivity.onBackPressed();

            Toast.makeText(loadThread.mainActivity, "Não foi possível conectar com o servidor.", Toast.LENGTH_SHORT).show();
        }
    }
}
