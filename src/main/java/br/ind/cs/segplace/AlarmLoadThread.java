/*
 * Loads the current environment's alarms on a worker thread and passes the result to UI-thread
 * tasks. On success it stores the list, its first alarm and that alarm's event history on
 * MainActivity, posts ShowAlarmsTask and clears the navigating flag. A null list or a system that
 * is not ready leads to a three-second pause on this thread, then AlarmRetryTask, which starts a
 * new load with one attempt fewer or gives up.
 */
package br.ind.cs.segplace;

import br.com.evvonia.seekatvoipclient.ExceptionSistemaNaoPronto;
import br.com.evvonia.seekatvoipclient.Trace;

class AlarmLoadThread extends Thread {
    final MainActivity mainActivity;
    /**
     * Attempts left, counting this one; AlarmRetryTask starts the next load with one less and
     * stops once this is 1.
     */
    final int retries;

    AlarmLoadThread(MainActivity mainActivity, int retries) {
        super();
        this.mainActivity = mainActivity;
        this.retries = retries;
    }

    @Override
    public void run() {
        try {
            mainActivity.alarmes = MainActivity.voipListener.getAlarmesAmbiente();
            // The service returns null when the fetch fails, so null is treated as a lost
            // connection.
            if (mainActivity.alarmes == null) {
                if (mainActivity.resumed) {
                    mainActivity.runOnUiThread(new AlarmConnectionLostToast(this));
                }
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    Trace.e("Interface", "ERRO", e);
                }
                mainActivity.runOnUiThread(new AlarmRetryTask(this));
            } else {
                // For an empty list, alarme and alarmEvents keep the values from an earlier load,
                // and ShowAlarmsTask still opens the detail screen with them.
                if (!mainActivity.alarmes.isEmpty()) {
                    mainActivity.alarme = mainActivity.alarmes.get(0);
                    mainActivity.alarmEvents = MainActivity.voipListener.getEventosAlarmesDesc(mainActivity.alarme.getId());
                }

                mainActivity.runOnUiThread(new ShowAlarmsTask(this));
                // This is cleared on the worker thread after the show task is queued, not after it
                // runs.
                mainActivity.navigating = false;
            }
        } catch (ExceptionSistemaNaoPronto e) {
            // Sistema ainda não pronto: espera e tenta de novo, como quando a lista não vem
            try {
                sleep(3000);
            } catch (InterruptedException ie) {
                Trace.e("Interface", "ERRO", ie);
            }
            mainActivity.runOnUiThread(new AlarmRetryTask(this));
        }
    }
}
