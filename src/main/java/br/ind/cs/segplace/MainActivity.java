/*
 * Hosts the app's screens as fragments in the mainView container and drives navigation, calls and
 * alerts through the bound ListenerVoIP service. When the service connects, onServiceConnected
 * opens an incoming-call screen, the main menu or login. openMainMenu loads every list on a worker
 * thread, retrying after three-second pauses until all arrive, and setupMainScreen then builds the
 * menu and applies any pending route. Section screens go through openX methods that push a loading
 * fragment and start a load thread whose UI tasks call the list and detail openers. The flags
 * navigating, inCall and resumed and the field pendingDestination are shared between the UI thread
 * and worker threads. The static voipListener and audioManager are null until the first bind.
 */
package br.ind.cs.segplace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.evvonia.seekatvoipclient.ExceptionSistemaNaoPronto;
import br.com.evvonia.seekatvoipclient.InterfaceAtividade;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.alarme.Alarme;
import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeDesc;
import br.com.evvonia.seekatvoipclient.ambiente.Ambiente;
import br.com.evvonia.seekatvoipclient.config.Categoria;
import br.com.evvonia.seekatvoipclient.config.Notificacao;
import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaDesc;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.fragment.LoadingFragment;
import br.ind.cs.segplace.fragment.LoginFragment;
import br.ind.cs.segplace.fragment.MainMenuFragment;
import br.ind.cs.segplace.alarmdetail.AlarmDetailFragment;
import br.ind.cs.segplace.call.CallRootFragment;
import br.ind.cs.segplace.camera.CameraFullScreenFragment;
import br.ind.cs.segplace.camera.CameraListFragment;
import br.ind.cs.segplace.interfone.InterfoneListFragment;
import br.ind.cs.segplace.porta.PortaDetalhesFragment;
import br.ind.cs.segplace.porta.PortaListFragment;
import br.ind.cs.segplace.telas.ambiente.AmbienteFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * These InterfaceAtividade overrides post their UI work through runOnUiThread, so the calls may
 * come from any thread.
 */
public class MainActivity extends InterfaceAtividade {
    /**
     * Level for the proximity wake lock built in onCreate. onCreate overwrites it with the
     * PowerManager constant read by reflection, and this initial value stays only if that lookup
     * throws.
     */
    private int wakeLockLevel = 32;

    /**
     * The one answer-timeout thread, shared across instances. startCallTimeout starts a thread
     * only while this is null, and cancelCallTimeout interrupts it and sets it back to null.
     */
    public static Thread callTimeoutThread = null;

    /**
     * Created in onCreate and not acquired here; endCall releases it when it is held.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Set in onServiceConnected from the binder; most methods here dereference it directly, so
     * they expect the service to be bound.
     */
    public static ListenerVoIP voipListener;
    /**
     * Taken from the service's application context on connect. The audio helpers below do nothing
     * and return false while it is null.
     */
    public static AudioManager audioManager;
    /**
     * Set by openCallScreen and recebendoChamada and cleared by endCall and destinoFinalizou. The
     * list, detail and call openers do nothing while it is true.
     */
    public static boolean inCall = false;
    /**
     * Set on first start on API 23 and up when the package is not exempt from battery
     * optimizations; nothing in this class clears it.
     */
    public static boolean batteryWarningNeeded;

    /**
     * Maps each display name in R.array.alertas_array to the raw resource name of its sound. It is
     * filled in onCreate and used to build channel sound URIs.
     */
    public static Map<String, String> alertSoundNames = new HashMap<>();


    /**
     * Route taken from an intent whose estado extra is rotear. processPendingRouting uses it in
     * two passes, and the list openers read its device id once each.
     */
    private RouteParams routing;

    //Recursos de controle
    Timer sessionTimer;
    /**
     * Tracks the binding so onStart binds only once and onDestroy unbinds only when bound.
     */
    boolean serviceBound = false;
    /**
     * True between onResume and onPause. Load threads show their toasts only while it is true, and
     * the session timer tasks act only while it is true.
     */
    boolean resumed = false;
    /**
     * True from the start of a navigation until its data arrives or its retries give up. While it
     * is true, openX methods do not push another loading screen, onBackPressed ignores presses,
     * the back arrow is hidden and openAmbienteScreen refuses to run.
     */
    boolean navigating = false;
    /**
     * Lets onServiceConnected do its start-up routing only on the first bind. It also keeps the
     * first loading screen off the back stack in openMainMenu.
     */
    private boolean firstStart = true;
    /**
     * Set when setupMainScreen had to skip clearing the back stack because the activity was
     * paused; onResume clears the stack and resets this.
     */
    private boolean pendingRefresh = false;

    //Crash de teste
    int crashClickCount = 0;
    /**
     * Time of the previous tap on the toolbar logo, starting at construction.
     * VersionInfoClickListener compares it with the current time to count quick taps in
     * crashClickCount.
     */
    long lastClickTime = System.currentTimeMillis();

    /**
     * These lists are filled by openMainMenu and the section load threads and handed to fragments
     * in Bundles; a null value marks a fetch that failed.
     */
    ArrayList<CameraRTSP> cameras;
    ArrayList<Interfone> interfones;
    ArrayList<Porta> portas;
    /**
     * First entry of alarmes, set by AlarmLoadThread when the list is not empty, and shown with
     * alarmEvents by openAlarmHistory.
     */
    Alarme alarme;
    ArrayList<Alarme> alarmes;
    ArrayList<EventoPortaDesc> portaEvents;
    ArrayList<EventoAlarmeDesc> alarmEvents;
    private ArrayList<Notificacao> notificacoes;

    /**
     * Environment list from the last main-menu load, passed to AmbienteFragment and checked for
     * emptiness in setupMainScreen.
     */
    private ArrayList<Ambiente> ambientes;
    /**
     * Id of the selected environment, read from the service in setupMainScreen and handed to
     * AmbienteFragment.
     */
    private long ambienteSelecionado;

    private ArrayList<Categoria> categorias;
    /**
     * Account id of the incoming call, set by recebendoChamada. endCall and the answer timeout
     * fall back to it, and endCall and destinoFinalizou clear it.
     */
    private String pendingDestination = null;

