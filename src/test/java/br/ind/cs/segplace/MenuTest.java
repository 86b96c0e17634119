/*
 * Robolectric tests of the main menu and the screens reached from it: module buttons and the
 * dialogs for disabled modules, the version and error-report dialogs, notification settings that
 * are saved to Telefone.backend and rebuild notification channels, password change, account
 * management, and leaving a screen before the server answers. Most tests share one sequence:
 * create a Telefone, store a session with SessaoTest.sessaoGuardada, open the app to the menu with
 * noMenu, and end with t.fecha. Tests that edit Telefone.backend fields put the old values back in
 * a finally block, so the edits do not remain even when an assertion fails.
 */
package br.ind.cs.segplace;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import br.com.evvonia.seekatvoipclient.ambiente.Ambiente;
import br.ind.cs.segplace.telas.ambiente.AmbienteAdapter;
import stubs.Telefone;

import static br.ind.cs.segplace.SessaoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Builds the android.resource URI of a raw sound from the package name and the resource id,
     * which is the form compared against channel sounds and player data sources. An unknown name
     * gives id 0 from getIdentifier rather than an exception.
     */
    static Uri som(Telefone t, String nome) {
        String p = t.app.getPackageName();
        return Uri.parse("android.resource://" + p + "/" + t.app.getResources().getIdentifier(nome, "raw", p));
    }

    /**
     * Looks up a notification channel by id. The result is null when the app never created that
     * channel or has deleted it.
     */
    static NotificationChannel canal(Telefone t, String id) {
        return ((NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(id);
    }

    /** Menu, environments screen, settings screen. */
    static void abreConfiguracoes(Telefone t, MainActivity a) {
        // The toolbar's environment area opens the environments screen. botaoMudarSenha there
        // leads to the settings screen, which counts as loaded once its save button shows.
        a.findViewById(R.id.ambienteToolbarLayout).performClick();
        assertTrue(t.espera(5000, () -> visivel(a, R.id.botaoMudarSenha)));
        a.findViewById(R.id.botaoMudarSenha).performClick();
        assertTrue(t.espera(15000, () -> visivel(a, R.id.botaoSalvar)));
    }

    @Test
    public void menuCarregaComCartoesCanaisEPedidos() throws Exception {
        Telefone t = new Telefone();
        // Deep copy made by re-parsing the JSON text, because the next line edits the first entry
        // in place; the finally block puts this copy back.
        JSONArray antes = new JSONArray(Telefone.backend.notificacoes.toString());
        // Set before the app loads its settings, so the menu builds the first category's channel
        // from it; the check further down expects alert_beep2 on channel 1_1 for this entry.
        Telefone.backend.notificacoes.getJSONObject(0).put("alarma", true).put("audio", 2);
        try {
            sessaoGuardada(t);
            // Cleared after the session is stored, so the contains checks see only requests made
            // while the menu opens.
            Telefone.backend.requisicoes.clear();
            MainActivity a = noMenu(t);
            assertTrue(Telefone.backend.requisicoes.contains("/api/config/get"));
            assertTrue(Telefone.backend.requisicoes.contains("/api/config/listaCategoriasNotificacao"));
            // With no environment chosen beforehand, each module button must be at full alpha,
            // meaning none is shown as disabled.
            for (int id : new int[]{R.id.alarmesButton, R.id.camerasButton, R.id.interfonesButton, R.id.controleDeAcessoButton})
                assertEquals(1f, a.findViewById(id).getAlpha(), 0f);
            assertEquals(som(t, "alert_beep2"), canal(t, "1_1").getSound());
            // Only the first entry's alarm flag was switched on above, so no channel is expected
            // for the second category.
            assertNull(canal(t, "2_1"));
            // getLastRequestedPermission keeps only the latest request, so the overlay permission
            // must be the last one the menu asked for.
            assertArrayEquals(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                    shadowOf(a).getLastRequestedPermission().requestedPermissions);
            List<String> acoes = new ArrayList<>();
            // abertas empties the started-activity queue, so this list holds every activity
            // started so far, and later abertas calls see only newer ones.
            for (Intent i : abertas(t)) acoes.add(i.getAction());
            assertTrue(acoes.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
            assertTrue(visivel(a, R.id.batterySaveWarningButton));
            a.findViewById(R.id.batterySaveWarningButton).performClick();
            // get(0) is the first activity started since the abertas call above, which is the one
            // the warning button's tap starts.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abertas(t).get(0).getAction());
            assertTrue(dialogo().startsWith("Para receber chamadas"));
            // The dialog's positive button must lead to the overlay-permission settings screen.
            clica(t, Dialog.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, abertas(t).get(0).getAction());
            t.fecha();
        } finally {
            Telefone.backend.notificacoes = antes;
        }
    }

    @Test
    public void moduloDesabilitadoMostraAviso() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        // Environment 2 is stored before noMenu, so the menu is built for it from the start; for
        // it the alarms and cameras buttons are expected at 0.3 alpha and access control at full
        // alpha.
        prefs(t).edit().putLong("AMBIENTE", 2).commit();
        MainActivity a = noMenu(t);
        assertEquals(0.3f, a.findViewById(R.id.alarmesButton).getAlpha(), 0.001f);
        assertEquals(0.3f, a.findViewById(R.id.camerasButton).getAlpha(), 0.001f);
        assertEquals(1f, a.findViewById(R.id.controleDeAcessoButton).getAlpha(), 0f);
        assertEquals("Desabilitado: Clique aqui para mais informações", ((TextView) a.findViewById(R.id.alarmeStatus)).getText().toString());
        a.findViewById(R.id.camerasButton).performClick();
        t.passa(0);
        assertTrue(dialogo().startsWith("Este módulo permite visualizar suas câmeras online."));
        // The negative button closes the dialog without starting anything, so dialogo() then
        // returns null.
        clica(t, Dialog.BUTTON_NEGATIVE);
        assertNull(dialogo());
        a.findViewById(R.id.alarmesButton).performClick();
        t.passa(0);
        assertTrue(dialogo().startsWith("Este sistema não está habilitado."));
        // Empties the activities started so far, so navegador below sees only what the positive
        // button opens.
        abertas(t);
        clica(t, Dialog.BUTTON_POSITIVE);
        assertEquals("http://api.whatsapp.com/send?phone=5511900000000", navegador(t));
        t.fecha();
    }

    @Test
    public void versaoERelatorioDeErro() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        MainActivity a = noMenu(t);
        // The toolbar logo opens the version dialog.
        a.findViewById(R.id.csLogoToolbarImg).performClick();
        t.passa(0);
        assertTrue(dialogo().startsWith("Versão 1.2.5\n"));
        // Its positive button opens the error-report dialog, which is kept as d before any later
        // dialog can replace it as the latest.
        clica(t, Dialog.BUTTON_POSITIVE);
        Dialog d = ShadowDialog.getLatestDialog();
        // Submitting with an empty description keeps the dialog open and sets the required-field
        // error on its layout.
        clica(t, Dialog.BUTTON_POSITIVE);
        assertEquals("Campo obrigatório", ((TextInputLayout) d.findViewById(R.id.deacricaoErroLayout)).getError().toString());
        ((EditText) d.findViewById(R.id.descricaoErro)).setText("A porta não abre");
        // The report count before sending, so get(n) below reads exactly the report this
        // submission adds.
        int n = Telefone.backend.relatorios.size();
        clica(t, Dialog.BUTTON_POSITIVE);
        assertTrue(t.espera(15000, () -> "Report enviado com sucesso. Obrigado.".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(d.isShowing());
        org.json.JSONObject r = Telefone.backend.relatorios.get(n);
        assertEquals("A porta não abre", r.getString("descricao"));
        assertTrue(r.getString("log").contains("irMenuPrincipal"));
        assertTrue(r.getString("dados_celular").startsWith("Versão: 1.2.5\nAPI: "));
        t.fecha();
    }

    @Test
    public void configuracoesSalvamERecriamCanais() throws Exception {
        Telefone t = new Telefone();
        JSONArray antes = new JSONArray(Telefone.backend.notificacoes.toString());
        Telefone.backend.notificacoes.getJSONObject(0).put("alarma", true);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the app creates, so the test can inspect the player that the
        // play button starts.
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(mp));
        try {
            sessaoGuardada(t);
            MainActivity a = noMenu(t);
            // Baseline before any change: the first category's channel exists and plays
            // alert_beep1.
            assertEquals(som(t, "alert_beep1"), canal(t, "1_1").getSound());
            abreConfiguracoes(t, a);
            // Cancel returns to the environments screen without saving, and the settings screen is
            // then opened again with botaoMudarSenha.
            a.findViewById(R.id.botaoCancelar).performClick();
            assertTrue(t.espera(5000, () -> visivel(a, R.id.botaoLogout)));
            a.findViewById(R.id.botaoMudarSenha).performClick();
            assertTrue(t.espera(15000, () -> visivel(a, R.id.botaoSalvar)));
            // one section per type, one row per category: 1 (Alarme) in the first, 2 (Portas) in the second
            android.view.ViewGroup secoes = a.findViewById(R.id.tipoLinearLayout);
            View alarme = secoes.getChildAt(0), acesso = secoes.getChildAt(1);
            // Toggles the second category's switch on; after saving, its alarm flag on the backend
            // is checked to be true.
            acesso.findViewById(R.id.eventoSwitch).performClick();
            ((Spinner) alarme.findViewById(R.id.eventoSpinner)).setSelection(2);
            t.passa(100);
            // The first press plays the selected sound and the second press on the same button
            // stops it, so only one player is ever created.
            alarme.findViewById(R.id.eventoPlayButton).performClick();
            assertEquals(1, players.size());
            assertTrue(players.get(0).isPlaying());
            assertEquals(DataSource.toDataSource(a, som(t, "alert_10s1")), shadowOf(players.get(0)).getDataSource());
            alarme.findViewById(R.id.eventoPlayButton).performClick();
            assertFalse(shadowOf(players.get(0)).isReallyPlaying());
            a.findViewById(R.id.botaoSalvar).performClick();
            assertTrue(t.espera(15000, () -> "Configuração salva com sucesso".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
            assertTrue(t.espera(5000, () -> visivel(a, R.id.botaoLogout)));
            // Worked value: spinner position 2 on the first category is saved as audio 3.
            assertEquals(3, Telefone.backend.notificacoes.getJSONObject(0).getInt("audio"));
            // Android keeps a channel's sound fixed once the channel is created, so the new sound
            // appears under a new id: 1_1 is gone and 1_2 carries alert_10s1.
            assertNull(canal(t, "1_1"));
            assertEquals(som(t, "alert_10s1"), canal(t, "1_2").getSound());
            assertTrue(Telefone.backend.notificacoes.getJSONObject(1).getBoolean("alarma"));
            // The second category, newly switched on, gets its channel with alert_beep1.
            assertEquals(som(t, "alert_beep1"), canal(t, "2_1").getSound());
            t.fecha();
        } finally {
            Telefone.backend.notificacoes = antes;
        }
    }

    @Test
    public void mudarSenha() throws Exception {
        Telefone t = new Telefone();
        try {
            sessaoGuardada(t);
            MainActivity a = noMenu(t);
            abreConfiguracoes(t, a);
            // On the settings screen, botaoGerenciarAmbiente opens the password dialog, kept as d
            // for all attempts below.
            a.findViewById(R.id.botaoGerenciarAmbiente).performClick();
            t.passa(0);
            Dialog d = ShadowDialog.getLatestDialog();
            // Each row holds the old password, the new one and its confirmation: a confirmation
            // that differs, a 3-character new password, then a wrong current password that passes
            // the local checks and is sent to the server.
            String[][] casos = {{"x", "abcd", "abce"}, {"x", "abc", "abc"}, {"errada", "nova1234", "nova1234"}};
            // campo names the layout expected to show erro for the same row. 0 marks the case the
            // server rejects, which is reported by a toast rather than a field error.
            int[] campo = {R.id.new_password_conf_layout, R.id.new_password_layout, 0};
            String[] erro = {"A confirmação de senha é diferente da nova senha", "A senha deve ter no mínimo 4 caracteres", null};
            for (int i = 0; i < casos.length; i++) {
                ((EditText) d.findViewById(R.id.old_password)).setText(casos[i][0]);
                ((EditText) d.findViewById(R.id.new_password)).setText(casos[i][1]);
                ((EditText) d.findViewById(R.id.new_password_conf)).setText(casos[i][2]);
                clica(t, Dialog.BUTTON_POSITIVE);
                if (campo[i] != 0) assertEquals(erro[i], ((TextInputLayout) d.findViewById(campo[i])).getError().toString());
            }
            assertTrue(t.espera(15000, () -> "Senha atual incorreta".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
            // A rejected current password leaves the dialog open and the stored password
            // unchanged.
            assertTrue(d.isShowing());
            assertEquals("segredo123", Telefone.backend.senha);
            ((EditText) d.findViewById(R.id.old_password)).setText("segredo123");
            clica(t, Dialog.BUTTON_POSITIVE);
            // Only a correct current password, accepted by the server, closes the dialog.
            assertTrue(t.espera(15000, () -> !d.isShowing()));
            assertEquals("nova1234", Telefone.backend.senha);
            t.fecha();
        } finally {
            // Restores the password that the other tests log in with.
            Telefone.backend.senha = "segredo123";
        }
    }

    @Test
    public void gerenciarConta() throws Exception {
        Telefone t = new Telefone();
        sessaoGuardada(t);
        MainActivity a = noMenu(t);
        abreConfiguracoes(t, a);
        a.findViewById(R.id.botaoGerenciarConta).performClick();
        assertTrue(t.espera(5000, () -> {
            // navegador keeps only the last http VIEW intent of the batch it empties, so each poll
            // looks only at activities started since the previous poll.
            String u = navegador(t);
            return u != null && u.matches("https://web\\.portal\\.example/#/tk/[0-9a-f]+/gerenciarDadosPessoais");
        }));
        t.fecha();
    }

    @Test
    public void falhaNasConfiguracoesDeNotificacaoNaoImpedeMenu() throws Exception {
        Telefone t = new Telefone();
        // Makes the notification-settings request fail for this test; the menu must still open,
        // with no channel created.
        Telefone.backend.configFalha = true;
        try {
            sessaoGuardada(t);
            noMenu(t);
            assertNull(canal(t, "1_1"));
            t.fecha();
        } finally {
            Telefone.backend.configFalha = false;
        }
    }

    @Test
    public void menuSemIntercomunicadoresAntesDoServicoConectar() throws Exception {
        Telefone t = new Telefone();
        // the service has not connected yet: MainActivity.voipListener stays null
        shadowOf(t.app).declareComponentUnbindable(new android.content.ComponentName(t.app, ListenerVoIP.class));
        // Built directly rather than through t.abre, so the activity runs while binding to
        // ListenerVoIP is refused.
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        android.os.Bundle b = new android.os.Bundle();
        // Each of the four list keys gets an empty list, so the menu fragment is built with no
        // devices at all.
        for (String k : new String[]{"alarmes", "cameras", "interfones", "portas"}) b.putParcelableArrayList(k, new ArrayList<>());
        androidx.fragment.app.Fragment menu = new br.ind.cs.segplace.fragment.MainMenuFragment();
        menu.setArguments(b);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, menu).commitNow();
        // Without a connected service, the intercom status shows the disabled text.
        assertEquals("Desabilitado: Clique aqui para mais informações", ((TextView) a.findViewById(R.id.interfoneStatus)).getText().toString());
        t.fecha();
    }

    @Test
    public void linhaSelecionadaReaproveitadaVoltaANormal() {
        // A themed context lets the adapter inflate its row layout without an activity.
        Context c = new android.view.ContextThemeWrapper(org.robolectric.RuntimeEnvironment.getApplication(), R.style.CSTheme);
        ArrayList<Ambiente> l = new ArrayList<>(java.util.Arrays.asList(new Ambiente("Casa", "", 1), new Ambiente("Escritório", "", 2)));
        // The selected environment is given as 1; the row bound to Casa, whose id is 1, is then
        // expected at alpha 0.7.
        AmbienteAdapter ad = new AmbienteAdapter(l, 1, c);
        AmbienteAdapter.AmbienteViewHolder h = ad.onCreateViewHolder(new android.widget.FrameLayout(c), 0);
        ad.onBindViewHolder(h, 0);
        assertEquals(0.7f, h.itemView.getAlpha(), 0.001f);
        // Rebinding the same holder to an unselected environment must reset alpha to 1, or a
        // reused row would keep the selected look.
        ad.onBindViewHolder(h, 1);
        assertEquals("Escritório", ((TextView) h.itemView.findViewById(R.id.ambienteNome)).getText().toString());
        assertEquals(1f, h.itemView.getAlpha(), 0f);
    }

    /** The user leaves the screen before the server answers the panel link or the save: the app goes on. */
    @Test
    public void sairAntesDaResposta() throws Exception {
        Telefone t = new Telefone();
        JSONArray antes = new JSONArray(Telefone.backend.notificacoes.toString());
        Telefone.backend.notificacoes.getJSONObject(0).put("alarma", true);
        try {
            sessaoGuardada(t);
            MainActivity a = noMenu(t);
            a.findViewById(R.id.ambienteToolbarLayout).performClick();
            assertTrue(t.espera(5000, () -> visivel(a, R.id.botaoLogout)));
            // the stand-in answers nothing while its request list is held
            synchronized (Telefone.backend.requisicoes) {
                a.findViewById(R.id.botaoGerenciarAmbiente).performClick();
                // Back is pressed inside the same locked block as the click, so the request is
                // still unanswered when the screen closes.
                a.onBackPressed();
            }
            // Once the lock is released, the app must be back on the menu and still open the panel
            // link in the browser.
            assertTrue(t.espera(5000, () -> visivel(a, R.id.alarmesButton)));
            // One-element array so that the lambda can pass the link it found out of the polling
            // condition.
            String[] u = {null};
            assertTrue(t.espera(5000, () -> (u[0] = navegador(t)) != null));
            assertTrue(u[0].startsWith("https://painel.example/#/t/"));

            abreConfiguracoes(t, a);
            ((Spinner) ((android.view.ViewGroup) a.findViewById(R.id.tipoLinearLayout)).getChildAt(0).findViewById(R.id.eventoSpinner)).setSelection(2);
            t.passa(100);
            synchronized (Telefone.backend.requisicoes) {
                a.findViewById(R.id.botaoSalvar).performClick();
                a.onBackPressed();
            }
            assertTrue(t.espera(15000, () -> "Configuração salva com sucesso".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
            // The save still reaches the backend even though the settings screen was left before
            // the answer arrived.
            assertEquals(3, Telefone.backend.notificacoes.getJSONObject(0).getInt("audio"));
            assertTrue(t.espera(5000, () -> canal(t, "1_2") != null));
            assertEquals(som(t, "alert_10s1"), canal(t, "1_2").getSound());
            // back on the environments screen, where the user went, not further back
            t.passa(500);
            assertTrue(visivel(a, R.id.botaoLogout));
            t.fecha();
        } finally {
            Telefone.backend.notificacoes = antes;
        }
    }
}

