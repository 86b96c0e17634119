/*
 * Lists the cameras passed in the arguments and, if a routing device id was given, opens the
 * matching camera straight away. Building the view starts a snapshot refresh for each camera whose
 * last successful capture is more than a minute old. Each refresh runs on its own thread and sets
 * the camera's loading flag around the fetch. It then asks the adapter to rebind that row on the
 * UI thread.
 */
package br.ind.cs.segplace.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class CameraListFragment extends Fragment {

    private CameraAdapter cameraAdapter;
    private ArrayList<CameraRTSP> cameras;
    /**
     * -1 means there is no camera to open on arrival. It is reset to -1 once used, so a rebuilt
     * view does not open the same camera again.
     */
    private long routeDeviceId = -1;

    public CameraListFragment() {
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cameras = getArguments().getParcelableArrayList("cameras");
            routeDeviceId = getArguments().getLong("roteamentoDispositivoID");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cameraListView = inflater.inflate(R.layout.fragment_camera_list, container, false);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        RecyclerView cameraList = cameraListView.findViewById(R.id.cameraList);
        cameraList.setLayoutManager(new LinearLayoutManager(getContext()));
        cameraList.setAdapter(cameraAdapter = new CameraAdapter(cameras, getContext()));

        // Snapshots are refreshed before routing, so the list starts loading even when a camera is
        // opened at once.
        for (int i = 0; i < cameras.size(); i++) {
            final CameraRTSP camera = cameras.get(i);
            updateSnapshot(i, camera);
        }
        if(routeDeviceId != -1){
            for (int i = 0; i < cameras.size(); i++){
                if(cameras.get(i).getId() == routeDeviceId){
                    routeDeviceId = -1;
                    ((MainActivity)getActivity()).openCamera(cameras.get(i));
                    return cameraListView;
                }
            }
        }

        return cameraListView;
    }

    public void updateSnapshot(int position, final CameraRTSP camera){
        Trace.d("Interface-", "updateSnap");
        // Skips cameras captured within the last 60000 ms. For example, a last success at 100,000
        // ms is refreshed only once the clock passes 160,000 ms.
        if (camera.getUltimaCapturaSnapshotComSucesso()+60000 < System.currentTimeMillis()){
            // Set before the thread starts, so any bind that happens meanwhile shows the loading
            // bar.
            camera.carregandoSnap.set(true);
            new Thread() {
                @Override
                public void run() {
                    try {
                        camera.atualizaSnapShot2();
                    }catch (Exception ex){
                    	  Trace.e("Interface-", "" + ex.getMessage(), ex);
                    }
                    // Cleared after a success or a logged exception alike, so the row never stays
                    // stuck on the loading bar.
                    camera.carregandoSnap.set(false);

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebinds only this row, which then reads the new snapshot and the
                                // cleared flag.
                                cameraAdapter.notifyItemChanged(position);
                            }
                        });
                    }
                }
            }.start();

        }
    }
}
