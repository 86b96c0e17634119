/*
 * Checks the status of one Porta for the monitor loop, on its own thread. It asks
 * MainActivity.voipListener for the status and, if the fragment still has an activity, posts a
 * PortaUiUpdate to the UI thread.
 */
package br.ind.cs.segplace.porta;

import android.app.Activity;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.ind.cs.segplace.MainActivity;

class PortaCheckTask implements Runnable {
    final PortaMonitorTask monitor;
    final Porta porta;
    final PortaAdapter.PortaViewHolder holder;

    PortaCheckTask(PortaMonitorTask monitor, Porta porta, PortaAdapter.PortaViewHolder holder) {
        this.monitor = monitor;
        this.porta = porta;
        this.holder = holder;
    }

    @Override
    public void run() {
        try {
            Trace.d("Interface", "Semaforo:" + monitor.fragment.portSemaphore.availablePermits() + "/" + monitor.fragment.portSemaphore.getQueueLength());
            int status = MainActivity.voipListener.getPortaStatus(porta);
            Activity act = monitor.fragment.getActivity();
            if (act != null && holder != null) {
                act.runOnUiThread(new PortaUiUpdate(this, status));
            }
        } catch (Exception ex) {
            Trace.e("Interface", "ERRO", ex);
        } finally {
            // The permit was acquired by the monitor loop before it started this thread, so it is
            // released in finally even when the status call throws. Without that, two failed
            // checks would leave the loop blocked on acquire for good.
            monitor.fragment.portSemaphore.release();
        }
    }
}
