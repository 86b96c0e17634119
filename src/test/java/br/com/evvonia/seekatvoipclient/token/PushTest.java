/*
 * Runs push messages end to end on a simulated phone. Each message, either data pairs or a
 * notification RemoteMessage, reaches GatewayToken.onMessageReceived. The test then waits on the
 * SIP stub, fake backend, activity and notification manager for the effects. Backend fields and
 * NucleoEvvonia's URL are static and shared, so tests that change them restore them in finally,
 * and every test ends with t.fecha().
 */
package br.com.evvonia.seekatvoipclient.token;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import br.ind.cs.segplace.LoginTest;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.NucleoEvvonia;
import br.ind.cs.segplace.R;
import stubs.Telefone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A notification payload, delivered as Telefone.push delivers data messages. */
    static void push(Telefone t, RemoteMessage m) {
        // This overload skips Telefone.push: it creates the service through Robolectric and runs
        // the handler on a separate named thread. The asserts after push assume that thread has
        // ended.
        GatewayToken g = Robolectric.buildService(GatewayToken.class).create().get();
        Thread th = new Thread(() -> g.onMessageReceived(m), "Firebase-Messaging-Intent-Handle");
        th.start();
        // The test fails unless t.espera returns true for the thread having ended, with a 30000 ms
        // limit.
        assertTrue(t.espera(30000, () -> !th.isAlive()));
    }

    /**
     * kv alternates key and value. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key, and a repeated key keeps its last value.
     */
    static void push(Telefone t, String... kv) {
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        t.push(d);
    }

    static NotificationManager nm(Telefone t) {
        return (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the notification with this tag and the latest post time; >= lets a later entry with
     * an equal time win. It returns null when no active notification has the tag.
     */
    static Notification ultima(Telefone t, String tag) {
        StatusBarNotification ultima = null;
        for (StatusBarNotification s : nm(t).getActiveNotifications())
            if (tag.equals(s.getTag()) && (ultima == null || s.getPostTime() >= ultima.getPostTime())) ultima = s;
        return ultima == null ? null : ultima.getNotification();
    }

    /** Category settings: which categories are alarms (and get a channel), with sound 3 (alert_10s1). */
    static JSONArray alarmas(boolean c1, boolean c2) throws Exception {
        return new JSONArray().put(new JSONObject().put("categoria", 1).put("alarma", c1).put("audio", 3))
                .put(new JSONObject().put("categoria", 2).put("alarma", c2).put("audio", 3));
    }

    /** A phone logged in earlier: the session the app stored. */
    static void sessaoGuardada(Telefone t) {
        // Puts the same session token in the backend and under TOKEN_API and USUARIO_LOGIN, so
        // both sides agree. commit writes synchronously, before the push is handled.
        Telefone.backend.sessoes.put("sessao-push", "ana");
        t.app.getSharedPreferences("ServerCS", 0).edit().putString("TOKEN_API", "sessao-push")
                .putString("USUARIO_LOGIN", "ana").commit();
    }

    @Test
    public void chamadaRegistraDeNovo() throws Exception {
        Telefone t = new Telefone();
        // The app's process is gone (no service, no receptor); the registrar has lost its binding.
        sessaoGuardada(t);
        GatewayToken.receptor = null;
        Telefone.sip.contact = null;
        // This push is expected to create the service controller and restore the contact. After
        // that, an incoming call must get 180 and start an activity.
        push(t, "type", "call");
        assertNotNull(t.servicoController);
        assertTrue(t.espera(15000, () -> Telefone.sip.contact != null));
        stubs.SipStub.Call c = Telefone.sip.callApp("1001");
        // getNextStartedActivity, below, consumes the started intent, while
        // peekNextStartedActivity here only looks.
        assertTrue(t.espera(15000, () -> c.code == 180 && shadowOf(t.app).peekNextStartedActivity() != null));
        assertEquals("ringando", shadowOf(t.app).getNextStartedActivity().getStringExtra("estado"));
        Telefone.sip.hangUp();
        t.passa(500);
        // Running: the push makes the account register again at once.
        Telefone.sip.contact = null;
        // The REGISTER count taken before the push proves a new registration was sent. The
        // upper-case type is expected to work like "call".
        int r = Telefone.sip.registers;
        push(t, "type", "CALL");
        assertTrue(t.espera(5000, () -> Telefone.sip.contact != null && Telefone.sip.registers > r));
        t.fecha();
    }

    @Test
    public void atualizaConfig() throws Exception {
        Telefone t = new Telefone();
        LoginTest.entra(t);
        // This object is edited in place in the shared backend config, so finally sets the name
        // back to "Casa".
        JSONObject casa = Telefone.backend.config.getJSONArray("ambientes").getJSONObject(0);
        try {
            casa.put("nome", "Casa de praia");
            // The request count before the push limits the check to requests made after it.
            int n = Telefone.backend.requisicoes.size();
            push(t, "type", "UpdateConfig");
            // A copy is taken so that subList reads a fixed snapshot.
            List<String> r = new ArrayList<>(Telefone.backend.requisicoes);
            assertTrue(r.subList(n, r.size()).contains("/api/dispositivos/get"));
            // The menu opened again shows the new document.
            t.atividadeController.pause().stop().destroy();
            MainActivity a = t.abre();
            // The toolbar text of the reopened activity is polled for up to 15 s.
            assertTrue(t.espera(15000, () -> "Casa de praia".equals(((TextView) a.findViewById(R.id.ambienteToolbarTextView)).getText().toString())));
        } finally {
            casa.put("nome", "Casa");
            t.fecha();
        }
    }

    @Test
    public void logoutVaiParaLogin() throws Exception {
        Telefone t = new Telefone();
        MainActivity a = LoginTest.entra(t);
        // The token is read first because logout is expected to remove it from the preferences and
        // from the backend's sessions.
        String token = t.servico().getTokenAPI();
        push(t, "type", "logout");
        // The login screen is detected by its enter button being present and shown in the same
        // activity.
        assertTrue(t.espera(15000, () -> a.findViewById(R.id.entrarButton) != null && a.findViewById(R.id.entrarButton).isShown()));
        assertNull(t.app.getSharedPreferences("ServerCS", 0).getString("TOKEN_API", null));
        assertTrue(t.espera(5000, () -> !Telefone.backend.sessoes.containsKey(token)));
        t.fecha();
    }

    @Test
    public void eventoNotificaERoteia() throws Exception {
        Telefone t = new Telefone();
        JSONArray antes = Telefone.backend.notificacoes;
        // Only category 2 is an alarm here. finally puts back the settings saved in antes.
        Telefone.backend.notificacoes = alarmas(false, true);
        try {
            MainActivity a = LoginTest.entra(t);
            push(t, "categoria", "2", "title", "Porta social", "body", "Porta aberta", "tela", "cda",
                    "ambienteID", "2", "dispositivoID", "2", "estado", "rotear");
            Notification n = ultima(t, "APAGAVEL");
            assertEquals("Porta social", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Porta aberta", n.extras.getString(Notification.EXTRA_TEXT));
            // The category's channel, made at login with the category's sound.
            assertEquals("2_1", n.getChannelId());
            // Audio 3 is expected to map to the raw resource alert_10s1, whose URI path is "/"
            // plus its resource id.
            assertEquals("/" + R.raw.alert_10s1, nm(t).getNotificationChannel("2_1").getSound().getPath());
            // The tap, as the system delivers it to the activity on top (paused around onNewIntent).
            t.atividadeController.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
            assertTrue(t.espera(20000, () -> a.findViewById(R.id.portaDetalhesNome) != null));
            // The message carried ambienteID 2, tela "cda" and estado "rotear". The tap must
            // select environment 2 and show that door's details.
            assertEquals(2, t.servico().getAmbienteSelecionado());
            assertEquals("Porta social", ((TextView) a.findViewById(R.id.portaDetalhesNome)).getText().toString());
            assertEquals("Escritório", ((TextView) a.findViewById(R.id.ambienteToolbarTextView)).getText().toString());
            // A category that is not an alarm has no channel: its notification names one that does not exist.
            push(t, "categoria", "1", "title", "Zona 3", "body", "Violada");
            assertEquals("1_0", ultima(t, "APAGAVEL").getChannelId());
            assertNull(nm(t).getNotificationChannel("1_0"));
        } finally {
            Telefone.backend.notificacoes = antes;
            t.fecha();
        }
    }

    @Test
    public void notificacaoSimples() throws Exception {
        Telefone t = new Telefone();
        Bundle b = new Bundle();
        // These keys make RemoteMessage carry a notification part with this title and body. With
        // no category, the notification is expected on the app's default channel.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", "Aviso");
        b.putString("gcm.notification.body", "Manutenção amanhã");
        push(t, new RemoteMessage(b));
        Notification n = ultima(t, "APAGAVEL");
        assertEquals("Segplace", n.getChannelId());
        assertEquals("Aviso", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Manutenção amanhã", n.extras.getString(Notification.EXTRA_TEXT));
        t.fecha();
    }

    @Test
    public void novoTokenVaiAoServidor() throws Exception {
        Telefone t = new Telefone();
        LoginTest.entra(t);
        GatewayToken g = Robolectric.buildService(GatewayToken.class).create().get();
        Thread th = new Thread(() -> g.onNewToken("fcm-novo"));
        th.start();
        assertTrue(t.espera(10000, () -> Telefone.backend.tokensFirebase.contains("fcm-novo")));
        t.fecha();
    }

    /**
     * Collects the titles of the active notifications with this tag, in the manager's order; the
     * callers compare them as sets.
     */
    static List<String> titulos(Telefone t, String tag) {
        List<String> l = new ArrayList<>();
        for (StatusBarNotification s : nm(t).getActiveNotifications())
            if (tag.equals(s.getTag())) l.add(s.getNotification().extras.getString(Notification.EXTRA_TITLE));
        return l;
    }

    @Test
    public void limiteDe17() throws Exception {
        Telefone t = new Telefone();
        // 18 of the app's notifications showing, oldest first (ids apart from the ones createID gives).
        for (int i = 1; i <= 18; i++) {
            // Ids 100001 to 100018 are distinct, so none of the 18 replaces another.
            nm(t).notify("APAGAVEL", 100000 + i, new Notification.Builder(t.app, "2_0")
                    .setSmallIcon(R.drawable.cs_logo_128).setContentTitle("Evento " + i).build());
            t.passa(10);
        }
        push(t, "categoria", "2", "title", "Evento 19", "body", "Porta aberta");
        // The 17 newest stay, the oldest goes and the summary appears; then the new one.
        Set<String> esperados = new HashSet<>();
        // The expected set is Evento 2 to 18 (the 17 kept) plus the new 19, so 18 titles with one
        // summary under the other tag.
        for (int i = 2; i <= 19; i++) esperados.add("Evento " + i);
        assertEquals(esperados, new HashSet<>(titulos(t, "APAGAVEL")));
        assertEquals(Arrays.asList("Existem outros eventos novos no Segplace"), titulos(t, "NAO_APAGAVEL"));
        // A message without one of the three keys is ignored.
        push(t, "categoria", "2", "title", "Sem corpo");
        push(t, "title", "Sem categoria", "body", "Porta aberta");
        push(t, "categoria", "2", "body", "Porta aberta");
        assertEquals(esperados, new HashSet<>(titulos(t, "APAGAVEL")));
        t.fecha();
    }

    @Test
    public void verificacaoDeDisparo() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        try {
            // The backend flag is set for the first push and cleared for the second. With it set,
            // the alarm goes to channel "1_0"; cleared, it goes to the default channel, still with
            // its title and body.
            Telefone.backend.emDisparo = true;
            push(t, "categoria", "1", "title", "Disparo", "body", "Zona 3", "tela", "alarme", "ambienteID", "1");
            assertEquals("1_0", ultima(t, "APAGAVEL").getChannelId());
            Telefone.backend.emDisparo = false;
            push(t, "categoria", "1", "title", "Disparo 2", "body", "Zona 3", "tela", "alarme", "ambienteID", "1");
            Notification n = ultima(t, "APAGAVEL");
            assertEquals("Segplace", n.getChannelId());
            assertEquals("Disparo 2", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Zona 3", n.extras.getString(Notification.EXTRA_TEXT));
            // The check cannot reach the server: the firing notification is shown.
            String url = NucleoEvvonia.urlVerificaDisparoPorAmbiente;
            int fechada;
            // Binding port 0 and closing it at once gives a local port with no listener, so the
            // check's HTTP request is refused.
            try (ServerSocket s = new ServerSocket(0)) { fechada = s.getLocalPort(); }
            NucleoEvvonia.urlVerificaDisparoPorAmbiente = "http://127.0.0.1:" + fechada + "/";
            try {
                push(t, "categoria", "1", "title", "Disparo 4", "body", "Zona 3", "tela", "alarme", "ambienteID", "1");
            } finally {
                // The URL is a static field, so it is restored even if the push fails.
                NucleoEvvonia.urlVerificaDisparoPorAmbiente = url;
            }
            assertEquals("Disparo 4", ultima(t, "APAGAVEL").extras.getString(Notification.EXTRA_TITLE));
            assertEquals("1_0", ultima(t, "APAGAVEL").getChannelId());
            int antes = nm(t).getActiveNotifications().length;
            // Without the stored session in the backend, the push is expected to post nothing, so
            // the active count stays the same.
            Telefone.backend.sessoes.remove("sessao-push");
            push(t, "categoria", "1", "title", "Disparo 3", "body", "Zona 3", "tela", "alarme", "ambienteID", "1");
            assertEquals(antes, nm(t).getActiveNotifications().length);
        } finally {
            Telefone.backend.emDisparo = false;
            t.fecha();
        }
    }
}
