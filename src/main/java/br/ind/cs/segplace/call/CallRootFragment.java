/*
 * Shows an intercom call screen with the camera video, and picks a child fragment of call buttons
 * from the "modo" argument. On every resume, startVideoNetwork opens one LibVLC player per camera
 * URL (main and alternate). A background thread polls these players until one plays, attaches it
 * to the video surface as currentPlayer and releases the rest. onPause ends that search and
 * releases every player and LibVLC instance while holding the lock on players, on its own thread.
 * The fullscreen toggle swaps the surface layout, system UI flags, orientation and the activity
 * wake lock.
 */
package br.ind.cs.segplace.call;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.CustomSurfaceView;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import majorkernelpanic.streaming.gl.SurfaceView;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class CallRootFragment extends Fragment {
    /**
     * Read from the "interfone" parcelable argument and may be null; the name label then falls
     * back to from.
     */
    protected Interfone interfone;
    private String from;
    /**
     * Per the log messages in onCreateView: 0 is ringing, 1 is in call and 2 is viewing only; it
     * is -1 when the argument is absent, which takes the default branch.
     */
    protected int mode;
    protected String accountId;
    /**
     * Read from "idInterfone" with -1 when absent; it is handed to startVideoNetwork and
     * atenderChamadaRede.
     */
    protected int interfoneId;

    public Interfone getInterfone() {
        return interfone;
    }
    public int getMode() {
        return mode;
    }


    private CustomSurfaceView videoSurface;
    /**
     * Captured in onCreateView before any fullscreen change, so exitFullscreen can put the surface
     * back in its layout.
     */
    private ConstraintLayout.LayoutParams savedLayoutParams;
    boolean isFullscreen = false;
    private ImageButton fullscreenButton;

    /**
     * Volatile because the polling thread, the onPause release thread and the thread running
     * startVideoNetwork all write it, and the polling loop rereads it on each pass.
     */
    private volatile boolean isSearchingStream = true;

    /**
     * Set only by the polling thread to the player that started playing; onSurfaceSizeChanged
     * resizes it and onPause releases it and sets it back to null.
     */
    private MediaPlayer currentPlayer = null;

    /**
     * Candidate players opened for the current camera; the polling thread removes closed ones and
     * keeps the winner in currentPlayer. Each polling pass and the release in onPause hold its lock.
     */
    private ArrayList<MediaPlayer> players = new ArrayList<>();

    /**
     * The LibVLC instances of the players in players; onPause releases them after the players.
     */
    private ArrayList<LibVLC> libVLCs = new ArrayList<>();

    /**
     * Each URL gets its own LibVLC, which is added to libVLCs before the media and player are
     * built, so onPause can release it even if a later step throws. The player joins players only
     * after setup succeeds. Exceptions are logged and swallowed, so a bad URL just leaves one
     * fewer candidate for the polling thread.
     */
    public void playStream(final Uri urlStream) {
        try {
            Trace.d("Camera", "tentando abrir:" + urlStream);
            LibVLC mLibVLC = new LibVLC(getActivity());
            libVLCs.add(mLibVLC);
            Media media = new Media(mLibVLC, urlStream);
            // Hardware decoding is turned off, RTSP runs over TCP, the network cache is 1000 ms,
            // and clock synchronisation and jitter are turned off.
            media.setHWDecoderEnabled(false, false);
            media.addOption(":rtsp-tcp");
            media.addOption(":fullscreen");
            media.addOption(":no-sub-autodetect-file");
            media.addOption(":swscale-mode=0");
            media.addOption(":network-caching=1000");
            media.addOption(":clock-synchro=0");
            media.addOption(":clock-jitter=0");
            MediaPlayer vlcPlayer = new MediaPlayer(mLibVLC);
            vlcPlayer.setMedia(media);
            // The player holds its own reference to the media.
            media.release();
            // Camera audio is muted; only the picture is used.
            vlcPlayer.setVolume(0);
            players.add(vlcPlayer);

            // The result is not awaited here: the polling thread in startVideoNetwork checks
            // isPlaying and the player state afterwards.
            vlcPlayer.play();
        } catch (Exception ex) {
            Trace.e("Camera", "Não foi possível inciar a Stream: " + urlStream);
            Trace.e("Camera", "ERRO", ex);
        }
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    /**
     * Called by the surface's size listener. Until a player has won, only a warning is logged; the
     * polling thread sets the window size itself when it attaches the winner.
     */
    public void onSurfaceSizeChanged(int width, int height) {
        Trace.d("RTSP", "Mudando tamanho da imagem para o SurfaceView");
        if (currentPlayer != null)
            currentPlayer.getVLCVout().setWindowSize(width, height);
        else
            Trace.w("RTSP", "Media igual a null");
    }

    /**
     * Run from a background thread started in onResume. The local interfone, looked up by id,
     * shadows the field, and idConta appears only in a log. Setting isSearchingStream back to true
     * first undoes the false left by an earlier onPause.
     */
    public void startVideoNetwork(int id, String idConta) {
        Interfone interfone;
        Trace.d("Camera", "podeIniciarVideoRede");
        Trace.d("Camera", "idInterfone - " + id);
        isSearchingStream = true;
        interfone = MainActivity.voipListener.getInterfonePorId(id, false, false);

        if (interfone != null) {
            if (interfone.getTipoVideo().equals(Interfone.TIPO_VIDEO.VIDEO_RTSP)) {
                CameraRTSP camera = MainActivity.voipListener.getCameraRTSP(interfone.getCameraRTSP());
                if (camera != null) {
                    // Fresh lists, so players from an earlier search are not polled again.
                    players = new ArrayList<>();
                    libVLCs = new ArrayList<>();
                    playStream(camera.getUrlStream());
                    playStream(camera.getUrlStreamAlternativa());

                    // Polls the started players until one plays, then shows it and releases the others
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Snapshot of how many players started. For example, if both URLs
                            // opened it is 2; if one threw, it is 1; if both threw, it is 0, and
                            // the check below ends the search on the first pass.
                            int nPlayers = players.size();
                            int nPlayClosed = 0;
                            while (isSearchingStream) {
                                synchronized (players) {
                                    // onPause may have released the players since the check above.
                                    if (!isSearchingStream) {
                                        break;
                                    }
                                    for (int i = 0; i < players.size(); i++) {
                                        MediaPlayer player = players.get(i);
                                        if (!player.isPlaying()) {
                                            // A player that is not playing counts as closed only
                                            // when it is Ended, in Error or Paused; players still
                                            // opening or buffering are kept for the next pass.
                                            if (player.getPlayerState() == Media.State.Ended || player.getPlayerState() == Media.State.Error || player.getPlayerState() == Media.State.Paused) {
                                                nPlayClosed++;
                                                if (!player.isReleased()) {
                                                    player.stop();
                                                    player.release();
                                                }
                                                // After the removal, later elements shift left, so
                                                // i-- makes the loop look at the same index again.
                                                players.remove(player);
                                                i--;
                                            }
                                            continue;
                                        }
                                        Trace.d("Camera", "abrindo:" + i);
                                        final IVLCVout vlcOut = player.getVLCVout();
                                        // The views are detached before the surface is set and
                                        // attached again after it, with the window sized to the
                                        // surface's current dimensions, so the winning player
                                        // draws into videoSurface.
                                        vlcOut.detachViews();
                                        vlcOut.setVideoView(videoSurface);
                                        vlcOut.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
                                        vlcOut.attachViews();
                                        currentPlayer = player;
                                        // Clearing the flag here, plus the break below, ends both
                                        // this scan and the outer while loop.
                                        isSearchingStream = false;
                                        // The losing players stay in the list but are released,
                                        // which is why onPause checks isReleased before it
                                        // releases them.
                                        for (MediaPlayer j : players) {
                                            if (!j.equals(player) && !j.isReleased()) {
                                                j.stop();
                                                j.release();
                                            }
                                        }
                                        // Scanning stops at the first playing player, so when both
                                        // play in the same pass, the one earlier in the list (the
                                        // main URL) wins.
                                        break;
                                    }
                                    // Example: the main URL ends in Error and the alternate is
                                    // Paused, so nPlayClosed reaches 2, which equals nPlayers, and
                                    // the search stops with an error log.
                                    if(nPlayClosed == nPlayers) {
                                        isSearchingStream = false;
                                        Trace.e("Camera", "Erro ao acessar as câmeras");
                                    }
                                }
                            }
                        }
                    }).start();
                } else {
                    Trace.e("Camera", "Não encontrou camera associada a interfone " + interfone.getNome());
                }
            } else {
                Trace.e("Camera", "Não tem video RTSP para iniciar para interfone: " + interfone.getNumeroInterfone());
            }
        } else {
            Trace.e("Camera", "Não encontrou interfone associada a conta " + idConta);
        }

        Trace.d("Camera", "Finalizou Método podeIniciarVideoRede");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d("Interface", "ChamadaRootView - OnCreate");
        // Without arguments every field keeps its default, so mode is 0 and falls into the ringing
        // branch of onCreateView.
        if (getArguments() != null) {
            interfone = getArguments().getParcelable("interfone");
            from = getArguments().getString("from");
            accountId = getArguments().getString("idConta");
            interfoneId = getArguments().getInt("idInterfone", -1);
            mode = getArguments().getInt("modo", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_chamada_root, container, false);
        Trace.d("Interface", "Inicia chamadaRootView");

        // Hides the activity toolbar and sets the window background, then wakes the screen and
        // shows it over the lock screen.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        getActivity().getWindow().setBackgroundDrawable(getActivity().getDrawable(R.drawable.menu_bg));

        MainActivity.wakeAndShowOverLock(getActivity());

        videoSurface = root.findViewById(R.id.chamadaSurfaceView);
        videoSurface.setKeepScreenOn(true);
        videoSurface.setSfListener(new CustomSurfaceView.SizeChangedListener() {
            @Override
            public void onSurfaceResized(int newWidth, int newHeight) {
                onSurfaceSizeChanged(newWidth, newHeight);
            }
        });

        savedLayoutParams = (ConstraintLayout.LayoutParams) videoSurface.getLayoutParams();

        Fragment fragment;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Mode 0 starts the call timeout that answerCall cancels. Mode 1 starts the network call
        // on a background thread, passing both surfaces. Mode 2 only shows the video. Any other
        // value is logged and treated as ringing.
        switch (mode) {
            case 0:
                Trace.d("Interface", "Modo de chamada RECEBENDO_CHAMADA");
                fragment = new CallRingingFragment();

                MainActivity.startCallTimeout((MainActivity) getActivity());

                break;
            case 1:
                Trace.d("Interface", "Modo de chamada EM_CHAMADA");
                fragment = new CallInProgressFragment();

                Thread t = new Thread() {

                    @Override
                    public void run() {
                        // An UnsupportedOperationException is taken as missing permissions: the
                        // menu and an error dialog are posted to the UI thread, while endCall runs
                        // on this background thread right after posting them.
                        try {
                            MainActivity.voipListener.iniciaChamadaRede(interfone,
                                    (SurfaceView) root.findViewById(R.id.surfaceView2), videoSurface);
                        } catch (final UnsupportedOperationException e) {
                            Trace.e("Interface", "Erro", e);
                            try {
                                final MainActivity activity = (MainActivity) getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.openMainMenu(false);
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                            alertDialogBuilder.setMessage("Aplicativo não tem as permissões necessárias para realizar a chamada.");
                                            alertDialogBuilder.setTitle("Erro").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialogBuilder.show();
                                        }
                                    });
                                    activity.endCall(accountId, null);
                                }
                            } catch (Exception ex) {
                                Trace.e("Interface", "Erro", ex);
                            }
                        }
                    }
                };
                t.start();

                break;
            case 2:
                Trace.d("Interface", "Modo de chamada VISUALIZACAO");
                fragment = new CallInProgressFragment();
                break;
            default:
                Trace.e("Interface", "Modo de chamada incorreto");
                fragment = new CallRingingFragment();
                break;
        }
        fragmentTransaction.replace(R.id.chamadaAcoesFrame, fragment);
        // Allowing state loss lets the replace go through even when the fragment's state has
        // already been saved.
        fragmentTransaction.commitAllowingStateLoss();

        fullscreenButton = root.findViewById(R.id.button5);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFullscreen)
                    exitFullscreen();
                else
                    enterFullscreen();
            }
        });

        // In fullscreen, tapping the video shakes the fullscreen button to draw attention to it.
        videoSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFullscreen) {
                    YoYo.with(Techniques.Tada).playOn(fullscreenButton);
                }
            }
        });

        // The label shows the intercom's name when one was passed, and otherwise the caller from
        // the "from" argument.
        if (interfone != null) {
            TextView t = root.findViewById(R.id.nomeTextView);
            t.setText(interfone.getNome());
        } else {
            TextView t = root.findViewById(R.id.nomeTextView);
            t.setText(from);
        }
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When not in fullscreen, exitFullscreen does nothing, so this only undoes an active
        // fullscreen.
        exitFullscreen();

        // The flag is cleared before taking the lock, so a polling pass that is waiting for the
        // lock breaks out instead of touching released players. currentPlayer is detached and
        // released first, then any candidates not yet released, and only then the LibVLC
        // instances. Only libVLCs is cleared here; the next startVideoNetwork call replaces
        // players.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isSearchingStream = false;
                synchronized (players) {
                    try {
                        if(currentPlayer != null) {
                            currentPlayer.getVLCVout().detachViews();
                            currentPlayer.stop();
                            currentPlayer.release();
                            currentPlayer = null;
                        }
                        for (MediaPlayer p : players) {
                            if (!p.isReleased()) {
                                p.stop();
                                p.release();
                            }
                        }
                        for (LibVLC l : libVLCs) {
                            l.release();
                        }
                        libVLCs.clear();
                    } catch (IllegalStateException e) {
                        Trace.e("VLC", e.getMessage(), e);
                    } catch (Exception e) {
                        Trace.e("VLC", e.getMessage(), e);
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        Trace.d("Interface", "ChamadaRoot - OnResume");

        getView();

        // A new search thread starts on each resume, and it reads interfoneId and accountId as
        // onCreate set them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                startVideoNetwork(interfoneId, accountId);
            }
        });
        thread.start();

        // When MainActivity reports no active call, the call is ended and the main menu opened,
        // except in viewing mode (2), where the screen stays up without a call.
        if (!MainActivity.inCall) {
            if (mode != 2) {
                ((MainActivity) getActivity()).endCall(accountId, interfone);
                ((MainActivity) getActivity()).openMainMenu(false);
            }
        }
    }

    /**
     * Cancels the timeout that mode 0 started, answers on a background thread, and swaps the
     * buttons for the in-progress fragment. Unlike onCreateView it uses commit, so it throws if
     * the state was already saved.
     */
    public void answerCall() {
        Trace.d("Interface", "Botão de atender apertado");

        MainActivity.cancelCallTimeout();

        final View rootView = getView();

        // Looked up on the UI thread and captured as a final local before the answering thread
        // starts.
        final SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView2);

        Thread t = new Thread() {

            @Override
            public void run() {
                MainActivity.voipListener.atenderChamadaRede(interfoneId, accountId, surfaceView, videoSurface);
            }
        };

        t.start();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.chamadaAcoesFrame, new CallInProgressFragment());
        fragmentTransaction.commit();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The guard makes repeated calls do nothing. The activity wake lock is released while in
     * fullscreen, the surface is stretched to match its parent, rotation follows the sensor and
     * the status bar is hidden with a stable layout.
     */
    public void enterFullscreen() {
        if (!isFullscreen) {
            isFullscreen = true;

            PowerManager.WakeLock wakeLock = ((MainActivity) getActivity()).getWakeLock();
            if (wakeLock.isHeld())
                wakeLock.release();

            videoSurface.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenButton.setImageDrawable(getActivity().getDrawable(R.drawable.tela_cheia_dim_png));
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Every setting made by enterFullscreen is reversed. The wake lock is acquired again with a
     * 6000000 ms (100 minute) timeout, but not in viewing mode, and orientation goes back to
     * portrait.
     */
    public void exitFullscreen() {
        if (isFullscreen) {
            isFullscreen = false;
            if (mode != 2) {
                PowerManager.WakeLock wakeLock = ((MainActivity) getActivity()).getWakeLock();
                if (!wakeLock.isHeld())
                    wakeLock.acquire(6000000);
            }
            videoSurface.setLayoutParams(savedLayoutParams);
            fullscreenButton.setImageDrawable(getActivity().getDrawable(R.drawable.tela_cheia_aum_png));
            int flags = View.SYSTEM_UI_FLAG_VISIBLE;
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    public String getAccountId() {
        return accountId;
    }

}
