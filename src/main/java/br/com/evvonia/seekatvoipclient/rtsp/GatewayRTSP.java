/*
 * Contract for a component configured from JSON that lists and looks up CameraRTSP cameras,
 * refreshes their snapshots and plays a stream on a SurfaceView.
 */
package br.com.evvonia.seekatvoipclient.rtsp;

import android.view.SurfaceView;

import java.util.ArrayList;

import org.json.JSONObject;

public interface GatewayRTSP {
    boolean iniciaRTSP(JSONObject configuracao);
    boolean iniciaStream(CameraRTSP camera, SurfaceView superficie,boolean ligado);
    void atualizaSnapShots();
    void mudaTamanhoStream(int largura,int altura);
    void paraStream();
    CameraRTSP getCamera(int idCamera);
    ArrayList<CameraRTSP> getCameras();
}
