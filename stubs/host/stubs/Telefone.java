package stubs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.com.evvonia.seekatvoipclient.token.GatewayToken;
import br.ind.cs.segplace.ListenerVoIP;
import br.ind.cs.segplace.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone around the app under Robolectric, for the tests and the console: starts the
 * backend and SIP stand-ins once per JVM with the app's server setting pointed at them, gives the device
 * a network, grants the runtime permissions, creates ListenerVoIP and hands its binder to MainActivity's
 * bindService, starts the services the app asks for, and idles the main looper while the app's threads work.
 */
public class Telefone {
    public static BackendStub backend;
    public static SipStub sip;

    public final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    public ServiceController<ListenerVoIP> servicoController;
    public ActivityController<MainActivity> atividadeController;
    private int startId;
    private long descida, ultimoToque;
    private float ultimoX, ultimoY;
    /** The touched view's place in its window and its size, at the finger's touch down. */
    private final int[] lugar = new int[4];
    /** An uncaught exception in one of the app's threads, which on Android ends the app's process: fecha() reports it. */
    private static volatile AssertionError queda;
    /** Threads a closed app left running: they belonged to its process, which Android ends with them. */
    private static final java.util.Set<Thread> doProcessoAnterior = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The threads alive before this app's process started. */
    private java.util.Set<Thread> antes;

