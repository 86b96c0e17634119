/*
 * Robolectric tests drive MainActivity through the intercom list, calls from the app to intercoms
 * and calls from intercoms to the app, and check the results against SipStub's recorded calls, the
 * backend's request log, the tone, toast and notification shadows and the bytes written to
 * AudioTrack. Each test gets a fresh Telefone in inicia, most log in through entra, and then wait
 * on view state with t.espera. fecha restores the backend config and the SipStub fields that
 * single tests change, so no setting carries into the next test. Private fields of the call's DSP
 * and of fragments are read by reflection through campo.
 */
package br.ind.cs.segplace;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import br.com.evvonia.seekatvoipclient.armazenamento.GerenteArmazenamento;
import br.com.evvonia.seekatvoipclient.historico.GerenteHistorico;
import br.com.evvonia.seekatvoipclient.historico.Registro;
import br.com.evvonia.seekatvoipclient.rtp.audio.DSP;
import stubs.SipStub;
import stubs.Telefone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intercom list and calls both ways (shared/jobs.md, intercoms and calls) against the backend and SIP stand-ins. */
@RunWith(RobolectricTestRunner.class)
// a phone as tall as the console's: on Robolectric's default 470dp screen the call screen's hang-up button
// covers the hold-to-open button, and a finger there hangs up
@Config(qualifiers = "w360dp-h640dp")
public class ChamadasTest {
    private Telefone t;
    private MainActivity a;
    private SipStub sip;
    /**
     * Only the count matters: it is compared against 1000 to tell real playback from silence, and
     * it is shared by every write of every track during the test.
     */
    private final AtomicInteger tocado = new AtomicInteger(); // non-silent bytes the app wrote to its AudioTrack
    /**
     * The listener is registered statically in inicia and removed in fecha; without the removal,
     * later tests would also count into this instance's total.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener ouvinte = (track, dados, formato) -> {
        for (byte b : dados) if (b != 0) tocado.incrementAndGet();
    };
    private JSONObject configOriginal;

    @Before
    public void inicia() throws Exception {
        t = new Telefone();
        sip = Telefone.sip;
        // A deep copy made by round-tripping through text, because tests change
        // Telefone.backend.config in place (adding intercoms, changing account fields) and fecha
        // puts this copy back.
        configOriginal = new JSONObject(Telefone.backend.config.toString());
        ShadowAudioTrack.addAudioDataListener(ouvinte);
    }

    @After
    public void fecha() throws Exception {
        t.fecha();
        ShadowAudioTrack.removeAudioDataListener(ouvinte);
        Telefone.backend.config = configOriginal;
        // These values undo what single tests set: a negative answerDelayMs leaves calls
        // unanswered, ofertaAudio replaces the audio offer, and toque picks 180 or 183 as the
        // ringing response.
        sip.answerDelayMs = 300;
        sip.ofertaAudio = null;
        sip.toque = 180;
    }

    @Test
    public void listaDeInterfonesDoAmbiente() throws Exception {
        // The new entry copies every field of the first intercom through a JSON round-trip and
        // only changes id, name, number and ambiente 2; since the list must still show just two
        // rows, it is filtered out by ambiente.
        Telefone.backend.config.getJSONArray("interfones").put(new JSONObject(Telefone.backend.config
                .getJSONArray("interfones").getJSONObject(0).toString()).put("id", 3).put("nome", "Garagem").put("numero", "1003").put("ambiente", 2));
        entra();
        // Counted before the tap, so the assertion below proves that opening the list makes
        // exactly one status request.
        int status = Collections.frequency(Telefone.backend.requisicoes, "/api/interfone/getStatus");
        a.findViewById(R.id.interfonesButton).performClick();
        assertTrue(t.espera(15000, () -> linhas().size() == 2));
        assertEquals(List.of("Portaria", "Portão"), linhas());
        assertEquals(status + 1, Collections.frequency(Telefone.backend.requisicoes, "/api/interfone/getStatus"));
    }

    @Test
    public void chamaInterfoneComVideo() throws Exception {
        entra();
        SipStub.Call c = chama("Portaria");
        // The ringback tone shows the app played a ringing tone while waiting for the answer.
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(x -> x.type() == ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK));
        // The app's INVITE offers video in its SDP for this intercom, unlike the one named Portão
        // in the RTSP test.
        assertTrue(new String(c.invite.getRawContent()).contains("m=video"));
        // Both directions of audio: the peer received PCM from the app with a peak above 4000, and
        // the app wrote over 1000 non-silent bytes to its AudioTrack.
        assertTrue(t.espera(10000, () -> amplitude(c.pcm) > 4000 && tocado.get() > 1000));
        DSP dsp = dsp();
        assertTrue(t.espera(5000, () -> sessaoDeVideo(dsp)));
        // The threads are kept now so that, after hang-up, their end can be checked even if the
        // DSP is no longer reachable.
        Thread rx = (Thread) campo(dsp, "TRxVideo"), tx = (Thread) campo(dsp, "TTxAudio");
        assertTrue(rx.isAlive());
        // speaker on at the start: one tap turns it off; mute turns the microphone off
        View alto = a.findViewById(R.id.emChamadaSpeakerButton), mudo = a.findViewById(R.id.emChamadaMuteButton);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(alto.isSelected() && am.isSpeakerphoneOn());
        alto.performClick();
        mudo.performClick();
        assertFalse(alto.isSelected() || am.isSpeakerphoneOn());
        assertTrue(mudo.isSelected() && am.isMicrophoneMute());
        // Holding the open button sends the digits 1234; with the account's default DTMF mode no
        // SIP INFO is used, which dtmfPorInfo contrasts.
        t.segura(a.findViewById(R.id.emChamadaAbrirButton), 2500);
        assertTrue(t.espera(10000, () -> c.dtmf.toString().equals("1234")));
        assertEquals(0, c.infos);
        a.findViewById(R.id.emChamadaDesligarButton).performClick();
        assertTrue(t.espera(10000, () -> c.byeReceived && menu()));
        // Hanging up clears the microphone mute set during the call.
        assertFalse(am.isMicrophoneMute());
        assertTrue(t.espera(5000, () -> !rx.isAlive() && !tx.isAlive())); // the call's media threads end with it
    }

    @Test
    public void chamaInterfoneRtspEDesisteAntesDoAtendimento() throws Exception {
        // With no answer, chama waits for a 180 instead of an answered call.
        sip.answerDelayMs = -1;
        entra();
        int abrir = Collections.frequency(Telefone.backend.requisicoes, "/api/portas/abrir");
        SipStub.Call c = chama("Portão");
        assertEquals("RINGING", c.state);
        assertFalse(new String(c.invite.getRawContent()).contains("m=video"));
        // The video here does not come through SIP: the main fragment's currentPlayer has to be
        // playing.
        assertTrue(t.espera(10000, () -> { Object p = campo(a.getSupportFragmentManager().findFragmentById(R.id.mainView), "currentPlayer");
            return p != null && ((org.videolan.libvlc.MediaPlayer) p).isPlaying(); }));
        t.segura(a.findViewById(R.id.emChamadaAbrirButton), 2500);
        // For this intercom the door is opened by a backend request rather than by DTMF.
        assertTrue(t.espera(5000, () -> Collections.frequency(Telefone.backend.requisicoes, "/api/portas/abrir") == abrir + 1));
        a.findViewById(R.id.emChamadaDesligarButton).performClick();
        // Hanging up before the answer sends CANCEL, and the INVITE ends with 487.
        assertTrue(t.espera(10000, () -> c.cancelReceived && c.code == 487 && menu()));
    }

    @Test
    public void interfoneChamaEAppAtende() throws Exception {
        entra();
        // Number 1001 is the intercom shown as Portaria.
        SipStub.Call c = sip.callApp("1001");
        assertTrue(t.espera(15000, this::tocando));
        assertEquals("Portaria", ((TextView) a.findViewById(R.id.nomeTextView)).getText().toString());
        // With CIFRA the door button on the ringing screen is hidden; for 1002 in
        // interfoneChamaComAtividadeFechada it is used.
        assertEquals(View.GONE, a.findViewById(R.id.button2).getVisibility()); // CIFRA: the door goes by DTMF in the call
        // Sliding with true answers; sliding with false rejects, as in
        // interfoneChamaComAtividadeFechada.
        t.desliza(a.findViewById(R.id.doorSlide), true);
        assertTrue(t.espera(10000, () -> c.state.equals("ANSWERED") && a.findViewById(R.id.emChamadaDesligarButton) != null));
        assertTrue(t.espera(10000, () -> amplitude(c.pcm) > 4000 && tocado.get() > 1000));
        assertTrue(((Thread) campo(dsp(), "TRxVideo")).isAlive());
        sip.hangUp();
        // The remote side hung up, so the app must not send its own BYE.
        assertTrue(t.espera(10000, () -> !c.byeReceived && menu()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chamada Finalizada"));
    }

    @Test
    public void interfoneChamaComAtividadeFechada() throws Exception {
        entra();
        // The activity is closed and a new Telefone starts only the service, as happens when a
        // call arrives with no activity open.
        t.fecha();
        t = new Telefone();
        sip.lastRegisterCode = 0;
        t.servico();
        t.servicoController.startCommand(0, 1); // the service alone (e.g. after a push): logs in with the stored session
        assertTrue(t.espera(20000, () -> sip.lastRegisterCode == 200));
        int abrir = Collections.frequency(Telefone.backend.requisicoes, "/api/portas/abrir");
        while (shadowOf(t.app).getNextStartedActivity() != null) ;
        SipStub.Call c = sip.callApp("1002");
        assertTrue(t.espera(15000, () -> shadowOf(t.app).peekNextStartedActivity() != null));
        Intent i = shadowOf(t.app).getNextStartedActivity();
        // The service opens the activity in its ringing state, and the test opens that same
        // intent.
        assertEquals("ringando", i.getStringExtra("estado"));
        a = t.abre(i);
        assertTrue(t.espera(15000, this::tocando));
        assertEquals("Portão", ((TextView) a.findViewById(R.id.nomeTextView)).getText().toString());
        t.segura(a.findViewById(R.id.button2), 2500);
        assertTrue(t.espera(5000, () -> Collections.frequency(Telefone.backend.requisicoes, "/api/portas/abrir") == abrir + 1));
        t.desliza(a.findViewById(R.id.doorSlide), false);
        // Rejecting by sliding false answers the INVITE with 486.
        assertTrue(t.espera(10000, () -> c.code == 486 && menu()));
    }

    @Test
    public void chamadasNaoAtendidas() throws Exception {
        entra();
        // the intercom gives up: the screen closes and the missed call stays
        SipStub.Call c = sip.callApp("1001");
        assertTrue(t.espera(15000, this::tocando));
        sip.hangUp();
        // A missed call shows the notification with tag NAO_APAGAVEL and id 0.
        assertTrue(t.espera(10000, () -> menu() && perdida()));
        // Cleared so the next perdida check can only pass on a new notification.
        notificacoes().cancelAll();
        // a call while ringing: busy, and missed; the first one rings out after 60 s
        SipStub.Call c1 = sip.callApp("1001");
        assertTrue(t.espera(15000, this::tocando));
        SipStub.Call c2 = sip.callApp("1002");
        // A second call while one is ringing gets 486 and also counts as missed, while the first
        // keeps ringing.
        assertTrue(t.espera(10000, () -> c2.code == 486 && perdida()));
        assertTrue(tocando());
        // The first call rings out after about 60 s and also ends with 486; the 70 s wait leaves
        // margin.
        assertTrue(t.espera(70000, () -> c1.code == 486 && menu()));
    }

    @Test
    public void historicoGuardaOsCemMaisNovos() {
        GerenteHistorico h = new GerenteHistorico(new GerenteArmazenamento(t.app));
        // Records are given start times 1000, 2000 and so on up to the maximum count times 1000.
        for (int i = 1; i <= GerenteHistorico.NUMERO_MAXIMO_DE_REGISTRO; i++)
            h.adicionaNovoRegistro(new Registro("ana", "Portaria", i * 1000L, 0, Registro.CHAMADA_PERDIDA));
        // the 101st, the newest, appended: the oldest goes
        h.adicionaNovoRegistro(new Registro("ana", "Portão", 500000L, 20, Registro.CHAMADA_PERDIDA));
        assertEquals(GerenteHistorico.NUMERO_MAXIMO_DE_REGISTRO, h.getHistorico().size());
        assertEquals("Portão", h.getHistorico().get(0).getContato());
        // The oldest record, at 1000, was dropped, so the last one left is the one with start time
        // 2000, while the newest sits at index 0.
        assertEquals(2000L, h.getHistorico().get(GerenteHistorico.NUMERO_MAXIMO_DE_REGISTRO - 1).getHoraInicio());
    }

    @Test
    public void codecDaContaPrimeiroE415SemCodecComum() throws Exception {
        entra();
        sip.ofertaAudio = "18"; // G.729 only, and 1002 offers no video: nothing in common
        SipStub.Call c = sip.callApp("1002");
        // With no codec in common the app refuses the call with 415.
        assertTrue(t.espera(10000, () -> c.code == 415));
        sip.ofertaAudio = "0 8"; // the offer prefers PCMU; the account's list puts PCMA (8) first
        SipStub.Call c2 = sip.callApp("1001");
        assertTrue(t.espera(15000, this::tocando));
        t.desliza(a.findViewById(R.id.doorSlide), true);
        assertTrue(t.espera(10000, () -> c2.state.equals("ANSWERED") && amplitude(c2.pcm) > 4000));
        // Payload type 8 wins because the account's codec order decides, not the order of the
        // offer.
        assertEquals(8, c2.pt);
        sip.hangUp();
        assertTrue(t.espera(10000, this::menu));
    }

    @Test
    public void semToqueDeChamadaRecusaCom412() throws Exception {
        // The default ringtone fails to load, and the app refuses incoming calls with 412 when it
        // cannot ring.
        ShadowMediaPlayer.addException(DataSource.toDataSource(t.app, Settings.System.DEFAULT_RINGTONE_URI), new IOException());
        entra();
        SipStub.Call c = sip.callApp("1001");
        assertTrue(t.espera(10000, () -> c.code == 412));
    }

    @Test
    public void dtmfPorInfo() throws Exception {
        // Mode 2 sends DTMF as SIP INFO, one INFO per digit, hence four for 1234.
        Telefone.backend.conta().put("envio-dtmf", 2);
        entra();
        SipStub.Call c = chama("Portaria");
        t.segura(a.findViewById(R.id.emChamadaAbrirButton), 2500);
        assertTrue(t.espera(10000, () -> c.dtmf.toString().equals("1234")));
        assertEquals(4, c.infos);
        a.findViewById(R.id.emChamadaDesligarButton).performClick();
        assertTrue(t.espera(10000, () -> c.byeReceived && menu()));
    }

    @Test
    public void registroComSenhaErrada() throws Exception {
        Telefone.backend.conta().put("senha", "errada");
        entra(403);
        int n = sip.registers;
        // The condition never holds, so this just waits the full 5 s while the app must not send
        // another REGISTER.
        t.espera(5000, () -> false);
        assertEquals(n, sip.registers); // the next try comes 30 s later
    }

    // ---- helpers

    private void entra() throws Exception {
        entra(200);
    }

    /** Logs in through the login screen, then waits for the account's REGISTER to get codigo. */
    private void entra(int codigo) throws Exception {
        // Reset so a code left from an earlier REGISTER can't satisfy the wait.
        sip.lastRegisterCode = 0;
        a = LoginTest.entra(t);
        assertTrue(t.espera(30000, () -> sip.lastRegisterCode == codigo));
    }

