/*
 * Runs the status polling loop on its own thread for as long as the fragment's monitoring flag is
 * set. After a 200 ms start delay, each round starts a PortaCheckTask thread for every row whose
 * view holder is currently bound, then waits for all of them. It then sleeps 5 s before the next
 * round. Rows with no bound holder are skipped in that round.
 */
package br.ind.cs.segplace.porta;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;

import java.util.ArrayList;

class PortaMonitorTask implements Runnable {
    final PortaListFragment fragment;

    PortaMonitorTask(PortaListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            // the monitoring flag alone decides whether the loop runs
        }

        while (fragment.monitoring) {
            try {
                ArrayList<Thread> threads = new ArrayList<>();
                for (int i = 0; i < fragment.portas.size(); i++) {
                    Porta p = fragment.portas.get(i);
                    PortaAdapter.PortaViewHolder holder = (PortaAdapter.PortaViewHolder) fragment.portaList.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        // Blocks while two checks are running; each PortaCheckTask releases its
                        // permit when it ends.
                        fragment.portSemaphore.acquire();
                        Thread t = new Thread(new PortaCheckTask(this, p, holder));
                        threads.add(t);
                        t.start();
                    }
                }
                // Joining every check makes a round finish before the 5 s pause begins.
                for (Thread t : threads) {
                    t.join();
                }
                Trace.d("Interface", "All Threads OK, esperando 5s");
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                // the loop stops once the monitoring flag is cleared
            }
        }
        Trace.d("Interface", "Thread de monitoramento de portas interrompida.");
    }
}
