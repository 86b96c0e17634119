/*
 * Final UI-thread step of an alarm load: opens the alarm detail screen from the fields
 * AlarmLoadThread filled.
 */
package br.ind.cs.segplace;

class ShowAlarmsTask implements Runnable {
    final AlarmLoadThread loadThread;

    ShowAlarmsTask(AlarmLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        loadThread.mainActivity.openAlarmHistory();
    }
}
