/*
 * Final UI-thread step of a door-event load: opens the detail screen for the door kept by the load
 * thread, with the events it stored in MainActivity.portaEvents.
 */
package br.ind.cs.segplace;

class ShowPortaEventsTask implements Runnable {
    final PortaEventLoadThread loadThread;

    ShowPortaEventsTask(PortaEventLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        MainActivity mainActivity = loadThread.mainActivity;
        mainActivity.openPortaDetail(loadThread.porta, mainActivity.portaEvents);
    }
}
