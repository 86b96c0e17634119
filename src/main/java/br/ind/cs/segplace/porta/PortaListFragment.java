/*
 * Lists the Porta items from the arguments in a RecyclerView through PortaAdapter and keeps their
 * status current while the fragment is resumed. onResume sets the monitoring flag and starts one
 * PortaMonitorTask thread; onPause clears the flag and interrupts that thread. The monitor and its
 * per-row tasks read portas, portaList, adapter, monitoring and portSemaphore directly from this
 * fragment.
 */
package br.ind.cs.segplace.porta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class PortaListFragment extends Fragment {

    RecyclerView portaList;
    PortaAdapter adapter;
    private Thread monitorThread;
    ArrayList<Porta> portas = new ArrayList<Porta>();
    boolean monitoring = false;
    /**
     * Caps running status checks at two, and fairness serves waiting acquires in arrival order.
     * PortaMonitorTask acquires a permit and PortaCheckTask releases it.
     */
    final Semaphore portSemaphore = new Semaphore(2, true);
    /**
     * -1 means no device to open. getLong yields 0 when arguments exist but lack the key.
     */
    private long routeDeviceId = -1;


    public PortaListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            portas = getArguments().getParcelableArrayList("portas");
            routeDeviceId = getArguments().getLong("roteamentoDispositivoID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_porta_list, container, false);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        portaList = (RecyclerView) view.findViewById(R.id.portaList);

        LinearLayoutManager portaListLayoutManager = new LinearLayoutManager(getContext());
        portaList.setLayoutManager(portaListLayoutManager);

        adapter = new PortaAdapter(portas, getContext());

        portaList.setAdapter(adapter);

        // When a device id was given, its events are opened once; resetting the id to -1 keeps a
        // recreated view from opening them again. If no Porta matches, the id stays set.
        if (routeDeviceId != -1) {
            for (int i = 0; i < portas.size(); i++) {
                if (portas.get(i).getId() == routeDeviceId) {
                    routeDeviceId = -1;
                    ((MainActivity) getActivity()).loadPortaEvents(portas.get(i), 3);
                    break;
                }
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before the interrupt so the monitor, on waking, leaves its loop.
        // Nulling the field lets the next onResume start a fresh thread.
        monitoring = false;
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        monitoring = true;
        startMonitoring();
    }

    public void startMonitoring() {
        Trace.d("Interface", "Inicia Thread de Monitoramento");
        if (monitorThread == null) {
            monitorThread = new Thread(new PortaMonitorTask(this));
            monitorThread.start();
        } else {
            Trace.e("Interface", "Thread já rodando");
        }
    }

}
