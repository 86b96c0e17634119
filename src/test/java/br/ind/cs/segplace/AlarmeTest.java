/*
 * Drives the alarm screen on a logged-in MainActivity against BackendStub, whose shared JSON state
 * (alarme, eventosAlarme, requisicoes, sessoes) the tests both change and read back. Tests open
 * the screen through abreAlarme, which sets t, b and a; the helpers then read views, reflective
 * fields or panel state, usually inside t.espera conditions on what the next poll shows. Panel
 * edits are made under synchronized (b.alarme) or (b.eventosAlarme). The @After hook closes the
 * Telefone and puts partitions, zones, PGMs and the backend flags back, so no test starts from
 * another's armed or busy panel.
 */
package br.ind.cs.segplace;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeDesc;
import br.ind.cs.segplace.alarmdetail.AlarmDetailFragment;
import br.ind.cs.segplace.alarmdetail.AlarmEventSheet;
import br.ind.cs.segplace.alarmdetail.EventoAlarmeAdapter;
import br.ind.cs.segplace.alarmdetail.ExoVideoFragment;
import br.ind.cs.segplace.alarmdetail.ImageFragment;
import stubs.BackendStub;
import stubs.Telefone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm screen (AlarmDetailFragment, AlarmEventSheet) from the main menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmeTest {
    /**
     * The alarm id that the command paths below are built from, as in /api/alarme/arm/ID/0 and
     * /api/alarme/annul/ID/1.
     */
    private static final String ID = BackendStub.ALARME_ID;
    private Telefone t;
    private MainActivity a;
    private BackendStub b;

    @After
    public void fim() throws Exception {
        // JUnit makes a new instance per test, so t and b stay null if the test ended before
        // setting them; teardown then skips what was never created.
        if (t != null) t.fecha();
        reinicia();
    }

    /** Panel back to all disarmed, zones normal, PGMs off. */
    private void reinicia() throws Exception {
        if (b == null) return;
        b.centralOcupada = false;
        b.emDisparo = false;
        // vazioSemFim is static on BackendStub, so unlike the instance fields it would otherwise
        // carry into later tests.
        BackendStub.vazioSemFim = false;
        // Each pair names a list in b.alarme and the estado that each of its entries gets; the
        // lock is the same one the tests take when editing the panel.
        synchronized (b.alarme) {
            for (String[] l : new String[][]{{"particoes", "DESARMADA"}, {"zonas", "NORMAL"}, {"pgms", "DESATIVADA"}}) {
                JSONArray itens = b.alarme.getJSONArray(l[0]);
                for (int i = 0; i < itens.length(); i++) itens.getJSONObject(i).put("estado", l[1]);
            }
        }
    }

    private String estado(String lista, int id) throws Exception {
        // Ids are 1-based as in the command paths and on screen, so partition 1 is array index 0.
        synchronized (b.alarme) { return b.alarme.getJSONArray(lista).getJSONObject(id - 1).getString("estado"); }
    }

    private Fragment atual() { return a.getSupportFragmentManager().findFragmentById(R.id.mainView); }

    private String texto(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private boolean mostrado(int id) { View v = a.findViewById(id); return v != null && v.isShown(); }

    /**
     * ShadowToast.showedToast matches any toast shown so far in the test, not only the latest, so
     * an earlier identical toast would also satisfy it.
     */
    private boolean toast(String s) { return t.espera(15000, () -> ShadowToast.showedToast(s)); }

    private RecyclerView lista() { return a.findViewById(R.id.historicoList); }

    /**
     * The adapter's own list, which includes the loading row while more pages remain.
     */
    private List<EventoAlarmeDesc> eventos() { return ((EventoAlarmeAdapter) lista().getAdapter()).getEvents(); }

    private int cor(int id) { return ContextCompat.getColor(a, id); }

    /**
     * Walks up the class chain because getDeclaredField only sees fields declared by that exact
     * class; an inherited field is found on a later pass, and NoSuchFieldException is thrown only
     * once getSuperclass returns null.
     */
    private static Object campo(Object o, String nome) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { java.lang.reflect.Field f = c.getDeclaredField(nome); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(nome);
    }

    /** A partition button's ring colour and icon (the ProgressButton's paint and icon). */
    private void confere(int botao, int corId, int iconeId) throws Exception {
        View v = a.findViewById(botao);
        // A reflection failure makes the condition return false instead of throwing, so a view
        // still being set up does not end the check early.
        assertTrue(t.espera(10000, () -> {
            try { return ((Paint) campo(v, "paint")).getColor() == cor(corId); } catch (Exception e) { return false; }
        }));
        // getCreatedFromResId compares the drawable's resource id, so the icon check holds only if
        // the icon was loaded from exactly that resource.
        assertEquals(iconeId, shadowOf((Drawable) campo(v, "icon")).getCreatedFromResId());
    }

    /**
     * The view's background tint read as its default colour; the zone buttons compare it with
     * primaria or secundaria.
     */
    private int tinta(int id) { return ViewCompat.getBackgroundTintList(a.findViewById(id)).getDefaultColor(); }

    /** Logs in, opens the alarm from the main menu and waits for the first poll. */
    private void abreAlarme() throws Exception {
        t = new Telefone();
        b = Telefone.backend;
        // LoginTest.entra returns the MainActivity after login; every view lookup in this class
        // goes through it.
        a = LoginTest.entra(t);
        a.findViewById(R.id.alarmesButton).performClick();
        // The name must be shown and no longer read "Buscando..." before any state assertion runs,
        // so the first checks see polled state.
        assertTrue(t.espera(15000, () -> atual() instanceof AlarmDetailFragment && mostrado(R.id.alarmeDetalhesNome)
                && !texto(R.id.alarmeDetalhesNome).equals("Buscando...")));
    }

    /** The row of the newest event with this description, once the poll has put it on top. */
    private View linha(String descricao) {
        View[] v = new View[1];
        assertTrue(t.espera(15000, () -> {
            // Scrolling to 0 on each try binds the top row, since findViewHolderForAdapterPosition
            // returns null for an unbound position; v is an array because the lambda can only
            // capture effectively final locals.
            lista().scrollToPosition(0);
            RecyclerView.ViewHolder h = lista().findViewHolderForAdapterPosition(0);
            v[0] = h == null ? null : h.itemView;
            return v[0] != null && ((TextView) v[0].findViewById(R.id.alarmeHistoricoNome)).getText().toString().startsWith(descricao);
        }));
        return v[0];
    }

    @Test
    public void estadoEHistoricoSeguemOPainel() throws Exception {
        abreAlarme();
        assertEquals("Desarmado", texto(R.id.alarmeDetalhesNome));
        assertTrue(mostrado(R.id.alarmeDetalhesArmar));
        assertFalse(mostrado(R.id.alarmeDetalhesDesarmar));
        // first page of the history, newest first, then the loading row
        assertEquals(BackendStub.PAGINA + 1, eventos().size());
        assertTrue(eventos().get(BackendStub.PAGINA).isLoadingEvent());
        // the panel is armed elsewhere and fires: the next poll shows both
        synchronized (b.alarme) {
            JSONArray p = b.alarme.getJSONArray("particoes");
            for (int i = 0; i < p.length(); i++) p.getJSONObject(i).put("estado", "ARMADA");
        }
        // The partitions are set to ARMADA before disparar(2), so the next poll carries both the
        // armed state and the zone 2 firing row looked for below.
        b.disparar(2);
        assertTrue(t.espera(15000, () -> texto(R.id.alarmeDetalhesNome).equals("Armado")));
        assertTrue(mostrado(R.id.alarmeDetalhesDesarmar));
        assertFalse(mostrado(R.id.alarmeDetalhesArmar));
        View v = linha("Disparo de alarme, Zona: 2");
        assertEquals(View.VISIBLE, v.findViewById(R.id.ivMidia).getVisibility());
        // One entry more than at load: the new event went on top and the loading row is still
        // last.
        assertEquals(BackendStub.PAGINA + 2, eventos().size());
    }

    @Test
    public void armaEDesarmaSegurandoOBotao() throws Exception {
        abreAlarme();
        // Requests are counted from here so the check below sees only what the short hold sent.
        int antes = b.requisicoes.size();
        // A hold of 200 is too short: only the hint toast appears and no arm request is sent,
        // whereas the 3000 hold below sends it.
        t.segura(a.findViewById(R.id.alarmeDetalhesArmar), 200);
        assertTrue(toast("Mantenha o botão pressionado"));
        assertFalse(b.requisicoes.subList(antes, b.requisicoes.size()).contains("/api/alarme/arm/" + ID + "/0"));

        t.segura(a.findViewById(R.id.alarmeDetalhesArmar), 3000);
        assertTrue(toast("Enviando comando de arme..."));
        assertTrue(toast("Alarme ARMADO!"));
        assertTrue(b.requisicoes.contains("/api/alarme/arm/" + ID + "/0"));
        // The arm path ends in /0 and all four partitions become ARMADA, so this command covers
        // the whole panel.
        for (int p = 1; p <= 4; p++) assertEquals("ARMADA", estado("particoes", p));
        assertTrue(t.espera(10000, () -> texto(R.id.alarmeDetalhesNome).equals("Armado")));
        // The arm and disarm buttons swap with the state: once armed, only Desarmar is shown, and
        // after disarming, Armar again.
        assertFalse(mostrado(R.id.alarmeDetalhesArmar));

        t.segura(a.findViewById(R.id.alarmeDetalhesDesarmar), 3000);
        assertTrue(toast("Alarme DESARMADO!"));
        for (int p = 1; p <= 4; p++) assertEquals("DESARMADA", estado("particoes", p));
        assertTrue(t.espera(10000, () -> texto(R.id.alarmeDetalhesNome).equals("Desarmado")));
        assertTrue(mostrado(R.id.alarmeDetalhesArmar));
    }

    @Test
    public void particoesZonasEPgms() throws Exception {
        abreAlarme();
        // alarmeButtonMais reveals the partition buttons, zone buttons and PGM switches used
        // below.
        a.findViewById(R.id.alarmeButtonMais).performClick();
        assertTrue(t.espera(5000, () -> mostrado(R.id.buttonParticaoA)));
        // A disarmed partition shows a green ring and the open-lock icon; once armed, orange and
        // the closed lock.
        confere(R.id.buttonParticaoA, R.color.green, R.drawable.ic_lock_open_24dp);

        t.segura(a.findViewById(R.id.buttonParticaoA), 3000);
        assertTrue(toast("Armando Partição A..."));
        assertTrue(t.espera(10000, () -> { try { return estado("particoes", 1).equals("ARMADA"); } catch (Exception e) { return false; } }));
        confere(R.id.buttonParticaoA, R.color.orange, R.drawable.ic_lock_24dp);
        // Only partition A changed: partition 2 stays DESARMADA, yet the title still turns Armado.
        assertEquals("DESARMADA", estado("particoes", 2));
        // a partly armed panel counts as armed: zones are locked
        assertTrue(t.espera(10000, () -> texto(R.id.alarmeDetalhesNome).equals("Armado")));
        int antes = b.requisicoes.size();
        // With any partition armed, a zone tap only shows the warning toast and no annul request
        // appears among those sent since antes.
        a.findViewById(R.id.botaoAnularZona1).performClick();
        assertTrue(toast("Zonas não podem ser modificadas com o alarme Armado"));
        assertFalse(b.requisicoes.subList(antes, b.requisicoes.size()).contains("/api/alarme/annul/" + ID + "/1"));

        t.segura(a.findViewById(R.id.buttonParticaoA), 3000);
        assertTrue(toast("Desarmando Partição A..."));
        confere(R.id.buttonParticaoA, R.color.green, R.drawable.ic_lock_open_24dp);
        assertEquals("DESARMADA", estado("particoes", 1));
        assertTrue(t.espera(10000, () -> texto(R.id.alarmeDetalhesNome).equals("Desarmado")));

        a.findViewById(R.id.botaoAnularZona1).performClick();
        assertTrue(toast("Anulando zona 1..."));
        assertTrue(toast("Zona 1 anulada"));
        assertEquals("ANULADA", estado("zonas", 1));
        // The same zone button toggles: annulling turns its tint secundaria and zone 1 ANULADA, a
        // second tap cancels it back to primaria and NORMAL.
        assertTrue(t.espera(10000, () -> tinta(R.id.botaoAnularZona1) == cor(R.color.secundaria)));
        a.findViewById(R.id.botaoAnularZona1).performClick();
        assertTrue(toast("Cancelar zona 1..."));
        assertTrue(toast("Zona 1 cancelada"));
        assertEquals("NORMAL", estado("zonas", 1));
        assertTrue(t.espera(10000, () -> tinta(R.id.botaoAnularZona1) == cor(R.color.primaria)));

        Switch pgm = a.findViewById(R.id.switchPGM2);
        // The switch state is asserted only after the backend holds PGM 2 as ATIVADA, and again
        // after DESATIVADA.
        pgm.performClick();
        assertTrue(t.espera(10000, () -> { try { return estado("pgms", 2).equals("ATIVADA"); } catch (Exception e) { return false; } }));
        assertTrue(pgm.isChecked());
        pgm.performClick();
        assertTrue(t.espera(10000, () -> { try { return estado("pgms", 2).equals("DESATIVADA"); } catch (Exception e) { return false; } }));
        assertFalse(pgm.isChecked());
    }

    @Test
    public void eventosAntigosAteOFim() throws Exception {
        abreAlarme();
        int total;
        // Read under the same lock as the other eventosAlarme accesses in this class.
        synchronized (b.eventosAlarme) { total = b.eventosAlarme.size(); }
        // the rows the list is told of, against the rows there are
        int[] linhas = {eventos().size()};
        lista().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int inicio, int n) { linhas[0] += n; }
        });
        // the user keeps scrolling to the end of the list until the end marker
        assertTrue(t.espera(60000, () -> {
            // Each try scrolls far past the end; the condition holds once the last entry's code is
            // BackendStub.FIM instead of the loading row.
            lista().scrollBy(0, 100000);
            return eventos().get(eventos().size() - 1).getCodEvento() == BackendStub.FIM;
        }));
        t.passa(500);
        // Every stored event plus the marker row, e.g. 45 stored events give 46 entries; linhas
        // must match, so each added row was announced to the list.
        assertEquals(total + 1, eventos().size());
        assertEquals(eventos().size(), linhas[0]);
        Set<Long> ids = new HashSet<>();
        // Ids are unique and strictly falling down the list, so no page was repeated or merged out
        // of order.
        for (int i = 0; i < total; i++) {
            assertFalse(eventos().get(i).isLoadingEvent());
            assertTrue(ids.add(eventos().get(i).getId()));
            if (i > 0) assertTrue(eventos().get(i).getId() < eventos().get(i - 1).getId());
        }
        // the last row on screen is the marker, with nothing after it
        lista().scrollBy(0, 100000);
        t.passa(100);
        View ultima = lista().getLayoutManager().findViewByPosition(total);
        assertNotNull(ultima);
        assertEquals("Não há mais eventos", ((TextView) ultima.findViewById(R.id.alarmeHistoricoNome)).getText().toString());
        // Nothing is laid out at position total + 1, so the marker is the last row.
        assertNull(lista().getLayoutManager().findViewByPosition(total + 1));
        int pedidos = b.requisicoes.size();
        lista().scrollBy(0, 100000);
        t.passa(1000);
        // With the marker shown, further scrolling must not ask for another historicoDesc page.
        for (String r : b.requisicoes.subList(pedidos, b.requisicoes.size()))
            assertFalse(r, r.startsWith("/api/alarme/historicoDesc/"));
    }

    @Test
    public void eventoAbreFolhaComClipeEImagem() throws Exception {
        abreAlarme();
        JSONObject disparo = b.disparar(3);
        // The first disparos entry is the clip id used in the getSnap and getClipe paths checked
        // below.
        String clipe = disparo.getJSONArray("disparos").getString(0);
        linha("Disparo de alarme, Zona: 3").performClick();
        AlarmEventSheet folha = folha();
        assertEquals("Disparo de alarme", valor(folha, "Descrição"));
        assertEquals("3", valor(folha, "Zona"));
        assertNotNull(valor(folha, "Horário"));
        ImageView pagina = pagina(folha);
        // The carousel's first page holds the clip thumbnail, fetched through getSnap.
        assertTrue(t.espera(15000, () -> pagina.getDrawable() instanceof BitmapDrawable));   // clip thumbnail
        assertTrue(b.requisicoes.contains("/api/midia/getSnap/" + clipe));
        pagina.performClick();
        assertTrue(t.espera(10000, () -> atual() instanceof ExoVideoFragment));
        ExoPlayer player = (ExoPlayer) campo(atual(), "player");
        // the clip's length is known once the player has read it with the session cookie
        assertTrue(t.espera(20000, () -> player.getDuration() != C.TIME_UNSET));
        assertTrue(b.requisicoes.contains("/api/midia/getClipe/" + clipe));

        // an event with media images only: the image opens full screen
        a.onBackPressed();
        assertTrue(t.espera(10000, () -> atual() instanceof AlarmDetailFragment));
        JSONObject imagem = b.disparar(4);
        // The event is changed in place before its row is opened, leaving midias only, so the
        // sheet takes the image path and fetches the first media id through getMidia.
        imagem.remove("disparos");
        int midia = imagem.getJSONArray("midias").getJSONObject(0).getInt("id");
        linha("Disparo de alarme, Zona: 4").performClick();
        ImageView foto = pagina(folha());
        assertTrue(t.espera(15000, () -> foto.getDrawable() instanceof BitmapDrawable));
        foto.performClick();
        assertTrue(t.espera(15000, () -> atual() instanceof ImageFragment));
        assertTrue(t.espera(5000, () -> ((SubsamplingScaleImageView) a.findViewById(R.id.imageView6)).hasImage()));
        assertTrue(b.requisicoes.contains("/api/midia/getMidia/" + midia));
    }

    private AlarmEventSheet folha() {
        // The sheet must be found by tag and have a view, since valor and pagina read from
        // getView().
        assertTrue(t.espera(10000, () -> a.getSupportFragmentManager().findFragmentByTag("AlarmeHistoricoDetalhesFragment") instanceof AlarmEventSheet
                && ((AlarmEventSheet) a.getSupportFragmentManager().findFragmentByTag("AlarmeHistoricoDetalhesFragment")).getView() != null));
        return (AlarmEventSheet) a.getSupportFragmentManager().findFragmentByTag("AlarmeHistoricoDetalhesFragment");
    }

    /** The value of the sheet's detail row with this title, or null. */
    private static String valor(AlarmEventSheet folha, String titulo) {
        // Rows are scanned in order and the first whose tvTitulo equals titulo gives the value;
        // with no match the result is null, so assertEquals on a missing row fails.
        LinearLayout detalhes = folha.getView().findViewById(R.id.detalhes);
        for (int i = 0; i < detalhes.getChildCount(); i++) {
            View linha = detalhes.getChildAt(i);
            if (((TextView) linha.findViewById(R.id.tvTitulo)).getText().toString().equals(titulo))
                return ((TextView) linha.findViewById(R.id.tvValor)).getText().toString();
        }
        return null;
    }

    /** The carousel's first page. */
    private ImageView pagina(AlarmEventSheet folha) {
        // The carousel's first child is its pager; pages are added after the sheet opens, so at
        // least one must appear before reading page 0.
        ViewGroup pager = (ViewGroup) ((ViewGroup) folha.getView().findViewById(R.id.carouselView)).getChildAt(0);
        assertTrue(t.espera(10000, () -> pager.getChildCount() > 0));
        return (ImageView) pager.getChildAt(0);
    }

    @Test
    public void comandoRecusadoPelaCentral() throws Exception {
        abreAlarme();
        // centralOcupada makes the panel refuse commands: the toast carries the refusal text, and
        // partition 1 and the title stay disarmed.
        b.centralOcupada = true;
        t.segura(a.findViewById(R.id.alarmeDetalhesArmar), 3000);
        assertTrue(toast("Operação não realizada\n Central ocupada"));
        assertEquals("DESARMADA", estado("particoes", 1));
        assertEquals("Desarmado", texto(R.id.alarmeDetalhesNome));
        // a refused PGM: error toast, and the next poll puts the switch back
        a.findViewById(R.id.alarmeButtonMais).performClick();
        Switch pgm = a.findViewById(R.id.switchPGM1);
        pgm.performClick();
        assertTrue(toast("Erro ao ativar PGM\n Operação não realizada\n Central ocupada"));
        // The switch flips on click, then returns to unchecked while the backend still has PGM 1
        // DESATIVADA.
        assertTrue(t.espera(15000, () -> !pgm.isChecked()));
        assertEquals("DESATIVADA", estado("pgms", 1));
    }

    @Test
    public void sessaoPerdidaNoComandoVoltaAoLogin() throws Exception {
        abreAlarme();
        // With sessoes cleared the app's session is no longer known: the annul request is still
        // sent, zone 1 stays NORMAL and the login button comes back.
        b.sessoes.clear();
        int antes = b.requisicoes.size();
        a.findViewById(R.id.botaoAnularZona1).performClick();
        assertTrue(t.espera(15000, () -> mostrado(R.id.entrarButton)));
        assertTrue(b.requisicoes.subList(antes, b.requisicoes.size()).contains("/api/alarme/annul/" + ID + "/1"));
        assertEquals("NORMAL", estado("zonas", 1));
    }

    @Test
    public void historicoVazioRecebeEventosNovos() throws Exception {
        List<JSONObject> guardados;
        // Servers are started first so the history can be emptied before abreAlarme creates the
        // Telefone against this same backend.
        Telefone.iniciaServidores();
        b = Telefone.backend;
        // The events are kept and the list emptied; finally puts them back at index 0 so later
        // tests see the full history.
        synchronized (b.eventosAlarme) { guardados = new ArrayList<>(b.eventosAlarme); b.eventosAlarme.clear(); }
        // Reset by reinicia after the test.
        BackendStub.vazioSemFim = true;
        try {
            abreAlarme();
            assertTrue(mostrado(R.id.historicoAlarmeVazioText));
            assertEquals(0, eventos().size());
            b.disparar(5);
            linha("Disparo de alarme, Zona: 5");
            assertFalse(mostrado(R.id.historicoAlarmeVazioText));
            assertEquals(1, eventos().size());
        } finally {
            synchronized (b.eventosAlarme) { b.eventosAlarme.addAll(0, guardados); }
        }
    }

    @Test
    public void alarmesAbremQuandoOSistemaFicaPronto() throws Exception {
        t = new Telefone();
        b = Telefone.backend;
        a = LoginTest.entra(t);
        t.servico().setPronto(false);   // the service is not ready yet (e.g. a relogin under way)
        a.findViewById(R.id.alarmesButton).performClick();
        // The condition is never true, so this serves only as a pause of 1000 with the service not
        // ready; its result is ignored.
        t.espera(1000, () -> false);
        t.servico().setPronto(true);
        assertTrue(t.espera(15000, () -> atual() instanceof AlarmDetailFragment && mostrado(R.id.alarmeDetalhesNome)));
    }

    @Test
    public void pgmDesconhecidaVoltaQuandoAtiva() throws Exception {
        abreAlarme();
        a.findViewById(R.id.alarmeButtonMais).performClick();
        Switch pgm = a.findViewById(R.id.switchPGM1);
        pgm.performClick();
        assertTrue(t.espera(10000, () -> { try { return estado("pgms", 1).equals("ATIVADA"); } catch (Exception e) { return false; } }));
        // one poll reports the PGM unknown, the next one active again: the switch is usable again
        synchronized (b.alarme) { b.alarme.getJSONArray("pgms").getJSONObject(0).put("estado", "DESCONHECIDO"); }
        assertTrue(t.espera(15000, () -> !pgm.isEnabled()));
        synchronized (b.alarme) { b.alarme.getJSONArray("pgms").getJSONObject(0).put("estado", "ATIVADA"); }
        assertTrue(t.espera(15000, () -> pgm.isEnabled()));
        assertTrue(pgm.isChecked());
        assertEquals(1f, pgm.getAlpha(), 0f);
    }
}
