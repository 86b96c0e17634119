/*
 * Plays one RTSP camera full screen on a SurfaceView, with the camera passed in the arguments
 * under "camera". onStart hides the toolbar and system bars, allows sensor rotation and shows a
 * loading bar. It then opens the video on a worker thread and, back on the UI thread, fades the
 * bar out and shows a toast on failure. onResume points the volume keys at the music stream and
 * onPause stops the stream. onStop sets volume control back to the ring stream, restores the
 * system UI and locks portrait. The toolbar is not restored here; the camera list makes it visible
 * again when its view is built.
 */
package br.ind.cs.segplace.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class CameraFullScreenFragment extends Fragment {

    private CameraRTSP camera;
    private SurfaceView surfaceView;

    public CameraFullScreenFragment() {
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            camera = getArguments().getParcelable("camera");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cameraFullScreenView = inflater.inflate(R.layout.fragment_camera_fullscreen, container, false);
        surfaceView = cameraFullScreenView.findViewById(R.id.cameraImagemSV);
        final ImageButton fullScreenButton = cameraFullScreenView.findViewById(R.id.telaCheiaCameraButton);

        // Keeps the display awake while the surface is on screen, because the video plays without
        // any touch input.
        surfaceView.setKeepScreenOn( true);

        // A tap on the video shakes the exit button with a Tada animation to point the user to it.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Tada).playOn(fullScreenButton);
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                // Leaves full screen through normal back navigation, so onPause and onStop undo
                // the stream and display changes.
                getActivity().onBackPressed();
            }
        });

        return cameraFullScreenView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the stream each time the fragment is paused; the stream is opened again in
        // onStart.
        MainActivity.voipListener.paraStream();

        Trace.d("Interface", "onPause - cameraFullScreenFragment");

    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {

            // The volume keys adjust the media stream while the camera plays; onStop sets them
            // back to the ring stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        }


    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();

        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

        final View rootView = getView();
        if (rootView != null) {
            // The bar is reset to full opacity because an earlier start may have faded it to 0 and
            // hidden it.
            rootView.findViewById(R.id.telaCheiaCameraLoadingBar).setAlpha(1);
            rootView.findViewById(R.id.telaCheiaCameraLoadingBar).setVisibility(View.VISIBLE);
        }

        new Thread() {
            public void run() {

                // Opening the video blocks, so it runs off the UI thread. The returned flag
                // decides whether an error toast is shown.
                boolean opened = MainActivity.voipListener.startCameraVideo(camera, surfaceView);

                final Activity activity = getActivity();
                // getActivity() returns null if the fragment was detached while the video was
                // opening, and then no UI update is attempted.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (rootView != null) {
                                rootView.findViewById(R.id.telaCheiaCameraLoadingBar)
                                        .animate()
                                        .alpha(0)
                                        .setDuration(300)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The bar is removed from the layout only after the
                                                // 300 ms fade has ended.
                                                rootView.findViewById(R.id.telaCheiaCameraLoadingBar).setVisibility(View.GONE);
                                            }
                                        })
                                        .start();
                            }

                            if (!opened) {

                                Toast.makeText(activity, "Erro ao abrir video.", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            }
        }.start();

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStop() {
        super.onStop();


        Trace.d("Interface", "onStop - cameraFullScreenFragment");


        Activity activity = getActivity();
        if (activity != null) {
            activity.setVolumeControlStream(AudioManager.STREAM_RING);
        }

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


    }
}