    /**
     * Bound in onStart while not yet bound and unbound in onDestroy; the callbacks run on the main
     * thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service runs in this process, so the binder is its LocalBinder, which returns
            // the service object itself.
            ListenerVoIP.LocalBinder binder = (ListenerVoIP.LocalBinder) service;
            voipListener = binder.getService();
            voipListener.registraAtividade(MainActivity.this);
            serviceBound = true;
            audioManager = (AudioManager) voipListener.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            // The launching intent's extras tell whether the app was opened for an incoming call
            // (estado ringando) or for a route (estado rotear).
            Intent i = getIntent();
            Bundle b = i.getExtras();

            // Start-up work runs only on the first bind of this activity; later binds only refresh
            // voipListener and audioManager.
            if (firstStart) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!powerManager.isIgnoringBatteryOptimizations(voipListener.getPackageName()))
                        batteryWarningNeeded = true;
                }

                //COMECOU INDO PRA TELA DE CHAMADA
                if(b != null) {
                    String estado = b.getString("estado");

                    if (estado != null) {
                        if (estado.equals("ringando")) {

                            Trace.d("Interface", "Abriu novo e esta recebendo chamada");

                            final String interfoneNumero = b.getString("interfone");
                            final String from = b.getString("from");
                            final String to = b.getString("to");
                            // Clearing firstStart here makes the block below skip the menu and
                            // login, so the call screen is the first screen shown.
                            firstStart = false;
                            // The intercom lookup by number runs off the UI thread;
                            // recebendoChamada posts its own fragment change and is asked to add
                            // it to the back stack.
                            Thread handler = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Interfone interfone=voipListener.getInterfonePorNumero(interfoneNumero);
                                    recebendoChamada(interfone, from, to, true);
                                }
                            });
                            handler.start();
                        }
                    }
                }
            }

            if (firstStart) {

                // The menu opens only when the service is ready and the user is still valid. An
                // expired visitor is logged out, and a service that is not ready goes straight to
                // login.
                if (voipListener.isPronto()) {
                    if (voipListener.isUsuarioValido()) {
                        Trace.d("Interface", "PRONTO! Abrindo tela de principal...");

                        if (b != null) {
                            String estado = b.getString("estado");
                            if (estado != null) {
                                if (estado.equals("rotear")) {
                                    // The route is stored now and applied by setupMainScreen once
                                    // the menu data has loaded.
                                    routing = new RouteParams(b);
                                }
                            }
                        }
                        // firstStart is still true at this point, so openMainMenu keeps this first
                        // loading screen off the back stack.
                        openMainMenu(false);
                    } else {
                        Trace.d("Interface", "PRONTO! Visitante Expirado...");
                        voipListener.logout();
                        abrirTelaLogin();
                    }
                } else {
                    Trace.d("Interface", "NÃO ESTA PRONTO! Abrindo tela de login...");
                    abrirTelaLogin();
                }
                firstStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; voipListener and audioManager keep their last values.
            serviceBound = false;
        }

    };





    /**
     * Starts a 60-second wait for the call to be answered. When the wait runs out, the call for
     * the activity's pendingDestination is ended and the main menu reopened from this worker
     * thread. The method does nothing while a timer thread already exists. An interrupt from
     * cancelCallTimeout ends the wait with only a log line.
     */
    public static void startCallTimeout(MainActivity activity) {
        if (callTimeoutThread == null) {
            callTimeoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(60000);
                        if (activity != null) {
                            activity.endCall(activity.pendingDestination, null);
                            activity.openMainMenu(false);
                        }
                    } catch (InterruptedException e) {
                        Trace.d("interface", "Para timer de espera por atendimento");
                    } catch (Exception e) {
                        Trace.e("Interface", "ERRO", e);
                    }
                }
            });
            callTimeoutThread.start();
        }
    }

    /**
     * Does nothing when no timer thread exists.
     */
    public static void cancelCallTimeout() {
        if (callTimeoutThread != null) {
            callTimeoutThread.interrupt();
            callTimeoutThread = null;
        }
    }

    /**
     * Applies routing in two passes. If an environment id is set, it resets the id to -1, selects
     * that environment and reopens the main menu, whose setupMainScreen calls back here. The
     * second pass finds -1, marks the route as used and opens the requested section with three
     * attempts. For example, a route for environment 7 with screen CAMERA first calls
     * routeDevice(7) and, after the menu reloads, openCameras(3).
     */
    private void processPendingRouting() {
        if (routing != null && routing.isValid()) {
            long ambienteID=routing.getAmbienteId();
            if(ambienteID != -1){
                routing.setAmbienteId(-1);
                routeDevice(ambienteID);
                return;
            } else {
                routing.setValid(false);
            }
            switch (routing.getScreen()) {
                case ALARME:
                    openAlarmes(3);
                    break;
                case CAMERA:
                    openCameras(3);
                    break;
                case INTERFONE:
                    openInterfones(3);
                    break;
                case CONTROLE_DE_ACESSO:
                    openPortas(3);
                    break;
                case AMBIENTE:
                    openAmbienteScreen();
                    break;
            }
        }
    }


    /**
     * Turns the screen on and lets the activity show over the lock screen, using both the window
     * flags and the API 27 methods. Any exception is sent to Crashlytics instead of being thrown.
     */
    public static void wakeAndShowOverLock(Activity activity) {
        try {
            acquireWakeupLock(activity);
            addWindowFlags(activity);
            enableShowWhenLocked(activity);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reverses the window flags and lock-screen settings of wakeAndShowOverLock. The wake lock is
     * not released here; its five-second timeout ends it.
     */
    public static void releaseOverLock(Activity activity) {
        try {
            clearWindowFlags(activity);
            disableShowWhenLocked(activity);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * On API 27 and up the activity methods are used as well; a NoSuchMethodError is logged
     * instead of crashing.
     */
    private static void enableShowWhenLocked(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                activity.setTurnScreenOn(true);
                activity.setShowWhenLocked(true);
            } catch (NoSuchMethodError e) {
                Trace.e("Interface", "Enable setTurnScreenOn and setShowWhenLocked is not present on device!");
            }
        }
    }

    private static void disableShowWhenLocked(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                activity.setTurnScreenOn(false);
                activity.setShowWhenLocked(false);
            } catch (NoSuchMethodError e) {
                Trace.e("Interface", "Enable setTurnScreenOn and setShowWhenLocked is not present on device!");
            }
        }
    }

    private static void addWindowFlags(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private static void clearWindowFlags(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The five-second timeout
     * releases it, so no reference is kept for a later release.
     */
    private static void acquireWakeupLock(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.FULL_WAKE_LOCK,
                    "vigilar:wakeup"
            );
            wl.acquire(5000);
        }
    }


    /**
     * Creates a new high-importance channel for a category on API 26 and up. The per-category
     * counter in the ServerCS preferences is incremented, and the channel id becomes the category
     * id, an underscore and the counter. A fresh id is needed because a channel's sound cannot be
     * changed once it has been created. For example, category 4 with a stored counter of 2 gets
     * channel 4_3, and 3 is saved.
     */
    public void createAlertChannel(Categoria categoria, Notificacao notificacao) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "ServerCS", Context.MODE_PRIVATE);

            int numero = prefs.getInt("notificacao_categoria_" + categoria.getId(), 0);
            numero++;
            System.out.println("aaaabbbbcccc-" + categoria.getId() + "_" + numero);
            prefs.edit().putInt("notificacao_categoria_" + categoria.getId(), numero).apply();
            // getAudio is 1-based: 1 picks the first entry of alertas_array, and a value outside 1
            // to the array length throws ArrayIndexOutOfBoundsException.
            String nomeAlerta = getResources().getStringArray(R.array.alertas_array)[notificacao.getAudio()-1];
            String nomeAsset = MainActivity.alertSoundNames.get(nomeAlerta);
            // The URI names the raw resource by numeric id; getIdentifier returns 0 when no raw
            // resource has that name.
            Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + getResources().getIdentifier(nomeAsset, "raw", getPackageName()));

            System.out.println("AAAaAAAAAAAAAAAAAAAAandroid.resource://" + getApplicationContext().getPackageName() + "/" + getResources().getIdentifier(nomeAsset, "raw", getPackageName()));

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            String nome = categoria.getDescricao();

            NotificationChannel channel = new NotificationChannel(categoria.getId()+"_"+numero, nome, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(soundUri, audioAttributes);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Deletes the channel named by the category's current counter. It has to run before
     * createAlertChannel increments the counter, as updateNotificationChannel does. With no stored
     * counter, the id ends in _0.
     */
    public void deleteNotificationChannel(Categoria categoria){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            System.out.println("deletando canal");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "ServerCS", Context.MODE_PRIVATE);

            int numero = prefs.getInt("notificacao_categoria_" + categoria.getId(), 0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(categoria.getId()+"_"+numero);
        }
    }


    /**
     * Tears down call state. Audio returns to normal mode with the mic unmuted and the speaker
     * off, the lock-screen window state is released on the UI thread and streaming stops. Only if
     * inCall is still true is the service asked, on a worker thread, to end the call. The wake
     * lock is released if held, and inCall and pendingDestination are cleared last.
     */
    public void endCall(final String accountId, final Interfone interfone) {
        Trace.d("Interface", "Usuário finalizou");
        cancelCallTimeout();
        if(audioManager!=null) {
            Trace.d("Interface", "Usuário finalizou " + audioManager.getMode());
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        setMicrophoneMuted(false);
        setSpeakerphone(false);
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    releaseOverLock(activity);
                }
            }
        });
        voipListener.paraStream();

        if (inCall) {
            new Thread() {
                public void run() {
                    try {
                        // The given account and intercom are used unless both are null while
                        // pendingDestination is set; in that case the worker passes
                        // pendingDestination.
                        if (accountId != null || interfone != null || pendingDestination == null) {
                            voipListener.finalizaChamadaConta(accountId, interfone);
                        } else {
                            voipListener.finalizaChamadaConta(pendingDestination, interfone);
                        }
                    } catch (Exception e) {
                        Trace.e("Interface", "ERRO", e);
                    }
                }
            }.start();
        }
        if(wakeLock.isHeld()){
            wakeLock.release();
        }
        inCall = false;
        pendingDestination = null;

    }

    /**
     * Returns the proximity lock created in onCreate; it is not acquired at that point.
     */
    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    /**
     * The loading screen is pushed only when no navigation is running. A retry arrives with
     * navigating still true and reuses the loading screen already shown. A new load thread starts
     * on every call, first attempt or retry.
     */
    public void openAmbientes(int retries) {
        if (!navigating) {
            navigating = true;
            LoadingFragment loadingFragment = new LoadingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, loadingFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
        AmbienteLoadThread ambienteLoadThread = new AmbienteLoadThread(this, retries);
        ambienteLoadThread.start();
    }

    /**
     * Same pattern as openAmbientes: one loading screen per navigation, and a fresh
     * AlarmLoadThread carrying the attempts left.
     */
    public void openAlarmes(int retries) {
        if (!navigating) {
            navigating = true;
            LoadingFragment loadingFragment = new LoadingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, loadingFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
        AlarmLoadThread alarmLoadThread = new AlarmLoadThread(this, retries);
        alarmLoadThread.start();
    }


    /**
     * Same pattern as openAmbientes, starting a CameraLoadThread with the attempts left.
     */
    public void openCameras(int retries) {
        if (!navigating) {
            navigating = true;
            LoadingFragment loadingFragment = new LoadingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, loadingFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
        CameraLoadThread cameraLoadThread = new CameraLoadThread(this, retries);
        cameraLoadThread.start();
    }

    /**
     * Same pattern as openAmbientes, starting a PortaLoadThread with the attempts left.
     */
    public void openPortas(int retries) {
        if (!navigating) {
            navigating = true;
            LoadingFragment loadingFragment = new LoadingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, loadingFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
        PortaLoadThread portaLoadThread = new PortaLoadThread(this, retries);
        portaLoadThread.start();
    }

    /**
     * Shows the alarm detail screen with alarme and alarmEvents as AlarmLoadThread left them; it
     * does nothing during a call. A pending route's device id is passed once and then reset to -1.
     * The evitarVoltar tag makes one back press remove this screen and the loading screen beneath
     * it.
     */
    public void openAlarmHistory() {
        if (!inCall) {
            Bundle b = new Bundle();
            b.putParcelable("alarme", alarme);
            b.putParcelableArrayList("historico", alarmEvents);

            if (routing != null) {
                b.putLong("roteamentoDispositivoID", routing.getDispositivoId());
                routing.setDispositivoId(-1);
            }

            Fragment alarmFragment = new AlarmDetailFragment();
            alarmFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, alarmFragment);
            ft.addToBackStack("evitarVoltar");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Outside external-camera mode it follows the openAmbientes pattern with an
     * InterfoneLoadThread. In that mode nothing is loaded and navigating is left untouched.
     * Instead, the launch intent of an external camera app is started, or a toast is shown when
     * that app is not installed.
     */
    public void openInterfones(int retries) {
        if (!voipListener.isModoCameraExterna()) {
            if (!navigating) {
                navigating = true;
                LoadingFragment loadingFragment = new LoadingFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mainView, loadingFragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
            InterfoneLoadThread interfoneLoadThread = new InterfoneLoadThread(this, retries);
            interfoneLoadThread.start();
        }
        if (voipListener.isModoCameraExterna()) {
            // A  explicit intent to open the Hik-Connect app
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.hikvision.hikconnect");

            if (intent != null) {
                intent.putExtra(Intent.EXTRA_TEXT, "GIT Cameras");
                startActivity(intent);
            } else {
                // Hik-Connect app not installed on the device
                Toast.makeText(this, "Não é possível abrir o Hik-Connect. Verifique se o aplicativo está instalado", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cancels the visitor session timer and clears the whole back stack. It then shows
     * LoginFragment, given the service IP under the key usuario, with the toolbar hidden. If
     * clearing the stack throws, the error is reported and the task is finished.
     */
    @Override
    public void abrirTelaLogin() {
        Trace.d("LOGOUT", "abrirTelaLogin");
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }

        Bundle b = new Bundle();
        b.putString("usuario", voipListener.getIP());

        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() != 0) {
            try {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Trace.e("Interface", "ERRO", e);
                finishAndRemoveTask();
            }
        }

        Fragment loginFragment = new LoginFragment();
        loginFragment.setArguments(b);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mainView, loginFragment);
        ft.commitAllowingStateLoss();
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    /**
     * Shows the call-state text as a toast, posted to the UI thread so any thread can call this.
     */
    @Override
    public void atualizaEstadoChamada(final String estado) {
        Trace.d("UPDATE_STATE", estado);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, estado, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Trace.e("Interface", "ERRO", e);
        }
    }

    /**
     * Returns without doing anything while navigating, during a call, or when AmbienteFragment is
     * already in mainView, so repeated routes do not stack copies.
     */
    public void openAmbienteScreen() {
        FragmentManager fm = getSupportFragmentManager();

        if (navigating ||
                fm.findFragmentById(R.id.mainView) instanceof AmbienteFragment ||
                inCall)
            return;
        Bundle b = new Bundle();
        b.putParcelableArrayList("ambientes", ambientes);
        b.putLong("ambienteSelecionado", ambienteSelecionado);
        Fragment ambienteFragment = new AmbienteFragment();
        ambienteFragment.setArguments(b);
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.mainView, ambienteFragment);
        ft.commitAllowingStateLoss();
    }


    /**
     * refresh is true on a retry: the loading screen is already in place and is not pushed again.
     */
    public void openMainMenu(boolean refresh) {
        Trace.d("Interface", "irMenuPrincipal()");

        // Set every time. It stays true across retries and is cleared only after a full load
        // succeeds.
        navigating = true;

        if (!refresh) {
            LoadingFragment loadingFragment = new LoadingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, loadingFragment);
            // On the first start the loading screen is kept off the back stack, so setupMainScreen
            // finds an empty stack and replaces it directly.
            if (!firstStart) {
                ft.addToBackStack(null);
            }
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Trace.e("Interface", "ERRO", e);
            }
        }

        // A not-ready system is only logged and leaves the fields as they were. Any other
        // exception sets the five checked lists to null. Notifications and categories are not part
        // of the null check below.
        new Thread() {
            public void run() {
                try {

                    alarmes = voipListener.getAlarmesAmbiente();
                    cameras = voipListener.getCamerasAmbiente();
                    interfones = voipListener.getInterfonesAmbiente(false);
                    portas = voipListener.getPortasAmbiente();

                    ambientes = voipListener.getAmbientes();


                    notificacoes = voipListener.getNotificacoes();
                    categorias = voipListener.getCategorias();


                } catch (ExceptionSistemaNaoPronto e) {
                    Trace.e("Interface", "ERRO", e);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Trace.e("Interface", "ERRO", e);
                    alarmes = null;
                    cameras = null;
                    interfones = null;
                    portas = null;
                    ambientes = null;

                }
                // Any null list counts as a lost connection: a toast while resumed, a three-second
                // pause, then openMainMenu(true) on the UI thread. There is no attempt limit here,
                // so this repeats until the fetch succeeds.
                if (alarmes == null || portas == null || cameras == null || interfones == null || ambientes == null) {
                    FirebaseCrashlytics.getInstance().log("-alarme:" + alarme + " -portas:" + portas + " -cameras:" + cameras + " -interfones:" + interfones + " -ambientes:" + ambientes);
                    Trace.e("Interface", "Problema ao iniciar menu principal. Algo retornou null.");

                    if (resumed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "Conexão com o servidor perdida, tentando novamente...", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        Trace.e("Interface", "ERRO", e);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openMainMenu(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Channels are synced before the menu is built, and setupMainScreen
                            // reads the lists this thread just stored.
                            syncNotificationChannels(categorias, notificacoes);
                            setupMainScreen();
                        }
                    });
                    navigating = false;
                }
            }
        }.start();
    }

    /**
     * Full-screen view of one camera, pushed without a tag so back returns to the list; it does
     * nothing during a call.
     */
    public void openCamera(CameraRTSP camera) {
        if (!inCall) {
            Bundle b = new Bundle();
            b.putParcelable("camera", camera);

            Fragment cameraFragment = new CameraFullScreenFragment();
            cameraFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, cameraFragment);
            ft.addToBackStack(null);
            try {
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Trace.e("Interface", "ERRO", e);
            }
        }
    }

    /**
     * Same loading-screen pattern as openAmbientes. It passes the door to PortaEventLoadThread so
     * retries and the detail screen reuse it.
     */
    public void loadPortaEvents(Porta porta, int retries) {
        if (!navigating) {
            navigating = true;
            LoadingFragment loadingFragment = new LoadingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, loadingFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
        PortaEventLoadThread portaEventLoadThread = new PortaEventLoadThread(this, porta, retries);
        portaEventLoadThread.start();
    }

    /**
     * Unlike the other list openers this one does not check inCall. The route's device id is
     * passed once and then reset to -1.
     */
    public void openCameraList() {
        Bundle b = new Bundle();

        b.putParcelableArrayList("cameras", cameras);
        if (routing != null) {
            b.putLong("roteamentoDispositivoID", routing.getDispositivoId());
            routing.setDispositivoId(-1);
        }

        Fragment cameraFragment = new CameraListFragment();
        cameraFragment.setArguments(b);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainView, cameraFragment);
        ft.addToBackStack("evitarVoltar");
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the error-report dialog. Null builder listeners plus button listeners set in onShow
     * keep the dialog open after a press, so it stays up while the report is sent. The progress
     * bar serves as a busy flag: both buttons ignore presses while it is visible.
     */
    public void showErrorReportDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View v = getLayoutInflater().inflate(R.layout.dialog_reportar_erro, null);

        final ProgressBar progressBar = v.findViewById(R.id.progressBarErroReport);
        final LinearLayout ll = v.findViewById(R.id.descricaoErroLinearLayout);
        final EditText et = v.findViewById(R.id.descricaoErro);
        final TextInputLayout tilDescricao = v.findViewById(R.id.deacricaoErroLayout);

        builder.setView(v).setTitle("Reportar Erro");
        builder.setPositiveButton("Enviar", null);
        builder.setNeutralButton("Cancelar", null);


        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    // Called from the sending thread. The toast is posted to the UI thread and
                    // shows the success text for a null result or the returned message otherwise.
                    private void finishReport(final String error) {
                        dialog.setCancelable(true);
                        if (error == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Report enviado com sucesso. Obrigado.", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        dialog.dismiss();
                    }


                    @Override
                    public void onClick(View view) {
                        final String description = et.getText().toString().trim();

                        if (progressBar.getVisibility() == View.GONE) {
                            tilDescricao.setError("");

                            // A blank description, trimmed to length 0, only shows the
                            // required-field error and sends nothing.
                            if (description.length() > 0) {
                                // Locks the dialog: it cannot be cancelled and the input is hidden
                                // behind the progress bar until finishReport runs.
                                dialog.setCancelable(false);
                                progressBar.setVisibility(View.VISIBLE);
                                ll.setVisibility(View.INVISIBLE);

                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sent on a worker thread; finishReport treats null as
                                        // success and any other value as the message to show.
                                        String error = voipListener.enviaRelatorioErro(description);
                                        finishReport(error);
                                    }
                                });
                                t.start();
                            } else {
                                tilDescricao.setError("Campo obrigatório");
                            }
                        }
                    }
                });
                Button cancel = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (progressBar.getVisibility() == View.GONE) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Runs destinoFinalizou first, which blocks the calling thread for three seconds, then shows
     * the reason in a dialog on the UI thread.
     */
    @Override
    public void derrubouTodasAsChamadas(final String motivo) {
        try {
            destinoFinalizou(null);
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(motivo);
                    builder.setTitle("Erro durante a chamada")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                }
            });
        } catch (Exception e) {
            Trace.e("Interface", "ERRO", e);
        }
    }

    /**
     * Handles the other side ending the call. It clears the call flags, waits three seconds on the
     * calling thread and reopens the main menu. Because inCall is already false when endCall runs,
     * endCall only resets audio, window and wake-lock state and does not ask the service to end
     * the call.
     */
    @Override
    public void destinoFinalizou(final Interfone interfone) {
        Trace.d("Interface", "Destino Finalizou");
        inCall = false;
        pendingDestination = null;

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Trace.e("Interface", "ERRO", e);
        }

        // A new incoming call during the three-second wait sets inCall again, and the menu is then
        // not opened.
        if (!inCall) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openMainMenu(false);
                }
            });
        }
        try {
            endCall(null, interfone);
        } catch (Exception e) {
            Trace.e("Interface", "ERRO", e);
        }
    }

    public void openPortaList() {
        if (!inCall) {
            Bundle b = new Bundle();
            b.putParcelableArrayList("portas", portas);
            if (routing != null) {
                b.putLong("roteamentoDispositivoID", routing.getDispositivoId());
                routing.setDispositivoId(-1);
            }
            Fragment portaFragment = new PortaListFragment();
            portaFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, portaFragment);
            ft.addToBackStack("evitarVoltar");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Outgoing call screen in mode 1. inCall is set before the fragment is shown, and a second
     * call while one is active is refused with a log line.
     */
    public void openCallScreen(Interfone interfone) {
        Trace.d("Interface", "abrirTelaFazendoChamada");
        if (!inCall) {
            Bundle b = new Bundle();
            inCall = true;
            b.putInt("modo", 1);
            b.putParcelable("interfone", interfone);
            b.putString("idConta", interfone.getContaAssociada());
            b.putInt("idInterfone", interfone.getId());

            Fragment chamadaFragment = new CallRootFragment();
            chamadaFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, chamadaFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } else {
            Trace.e("Interface", "Tentou abrir tela de chamada durante outra em andamento");
        }
    }

    /**
     * Deletes the category's current channel and, for alarm notifications only, creates its
     * replacement under the next counter. A category whose notification is not an alarm ends up
     * with no channel.
     */
    public void updateNotificationChannel(Categoria categoria, Notificacao notificacao) {
        deleteNotificationChannel(categoria);
        if (notificacao.isAlarma())
            createAlertChannel(categoria,notificacao); // criando automaticamente
    }

    /**
     * Same as the other list openers: it does nothing during a call and passes the route's device
     * id once.
     */
    public void openInterfoneList() {
        if (!inCall) {
            Bundle b = new Bundle();
            b.putParcelableArrayList("interfones", interfones);

            if (routing != null) {
                b.putLong("roteamentoDispositivoID", routing.getDispositivoId());
                routing.setDispositivoId(-1);
            }

            Fragment interfoneFragment = new InterfoneListFragment();
            interfoneFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, interfoneFragment);
            ft.addToBackStack("evitarVoltar");
            ft.commitAllowingStateLoss();
        }
    }





    /**
     * Builds the main menu on the UI thread after openMainMenu has fetched all lists. It starts
     * the visitor session timer, requests permissions and, on API 29 and up, offers the
     * overlay-permission settings. It then sets the environment name in the toolbar and hides the
     * keyboard. When no call is active, it resets leftover call state, shows the menu and applies
     * a pending route.
     */
    public void setupMainScreen() {
        scheduleSessionExpiry();


        final FragmentManager fm = getSupportFragmentManager();

        String mensagem;

        // The wording mentions calls only when SIP registration is active.
        if (voipListener.isSipRegistrado()){
            mensagem = "Para receber chamadas, eventos de disparos de alarmes, violações de portas e outros avisos importantes, você precisar conceder uma autorização especial para este aplicativo. Deseja autorizar agora? ";
        }else {
            mensagem = "Para receber eventos de disparos de alarmes, violações de portas e outros avisos importantes, você precisar conceder uma autorização especial para este aplicativo. Deseja autorizar agora? ";

        }

        // Solicitar permissões do aplicativo
        voipListener.pedePermissoes();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(this)) {
                // Exibir o AlertDialog solicitando permissão
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mensagem);
                builder.setTitle("Permissão necessária")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + voipListener.getPackageName()));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Agora não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }



        //Atualiza toolbar
        TextView ambienteTextView = findViewById(R.id.ambienteToolbarTextView);


        // ambientes is not null here because openMainMenu calls this only after its null check.
        // The name comes from a fresh getAmbientes list and is left unchanged if no id matches.
        if(ambientes.isEmpty()){
            ambienteTextView.setText("");
        } else {
            ambienteSelecionado = voipListener.getAmbienteSelecionado();
            for (Ambiente ambiente : voipListener.getAmbientes()) {
                if(ambienteSelecionado==ambiente.getId()) {
                    ambienteTextView.setText(ambiente.getNome());
                }
            }
        }

        // Esconde o teclado
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = findViewById(android.R.id.content).getRootView();
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        Bundle b = new Bundle();
        b.putParcelableArrayList("alarmes", alarmes);
        b.putParcelableArrayList("cameras", cameras);
        b.putParcelableArrayList("interfones", interfones);
        b.putParcelableArrayList("portas", portas);

        if (!inCall) {
            try {
                // inCall is false here, so this resets audio and clears pendingDestination without
                // asking the service to end a call.
                endCall(pendingDestination, null);

                Fragment menuFragment = new MainMenuFragment();
                menuFragment.setArguments(b);

                FragmentTransaction ft;
                // With screens on the back stack, the stack is cleared if the activity is resumed;
                // otherwise the clear waits for onResume through pendingRefresh. If a
                // MainMenuFragment is then in mainView, it gets the new lists in place instead of
                // being replaced.
                if (fm.getBackStackEntryCount() != 0) {
                    try {
                        if (resumed) {
                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            pendingRefresh = true;
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Trace.e("Interface", "ERRO", e);
                        finishAndRemoveTask();
                    }
                    Fragment frag = fm.findFragmentById(R.id.mainView);
                    if (frag instanceof MainMenuFragment) {
                        ((MainMenuFragment) frag).setAlarms(alarmes);
                        ((MainMenuFragment) frag).setCameras(cameras);
                        ((MainMenuFragment) frag).setIntercoms(interfones);
                        ((MainMenuFragment) frag).setDoors(portas);
                        ((MainMenuFragment) frag).updateModuleStatus(null);
                    } else {
                        ft = fm.beginTransaction();
                        ft.replace(R.id.mainView, menuFragment);
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    ft = fm.beginTransaction();
                    ft.replace(R.id.mainView, menuFragment);
                    ft.commitAllowingStateLoss();
                }

            } catch (Exception e) {
                Trace.e("Interface", "ERRO", e);
            }

            // Runs after the menu commit. The first route pass calls openMainMenu again, which
            // brings control back here for the second pass.
            processPendingRouting();
        }
    }




    /**
     * Changes the service's selected environment and reloads every list through the main menu.
     */
    public void routeDevice(long ambienteId) {
        voipListener.selecionaAmbiente(ambienteId);
        openMainMenu(false);
    }

    public void openPortaDetail(Porta porta, ArrayList<EventoPortaDesc> eventList) {
        if (!inCall) {
            Bundle b = new Bundle();
            b.putParcelable("porta", porta);
            b.putParcelableArrayList("historico", eventList);

            Fragment portaFragment = new PortaDetalhesFragment();
            portaFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainView, portaFragment);
            ft.addToBackStack("evitarVoltar");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Logs out on the calling thread, typically the session timer's, and opens login on the UI
     * thread.
     */
    public void expireSession() {
        voipListener.logout();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                abrirTelaLogin();
            }
        });
    }

    /**
     * Uses the context of the fragment in mainView for the thirty-second warning dialog.
     */
    public void warnSessionExpiring() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainView);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setMessage("Sua sessão de visitante acabará em 30 segundos.");
                builder.setTitle("Sessão expirando")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        });
    }

    /**
     * Returns false without effect while audioManager is null, and true otherwise.
     */
    public boolean setMicrophoneMuted(boolean on) {
        if(audioManager!=null) {
            audioManager.setMicrophoneMute(on);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without effect while audioManager is null, and true otherwise.
     */
    public boolean setSpeakerphone(boolean on) {
        if(audioManager!=null) {
            audioManager.setSpeakerphoneOn(on);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Visitor sessions last ten minutes from LAST_LOGIN. With more than thirty seconds left, a
     * warning fires thirty seconds before the end and a second timer then expires the session;
     * otherwise expiry is scheduled for the time left. For example, a login 100 s ago gives diff
     * 500000 ms, a warning after 470000 ms and expiry 30000 ms later. A missing LAST_LOGIN reads
     * as 0 and leads to immediate expiry.
     */
    public void scheduleSessionExpiry() {
        // The null check keeps a second call from stacking timers; abrirTelaLogin cancels the
        // timer and resets it to null.
        if (serviceBound && sessionTimer == null) {
            if (voipListener.isModoVisitante()) {
                sessionTimer = new Timer();
                long lastLogin = voipListener.getBase().getLong("LAST_LOGIN", 0L);
                long currentTime = new Date().getTime();

                // Sessão de visitante: 10 minutos a partir do último login
                long sessionLength = 600000L;
                long diff = lastLogin + sessionLength - currentTime;
                System.out.println("Sessão " + diff);

                long warningTime = diff - 30 * 1000;
                if (warningTime > 0) {
                    sessionTimer.schedule(new TimerTask() {
                        public void run() {
                            // A task that fires while paused does nothing and is not scheduled
                            // again.
                            if (resumed) {
                                System.out.println("Sessão Expirando. 30 segundos restantes.");
                                warnSessionExpiring();
                            }
                            sessionTimer = new Timer();
                            sessionTimer.schedule(new TimerTask() {
                                public void run() {
                                    if (resumed) {
                                        System.out.println("Sessão Expirada.");
                                        expireSession();
                                    }
                                }
                            }, 30 * 1000);
                        }
                    }, warningTime);
                } else {
                    // A session already past its end is expired at once rather than given a
                    // negative delay.
                    if (diff < 0) {
                        diff = 0;
                    }
                    sessionTimer.schedule(new TimerTask() {
                        public void run() {
                            if (resumed) {
                                System.out.println("Sessão Expirada.");
                                expireSession();
                            }
                        }
                    }, diff);
                }
            }
        }
    }



    /**
     * For each category, looks up the channel for its current counter and uses only the first
     * notification whose categoria matches the category id. With no channel, one is created if
     * that notification is an alarm. With a channel, an alarm whose configured sound path matches
     * the channel's is left alone, and anything else goes through updateNotificationChannel. For
     * example, if channel 4_3 has a different sound from the configured one, 4_3 is deleted and
     * 4_4 is created.
     */
    public void syncNotificationChannels(ArrayList<Categoria> categorias, ArrayList<Notificacao> notificacoes){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = this.getSystemService(NotificationManager.class);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("ServerCS", Context.MODE_PRIVATE);
            if (categorias != null && notificacoes != null) {
                for (Categoria cat : categorias) {

                    int numero = prefs.getInt("notificacao_categoria_" + cat.getId(), 0);
                    NotificationChannel canal = manager.getNotificationChannel(cat.getId() + "_" + numero);
                    System.out.println("aaaabbbb-" + cat.getId() + "_" + numero);

                    if (canal == null || notificacoes == null) {
                        for (int j = 0; j < notificacoes.size(); j++) {
                            if (notificacoes.get(j).getCategoria() == cat.getId()) {
                                if (notificacoes.get(j).isAlarma())
                                    createAlertChannel(cat, notificacoes.get(j));

                                break;
                            }
                        }

                        continue;
                    }
                    for (int j = 0; j < notificacoes.size(); j++) {
                        if (notificacoes.get(j).getCategoria() == cat.getId()) {
                            String nomeAlerta = getResources().getStringArray(R.array.alertas_array)[notificacoes.get(j).getAudio() - 1];
                            String nomeAsset = MainActivity.alertSoundNames.get(nomeAlerta);
                            Uri uriAsset = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + getResources().getIdentifier(nomeAsset, "raw", getPackageName()));
                            System.out.println("AAAaAAAABBBBBBBandroid.resource://" + getApplicationContext().getPackageName() + "/" + getResources().getIdentifier(nomeAsset, "raw", getPackageName()));

                            // Canal já está com o som correto
                            if (canal.getSound().getPath().equals(uriAsset.getPath()) && notificacoes.get(j).isAlarma()) {
                                break;
                            }
                            System.out.println("AAA " + canal.getSound().getPath() + " BBB " + uriAsset.getPath());
                            updateNotificationChannel(cat, notificacoes.get(j));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips the mute state and returns the new one; returns false while audioManager is null.
     */
    public boolean toggleMicrophone() {
        if(audioManager!=null) {
            boolean novo = !audioManager.isMicrophoneMute();
            audioManager.setMicrophoneMute(novo);
            Trace.d("Interface", "mute" + audioManager.isMicrophoneMute());
            return novo;
        } else {
            return false;
        }
    }


    /**
     * Ignored while navigating. An evitarVoltar entry on top is popped first, so with the normal
     * pop below, one press removes a list or detail screen and the loading screen under it. On the
     * call screen, back first leaves fullscreen and asks for confirmation before ending an active
     * call. With an empty stack the task moves to the background instead of finishing.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Read before the evitarVoltar pop, so the checks below see the screen that was showing
        // when back was pressed.
        final Fragment fragment = fm.findFragmentById(R.id.mainView);

        if (navigating) {
            return;
        }

        if (fm.getBackStackEntryCount() > 0) {
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (tag != null && tag.equals("evitarVoltar")) {
                fm.popBackStackImmediate();
            }
        }

        if (fragment instanceof CallRootFragment) {
            Trace.d("Interface", "On back pressed - instanceof ChamadaRootFragment");

            CallRootFragment chamadaRootFragment = (CallRootFragment) fragment;
            if (chamadaRootFragment.isFullscreen()) {
                chamadaRootFragment.exitFullscreen();
            } else {
                if (inCall) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Esta ação finalizará a chamada. Tem certeza?").setTitle("Finalizar");
                    builder.setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // super.onBackPressed pops the call screen, and endCall then ends the
                            // call with the fragment's account and intercom.
                            MainActivity.super.onBackPressed();
                            endCall(((CallRootFragment) fragment).getAccountId(), ((CallRootFragment) fragment).getInterfone());
                        }
                    });
                    builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    super.onBackPressed();
                    endCall(chamadaRootFragment.getAccountId(), chamadaRootFragment.getInterfone());
                }
            }
        } else if (fm.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // Sem telas na pilha: envia o aplicativo para segundo plano
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("Interface", "MainActivity - onCreate");

        setTheme(R.style.CSTheme);
        super.onCreate(savedInstanceState);

        // Starting the service keeps it running apart from the binding made in onStart.
        startService(new Intent(this, ListenerVoIP.class));

        setContentView(R.layout.activity_main);

        // The first six alertas_array entries are mapped by position to raw sound names, so the
        // array needs at least six entries.
        String[] alertSoundArray = getResources().getStringArray(R.array.alertas_array);
        MainActivity.alertSoundNames.put(alertSoundArray[0], "alert_beep1");
        MainActivity.alertSoundNames.put(alertSoundArray[1], "alert_beep2");
        MainActivity.alertSoundNames.put(alertSoundArray[2], "alert_10s1");
        MainActivity.alertSoundNames.put(alertSoundArray[3], "alert_10s2");
        MainActivity.alertSoundNames.put(alertSoundArray[4], "alert_30s1");
        MainActivity.alertSoundNames.put(alertSoundArray[5], "alert_30s2");

        findViewById(R.id.csLogoToolbarImg).setOnClickListener(new VersionInfoClickListener(this, this));

        final FragmentManager fm = getSupportFragmentManager();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // An empty stack shows the logos with no back arrow. Otherwise the logos are hidden and
        // the back arrow is shown only when no navigation is running, matching onBackPressed
        // ignoring presses while navigating.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fm.getBackStackEntryCount() == 0) {
                    toolbar.findViewById(R.id.csLogoToolbarImg).setVisibility(View.VISIBLE);
                    toolbar.findViewById(R.id.csLogoToolbarImg2).setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(null);

                } else {
                    toolbar.findViewById(R.id.csLogoToolbarImg).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.csLogoToolbarImg2).setVisibility(View.INVISIBLE);

                    if (navigating) {
                        toolbar.setNavigationIcon(null);
                    } else {
                        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.voltar_editado));
                    }
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        findViewById(R.id.toolbar).setVisibility(View.GONE);

        getWindow().setBackgroundDrawable(getDrawable(R.drawable.login_bg));


        // The constant is read by reflection. Any Throwable leaves wakeLockLevel at its initial
        // value.
        try {
            Field f = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockLevel = f.getInt(null);
        } catch (Throwable ignored) {
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created only; it is acquired outside this class and released by endCall.
        wakeLock = powerManager.newWakeLock(wakeLockLevel, getLocalClassName());
    }


    @Override
    protected void onDestroy() {
        Trace.d("Interface", "MainActivity - onDestroy");
        try {
            // Resets call state before the service is unbound, while voipListener is still usable.
            endCall(pendingDestination, null);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Trace.e("Interface", "ERRO", e);
        }
        if (serviceBound) {
            Trace.d("Interface", "Unbind Service");
            unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // audioManager is set only once the service connects. Until then a key takes its default handling.
        if (audioManager == null) return super.onKeyDown(keyCode, event);
        Trace.d("Interface", audioManager.getMode() + " modo " + audioManager.getRingerMode());
        // The volume keys control music while the volume control stream is music. Otherwise they
        // control the voice-call stream in communication mode and the ring stream in any other
        // mode. For example, volume up in MODE_IN_COMMUNICATION with a non-music control stream
        // raises STREAM_VOICE_CALL.
        int mode = audioManager.getMode();
        int streamType = AudioManager.STREAM_MUSIC;
        int callStreamType = mode == AudioManager.MODE_IN_COMMUNICATION ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
        if (getVolumeControlStream() != AudioManager.STREAM_MUSIC) {
            streamType = callStreamType;
        }
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(audioManager!=null) {
                    try {
                        audioManager.adjustStreamVolume(
                                streamType,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI);
                    } catch (SecurityException e) {
                        Trace.e("Interface", "ERRO", e);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(audioManager!=null) {
                    try {
                        audioManager.adjustStreamVolume(
                                streamType,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI);
                    } catch (SecurityException e) {
                        Trace.e("Interface", "ERRO", e);
                    }
                }

                return true;
            // Other keys go to the default handling, but the method still returns true.
            default:
                super.onKeyDown(keyCode, event);
                return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Trace.d("Interface", "MainActivity - onNewIntent");

        // Only route intents are handled here; onResume, which follows, applies the route through
        // processPendingRouting.
        Bundle b = intent.getExtras();
        if (b != null) {
            String estado = b.getString("estado");
            if (estado != null) {
                if (estado.equals("rotear")) {
                    routing = new RouteParams(b);
                }
            }
        }
    }

    /**
     * Without the super call, the fragment manager's state is not saved either.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // O estado da atividade não é salvo
    }


    @Override
    protected void onPause() {
        super.onPause();
        Trace.d("Interface", "MainActivity - onPause");
        // Stops the load threads' toasts and the session timer tasks until the next onResume.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Trace.d("Interface", "MainActivity - onResume");


        // Asks the service to recheck the session token before the login checks below.
        if (voipListener != null) {
            Trace.d("Interface", "MainActivity - valida token no servidor");
            voipListener.verificaSessao();
        }

        Trace.d("Interface", "MainActivity - Verifica se usuário ainda logado");
        // A bound service with an invalid user, or a service reporting no login, leads to logout
        // and the login screen. Otherwise a back-stack clear deferred by setupMainScreen is done
        // now, and a pending route is applied outside a call or dropped during one.
        if (voipListener == null || voipListener.isLogado()) {
            if (serviceBound && !voipListener.isUsuarioValido()) {
                voipListener.logout();
                abrirTelaLogin();
            } else {
                if (pendingRefresh) {
                    pendingRefresh = false;

                    if (!inCall) {
                        final FragmentManager fm = getSupportFragmentManager();
                        try {
                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Trace.e("Interface", "ERRO", e);
                            finishAndRemoveTask();
                        }
                    }
                }
                if (!inCall) {
                    processPendingRouting();
                } else {
                    this.routing = null;
                }
            }
        } else {
            Trace.d("Interface", "MainActivity - Login não é valido");
            voipListener.logout();
            abrirTelaLogin();
        }

        // Set only at the end, after the checks and routing above.
        resumed = true;
    }


    //Activity Lifecycle
    @Override
    protected void onStart() {
        Trace.d("Interface", "MainActivity - onStart");

        super.onStart();

        Intent serviceIntent = new Intent(this, ListenerVoIP.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows
        // asynchronously.
        if (!serviceBound) {
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        Trace.d("Interface", "MainActivity - onStop");
    }

    /**
     * Flips the speakerphone and returns the new state; returns false while audioManager is null.
     */
    public boolean toggleSpeakerphone() {
        if(audioManager!=null) {
            boolean novo = !audioManager.isSpeakerphoneOn();
            audioManager.setSpeakerphoneOn(novo);
            return novo;
        } else {
            return false;
        }
    }

    /**
     * With no active call, it marks the call active, keeps accountId as pendingDestination and
     * posts a CallRootFragment in mode 0 with the toolbar hidden; a missing interfone is sent with
     * id -1. The posted task also clears navigating. If a call is already active, the new one is
     * logged and ended through the service at once.
     */
    @Override
    public void recebendoChamada(final Interfone interfone, final String from, final String accountId, final boolean addToBackStack) {
        Trace.d("Interface", "Recebendo Chamada. From: " + from);
        if (!inCall) {
            inCall = true;
            pendingDestination = accountId;

            Runnable foregroundTask=null;
            if (interfone != null) {
                foregroundTask = new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        b.putParcelable("interfone", interfone);
                        b.putString("from", from);
                        b.putString("idConta", accountId);
                        b.putInt("idInterfone", interfone.getId());
                        b.putInt("modo", 0);
                        Fragment chamadaFragment = new CallRootFragment();
                        chamadaFragment.setArguments(b);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.mainView, chamadaFragment);
                        // The caller decides whether back can leave the call screen;
                        // onServiceConnected passes true.
                        if (addToBackStack) {
                            ft.addToBackStack(null);
                        }
                        ft.commitAllowingStateLoss();
                        findViewById(R.id.toolbar).setVisibility(View.GONE);
                        navigating = false;
                    }
                };
            } else {
                foregroundTask = new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        b.putParcelable("interfone", interfone);
                        b.putString("from", from);
                        b.putString("idConta", accountId);
                        b.putInt("idInterfone", -1);
                        b.putInt("modo", 0);
                        Fragment chamadaFragment = new CallRootFragment();
                        chamadaFragment.setArguments(b);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.mainView, chamadaFragment);
                        if (addToBackStack) {
                            ft.addToBackStack(null);
                        }
                        ft.commitAllowingStateLoss();
                        findViewById(R.id.toolbar).setVisibility(View.GONE);
                        navigating = false;
                    }
                };
            }
            runOnUiThread(foregroundTask);
        } else {
            Trace.e("Interface", "Tentou abrir tela de chamada durante outra em andamento");
            voipListener.finalizaChamadaConta(accountId, interfone);
        }
    }
}