    /** Opens the intercom list, taps the row nome and waits for the intercom's INVITE (answered after 300 ms). */
    private SipStub.Call chama(String nome) {
        // The call count before the tap tells a new call from older ones in sip.calls.
        int n = sip.calls.size();
        a.findViewById(R.id.interfonesButton).performClick();
        assertTrue(t.espera(15000, () -> linhas().contains(nome)));
        RecyclerView rv = a.findViewById(R.id.interfoneList);
        // The child index is taken from linhas, which reads children in the same order, so name
        // and row match.
        rv.getChildAt(linhas().indexOf(nome)).performClick();
        // With no answer expected, the call only needs to have reached 180; otherwise it must be
        // answered.
        assertTrue(t.espera(15000, () -> sip.calls.size() > n && a.findViewById(R.id.emChamadaDesligarButton) != null
                && (sip.answerDelayMs < 0 ? sip.lastCall().code == 180 : sip.lastCall().state.equals("ANSWERED"))));
        return sip.lastCall();
    }

    private List<String> linhas() {
        List<String> l = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.interfoneList);
        // Before the list is shown the RecyclerView is absent and the result is an empty list.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++)
            l.add(((TextView) rv.getChildAt(i).findViewById(R.id.interfoneNome)).getText().toString());
        return l;
    }

    private boolean menu() {
        View v = a.findViewById(R.id.alarmesButton);
        // The main menu counts as shown when its alarms button is visible; tocando below does the
        // same for the ringing screen.
        return v != null && v.isShown();
    }

    private boolean tocando() {
        View v = a.findViewById(R.id.doorSlide);
        return v != null && v.isShown();
    }

    private NotificationManager notificacoes() {
        return (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean perdida() {
        Notification n = shadowOf(notificacoes()).getNotification("NAO_APAGAVEL", 0);
        // Only the missed-call text counts, so other notifications under the same tag and id don't
        // satisfy it.
        return n != null && "Você perdeu uma chamada do interfone".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static int amplitude(ByteArrayOutputStream pcm) {
        byte[] b;
        // The snapshot is taken holding the stream's monitor, so a writer synchronizing on the
        // same object can't change it during the copy.
        synchronized (pcm) { b = pcm.toByteArray(); }
        int max = 0;
        // Samples are 16-bit little-endian signed: the low byte is masked, the high byte keeps its
        // sign, and the cast to short gives the sample, e.g. bytes 0x00, 0x80 give -32768 and an
        // amplitude of 32768; an odd trailing byte is skipped.
        for (int i = 0; i + 1 < b.length; i += 2) max = Math.max(max, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
        return max;
    }

    /** The DSP (sockets, audio and video threads) of the app's current call. */
    @SuppressWarnings("unchecked")
    private static DSP dsp() {
        List<DSP> l = (List<DSP>) campo(campo(MainActivity.voipListener.core.getGestorDeChamadas(), "rtp"), "dsps");
        // The last DSP in the list is taken as the current call's; an empty list throws.
        return l.get(l.size() - 1);
    }

    private static boolean sessaoDeVideo(DSP dsp) {
        Object tx = campo(dsp, "txVideo");
        // The video counts as sent only once the sending session is streaming, not just created.
        return tx != null && ((majorkernelpanic.streaming.Session) campo(tx, "mSession")).isStreaming();
    }

    private static Object campo(Object o, String nome) {
        // Searches the object's class and then each superclass, since the field may be declared
        // higher up; if no class has it, the AssertionError carries the field name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        throw new AssertionError(nome);
    }

    // ---- the app's SIP handling

    @Test
    public void chamaInterfoneQueAvisaProgressoComSdp() throws Exception {
        sip.answerDelayMs = -1;
        // A 183 with SDP is still a provisional response, so the call stays unanswered.
        sip.toque = 183; // the intercom rings with early-media SDP
        entra();
        int n = sip.calls.size();
        a.findViewById(R.id.interfonesButton).performClick();
        assertTrue(t.espera(15000, () -> linhas().contains("Portão")));
        ((RecyclerView) a.findViewById(R.id.interfoneList)).getChildAt(linhas().indexOf("Portão")).performClick();
        assertTrue(t.espera(15000, () -> sip.calls.size() > n && sip.lastCall().code == 183));
        SipStub.Call c = sip.lastCall();
        // still ringing: the app plays its ringback, sends no ACK, and hanging up cancels the INVITE
        assertTrue(t.espera(10000, () -> ShadowToneGenerator.getPlayedTones().stream().anyMatch(x -> x.type() == ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK)));
        // No ACK, since no final response has arrived.
        assertEquals(0, c.acks);
        a.findViewById(R.id.emChamadaDesligarButton).performClick();
        // As with a plain 180, hanging up sends CANCEL and the INVITE ends with 487.
        assertTrue(t.espera(10000, () -> c.cancelReceived && c.code == 487 && menu()));
    }
}
