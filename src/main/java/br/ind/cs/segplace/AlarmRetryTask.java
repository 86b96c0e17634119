/*
 * Runs on the UI thread after a failed alarm load. With attempts left it calls openAlarmes with
 * one fewer; otherwise it ends the navigation, steps back one screen and reports that the server
 * could not be reached.
 */
package br.ind.cs.segplace;

import android.widget.Toast;

class AlarmRetryTask implements Runnable {
    final AlarmLoadThread loadThread;

    AlarmRetryTask(AlarmLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        int retries = loadThread.retries;
        MainActivity mainActivity = loadThread.mainActivity;
        // Starting from 3, loads run with 3, 2 and 1; the failure of the attempt with 1 gives 0
        // and ends the retries.
        if (retries - 1 != 0) {
            mainActivity.openAlarmes(retries - 1);
        } else {
            // onBackPressed returns early while navigating is true, so the flag has to be cleared
            // first for the back step to pop the loading screen.
            mainActivity.navigating = false;
            loadThread.mainActivity.onBackPressed();

            Toast.makeText(loadThread.mainActivity, "Não foi possível conectar com o servidor.", Toast.LENGTH_SHORT).show();
        }
    }
}
