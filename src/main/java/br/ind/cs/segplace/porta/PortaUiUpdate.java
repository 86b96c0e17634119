/*
 * Runs on the UI thread and hands one checked status and the row's tvData view to the adapter's
 * showStatusAsync.
 */
package br.ind.cs.segplace.porta;

class PortaUiUpdate implements Runnable {
    final PortaCheckTask check;
    final int status;

    PortaUiUpdate(PortaCheckTask check, int status) {
        this.check = check;
        this.status = status;
    }

    @Override
    public void run() {
        check.monitor.fragment.adapter.showStatusAsync(check.porta, check.holder.tvData, status);
    }
}
