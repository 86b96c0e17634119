/*
 * Plays one remote video full screen with the platform VideoView. onCreateView sets up looping,
 * tap to pause and error logging, then sets the URI with request headers that include the session
 * cookie. onResume hides the toolbar and system bars and starts playback, and onPause restores
 * them and portrait orientation.
 */
package br.ind.cs.segplace.alarmdetail;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.NucleoEvvonia;
import br.ind.cs.segplace.R;

import java.util.HashMap;
import java.util.Map;

public class MidiaFragment extends Fragment {

    private String videoId;
    private String tipo;
    private VideoView videoView;

    public MidiaFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            videoId = getArguments().getString("videoID");
            tipo = getArguments().getString("tipo");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarme_video_full_screen, container, false);

        videoView = view.findViewById(R.id.videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Loops once prepared, so the video replays until the user leaves.
                mp.setLooping(true);
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap toggles between pause and play.
                if(videoView.isPlaying())
                    videoView.pause();
                else
                    videoView.start();
            }
        });

        // These headers go with the media request, and the cookie is read only once, when the view
        // is created.
        Map<String, String> headers = new HashMap<>(1);
        headers.put("Cookie", MainActivity.voipListener.getCookie());
        headers.put("Content-Type","video/mp4");
        headers.put("Accept-Ranges","bytes");
        headers.put("Status","206");
        headers.put("Cache-control","no-cache");

        Uri uri;
        // Only a tipo equal to clipe selects the clip endpoint; null or any other value selects
        // the media endpoint.
        if ("clipe".equals(tipo))
            uri = Uri.parse(NucleoEvvonia.urlGetClipe + videoId);
        else
            uri = Uri.parse(NucleoEvvonia.urlGetMidia + videoId);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                System.err.println("AAAAAAAA " + what + " bbbbbbbbb " + extra);

                // Returning false leaves the error to VideoView's default handling after the codes
                // are logged.
                return false;
            }
        });

        System.out.println(NucleoEvvonia.urlGetMidia + videoId);
        // Setting the URI starts preparation, and the start call in onResume plays as soon as
        // preparation finishes.
        videoView.setVideoURI(uri, headers);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
