/*
 * Shows one door's detail screen: its name, a button that opens the door through
 * MainActivity.voipListener, its event history and, when the door has a camera, a live RTSP video
 * played with LibVLC. onResume sets running. It then starts a thread that polls for new and
 * changed events every five seconds. In camera mode it also opens both the main and the
 * alternative stream URLs and keeps whichever starts playing first in surfaceView. Scrolling the
 * history to its end pulls older events page by page, guarded by loadingMore. onPause clears
 * running and searching, then releases the players and LibVLC instances on a worker thread under
 * the players lock, and onStop stops the remote stream and leaves fullscreen.
 */
package br.ind.cs.segplace.porta;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaDesc;
import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaUpdate;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.ind.cs.segplace.CustomPortaButton;
import br.ind.cs.segplace.CustomRecyclerView;
import br.ind.cs.segplace.CustomSurfaceView;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Expects arguments holding a "porta" parcelable and a "historico" list; onCreateView uses both
 * without a null check, so the fragment cannot be shown without them.
 */
public class PortaDetalhesFragment extends Fragment {

    /**
     * COM_CAMERA is chosen in onCreateView when the door's camera id is non-zero; only that mode
     * starts the stream search in onResume and the stream stop in onStop.
     */
    private static final int SEM_CAMERA = 0;
    private static final int COM_CAMERA = 1;

    private int mode = SEM_CAMERA;
    /**
     * Volatile because startCameraStreams, the search thread and onPause's release thread all
     * write it from different threads; it is the search loop's only exit condition.
     */
    private volatile boolean searching = true;

    /**
     * The player chosen by the search. It also stays in players, so onPause releases it first and
     * the later loop skips it as already released.
     */
    private MediaPlayer activePlayer = null;

    /**
     * The stream search's players; each polling pass and the release in onPause hold its lock.
     */
    private ArrayList<MediaPlayer> players = new ArrayList<>();

    /**
     * The LibVLC instances of the players in players; onPause releases them after the players.
     */
    private ArrayList<LibVLC> libVLCs = new ArrayList<>();

    /**
     * Video target; its size changes are forwarded to setVideoSize through the listener set in
     * onCreateView.
     */
    private CustomSurfaceView surfaceView;

    /**
     * Snapshot of contentLayout's constraints taken in onCreateView before any fullscreen change;
     * exitFullscreen reapplies it to undo the anchors that enterFullscreen moved.
     */
    private ConstraintSet constraintSet = new ConstraintSet();
    /**
     * Saved alongside the snapshot and put back by exitFullscreen after enterFullscreen replaced
     * them with match-parent params.
     */
    private ConstraintLayout.LayoutParams contentLayoutParams;

    private ConstraintLayout rootLayout;

    /**
     * Holds the video, the door button and the fullscreen button; the list's top listeners hide it
     * while the history is scrolled away from its top.
     */
    private ConstraintLayout contentLayout;

    /**
     * Hidden in fullscreen so the video area can take the whole screen.
     */
    private ConstraintLayout historicoLayout;

    private CustomPortaButton portaButton;

    private CustomRecyclerView historicoList;

    /**
     * Initial events from the arguments, handed to the adapter; whether it is empty decides if
     * emptyText or the list is shown first.
     */
    private ArrayList<EventoPortaDesc> historico;

    private Porta porta;

    private EventoHistoricoAdapter adapter;

    private ImageButton fullscreenButton;

    /**
     * Guards both toggles so each applies its changes once; an exitFullscreen call from onStop
     * does nothing when fullscreen is off.
     */
    private boolean fullscreen;

    private TextView emptyText;

    /**
     * A new thread is made on each onResume; onPause interrupts it so its five-second sleep ends
     * early and the loop sees running is false.
     */
    private Thread updateThread;

    /**
     * Set by compareAndSet before a page fetch and cleared after it, so repeated end-reached
     * callbacks start at most one fetch at a time.
     */
    private AtomicBoolean loadingMore = new AtomicBoolean(false);

    /**
     * Seconds since the epoch: first the fragment's creation time, then the horario of each
     * non-null update. It is sent with every poll.
     */
    private long lastUpdate = System.currentTimeMillis() / 1000L;;

