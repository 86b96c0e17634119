/*
 * Loads the environment's doors on a worker thread into MainActivity.portas. A null result shows a
 * toast while resumed, waits three seconds and posts PortaRetryTask. A list posts ShowPortasTask
 * and clears navigating.
 */
package br.ind.cs.segplace;

import br.com.evvonia.seekatvoipclient.Trace;

class PortaLoadThread extends Thread {
    final MainActivity mainActivity;
    final int retries;

    PortaLoadThread(MainActivity mainActivity, int retries) {
        super();
        this.mainActivity = mainActivity;
        this.retries = retries;
    }

    @Override
    public void run() {
        mainActivity.portas = MainActivity.voipListener.getPortasAmbiente();
        // Null marks a failed fetch; an empty list still opens the door list.
        if (mainActivity.portas == null) {
            if (mainActivity.resumed) {
                mainActivity.runOnUiThread(new PortaConnectionLostToast(this));
            }
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                Trace.e("Interface", "ERRO", e);
            }
            mainActivity.runOnUiThread(new PortaRetryTask(this));
        } else {
            mainActivity.runOnUiThread(new ShowPortasTask(this));
            mainActivity.navigating = false;
        }
    }
}
