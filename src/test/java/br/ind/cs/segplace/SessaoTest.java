/*
 * Robolectric tests of the session life cycle: starting with a stored session, wrong or empty
 * credentials, a session the server rejects on resume, logout, switching environments, guest mode
 * and its expiry, starting on boot and on network changes, and the volume key and wake lock before
 * and after the service connects. The class also holds static helpers that MenuTest imports: view
 * and dialog lookups, dialog button taps, reading the queue of started activities, access to the
 * ServerCS preferences, and opening the app to the login screen or to the menu. sessaoGuardada
 * writes one token into both Telefone.backend.sessoes and the preferences, so the app starts
 * already logged in; noMenu and noLogin then open the app and wait for the matching screen.
 */
package br.ind.cs.segplace;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Telefone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessaoTest {

    /**
     * An id absent from the current layout counts as not visible. isShown also needs the view to
     * be attached and every ancestor to be visible.
     */
    static boolean visivel(MainActivity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /**
     * Returns the message of the latest dialog, or null when there is no dialog, when it has been
     * dismissed, or when it has no standard message view, as with a dialog built on a custom
     * layout.
     */
    static String dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Taps a button of the latest dialog. */
    static void clica(Telefone t, int qual) {
        // Covers both AppCompat and platform AlertDialog, whose getButton methods belong to
        // unrelated classes. Any other dialog type throws ClassCastException, and a button the
        // dialog lacks gives a NullPointerException.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(qual)
                : ((android.app.AlertDialog) d).getButton(qual)).performClick();
        t.passa(0);
    }

    /** The view whose text starts with texto, under raiz. */
    static View comTexto(View raiz, String texto) {
        // Search is depth-first with children in order, so the first match in layout order wins.
        // It matches prefixes, so Casa also finds the text Casa (selecionado).
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().startsWith(texto)) return raiz;
        if (raiz instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                View v = comTexto(((ViewGroup) raiz).getChildAt(i), texto);
                if (v != null) return v;
            }
        return null;
    }

    /** The activities the app started since the last call. */
    static java.util.List<Intent> abertas(Telefone t) {
        java.util.List<Intent> l = new java.util.ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the queue ends empty and a
        // call made right after returns an empty list.
        for (Intent i; (i = shadowOf(t.app).getNextStartedActivity()) != null; ) l.add(i);
        return l;
    }

    /** The last link the app opened in the browser. */
    static String navegador(Telefone t) {
        String u = null;
        for (Intent i : abertas(t))
            if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getScheme() != null && i.getScheme().startsWith("http")) u = i.getDataString();
        return u;
    }

    static SharedPreferences prefs(Telefone t) {
        // The app's preference file for the session: token, login, chosen environment, guest flag
        // and last login time, going by the keys the tests read and write.
        return t.app.getSharedPreferences("ServerCS", Context.MODE_PRIVATE);
    }

    /** A session the phone kept from an earlier login. */
    static String sessaoGuardada(Telefone t) {
        // nanoTime gives each test a distinct token, so a token that one test removes or ends
        // cannot match another test's session.
        String tok = "tok" + System.nanoTime();
        Telefone.backend.sessoes.put(tok, "ana");
        // commit writes synchronously, unlike apply, so the values are in place before the app
        // reads them at start.
        prefs(t).edit().putString("TOKEN_API", tok).putString("USUARIO_LOGIN", "ana").commit();
        return tok;
    }

    /** Opens the app with no session: the login screen, once the service's start-up login has logged out. */
    static MainActivity noLogin(Telefone t) {
        MainActivity a = t.abre();
        // Requiring AMBIENTE in the preferences, besides the visible button, means the start-up
        // work has already run, not only that the screen appeared.
        assertTrue(t.espera(15000, () -> visivel(a, R.id.entrarButton) && prefs(t).contains("AMBIENTE")));
        // The condition never holds and the result is ignored; the call is made only so that the
        // start-up logout described above can finish before the test continues.
        t.espera(1000, () -> false);
        return a;
    }

    static MainActivity noMenu(Telefone t) {
        // Expects a session stored beforehand, for example by sessaoGuardada; without one, the
        // alarms button never appears and the assertion fails.
        MainActivity a = t.abre();
        assertTrue(t.espera(30000, () -> visivel(a, R.id.alarmesButton)));
        return a;
    }

    @Test
    public void inicioComSessaoGuardadaAbreMenu() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        // Register count taken before the app opens, so the check below needs a new REGISTER
        // rather than one left over from earlier work.
        int regs = Telefone.sip.registers;
        Telefone.backend.requisicoes.clear();
        noMenu(t);
        assertTrue(Telefone.backend.requisicoes.contains("/api/dispositivos/get"));
        assertTrue(t.espera(10000, () -> Telefone.sip.registers > regs && Telefone.sip.lastRegisterCode == 200));
        assertEquals("Segplace Operando", shadowOf(shadowOf(t.servico()).getLastForegroundNotification()).getContentText());
        t.fecha();
    }

    @Test
    public void loginComSenhaErradaOuVazia() throws Exception {
        Telefone t = new Telefone();
        MainActivity a = noLogin(t);
        ((EditText) a.findViewById(R.id.usuario)).setText("ana");
        ((EditText) a.findViewById(R.id.senha)).setText("errada");
        a.findViewById(R.id.entrarButton).performClick();
        assertTrue(t.espera(15000, () -> dialogo() != null));
        assertEquals("Usuário e/ou senha incorretos", dialogo());
        // The neutral button of the wrong-password dialog opens the password-reset page.
        clica(t, Dialog.BUTTON_NEUTRAL);
        assertEquals("https://web.portal.example/#/reset-de-senha", navegador(t));
        ((EditText) a.findViewById(R.id.senha)).setText("");
        // The username stays while the password is now empty, and this is refused with a different
        // message from the wrong-password case.
        a.findViewById(R.id.entrarButton).performClick();
        assertTrue(t.espera(15000, () -> dialogo() != null));
        assertEquals("Login necessário", dialogo());
        t.fecha();
    }

    @Test
    public void sessaoRecusadaNaVoltaVaiParaLogin() throws Exception {
        Telefone t = new Telefone();
        String tok = sessaoGuardada(t);
        MainActivity a = noMenu(t);
        // The token is ended on the server only; the app still has it stored, so the resume below
        // must find out about the rejection.
        Telefone.backend.sessoes.remove(tok);
        // Pausing and then resuming the activity makes the app check the stored session again.
        t.atividadeController.pause().resume();
        assertTrue(t.espera(15000, () -> visivel(a, R.id.entrarButton)));
        // The rejected token is also cleared from the preferences, not only replaced on screen.
        assertNull(prefs(t).getString("TOKEN_API", null));
        t.fecha();
    }

    @Test
    public void logout() throws Exception {
        Telefone t = new Telefone();
        String tok = sessaoGuardada(t);
        MainActivity a = noMenu(t);
        a.findViewById(R.id.ambienteToolbarLayout).performClick();
        assertTrue(t.espera(5000, () -> visivel(a, R.id.botaoLogout)));
        a.findViewById(R.id.botaoLogout).performClick();
        t.passa(0);
        // Confirms the logout dialog.
        clica(t, Dialog.BUTTON_POSITIVE);
        assertTrue(t.espera(15000, () -> visivel(a, R.id.entrarButton)));
        // The server session is ended as well, not only the local state.
        assertTrue(t.espera(5000, () -> !Telefone.backend.sessoes.containsKey(tok)));
        assertNull(prefs(t).getString("TOKEN_API", null));
        assertNull(prefs(t).getString("USUARIO_LOGIN", null));
        assertNull(t.servico().getIPListener());
        // The login form comes back with an empty username.
        assertEquals("", ((EditText) a.findViewById(R.id.usuario)).getText().toString());
        t.fecha();
    }

    @Test
    public void ambientes() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        MainActivity a = noMenu(t);
        // With no AMBIENTE stored, the toolbar shows Casa.
        assertEquals("Casa", ((TextView) a.findViewById(R.id.ambienteToolbarTextView)).getText().toString());
        a.findViewById(R.id.ambienteToolbarLayout).performClick();
        assertTrue(t.espera(5000, () -> comTexto(a.findViewById(R.id.ambienteList), "Escritório") != null));
        // The current environment's row carries the selected suffix.
        assertNotNull(comTexto(a.findViewById(R.id.ambienteList), "Casa (selecionado)"));
        a.findViewById(R.id.botaoGerenciarAmbiente).performClick();
        assertTrue(t.espera(5000, () -> { String u = navegador(t); return u != null && u.startsWith("https://painel.example/#/t/"); }));
        View linha = comTexto(a.findViewById(R.id.ambienteList), "Escritório");
        while (!(linha.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) linha = (View) linha.getParent();
        linha.performClick();
        assertEquals("Mudando para Escritório", ShadowToast.getTextOfLatestToast());
        assertTrue(t.espera(15000, () -> visivel(a, R.id.alarmesButton)
                && "Escritório".equals(((TextView) a.findViewById(R.id.ambienteToolbarTextView)).getText().toString())));
        // The switch is kept in the preferences as environment id 2.
        assertEquals(2L, prefs(t).getLong("AMBIENTE", 0));
        t.fecha();
    }

    @Test
    public void visitante() throws Exception {
        Telefone t = new Telefone();
        MainActivity a = noLogin(t);
        a.findViewById(R.id.modoVisitanteButton).performClick();
        assertTrue(t.espera(5000, () -> visivel(a, R.id.entrarVisitanteButton) && !visivel(a, R.id.entrarButton)));
        // A unique email for each run, so this guest registration does not repeat an earlier
        // test's.
        String email = "bia" + System.nanoTime() + "@example.com";
        ((EditText) a.findViewById(R.id.nome)).setText("Bia");
        ((EditText) a.findViewById(R.id.email)).setText(email);
        a.findViewById(R.id.entrarVisitanteButton).performClick();
        // A successful guest login shows as the MODO_VISITANTE flag set to true.
        assertTrue(t.espera(15000, () -> prefs(t).getBoolean("MODO_VISITANTE", false)));
        assertEquals("Bia", Telefone.backend.visitantes.get(email));
        // the visit began 9.5 minutes ago (less 5 s): the warning comes in a few seconds, the end 30 s after it
        prefs(t).edit().putLong("LAST_LOGIN", System.currentTimeMillis() - 600000 + 35000).commit();
        assertTrue(t.espera(30000, () -> visivel(a, R.id.alarmesButton)));
        assertTrue(t.espera(15000, () -> "Sua sessão de visitante acabará em 30 segundos.".equals(dialogo())));
        // Dismisses the warning with its neutral button.
        clica(t, Dialog.BUTTON_NEUTRAL);
        a.findViewById(R.id.csLogoToolbarImg).performClick();
        t.passa(0);
        assertEquals(View.GONE, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).getVisibility());   // no "Reportar Erro"
        clica(t, Dialog.BUTTON_NEUTRAL);
        a.findViewById(R.id.ambienteToolbarLayout).performClick();
        assertTrue(t.espera(5000, () -> visivel(a, R.id.botaoGerenciarAmbiente)));
        a.findViewById(R.id.botaoGerenciarAmbiente).performClick();
        t.passa(0);
        assertEquals("Esta opção não está disponível para visitantes.", dialogo());
        clica(t, Dialog.BUTTON_NEUTRAL);
        a.findViewById(R.id.botaoMudarSenha).performClick();
        t.passa(0);
        assertEquals("Esta opção não está disponível para visitantes.", dialogo());
        // Worked numbers: LAST_LOGIN was set to 565000 ms ago, so of 600000 ms about 35000
        // remained; the warning comes at 30 s left and the end within the 40000 ms allowed here,
        // with the guest flag cleared.
        assertTrue(t.espera(40000, () -> visivel(a, R.id.entrarButton)));
        assertFalse(prefs(t).getBoolean("MODO_VISITANTE", true));
        t.fecha();
    }

    @Test
    public void visitanteExpiradoVaiParaLogin() throws Exception {
        Telefone t = new Telefone();
        Telefone.backend.visitantes.put("velho@visita.example", "Velho");
        Telefone.backend.sessoes.put("tokvisita", "velho@visita.example");
        // LAST_LOGIN is 660000 ms, that is 11 minutes, in the past, so the guest session has
        // already expired when the app opens.
        prefs(t).edit().putString("TOKEN_API", "tokvisita").putString("USUARIO_LOGIN", "velho@visita.example")
                .putBoolean("MODO_VISITANTE", true).putLong("LAST_LOGIN", System.currentTimeMillis() - 660000).commit();
        MainActivity a = t.abre();
        // Both the login screen and a cleared token are required, so a screen change alone does
        // not pass.
        assertTrue(t.espera(15000, () -> visivel(a, R.id.entrarButton) && prefs(t).getString("TOKEN_API", null) == null));
        assertFalse(prefs(t).getBoolean("MODO_VISITANTE", true));
        t.espera(1000, () -> false);   // the service's own start logs out as well
        t.fecha();
    }

    @Test
    public void bootERedeIniciamOServico() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        int regs = Telefone.sip.registers;
        // Sends the boot-completed broadcast; the app's receiver must start the service, which is
        // then logged in without any activity.
        t.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        t.passa(0);
        t.passa(0);
        assertNotNull(t.servicoController);
        // the background login ends by showing the foreground notification
        assertTrue(t.espera(30000, () -> shadowOf(t.servico()).getLastForegroundNotification() != null));
        assertTrue(t.espera(10000, () -> Telefone.sip.registers > regs && Telefone.sip.lastRegisterCode == 200));
        ConnectivityManager cm = (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network rede = cm.getActiveNetwork();
        java.util.Set<ConnectivityManager.NetworkCallback> cbs = shadowOf(cm).getNetworkCallbacks();
        for (ConnectivityManager.NetworkCallback cb : cbs) cb.onAvailable(rede);   // as Android does on registering
        // Losing the network must clear the listener IP, checked next.
        for (ConnectivityManager.NetworkCallback cb : cbs) cb.onLost(rede);
        assertNull(t.servico().getIPListener());
        int regs2 = Telefone.sip.registers;
        for (ConnectivityManager.NetworkCallback cb : cbs) cb.onAvailable(rede);
        // When the network comes back, a new successful REGISTER is required, counted from the
        // value taken just before.
        assertTrue(t.espera(15000, () -> Telefone.sip.registers > regs2 && Telefone.sip.lastRegisterCode == 200));
        assertEquals("0.0.0.0", t.servico().getIPListener());
        t.fecha();
    }

    @Test
    public void teclaDeVolumeAntesDoServicoConectar() throws Exception {
        Telefone t = new Telefone();
        MainActivity.audioManager = null;   // a new process: set when the service connects
        // Refuses binding to ListenerVoIP, so the service never connects during this test.
        shadowOf(t.app).declareComponentUnbindable(new android.content.ComponentName(t.app, ListenerVoIP.class));
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // the key takes the activity's default handling (not consumed) instead of the missing AudioManager's mode
        assertFalse(a.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP)));
        t.fecha();
    }

    @Test
    public void logoutDepoisDeDoisLoginsLiberaOWakeLock() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        noMenu(t);   // logged in by the service's start-up login
        assertNull(t.servico().realizaLogin("ana", "segredo123", false));   // then by hand, as the login screen does
        t.servico().logout();
        // A single logout must leave the wake lock released, even though login ran twice before
        // it.
        assertFalse(t.servico().wakeLock.isHeld());
        t.fecha();
    }
}
