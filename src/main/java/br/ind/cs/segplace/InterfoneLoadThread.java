/*
 * Loads the environment's intercoms on a worker thread into MainActivity.interfones. A null result
 * shows a toast while resumed, waits three seconds and posts InterfoneRetryTask. A list posts
 * ShowInterfonesTask and clears navigating.
 */
package br.ind.cs.segplace;

import br.com.evvonia.seekatvoipclient.Trace;

class InterfoneLoadThread extends Thread {
    final MainActivity mainActivity;
    final int retries;

    InterfoneLoadThread(MainActivity mainActivity, int retries) {
        super();
        this.mainActivity = mainActivity;
        this.retries = retries;
    }

    @Override
    public void run() {
        // Passes true here, whereas openMainMenu passes false to the same call when it fills this
        // field.
        mainActivity.interfones = MainActivity.voipListener.getInterfonesAmbiente(true);
        if (mainActivity.interfones == null) {
            if (mainActivity.resumed) {
                mainActivity.runOnUiThread(new InterfoneConnectionLostToast(this));
            }
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                Trace.e("Interface", "ERRO", e);
            }
            mainActivity.runOnUiThread(new InterfoneRetryTask(this));
        } else {
            mainActivity.runOnUiThread(new ShowInterfonesTask(this));
            mainActivity.navigating = false;
        }
    }
}
