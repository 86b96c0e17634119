/*
 * Final UI-thread step of a door load: opens the door list from MainActivity.portas.
 */
package br.ind.cs.segplace;

class ShowPortasTask implements Runnable {
    final PortaLoadThread loadThread;

    ShowPortasTask(PortaLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        loadThread.mainActivity.openPortaList();
    }
}
