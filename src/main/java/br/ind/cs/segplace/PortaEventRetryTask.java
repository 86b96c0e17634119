/*
 * Runs on the UI thread after a failed door-event load. With attempts left it reloads the same
 * door with one fewer attempt; otherwise it clears navigating, goes back one screen and reports
 * that the server could not be reached.
 */
package br.ind.cs.segplace;

import android.widget.Toast;

import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;

class PortaEventRetryTask implements Runnable {
    final PortaEventLoadThread loadThread;

    PortaEventRetryTask(PortaEventLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        int retries = loadThread.retries;
        // From 3 attempts, loads run with 3, 2 and 1; the failure at 1 gives 0 and ends here.
        if (retries - 1 != 0) {
            MainActivity mainActivity = loadThread.mainActivity;
            Porta porta = loadThread.porta;
            mainActivity.loadPortaEvents(porta, retries - 1);
        } else {
            // Cleared before onBackPressed, which ignores presses while navigating.
            loadThread.mainActivity.navigating = false;
            loadThread.mainActivity.onBackPressed();

            Toast.makeText(loadThread.mainActivity, "Não foi possível conectar com o servidor.", Toast.LENGTH_SHORT).show();
        }
    }
}
