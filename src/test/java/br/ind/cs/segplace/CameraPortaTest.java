/*
 * Exercises cameras and doors on a logged-in MainActivity and, in some tests, directly on
 * GatewayRTSPImpl, CameraRTSP, Porta and CameraAdapter without logging in. Tests that need the
 * backend in a given shape call Telefone.iniciaServidores first, edit Telefone.backend's config,
 * door events or flags, and undo the edit in finally, since that backend outlives the test.
 * Helpers find rows by adapter position, read their text, LED colour or nested texts, and count
 * request paths by prefix. Routing is driven by giving MainActivity a new intent through the
 * activity controller, and libVLC players are read by reflection to check they play or are
 * released.
 */
package br.ind.cs.segplace;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.com.evvonia.seekatvoipclient.rtsp.GatewayRTSPImpl;
import br.ind.cs.segplace.alarmdetail.ImageFragment;
import br.ind.cs.segplace.alarmdetail.MidiaFragment;
import br.ind.cs.segplace.camera.CameraAdapter;
import br.ind.cs.segplace.camera.CameraFullScreenFragment;
import br.ind.cs.segplace.porta.EventoHistoricoAdapter;
import br.ind.cs.segplace.porta.PortaDetailsSheet;
import br.ind.cs.segplace.porta.PortaDetalhesFragment;
import stubs.BackendStub;
import stubs.Telefone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraPortaTest {
    private Telefone t;
    private MainActivity a;

    @After
    public void fecha() {
        // No backend reset here: tests that change Telefone.backend restore it in their own
        // finally blocks.
        if (t != null) t.fecha();
    }

    private void entra() throws Exception {
        t = new Telefone();
        a = LoginTest.entra(t);
    }

    private boolean visivel(int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    private Fragment tela() {
        return a.getSupportFragmentManager().findFragmentById(R.id.mainView);
    }

    /** The view with id in row i of the list with id lista, or null while the row is not bound. */
    private View linha(int lista, int i, int id) {
        RecyclerView r = a.findViewById(lista);
        // Null when the list is not in the layout or row i is not bound; callers retry inside
        // t.espera until it is not.
        RecyclerView.ViewHolder h = r == null ? null : r.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView.findViewById(id);
    }

    private String texto(int lista, int i, int id) {
        View v = linha(lista, i, id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private int led(int i) {
        // The LED background is a layer list; the layer with id camera_status_indicator_led is a
        // GradientDrawable whose colour list default is the status colour, green or red in these
        // tests.
        LayerDrawable l = (LayerDrawable) linha(R.id.cameraList, i, R.id.cameraLedView).getBackground();
        return ((GradientDrawable) l.findDrawableByLayerId(R.id.camera_status_indicator_led)).getColor().getDefaultColor();
    }

    private long pedidos(String prefixo) {
        // Counts requests whose path starts with prefix, such as the /camera/ snapshot fetches,
        // holding the list's monitor while streaming over it.
        synchronized (Telefone.backend.requisicoes) {
            return Telefone.backend.requisicoes.stream().filter(p -> p.startsWith(prefixo)).count();
        }
    }

    /** Cameras: snapshots through Digest (camera 1) and Basic (camera 2), live view of camera 1, leaving stops it. */
    @Test
    public void cameras() throws Exception {
        entra();
        a.findViewById(R.id.camerasButton).performClick();
        // A row not yet bound gives null, and "Online".equals(null) is false, so both rows must be
        // bound and Online.
        assertTrue(t.espera(30000, () -> "Online".equals(texto(R.id.cameraList, 0, R.id.cameraStatus))
                && "Online".equals(texto(R.id.cameraList, 1, R.id.cameraStatus))));
        assertEquals("Entrada", texto(R.id.cameraList, 0, R.id.cameraNome));
        assertEquals("Garagem", texto(R.id.cameraList, 1, R.id.cameraNome));
        int verde = ContextCompat.getColor(a, R.color.green);
        assertEquals(verde, led(0));
        assertEquals(verde, led(1));
        assertNotNull(((ImageView) linha(R.id.cameraList, 1, R.id.cameraThumbnail)).getDrawable());

        ((RecyclerView) a.findViewById(R.id.cameraList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        a.getSupportFragmentManager().executePendingTransactions(); // the opening's answer waits for the looper
        assertTrue(tela() instanceof CameraFullScreenFragment);
        assertTrue(visivel(R.id.telaCheiaCameraLoadingBar));
        assertTrue(t.espera(15000, () -> !visivel(R.id.telaCheiaCameraLoadingBar)));
        // Both URLs went to the renderer with RTSP over TCP; the first to play is shown.
        MediaPlayer p = ReflectionHelpers.getField(t.servico().core.getGatewayRTSP(), "mMediaPlayer");
        assertTrue(p.isPlaying());
        List<String> urls = new ArrayList<>();
        for (MediaPlayer m : ReflectionHelpers.<List<MediaPlayer>>getField(t.servico().core.getGatewayRTSP(), "players")) {
            urls.add(m.getMedia().getUri().toString());
            assertTrue(m.getMedia().options.containsAll(Arrays.asList(":rtsp-tcp", ":network-caching=1000")));
        }
        JSONObject c = Telefone.backend.config.getJSONArray("cameras").getJSONObject(0);
        // URLs are given in config order, urlStream then urlStreamS of the first camera.
        assertEquals(Arrays.asList(c.getString("urlStream"), c.getString("urlStreamS")), urls);
        assertFalse("Erro ao abrir video.".equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.telaCheiaCameraButton).performClick();
        // Leaving full screen must release the shown player, and the list comes back with camera 2
        // Online.
        assertTrue(t.espera(10000, () -> p.isReleased()));
        assertTrue(t.espera(5000, () -> "Online".equals(texto(R.id.cameraList, 1, R.id.cameraStatus))));

        // A snapshot is fetched again only once the last good one is over 60 s old.
        long fotos = pedidos("/camera/");
        a.onBackPressed();
        t.passa(0);
        a.findViewById(R.id.camerasButton).performClick();
        // This wait is expected to run out; its result is ignored and the count must be unchanged,
        // as the last good snapshots are under 60 s old.
        t.espera(1500, () -> pedidos("/camera/") > fotos);
        assertEquals(fotos, pedidos("/camera/"));
        // Backdating each camera's last good snapshot by 61000 ms puts it past 60 s (taken 5 s ago
        // becomes 66 s ago), so reopening the list must fetch again: at least 4 more /camera/
        // requests.
        for (CameraRTSP cam : t.servico().getCamerasAmbiente())
            ReflectionHelpers.setField(cam, "ultimaCapturaSnapshotComSucesso", cam.getUltimaCapturaSnapshotComSucesso() - 61000);
        a.onBackPressed();
        t.passa(0);
        a.findViewById(R.id.camerasButton).performClick();
        assertTrue(t.espera(20000, () -> pedidos("/camera/") >= fotos + 4 && "Online".equals(texto(R.id.cameraList, 1, R.id.cameraStatus))));
    }

    /** Camera 2 of the stand-in's config: its snapshot from one URL (Basic), again after the camera is parceled and restored. */
    @Test
    public void snapshotDeUmaUrlECameraParcelada() throws Exception {
        // Servers are started directly because this test drives GatewayRTSPImpl without logging
        // in.
        Telefone.iniciaServidores();
        GatewayRTSPImpl g = new GatewayRTSPImpl();
        // The config goes through its text so the gateway gets its own JSONObject rather than the
        // backend's.
        assertTrue(g.iniciaRTSP(new JSONObject(Telefone.backend.config.toString())));
        CameraRTSP c = g.getCamera(2);
        assertNotNull(c.atualizaSnapShot(false));
        Parcel p = Parcel.obtain();
        c.writeToParcel(p, 0);
        p.setDataPosition(0);
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start; the
        // restored camera must keep id 2 and still fetch a snapshot, so what atualizaSnapShot
        // needs survives the round trip.
        CameraRTSP r = CameraRTSP.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(2, r.getId());
        assertNotNull(r.atualizaSnapShot(false));
    }

    /** A changed camera config while a camera plays: stopping the stream still releases its player. */
    @Test
    public void novaConfigDuranteOVideo() throws Exception {
        Telefone.iniciaServidores();
        GatewayRTSPImpl g = new GatewayRTSPImpl();
        assertTrue(g.iniciaRTSP(new JSONObject(Telefone.backend.config.toString())));
        assertTrue(g.iniciaStream(g.getCamera(1), new SurfaceView(RuntimeEnvironment.getApplication()), false));
        // The player in use is captured before the new config is applied, and paraStream
        // afterwards must still release that same instance.
        MediaPlayer p = ReflectionHelpers.getField(g, "mMediaPlayer");
        JSONObject nova = new JSONObject(Telefone.backend.config.toString());
        // Only camera 2's name changes, while camera 1 keeps playing through the reconfiguration.
        nova.getJSONArray("cameras").getJSONObject(1).put("nome", "Garagem 2");
        assertTrue(g.iniciaRTSP(nova));
        g.paraStream();
        assertTrue(p.isReleased());
    }

    /** Every text shown under v, joined. */
    private static String textos(View v) {
        // A TextView contributes its text and a newline even if hidden; a group adds its
        // children's texts only when shown; any other view adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup && v.isShown())
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(textos(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Extras estado rotear, tela, ambienteID 1 and dispositivoID pick the screen; dispositivo is
     * the camera id or door id to open.
     */
    private void rota(String tela, String dispositivo) {
        // As Android delivers a notification tap to the resumed singleTop activity: pause, new intent, resume.
        t.atividadeController.pause().newIntent(new Intent(a, MainActivity.class).putExtra("estado", "rotear")
                .putExtra("tela", tela).putExtra("ambienteID", "1").putExtra("dispositivoID", dispositivo)).resume();
        t.passa(0);
    }

    /** Opens the door list from the menu and row i's details. */
    private EventoHistoricoAdapter detalhes(int i) {
        a.findViewById(R.id.controleDeAcessoButton).performClick();
        assertTrue(t.espera(20000, () -> linha(R.id.portaList, i, R.id.portaInfoLayout) != null));
        linha(R.id.portaList, i, R.id.portaInfoLayout).performClick();
        assertTrue(t.espera(20000, () -> tela() instanceof PortaDetalhesFragment && visivel(R.id.portaDetalhesNome)));
        // The adapter behind the details' history list, so tests can check its entries directly.
        return (EventoHistoricoAdapter) ((RecyclerView) a.findViewById(R.id.historicoList)).getAdapter();
    }

    /** A camera that does not answer: offline (red LED), asks before opening, the live view tells it can't play. */
    @Test
    public void cameraQueNaoRespondeFicaOffline() throws Exception {
        Telefone.iniciaServidores();
        JSONObject c = Telefone.backend.config.getJSONArray("cameras").getJSONObject(1);
        String snap = c.getString("urlSnapShot"), stream = c.getString("urlStream");
        c.put("urlSnapShot", "http://127.0.0.1:1/snapshot.jpg").put("urlStream", "rtsp://127.0.0.1:1/stream");
        try {
            entra();
            a.findViewById(R.id.camerasButton).performClick();
            assertTrue(t.espera(30000, () -> "Online".equals(texto(R.id.cameraList, 0, R.id.cameraStatus))
                    && "Offline".equals(texto(R.id.cameraList, 1, R.id.cameraStatus))));
            assertEquals(ContextCompat.getColor(a, R.color.green), led(0));
            assertEquals(ContextCompat.getColor(a, R.color.red), led(1));

            ((RecyclerView) a.findViewById(R.id.cameraList)).findViewHolderForAdapterPosition(1).itemView.performClick();
            t.passa(0);
            // Tapping an offline camera first shows a dialog; full screen opens only after its
            // positive button.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(textos(d.getWindow().getDecorView()).contains("parece estar offline"));
            assertFalse(tela() instanceof CameraFullScreenFragment);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            t.passa(0);
            assertTrue(tela() instanceof CameraFullScreenFragment);
            assertTrue(t.espera(15000, () -> "Erro ao abrir video.".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(t.espera(5000, () -> !visivel(R.id.telaCheiaCameraLoadingBar)));
        } finally {
            c.put("urlSnapShot", snap).put("urlStream", stream);
        }
    }

    /** A push routed to a camera opens it; one routed to a door opens its details. */
    @Test
    public void pushAbreCameraEPorta() throws Exception {
        entra();
        // Routing to camera 2 opens full screen with that camera parceled under "camera"; routing
        // "cda" 1 then opens door 1's details.
        rota("camera", "2");
        assertTrue(t.espera(30000, () -> tela() instanceof CameraFullScreenFragment));
        assertEquals(2, ((CameraRTSP) tela().getArguments().getParcelable("camera")).getId());
        rota("cda", "1");
        assertTrue(t.espera(30000, () -> tela() instanceof PortaDetalhesFragment && visivel(R.id.portaDetalhesNome)));
        assertEquals("Portão", ((TextView) a.findViewById(R.id.portaDetalhesNome)).getText().toString());
    }

    /** Doors: live status, hold to open from the list. */
    @Test
    public void portas() throws Exception {
        entra();
        // tempoAbertaMs is set to 30000 for this test; it is restored, and portaAbertaAte cleared,
        // in finally.
        long aberta = Telefone.backend.tempoAbertaMs;
        Telefone.backend.tempoAbertaMs = 30000;
        try {
            a.findViewById(R.id.controleDeAcessoButton).performClick();
            assertTrue(t.espera(20000, () -> "Fechada".equals(texto(R.id.portaList, 0, R.id.portaHistoricoData))));
            assertEquals("Portão", texto(R.id.portaList, 0, R.id.portaHistoricoNome));
            long antes = pedidos("/api/portas/abrir");
            // A hold of 1500 on the row's button sends exactly one /api/portas/abrir request, and
            // the row turns from Fechada to Aberta.
            t.segura(linha(R.id.portaList, 0, R.id.portaDetalhesButton), 1500);
            assertTrue(t.espera(10000, () -> "Porta aberta".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(antes + 1, pedidos("/api/portas/abrir"));
            assertTrue(t.espera(15000, () -> "Aberta".equals(texto(R.id.portaList, 0, R.id.portaHistoricoData))));
            // A door without a camera, just heard from, keeps both through a Parcel (as between screens).
            Parcel p = Parcel.obtain();
            new Porta("Garagem", 3, true, System.currentTimeMillis(), true, 1, null).writeToParcel(p, 0);
            // The parcel is rewound before reading, as createFromParcel reads from the current
            // position.
            p.setDataPosition(0);
            Porta lida = Porta.CREATOR.createFromParcel(p);
            assertNull(lida.getCamera());
            assertTrue(lida.isOnline());
        } finally {
            Telefone.backend.tempoAbertaMs = aberta;
            Telefone.backend.portaAbertaAte.clear();
        }
    }

    /** Door details: its camera, full screen, hold to open, new events every 5 s, older events to the end marker; leaving stops the camera. */
    @Test
    public void detalhesDaPorta() throws Exception {
        entra();
        EventoHistoricoAdapter h = detalhes(0);
        assertEquals("Portão", ((TextView) a.findViewById(R.id.portaDetalhesNome)).getText().toString());
        Fragment f = tela();
        // activePlayer stays null until the fragment picks a stream, so the condition checks both.
        assertTrue(t.espera(15000, () -> {
            MediaPlayer p = ReflectionHelpers.getField(f, "activePlayer");
            return p != null && p.isPlaying();
        }));
        MediaPlayer p = ReflectionHelpers.getField(f, "activePlayer");
        JSONObject c = Telefone.backend.config.getJSONArray("cameras").getJSONObject(0);
        // Either of camera 1's two URLs may be the one playing.
        assertTrue(Arrays.asList(c.getString("urlStream"), c.getString("urlStreamS")).contains(p.getMedia().getUri().toString()));

        // buttonTelaCheia toggles: the first tap hides the toolbar and history, the second brings
        // them back.
        a.findViewById(R.id.buttonTelaCheia).performClick();
        t.passa(0);
        assertFalse(visivel(R.id.toolbar));
        assertFalse(visivel(R.id.portaDetalhesHistoricoLayout));
        a.findViewById(R.id.buttonTelaCheia).performClick();
        t.passa(0);
        assertTrue(visivel(R.id.toolbar));
        assertTrue(visivel(R.id.portaDetalhesHistoricoLayout));

        t.segura(a.findViewById(R.id.portaDetalhesButton), 1500);
        assertTrue(t.espera(10000, () -> "Porta aberta".equals(ShadowToast.getTextOfLatestToast())));
        // this open's own event (an earlier test's open may already head the list) reaches the top
        List<JSONObject> l = Telefone.backend.eventosPorta.get(1L);
        int total = l.size();
        // total and the last id are taken right after the open, so total is also the marker's
        // index in the end-of-list check below.
        long nova = l.get(total - 1).getLong("id");
        assertTrue(t.espera(15000, () -> h.getEventos().get(0).getId() == nova && String.valueOf(texto(R.id.historicoList, 0,
                R.id.alarmeHistoricoNome)).startsWith("Porta aberta pelo aplicativo")));

        RecyclerView r = a.findViewById(R.id.historicoList);
        assertTrue(t.espera(20000, () -> {
            r.scrollToPosition(h.getItemCount() - 1);
            // After all total events the adapter holds one more row, at index total, with code
            // -2222: with 30 events, 31 rows and that row at index 30.
            return h.getItemCount() == total + 1 && h.getEventos().get(total).getCodEvento() == -2222;
        }));
        assertTrue(t.espera(5000, () -> "Não há mais eventos".equals(texto(R.id.historicoList, total, R.id.alarmeHistoricoNome))));

        a.onBackPressed();
        // Going back from the details must release the player captured above.
        assertTrue(t.espera(10000, () -> p.isReleased()));
    }

    /** An event's sheet: details, its image full screen, its video in MidiaFragment's VideoView with the session cookie. */
    @Test
    public void eventoComImagemEVideo() throws Exception {
        Telefone.iniciaServidores();
        List<JSONObject> l = Telefone.backend.eventosPorta.get(1L);
        JSONObject img, vid;
        synchronized (l) {
            // The new ids are id + 1 and id + 2 with data in seconds, so they are the newest;
            // newest first puts the video event at row 0 and the image at row 1.
            long id = l.get(l.size() - 1).getLong("id"), agora = System.currentTimeMillis() / 1000;
            img = new JSONObject().put("id", id + 1).put("data", agora).put("descricao", "Acesso com foto").put("codigo-evento", 1)
                    .put("icone", 23).put("pin", "4321").put("midias", new JSONArray().put(new JSONObject().put("id", 990001).put("tipo", 1)));
            vid = new JSONObject().put("id", id + 2).put("data", agora).put("descricao", "Acesso com vídeo").put("codigo-evento", 1)
                    .put("icone", 23).put("midias", new JSONArray().put(new JSONObject().put("id", 990002).put("tipo", 2)));
            l.add(img);
            l.add(vid);
        }
        // Each media id is registered with the same tipo as in its event, 1 for the image and 2
        // for the video.
        Telefone.backend.midias.put(990001, 1);
        Telefone.backend.midias.put(990002, 2);
        try {
            entra();
            detalhes(0);
            View pagina = abreEvento(1);
            PortaDetailsSheet sheet = (PortaDetailsSheet) a.getSupportFragmentManager().findFragmentByTag("PortaHistoricoDetalhesFragment");
            String ts = textos(sheet.getView());
            assertTrue(ts, ts.contains("Acesso com foto") && ts.contains("PIN") && ts.contains("4321"));
            assertTrue(t.espera(15000, () -> ((ImageView) pagina).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) pagina).getDrawable()).getBitmap() != null));
            pagina.performClick();
            assertTrue(t.espera(15000, () -> tela() instanceof ImageFragment));
            assertNotNull(tela().getArguments().getParcelable("image"));

            a.onBackPressed();
            assertTrue(t.espera(10000, () -> tela() instanceof PortaDetalhesFragment));
            abreEvento(0).performClick();
            assertTrue(t.espera(10000, () -> tela() instanceof MidiaFragment));
            VideoView v = a.findViewById(R.id.videoView);
            // The video must be loaded from the backend's getMidia path for the video media id.
            assertEquals(Telefone.backend.url() + "/api/midia/getMidia/990002", ReflectionHelpers.getField(v, "mUri").toString());
            Map<String, String> cab = ReflectionHelpers.getField(v, "mHeaders");
            // The header is "session=<id>", and that id must be a live key of sessoes, so the
            // VideoView sends the app's current session.
            assertTrue(Telefone.backend.sessoes.containsKey(cab.get("Cookie").replace("session=", "")));
        } finally {
            synchronized (l) {
                l.remove(img);
                l.remove(vid);
            }
        }
    }

    /** Taps history row i and returns the first page of its sheet's carousel. */
    private View abreEvento(int i) {
        RecyclerView r = a.findViewById(R.id.historicoList);
        assertTrue(t.espera(10000, () -> {
            // Scrolling to i on each try lets the row bind before it is tapped.
            r.scrollToPosition(i);
            return linha(R.id.historicoList, i, R.id.alarmeHistoricoNome) != null;
        }));
        r.findViewHolderForAdapterPosition(i).itemView.performClick();
        assertTrue(t.espera(10000, () -> {
            Fragment s = a.getSupportFragmentManager().findFragmentByTag("PortaHistoricoDetalhesFragment");
            ViewGroup c = s == null || s.getView() == null ? null : s.getView().findViewById(R.id.carouselView);
            // The sheet must exist with a view, and its pager must hold at least one page.
            return c != null && ((ViewGroup) c.getChildAt(0)).getChildCount() > 0;
        }));
        ViewGroup c = a.getSupportFragmentManager().findFragmentByTag("PortaHistoricoDetalhesFragment").getView().findViewById(R.id.carouselView);
        return ((ViewGroup) c.getChildAt(0)).getChildAt(0);
    }

    /** A door the server does not know and cannot open, a touch too short, a door not in the config, an empty history. */
    @Test
    public void portaRecusadaForaDaConfigESemHistorico() throws Exception {
        Telefone.iniciaServidores();
        // A door with id 3 is appended to the config and removed by index in the outer finally, as
        // it was added last.
        JSONArray portas = Telefone.backend.config.getJSONArray("portas");
        portas.put(new JSONObject().put("id", 3).put("nome", "Garagem").put("fechada", true).put("trancada", true).put("ambiente", 1));
        try {
            entra();
            a.findViewById(R.id.controleDeAcessoButton).performClick();
            // Row 1 is the added door, which shows Sem conexão.
            assertTrue(t.espera(20000, () -> "Sem conexão".equals(texto(R.id.portaList, 1, R.id.portaHistoricoData))));
            long antes = pedidos("/api/portas/abrir");
            // A hold of 100 only shows the hold hint; the 1500 hold on row 1 then sends one
            // request, which ends in the error toast.
            t.segura(linha(R.id.portaList, 0, R.id.portaDetalhesButton), 100);
            assertEquals("Mantenha o botão pressionado para abrir a porta", ShadowToast.getTextOfLatestToast());
            t.segura(linha(R.id.portaList, 1, R.id.portaDetalhesButton), 1500);
            assertTrue(t.espera(10000, () -> "Erro ao tentar abrir a porta".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(antes + 1, pedidos("/api/portas/abrir"));

            Porta fora = new Porta("Fora", 99, true, 0, true, 1, 0L);
            // Door 99 is in no config: getPortaStatus returns -9997 and abrirPorta returns false
            // without a request, as the unchanged count shows.
            assertEquals(-9997, t.servico().getPortaStatus(fora));
            assertFalse(t.servico().abrirPorta(fora));
            assertEquals(antes + 1, pedidos("/api/portas/abrir"));

            // A door with an empty history ([] from the server): the details open, a new event shows the list.
            List<JSONObject> eventos = Telefone.backend.eventosPorta.put(1L, new ArrayList<JSONObject>());
            // vazioSemFim is static, so finally resets it alongside the event list.
            BackendStub.vazioSemFim = true;
            try {
                linha(R.id.portaList, 0, R.id.portaInfoLayout).performClick();
                assertTrue(t.espera(20000, () -> tela() instanceof PortaDetalhesFragment && visivel(R.id.historicoPortaVazioText)));
                assertFalse(visivel(R.id.historicoList));
                t.segura(a.findViewById(R.id.portaDetalhesButton), 1500);
                assertTrue(t.espera(15000, () -> visivel(R.id.historicoList) && !visivel(R.id.historicoPortaVazioText)
                        && String.valueOf(texto(R.id.historicoList, 0, R.id.alarmeHistoricoNome)).startsWith("Porta aberta pelo aplicativo")));
            } finally {
                Telefone.backend.eventosPorta.put(1L, eventos);
                BackendStub.vazioSemFim = false;
            }
        } finally {
            portas.remove(portas.length() - 1);
        }
    }

    /** A row that showed a camera's snapshot, bound again to a camera without one, shows no image. */
    @Test
    public void linhaReaproveitadaSemFotoNaoMostraOutraCamera() {
        android.content.Context c = new android.view.ContextThemeWrapper(org.robolectric.RuntimeEnvironment.getApplication(), R.style.CSTheme);
        ArrayList<CameraRTSP> l = new ArrayList<>();
        // Two cameras with ids 1 and 2, built without URLs; only the first gets a 4x4 snapshot
        // bitmap, set by reflection.
        for (String nome : new String[]{"Entrada", "Garagem"}) l.add(new CameraRTSP(l.size() + 1, null, null, null, null, nome, false, "", "", 1));
        ReflectionHelpers.setField(l.get(0), "snapshot", android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        CameraAdapter ad = new CameraAdapter(l, c);
        // One holder is bound twice, as a RecyclerView reuses rows: first to the camera with a
        // snapshot, then to the one without.
        CameraAdapter.CameraViewHolder h = ad.onCreateViewHolder(new android.widget.FrameLayout(c), 0);
        ImageView foto = h.rootView.findViewById(R.id.cameraThumbnail);
        ad.onBindViewHolder(h, 0);
        assertNotNull(foto.getDrawable());
        ad.onBindViewHolder(h, 1);
        assertEquals("Garagem", ((TextView) h.rootView.findViewById(R.id.cameraNome)).getText().toString());
        // The drawable is still a BitmapDrawable, but its bitmap must be null, not camera 1's
        // snapshot.
        assertNull(((BitmapDrawable) foto.getDrawable()).getBitmap());
    }
}

