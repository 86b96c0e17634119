/*
 * Final UI-thread step of an intercom load: opens the intercom list from MainActivity.interfones.
 */
package br.ind.cs.segplace;

class ShowInterfonesTask implements Runnable {
    final InterfoneLoadThread loadThread;

    ShowInterfonesTask(InterfoneLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        loadThread.mainActivity.openInterfoneList();
    }
}