    /**
     * True from onResume to onPause; the polling loop and the older-events retry loop both end
     * when it turns false.
     */
    private boolean running;

    /**
     * Runs on the polling thread. Each list change is posted to the UI thread together with its
     * notify; only the reference id is read from this thread.
     */
    private void updateEvents(Activity activity) {
        try {
            // The first list entry is the newest known event, and its id is sent as the reference
            // point; an empty list sends 0.
            long ultimo = adapter.getEventos().isEmpty() ? 0 : adapter.getEventos().get(0).getId();
            // A null update leaves lastUpdate unchanged, so the next poll asks again from the same
            // time.
            EventoPortaUpdate update = MainActivity.voipListener.getEventosPortasUpdate(Long.toString(porta.getId()), ultimo, lastUpdate);
            if (update != null)
                lastUpdate = update.getHorario();

            if (update != null && !update.eventosNovos.isEmpty()) {
                // The empty-history text is swapped for the list when the first batch of new
                // events arrives.
                if (emptyText.getVisibility() == View.VISIBLE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emptyText.setVisibility(View.GONE);
                            historicoList.setVisibility(View.VISIBLE);
                        }
                    });
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list gets a full refresh. Otherwise the rows are inserted at
                        // the top and the former first row, now at index eventosNovos.size(), is
                        // redrawn. Example: 3 new events over 10 rows insert rows 0 to 2 and
                        // refresh row 3.
                        if (adapter.getEventos().isEmpty()) {
                            adapter.getEventos().addAll(0, update.eventosNovos);
                            adapter.notifyDataSetChanged();
                        }
                        else {
                            adapter.getEventos().addAll(0, update.eventosNovos);
                            adapter.notifyItemRangeInserted(0, update.eventosNovos.size());
                            adapter.notifyItemChanged(update.eventosNovos.size());
                            // Jumps to the new rows only when the view was already at the top, so
                            // reading further down is not disturbed.
                            if (!historicoList.canScrollVertically(-1))
                                historicoList.smoothScrollToPosition(0);
                        }
                    }
                });
            }

            if (update != null && !update.eventosAlterados.isEmpty()) {
                System.out.println("Atualizado não vazio");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each changed event replaces the first row with the same id, and ids not
                        // in the list are ignored; the scan costs the list size times the number
                        // of changed events.
                        for (int i = 0; i < update.eventosAlterados.size(); i++) {
                            for (int j = 0; j < adapter.getEventos().size(); j++) {
                                System.out.println("j:" + adapter.getEventos().get(j).getId() + ", i:" + update.eventosAlterados.get(i).getId());
                                if (adapter.getEventos().get(j).getId() == update.eventosAlterados.get(i).getId()) {
                                    System.out.println("Atualizando evento index " + j);
                                    adapter.getEventos().set(j, update.eventosAlterados.get(i));
                                    adapter.notifyItemChanged(j);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            // A failed poll is only logged; the loop in startUpdateThread runs the next one after
            // its usual sleep.
            Trace.e("Interface", "ERRO", e);
        }
    }

    /**
     * Expands contentLayout to fill the root and pins the door button bottom-right and the
     * fullscreen button bottom-left. It also stretches the video vertically, hides the toolbar and
     * history, and lets the sensor choose the orientation. It needs an attached activity.
     */
    public void enterFullscreen() {
        if (!fullscreen) {
            fullscreen = true;
            getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
            contentLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
            // The old END and TOP anchors are cleared first so the button's earlier top anchor
            // does not compete with the new bottom one.
            constraintSet.clear(portaButton.getId(), ConstraintSet.END);
            constraintSet.clear(portaButton.getId(), ConstraintSet.TOP);
            constraintSet.connect(portaButton.getId(), ConstraintSet.END, contentLayout.getId(), ConstraintSet.END, dpToPx(16));
            constraintSet.connect(portaButton.getId(), ConstraintSet.BOTTOM, contentLayout.getId(), ConstraintSet.BOTTOM, dpToPx(16));
            constraintSet.connect(fullscreenButton.getId(), ConstraintSet.BOTTOM, contentLayout.getId(), ConstraintSet.BOTTOM, dpToPx(16));
            constraintSet.connect(fullscreenButton.getId(), ConstraintSet.LEFT, contentLayout.getId(), ConstraintSet.LEFT, dpToPx(35));
            constraintSet.connect(surfaceView.getId(), ConstraintSet.TOP, contentLayout.getId(), ConstraintSet.TOP, 0);
            constraintSet.connect(surfaceView.getId(), ConstraintSet.BOTTOM, contentLayout.getId(), ConstraintSet.BOTTOM, 0);
            constraintSet.applyTo(contentLayout);
            rootLayout.setBackgroundColor(new ColorDrawable(0xFF000000).getColor());
            // The door button is dimmed to 70% opacity so it sits over the video.
            portaButton.setAlpha(0.7F);
            fullscreenButton.setImageDrawable(getActivity().getDrawable(R.drawable.tela_cheia_dim_png));
            historicoLayout.setVisibility(View.GONE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            int uiOptions =
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            // Hide the status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;

            getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Reverses enterFullscreen by restoring the params and constraint snapshot saved in
     * onCreateView rather than recomputing each anchor, then locks portrait and clears the system
     * UI flags.
     */
    public void exitFullscreen() {
        if (fullscreen) {
            fullscreen = false;
            getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            rootLayout.setBackgroundColor(new ColorDrawable(0xFFFFFF).getColor());
            contentLayout.setLayoutParams(contentLayoutParams);
            constraintSet.applyTo(contentLayout);
            portaButton.setAlpha(1F);
            historicoLayout.setVisibility(View.VISIBLE);
            fullscreenButton.setImageDrawable(getActivity().getDrawable(R.drawable.tela_cheia_aum_png));
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            int uiOptions =
                    View.SYSTEM_UI_FLAG_VISIBLE;

            getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Scales by the display density and truncates the float. Example: at density 2.0, 16 dp gives
     * 32 px; at 1.5, 35 dp gives 52.5 and returns 52.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Each call builds its own LibVLC and player and starts playback without any view attached;
     * the search thread in startCameraStreams later attaches the first one that plays. A failure
     * is only logged, leaving one player fewer in players.
     */
    public void startStream(Uri url) {
        try {
            Trace.d("Camera", "tentando abrir:" + url);
            LibVLC libVLC = new LibVLC(getActivity());
            // Registered before anything that can throw, so onPause releases this instance even if
            // the stream fails to start.
            libVLCs.add(libVLC);
            Media m = new Media(libVLC, url);
            m.setHWDecoderEnabled(false, false);
            m.addOption(":rtsp-tcp");
            m.addOption(":fullscreen");
            m.addOption(":no-sub-autodetect-file");
            m.addOption(":swscale-mode=0");
            m.addOption(":network-caching=1000");

            MediaPlayer mp = new MediaPlayer(libVLC);
            mp.setMedia(m);
            // The player holds its own reference to the media.
            m.release();
            // Muted; only the picture is used.
            mp.setVolume(0);
            // Added before play() so the search thread also sees a player that ends at once.
            players.add(mp);
            mp.play();
        } catch (Exception e) {
            Trace.e("Camera", "Não foi possível inciar a Stream: " + url);
            Trace.e("Camera", "ERRO", e);
        }
    }

    /**
     * Sleeps before each pass, so the first poll comes five seconds after onResume. getActivity()
     * is read on every pass because the fragment may be detached; a pass with no activity is
     * skipped, and the loop goes on while running is true.
     */
    public void startUpdateThread() {
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(5000);
                        Activity activity = getActivity();
                        if (activity != null) {
                            updateEvents(activity);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        updateThread.start();
    }

    /**
     * Called on each surface resize; until a stream has been chosen there is no player to resize
     * and the call only logs a warning.
     */
    public void setVideoSize(int width, int height) {
        Trace.d("RTSP", "Mudando tamanho da imagem para o SurfaceView");
        if (activePlayer != null) {
            IVLCVout vlcOut = activePlayer.getVLCVout();
            vlcOut.setWindowSize(width, height);
        } else Trace.w("RTSP", "Media igual a null");
    }

    /**
     * Runs on a worker thread started by onResume. If no camera is found for the id, nothing
     * starts, and searching stays true until onPause clears it.
     */
    public void startCameraStreams(int id) {
        Trace.d("Camera", "podeIniciarVideoRede");

        searching = true;

        final CameraRTSP camera;

        camera = MainActivity.voipListener.getCameraRTSP(id);

        if (camera != null) {
            // Fresh lists, so players from an earlier start are not scanned or released by this
            // search.
            players = new ArrayList<>();
            libVLCs = new ArrayList<>();
            startStream(camera.getUrlStream());
            startStream(camera.getUrlStreamAlternativa());

            // Shows the first stream that starts playing and releases the others
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Counted once after both startStream calls; if one of them threw, only the
                    // players actually added must fail before the search gives up.
                    int nStreams = players.size();
                    int nPrematureEnds = 0;
                    // Busy-polls the players until one plays, all have failed, or onPause clears
                    // searching.
                    while (searching) {
                        // Locks the list object the field holds, the same one onPause locks, so a
                        // polling pass and the release do not overlap.
                        synchronized (players) {
                            // onPause may have released the players since the check above.
                            if (!searching) {
                                break;
                            }
                            for (int i = 0; i < players.size(); i++) {
                                MediaPlayer mp = players.get(i);

                                if (mp.isPlaying()) {
                                    Trace.d("Camera", "abrindo:" + i);
                                    IVLCVout vout = mp.getVLCVout();
                                    vout.detachViews();
                                    vout.setVideoView(surfaceView);
                                    // The size is taken from the surface now, since resizes before
                                    // this point found no activePlayer to apply to.
                                    vout.setWindowSize(surfaceView.getWidth(), surfaceView.getHeight());
                                    vout.attachViews();

                                    // activePlayer is what setVideoSize resizes and what onPause releases.
                                    activePlayer = mp;
                                    searching = false;
                                    // The other players are stopped and released but stay in the
                                    // list; onPause skips them through isReleased.
                                    for (MediaPlayer player : players) {
                                        if (!player.equals(mp)) {
                                            if (!player.isReleased()) {
                                                player.stop();
                                                player.release();
                                            }
                                        }
                                    }
                                    break;
                                } else if (mp.getPlayerState() == Media.State.Ended || mp.getPlayerState() == Media.State.Error || mp.getPlayerState() == Media.State.Paused) {
                                    nPrematureEnds++;
                                    if (!mp.isReleased()) {
                                        mp.stop();
                                        mp.release();
                                    }
                                    players.remove(mp);
                                    i--;
                                }
                            }

                            // Once every started stream has failed, the search stops and the video
                            // area stays without a picture.
                            if (nPrematureEnds == nStreams) {
                                searching = false;
                                Trace.e("Camera", "Erro ao acessar as câmeras");
                            }
                        }
                    }
                }
            }).start();
        }
        Trace.d("Camera", "Finalizou Método podeIniciarVideoRede");
    }

    /**
     * Reads the door and its initial history; without arguments both stay null and onCreateView
     * fails on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            historico = getArguments().getParcelableArrayList("historico");
            porta = getArguments().getParcelable("porta");
        }
    }

    /**
     * Builds the views, wires the listeners and saves the layout state that exitFullscreen
     * restores; camera playback itself starts later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_porta_detalhes, container, false);

        // getCamera() is unboxed here; any non-zero camera id selects camera mode.
        if (porta.getCamera() != 0)
            mode = COM_CAMERA;
        else
            mode = SEM_CAMERA;

        Trace.d("PortaDetalhesFragment", "modo: " + mode);

        TextView nome = view.findViewById(R.id.portaDetalhesNome);
        nome.setText(porta.getNome());

        rootLayout = view.findViewById(R.id.rootContraintLayout);

        surfaceView = view.findViewById(R.id.cameraSurfaceView);
        surfaceView.setSfListener(new CustomSurfaceView.SizeChangedListener() {
            @Override
            public void onSurfaceResized(int width, int height) {
                setVideoSize(width, height);
            }
        });

        contentLayout = view.findViewById(R.id.constraintLayout9);
        contentLayoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        // Snapshot of the layout as inflated, before the no-camera changes below or any fullscreen
        // change.
        constraintSet.clone(contentLayout);

        fullscreenButton = view.findViewById(R.id.buttonTelaCheia);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullscreen)
                    exitFullscreen();
                else
                    enterFullscreen();
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In fullscreen, a tap on the video plays an animation on the fullscreen button,
                // the way back to the normal layout.
                if (fullscreen)
                    YoYo.with(Techniques.Tada).playOn(fullscreenButton);
            }
        });

        portaButton = view.findViewById(R.id.portaDetalhesButton);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) portaButton.getLayoutParams();
        // Fires when the button's progress completes. abrirPorta runs off the UI thread, and the
        // result toast is shown only if the fragment still has an activity.
        portaButton.setOnProgressComplete(new CustomPortaButton.DoorOpenListener() {
            @Override
            public void onComplete() {
                new Thread() {
                    public void run() {
                        final boolean opened = MainActivity.voipListener.abrirPorta(porta);
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast toast;
                                        if (opened)
                                            toast = Toast.makeText(activity, "Porta aberta", Toast.LENGTH_SHORT);
                                        else
                                            toast = Toast.makeText(activity, "Erro ao tentar abrir a porta", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }catch (Exception e) {
                                        // A failing toast is reported to Crashlytics and does not
                                        // crash the UI thread.
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        // Without a camera, the placeholder takes the video's place, the fullscreen control is
        // hidden, and the door button is anchored 16 dp below the placeholder.
        if (mode == SEM_CAMERA) {
            ConstraintLayout placeHolerLayout = view.findViewById(R.id.constraintLayout5);
            placeHolerLayout.setVisibility(View.VISIBLE);
            View sv = view.findViewById(R.id.surfaceView2);
            sv.setVisibility(View.GONE);
            fullscreenButton.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
            constraintSet.connect(portaButton.getId(), ConstraintSet.TOP, placeHolerLayout.getId(), ConstraintSet.BOTTOM, dpToPx(16));
            constraintSet.applyTo(contentLayout);
        }

        historicoList = view.findViewById(R.id.historicoList);
        historicoList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EventoHistoricoAdapter(historico, getContext());
        historicoList.setAdapter(adapter);
        // Called when the list reaches its end; the page fetch runs on its own thread because it
        // blocks on voipListener.
        historicoList.setOnEndReached(new CustomRecyclerView.EndReachedListener() {
            @Override
            public void onEndReached() {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Needs at least two rows. The last row is the marker that a page
                        // replaces, and the one before it is the oldest loaded event, whose id is
                        // sent to ask for older ones.
                        if (adapter.getEventos().size() > 1) {

                            final EventoPortaDesc evento = adapter.getEventos().get(adapter.getEventos().size() - 2);

                            // A last row with code -2222 stops paging: no request is made, and no
                            // marker is appended after such a row below.
                            if (adapter.getEventos().get(adapter.getEventos().size() - 1).getCodEvento() != -2222 && loadingMore.compareAndSet(false, true)) {
                                final Activity activity = getActivity();

                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }

                                Trace.d("Interface", "Carregando mais eventos...");

                                boolean fetchMore = true;

                                while(fetchMore && running) {

                                    // Blocking call. A null result means a retry, while any
                                    // non-null result, even an empty one, is applied once and ends
                                    // the loop.
                                    final ArrayList<EventoPortaDesc> novos = MainActivity.voipListener.getEventosPortasAntigos(Long.toString(porta.getId()), evento.getId());

                                    if (activity != null) {
                                        if (novos != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Taken here, with the list as the view knows it, so the
                                                    // notifications below cover exactly the replaced marker and
                                                    // the appended rows.
                                                    final int sizeBefore = adapter.getEventos().size();
                                                    // Example: 9 events plus a marker (10 rows) and 5
                                                    // older events. The marker is removed, leaving 9
                                                    // rows; the 5 are added, making 14, and a new marker
                                                    // makes 15. Row 9 is redrawn and 5 rows are inserted
                                                    // from index 10.
                                                    adapter.getEventos().remove(adapter.getEventos().size() - 1);
                                                    adapter.getEventos().addAll(novos);

                                                    if (adapter.getEventos().get(adapter.getEventos().size() - 1).getCodEvento() != -2222) {
                                                        adapter.getEventos().add(new EventoPortaDesc(true));
                                                    }

                                                    adapter.notifyItemChanged(sizeBefore - 1);
                                                    adapter.notifyItemRangeInserted(sizeBefore, adapter.getEventos().size() - sizeBefore);
                                                }
                                            });

                                            fetchMore = false;
                                        } else {
                                            // Waits five seconds before asking again.
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            // Keeps retrying only while the list is still at its end
                                            if (historicoList.canScrollVertically(1))
                                                fetchMore = false;
                                        }
                                    }
                                    else {
                                        // With no activity the fetch gives up without touching the
                                        // list.
                                        fetchMore = false;
                                    }
                                }

                                // Cleared on every way out of the loop, so a later end-reached
                                // callback can fetch again.
                                loadingMore.set(false);
                            }
                        }
                    }
                }).start();
            }
        });

        historicoList.setOnTopReached(new CustomRecyclerView.TopReachedListener() {
            @Override
            public void onTopReached() {
                // Back at the top of the history, the video and door panel reappear.
                contentLayout.setVisibility(View.VISIBLE);
            }
        });

        historicoList.setOnLeaveTop(new CustomRecyclerView.LeaveTopListener() {
            @Override
            public void onLeaveTop() {
                // Scrolling away from the top hides the panel, so the history gets the whole
                // screen.
                contentLayout.setVisibility(View.GONE);
            }
        });

        emptyText = view.findViewById(R.id.historicoPortaVazioText);

        // Starting state only; updateEvents swaps the views later when events first arrive.
        if (historico.isEmpty()) {
            historicoList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            historicoList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        ConstraintLayout placeHolerLayout = view.findViewById(R.id.constraintLayout5);
        historicoLayout = view.findViewById(R.id.portaDetalhesHistoricoLayout);

        ViewGroup.LayoutParams circleParams = historicoLayout.getLayoutParams();

        return view;
    }

    /**
     * running is cleared on the UI thread at once. Releasing the players goes to a worker thread
     * because it waits on the players lock for any search pass in progress.
     */
    @Override
    public void onPause() {
        super.onPause();

        running = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
            // Cleared before taking the lock, so the search loop exits at its next check instead
            // of starting another pass.
            searching = false;
            synchronized (players) {
                try {
                    // The chosen player's views are detached before it is stopped and released,
                    // and the field is cleared so setVideoSize stops using it.
                    if (activePlayer != null) {
                        IVLCVout vOut = activePlayer.getVLCVout();
                        vOut.detachViews();
                        activePlayer.stop();
                        activePlayer.release();
                        activePlayer = null;
                    }
                    for (MediaPlayer player : players) {
                        if (!player.isReleased()) {
                            player.stop();
                            player.release();
                        }
                    }
                    // LibVLC instances are released only after all of their players.
                    for (LibVLC l : libVLCs) {
                        l.release();
                    }
                    // libVLCs is emptied, but players keeps its released entries until
                    // startCameraStreams replaces the list.
                    libVLCs.clear();
                }
                catch (IllegalStateException e) {
                    Trace.e("VLC", e.getMessage(), e);
                }
                catch (Exception e) {
                    Trace.e("VLC", e.getMessage(), e);
                }
            }
            }
        }).start();

        // Wakes the polling thread from its sleep so it ends without waiting out the five seconds.
        if (updateThread != null)
            updateThread.interrupt();
    }

    /**
     * Each resume starts a new polling thread. In camera mode with a view present, it also starts
     * a new stream search on a worker thread, keeping the camera lookup and player setup off the
     * UI thread.
     */
    @Override
    public void onResume() {
        super.onResume();

        running = true;

        startUpdateThread();

        if (mode == COM_CAMERA) {
            if (getView() != null) {
                new Thread() {
                    @Override
                    public void run() {
                        startCameraStreams(porta.getCamera().intValue());
                    }
                }.start();
            }
        }
    }

    /**
     * Camera mode only: asks voipListener to stop the stream and leaves fullscreen, so the toolbar
     * and the portrait lock are back when the screen returns.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mode == COM_CAMERA) {
            MainActivity.voipListener.paraStream();
            exitFullscreen();
        }
    }
}