    /** The stand-ins, started once per JVM: the server setting is read once per class loader. */
    public static synchronized void iniciaServidores() throws Exception {
        if (backend != null) return;
        // at the bottom of the handler chain that Crashlytics builds on each start (it exits the JVM without one)
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> { if (queda == null && !doProcessoAnterior.contains(th)) queda = new AssertionError("FATAL EXCEPTION: " + th.getName(), e); });
        backend = new BackendStub();
        backend.start();
        System.setProperty("segplace.servidor", backend.url());
        System.setProperty("segplace.servidor.interfone", backend.url());
        sip = SipStub.fromConfig(backend.config);
        backend.conta().put("porta-sip-servidor", sip.port());
    }

    public Telefone() throws Exception {
        iniciaServidores();
        antes = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        // A new process: nothing of the previous one lives on. Robolectric keeps static state between
        // tests, so the SIP stacks the app left in the SIP factory (which hands a stack out again by
        // its address) are stopped and forgotten.
        java.lang.reflect.Field pilhas = android.javax.sip.SipFactory.class.getDeclaredField("sipStackList");
        pilhas.setAccessible(true);
        for (Object pilha : new java.util.ArrayList<>((java.util.List<?>) pilhas.get(android.javax.sip.SipFactory.getInstance())))
            ((android.javax.sip.SipStack) pilha).stop();
        android.javax.sip.SipFactory.getInstance().resetFactory();
        if (System.getProperty("segplace.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Android creates the manifest's providers at process start: Firebase's initialises the app.
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        // The device's network: the app takes the first non-loopback IPv4 address of the active
        // network's link; 0.0.0.0 keeps every packet on this machine.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network rede = cm.getActiveNetwork();
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("0.0.0.0/32"));
        shadowOf(cm).setLinkProperties(rede, lp);
        // The phone plays whatever sound the app hands its MediaPlayer (the ringtone, the tones).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(fonte -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // Its microphone hears a 1 kHz tone (16-bit PCM; the app records at 8000 Hz).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override public int readInByteArray(byte[] b, int off, int tam, boolean bloqueia) {
                for (int i = 0; i + 1 < tam; i += 2, n++) {
                    short s = (short) (8000 * Math.sin(Math.PI * n / 4));
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                return tam;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.USE_SIP, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_PHONE_STATE);
        // A browser for the app's http(s) links.
        ComponentName navegador = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navegador);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        f.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navegador, f);
        // A new process: the app's static reference to the service starts empty.
        MainActivity.voipListener = null;
    }

    /** Creates the service (as Android would for the app's startService/bindService) and opens MainActivity. */
    public MainActivity abre() {
        return abre(null);
    }

    /** Opens MainActivity with the intent Android delivers (e.g. the one the app passed to startActivity). */
    public MainActivity abre(Intent intent) {
        ListenerVoIP servico = servico();
        // onBind gets null here, whereas Android hands it the Intent that the app passed to
        // bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ListenerVoIP.class), servico.onBind(null));
        atividadeController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric records the bindService of onStart as a start too; Android starts nothing for it.
        shadowOf(app).getNextStartedService();
        // the service's start-up login (onStartCommand's thread, ending in a logout when nobody is
        // logged in) settles before the user acts, as on a phone a moment after the app opens
        espera(30000, () -> !emInicio());
        passa(100);
        return atividadeController.get();
    }

    private static boolean emInicio() {
        for (StackTraceElement[] pilha : Thread.getAllStackTraces().values())
            for (StackTraceElement e : pilha)
                if (e.getClassName().startsWith(ListenerVoIP.class.getName() + "$") && e.getMethodName().equals("run")) return true;
        return false;
    }

    public ListenerVoIP servico() {
        if (servicoController == null) servicoController = Robolectric.buildService(ListenerVoIP.class).create();
        return servicoController.get();
    }

    public MainActivity atividade() {
        return atividadeController.get();
    }

    /** Delivers the startService calls the app made, then idles the main looper for ms. */
    public void passa(long ms) {
        ShadowApplication sa = shadowOf(app);
        Intent i;
        // Start intents for any service other than ListenerVoIP are taken off the queue and
        // dropped, so such services never see onStartCommand, unlike on Android.
        while ((i = sa.getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ListenerVoIP.class.getName())) {
                servico(); // created here when the app starts it first
                servicoController.withIntent(i).startCommand(0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Closes the activity and the service, as Android would when the app's process goes away. */
    public void fecha() {
        if (atividadeController != null) atividadeController.pause().stop().destroy();
        // Android calls onUnbind once the last client has gone; the process then goes, so the restart
        // the service asks for in onDestroy is not delivered.
        if (servicoController != null) servicoController.unbind().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // a thread of this app that starts or runs on late (a call's media thread on a busy machine)
        // would otherwise crash in the next app's process, where Firebase is not yet set up
        doProcessoAnterior.removeIf(th -> !th.isAlive());
        for (Thread th : Thread.getAllStackTraces().keySet()) if (!antes.contains(th)) doProcessoAnterior.add(th);
        AssertionError q = queda;
        queda = null;
        if (q != null) throw q;
    }

    /** Lets the app work (its threads post to the main looper) until cond holds or ms have passed. */
    public boolean espera(long ms, BooleanSupplier cond) {
        long fim = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fim) {
            passa(50);
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        passa(0);
        return cond.getAsBoolean();
    }

    /** A finger touching the view at its centre and lifting (a tap). */
    public void toque(View v) {
        segura(v, 0);
    }

    /** A finger held on the view's centre for ms while the app works, then lifted. */
    public void segura(View v, long ms) {
        toca(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        espera(ms, () -> false);
        toca(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        passa(0);
    }

    /** A finger put on the view's centre and slid across to its right (or left) end, then lifted. */
    public void desliza(View v, boolean direita) {
        toca(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        for (int i = 1; i <= 10; i++) {
            passa(16);
            toca(v, MotionEvent.ACTION_MOVE, direita ? 0.5f + 0.05f * i : 0.5f - 0.05f * i, 0.5f);
        }
        toca(v, MotionEvent.ACTION_UP, direita ? 1f : 0f, 0.5f);
        passa(0);
    }

    /** A finger swiped up (the content moves up, towards a list's end) or down across the view. */
    public void rola(View v, boolean paraCima) {
        for (int i = 0; i <= 10; i++) {
            float y = paraCima ? 0.9f - 0.08f * i : 0.1f + 0.08f * i;
            toca(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 0.5f, y);
            passa(30);
        }
        toca(v, MotionEvent.ACTION_UP, 0.5f, paraCima ? 0.1f : 0.9f);
        passa(0);
    }

    /**
     * One touch event at (x, y), fractions of the view, given to its window's root where the finger
     * is, so the view under it takes it (a list row's own listener); a move carries the last point as history.
     */
    private void toca(View v, int acao, float x, float y) {
        long agora = SystemClock.uptimeMillis();
        if (acao == MotionEvent.ACTION_DOWN) { // the gesture keeps the place where the finger went down
            descida = agora;
            v.getLocationInWindow(lugar);
            lugar[2] = v.getWidth();
            lugar[3] = v.getHeight();
        }
        float px = lugar[0] + Math.min(x * lugar[2], lugar[2] - 1), py = lugar[1] + Math.min(y * lugar[3], lugar[3] - 1);
        MotionEvent e = acao == MotionEvent.ACTION_MOVE ? MotionEvent.obtain(descida, ultimoToque, acao, ultimoX, ultimoY, 0)
                : MotionEvent.obtain(descida, agora, acao, px, py, 0);
        if (acao == MotionEvent.ACTION_MOVE) e.addBatch(agora, px, py, 1, 1, 0);
        ultimoToque = agora;
        ultimoX = px;
        ultimoY = py;
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A data message to the app's FirebaseMessagingService, delivered as Google Play services would: on a worker thread. */
    public void push(Map<String, String> dados) {
        GatewayToken servico = Robolectric.buildService(GatewayToken.class).create().get();
        RemoteMessage m = new RemoteMessage.Builder("segplace@fcm.googleapis.com").setData(dados).build();
        Thread t = new Thread(() -> servico.onMessageReceived(m), "Firebase-Messaging-Intent-Handle");
        t.start();
        espera(30000, () -> !t.isAlive());
    }
}
