/*
 * Loads one door's event history on a worker thread into MainActivity.portaEvents. A null result
 * shows a toast while resumed, waits three seconds and posts PortaEventRetryTask. A list posts
 * ShowPortaEventsTask and clears navigating. The door is kept so the retry and the detail screen
 * can use it again.
 */
package br.ind.cs.segplace;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;

class PortaEventLoadThread extends Thread {
    final MainActivity mainActivity;
    /**
     * Read again by PortaEventRetryTask for the next attempt and by ShowPortaEventsTask for the
     * detail screen.
     */
    final Porta porta;
    final int retries;

    PortaEventLoadThread(MainActivity mainActivity, Porta porta, int retries) {
        super();
        this.mainActivity = mainActivity;
        this.porta = porta;
        this.retries = retries;
    }

    @Override
    public void run() {
        mainActivity.portaEvents = MainActivity.voipListener.getEventosPorta(porta);
        // Null marks a failed fetch; an empty history is shown as it is.
        if (mainActivity.portaEvents == null) {
            if (mainActivity.resumed) {
                mainActivity.runOnUiThread(new PortaEventConnectionLostToast(this));
            }
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                Trace.e("Interface", "ERRO", e);
            }
            mainActivity.runOnUiThread(new PortaEventRetryTask(this));
        } else {
            mainActivity.runOnUiThread(new ShowPortaEventsTask(this));
            mainActivity.navigating = false;
        }
    }
}
