// Stand-in for the app's backend API (service.example), the intercom-status server (servidor.example) and the
// cameras' HTTP snapshots (servers.md §2, §3, §5): plain HTTP on 127.0.0.1 that keeps state and computes its
// answers from the requests. A plain stand-in for servers that command alarm panels and doors: no panel logic.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStub {
    public static final String ALARME_ID = "001A2B3C4D5E";
    public static final int PAGINA = 10, COD_OCUPADA = 8423, FIM = -2222;

    public volatile String usuario = "ana", senha = "segredo123";
    public volatile String camUsuario = "admin", camSenha = "cam123";
    public volatile boolean centralOcupada, portaRecusa, emDisparo, configFalha;
    public volatile long tempoAbertaMs = 5000;
    /** An empty history is sent as [] rather than as the end marker alone. */
    public static volatile boolean vazioSemFim;
    /** The config document served by /api/dispositivos/get, built by start(); tests may change it freely. */
    public volatile JSONObject config;
    /** Alarm state (also the object inside config "alarmes"). */
    public final JSONObject alarme = new JSONObject();
    public final Map<String, String> visitantes = new ConcurrentHashMap<>(); // email -> nome
    public final Map<String, String> sessoes = new ConcurrentHashMap<>();    // token -> login
    public final List<String> requisicoes = Collections.synchronizedList(new ArrayList<String>()); // paths
    public final List<JSONObject> relatorios = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> tokensFirebase = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Long> registroInterfones = new ConcurrentHashMap<>(); // numero -> regsegundos
    public volatile JSONArray categorias = new JSONArray(), notificacoes = new JSONArray();
    public final List<JSONObject> eventosAlarme = new ArrayList<>();
    public final Map<Long, List<JSONObject>> eventosPorta = new ConcurrentHashMap<>();
    public final Map<Long, Long> portaAbertaAte = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> midias = new ConcurrentHashMap<>(); // midia id -> tipo (1 image, 2 video)
    public final Set<String> disparos = ConcurrentHashMap.newKeySet();

    private final AtomicLong proxId = new AtomicLong(1);
    private final SecureRandom rnd = new SecureRandom();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService exec;
    private int porta;
    private byte[] jpeg, mp4;

    public BackendStub() {
        try {
            alarme.put("id", ALARME_ID).put("ambiente", 1).put("detalhado", true)
                    .put("particoes", estados(4, "DESARMADA")).put("zonas", estados(8, "NORMAL"))
                    .put("pgms", estados(3, "DESATIVADA"));
            categorias.put(new JSONObject().put("id", 1).put("tipo", 1).put("descricao", "Alarme"))
                    .put(new JSONObject().put("id", 2).put("tipo", 2).put("descricao", "Portas"));
            for (int c = 1; c <= 2; c++)
                notificacoes.put(new JSONObject().put("categoria", c).put("alarma", false).put("audio", 1));
            long agora = System.currentTimeMillis() / 1000;
            for (int i = 24; i > 0; i--) {   // history, oldest first, one per hour
                JSONObject e = evento(eventosAlarme, i % 2 == 0 ? 4 : 7, i % 2 == 0 ? 3401 : 1401,
                        (i % 2 == 0 ? "Armado" : "Desarmado") + " pelo usuário " + usuario, agora - i * 3600L);
                e.put("particao", 1);
                if (i == 5) comMidia(e);
                if (i == 3) comMidia(e, 1);   // an image only, no clip
            }
            for (long p = 1; p <= 2; p++) {
                eventosPorta.put(p, new ArrayList<JSONObject>());
                for (int i = 12; i > 0; i--) {
                    JSONObject e = eventoPorta(p, "Acesso liberado por cartão", agora - i * 1800L);
                    if (i == 1) comMidia(e, p == 1 ? 1 : 2);   // the newest: door 1 an image, door 2 a video
                }
            }
            registroInterfones.put("1001", agora);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        exec = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "BackendStub"); t.setDaemon(true); return t; });
        server.setExecutor(exec);
        server.createContext("/", this::trata);
        server.start();
        porta = server.getAddress().getPort();
        try { config = montaConfig(); } catch (Exception e) { throw new IOException(e); }
        return porta;
    }

    public void stop() { if (server != null) server.stop(0); if (exec != null) exec.shutdownNow(); }
    public int porta() { return porta; }
    public String url() { return "http://127.0.0.1:" + porta; }
    /** The SIP account inside config (e.g. conta().put("porta-sip-servidor", p).put("envio-dtmf", 2)). */
    public JSONObject conta() { return config.optJSONArray("contas").optJSONObject(0); }

    private JSONObject montaConfig() throws Exception {
        String u = url(), r = "rtsp://127.0.0.1:" + porta;
        JSONObject c = new JSONObject();
        c.put("ambientes", new JSONArray()
                .put(new JSONObject().put("id", 1).put("nome", "Casa").put("descricao", "Apartamento 101"))
                .put(new JSONObject().put("id", 2).put("nome", "Escritório").put("descricao", "Sala 12")));
        c.put("alarmes", new JSONArray().put(alarme));
        long ms = System.currentTimeMillis();
        c.put("portas", new JSONArray()
                .put(new JSONObject().put("id", 1).put("nome", "Portão").put("fechada", true).put("trancada", true)
                        .put("ultimo-contato", ms).put("ambiente", 1).put("camera", 1))
                .put(new JSONObject().put("id", 2).put("nome", "Porta social").put("fechada", true).put("trancada", true)
                        .put("ultimo-contato", ms).put("ambiente", 2).put("camera", 0)));
        c.put("cameras", new JSONArray()
                .put(new JSONObject().put("id", 1).put("nome", "Entrada").put("ambiente", 1).put("autentica", true)
                        .put("urlSnapShot", u + "/camera/1/snapshot.jpg").put("urlStream", r + "/stream")
                        .put("urlSnapShotS", u + "/camera/1/snapshot.jpg?sub=1").put("urlStreamS", r + "/stream2")
                        .put("usuario", camUsuario).put("senha", camSenha))
                .put(new JSONObject().put("id", 2).put("nome", "Garagem").put("ambiente", 1).put("autentica", true)
                        .put("urlSnapShot", u + "/camera/2/snapshot.jpg").put("urlStream", r + "/stream")
                        .put("usuario", camUsuario).put("senha", camSenha)));
        c.put("interfones", new JSONArray()
                .put(new JSONObject().put("id", 1).put("nome", "Portaria").put("numero", "1001").put("ambiente", 1)
                        .put("tipo-video", "VIDEO_CHAMADA").put("tipo-acesso", "CIFRA").put("cifras", "1234")
                        .put("porta", 0).put("conta-associada", "2001"))
                .put(new JSONObject().put("id", 2).put("nome", "Portão").put("numero", "1002").put("ambiente", 1)
                        .put("tipo-video", "VIDEO_RTSP").put("tipo-acesso", "CONTROLE_DE_ACESSO").put("cifras", "")
                        .put("porta", 1).put("camera-rtsp", 2).put("conta-associada", "2001")));
        c.put("contas", new JSONArray().put(new JSONObject().put("login", "2001").put("senha", "sip2001")
                .put("nome", "Apto 101").put("descricao", "Conta SIP").put("servidor-sip", "127.0.0.1")
                .put("porta-sip-servidor", 5060).put("tempo-registro", 60).put("envio-dtmf", 1)
                .put("codecs-audio", new JSONArray().put(new JSONObject().put("valor", 8)).put(new JSONObject().put("valor", 0)))
                .put("codecs-video", new JSONArray().put(new JSONObject().put("valor", 96)))));
        c.put("habilita-voip", true).put("habilita-hikconnect", false);
        return c;
    }

    // ---------- state changes usable by tests ----------

    /** Fires the alarm: zone VIOLADA, firing state on, an event with a clip and media. */
    public JSONObject disparar(int zona) throws Exception {
        synchronized (alarme) { estado(alarme.getJSONArray("zonas"), zona, "VIOLADA"); }
        emDisparo = true;
        JSONObject e = evento(eventosAlarme, 12, 1130, "Disparo de alarme", System.currentTimeMillis() / 1000);
        return comMidia(e.put("zona", zona));
    }

    private JSONObject comMidia(JSONObject e) throws Exception {
        String clipe = String.valueOf(proxId.getAndIncrement());
        int img = (int) proxId.getAndIncrement(), vid = (int) proxId.getAndIncrement();
        disparos.add(clipe); midias.put(img, 1); midias.put(vid, 2);
        return e.put("disparos", new JSONArray().put(clipe)).put("midias", new JSONArray()
                .put(new JSONObject().put("id", img).put("tipo", 1)).put(new JSONObject().put("id", vid).put("tipo", 2)));
    }

    /** One media item of that tipo (1 image, 2 video), served by /api/midia/getMidia. */
    private JSONObject comMidia(JSONObject e, int tipo) throws Exception {
        int id = (int) proxId.getAndIncrement();
        midias.put(id, tipo);
        return e.put("midias", new JSONArray().put(new JSONObject().put("id", id).put("tipo", tipo)));
    }

    private JSONObject evento(List<JSONObject> lista, int grupo, int codigo, String descricao, long data) throws Exception {
        JSONObject e = new JSONObject().put("id", proxId.getAndIncrement()).put("data", data)
                .put("descricao", descricao).put("codigo-evento", codigo).put("grupo", grupo);
        synchronized (lista) { lista.add(e); }
        return e;
    }

    private JSONObject eventoPorta(long p, String descricao, long data) throws Exception {
        return evento(eventosPorta.get(p), 23, 1, descricao, data).put("icone", 23).put("id-porta", p);
    }

    private static JSONArray estados(int n, String estado) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 1; i <= n; i++) a.put(new JSONObject().put("id", i).put("estado", estado));
        return a;
    }

    /** Sets item id (0 = all) to estado; false if no such item. */
    private static boolean estado(JSONArray a, int id, String estado) throws Exception {
        boolean achou = false;
        for (int i = 0; i < a.length(); i++)
            if (id == 0 || a.getJSONObject(i).getInt("id") == id) { a.getJSONObject(i).put("estado", estado); achou = true; }
        return achou;
    }

    private static JSONArray pagina(List<JSONObject> lista, long antesDe) throws Exception {
        JSONArray r = new JSONArray();
        synchronized (lista) {
            if (lista.isEmpty() && vazioSemFim) return r;
            for (int i = lista.size() - 1; i >= 0; i--) {
                if (lista.get(i).getLong("id") >= antesDe) continue;
                if (r.length() == PAGINA) return r;
                r.put(lista.get(i));
            }
        }
        return r.put(new JSONObject().put("id", 0).put("data", System.currentTimeMillis() / 1000)
                .put("descricao", "Não há mais eventos").put("codigo-evento", FIM));
    }

    private static JSONObject novos(List<JSONObject> lista, long depoisDe) throws Exception {
        JSONArray r = new JSONArray();
        synchronized (lista) {
            for (int i = lista.size() - 1; i >= 0 && lista.get(i).getLong("id") > depoisDe; i--) r.put(lista.get(i));
        }
        return ok().put("eventos", new JSONObject().put("eventos", r).put("atualizados", new JSONArray()))
                .put("horario", System.currentTimeMillis() / 1000);
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("Sucesso", true); }
    private static JSONObject falha() throws Exception { return new JSONObject().put("Sucesso", false); }

    // ---------- HTTP ----------

    private void trata(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        requisicoes.add(p);
        try {
            byte[] corpo = le(x.getRequestBody());
            String[] s = p.split("/");
            if (p.startsWith("/camera/")) { camera(x, s); return; }
            if (p.equals("/api/entrar")) { entrar(x); return; }
            JSONObject req = corpo.length > 0 ? new JSONObject(new String(corpo, StandardCharsets.UTF_8)) : new JSONObject();
            if (p.equals("/api/visitante/insert")) {
                visitantes.put(req.getString("email"), req.optString("nome"));
                envia(x, 200, "application/json", ok().toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!p.startsWith("/api/")) { envia(x, 404, "text/plain", new byte[0]); return; }
            String tok = token(x), login = tok == null ? null : sessoes.get(tok);
            if (login == null) { envia(x, 401, "application/json", falha().toString().getBytes(StandardCharsets.UTF_8)); return; }
            if (p.startsWith("/api/midia/")) { midia(x, s); return; }
            JSONObject r = api(s, req, tok, login);
            if (r == null) envia(x, 404, "text/plain", new byte[0]);
            else envia(x, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            envia(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(String[] s, JSONObject req, String tok, String login) throws Exception {
        String a = s.length > 2 ? s[2] : "", b = s.length > 3 ? s[3] : "";
        switch (a) {
            case "sair": sessoes.remove(tok); return ok();
            case "testeToken": return ok();
            case "dispositivos": return b.equals("get") ? config : null;
            case "alarme": return alarme(s, b, login);
            case "v2":   // /api/v2/alarme/historicoAtualizaEventos/{id}/{newestId}/{horario}
                return s.length == 8 && s[4].equals("historicoAtualizaEventos") && s[5].equals(ALARME_ID)
                        ? novos(eventosAlarme, Long.parseLong(s[6])) : null;
            case "portas": return portas(s, b, req, login);
            case "config":
                if (b.equals("get")) return configFalha ? falha() : ok().put("config-eventos", new JSONObject().put("categorias", notificacoes));
                if (b.equals("listaCategoriasNotificacao")) return ok().put("categorias", categorias);
                if (b.equals("update")) { notificacoes = req.getJSONArray("categorias"); return ok(); }
                return null;
            case "usuario":
                if (!b.equals("updatePassword")) return null;
                if (!login.equals(usuario) || !req.optString("senha-atual").equals(senha))
                    return falha().put("Msg", "Senha atual incorreta");
                senha = req.getString("senha-nova");
                return ok();
            case "report": relatorios.add(req); return ok();
            case "token": return ok().put("Token", aleatorio());
            case "firebase":
                if (b.equals("insert")) tokensFirebase.add(req.getString("token")); else tokensFirebase.clear();
                return ok();
            case "interfone": {
                JSONArray nums = req.getJSONArray("numeros"), st = new JSONArray();
                long agora = System.currentTimeMillis() / 1000;
                for (int i = 0; i < nums.length(); i++) {
                    String n = nums.getJSONObject(i).getString("numero");
                    Long reg = registroInterfones.get(n);
                    st.put(new JSONObject().put("numero", n).put("regsegundos", reg == null ? 0 : reg)
                            .put("online", reg != null && agora - reg <= 300));
                }
                return new JSONObject().put("status", st);
            }
        }
        return null;
    }

    private JSONObject alarme(String[] s, String cmd, String login) throws Exception {
        if (cmd.equals("verificaDisparoPorAmbiente"))
            return ok().put("EmDisparo", emDisparo && s.length > 4 && s[4].equals(String.valueOf(alarme.getInt("ambiente"))));
        if (s.length < 5 || !s[4].equals(ALARME_ID)) return falha();
        if (cmd.equals("status")) synchronized (alarme) { return ok().put("Alarme", new JSONObject(alarme.toString())); }
        if (cmd.equals("historicoDesc")) return ok().put("eventos", pagina(eventosAlarme, s.length > 5 ? Long.parseLong(s[5]) : Long.MAX_VALUE));
        if (s.length < 6) return null;
        int n = Integer.parseInt(s[5]);
        String lista, estado, texto, campo; int grupo, codigo;
        switch (cmd) {
            case "arm": lista = "particoes"; estado = "ARMADA"; texto = "Armado"; grupo = 4; codigo = 3401; campo = "particao"; break;
            case "disarm": lista = "particoes"; estado = "DESARMADA"; texto = "Desarmado"; grupo = 7; codigo = 1401; campo = "particao"; break;
            case "annul": lista = "zonas"; estado = "ANULADA"; texto = "Zona anulada"; grupo = 10; codigo = 1570; campo = "zona"; break;
            case "cancel_annul": lista = "zonas"; estado = "NORMAL"; texto = "Anulação cancelada"; grupo = 10; codigo = 3570; campo = "zona"; break;
            case "pgma": lista = "pgms"; estado = "ATIVADA"; texto = "PGM ativada"; grupo = 20; codigo = 1422; campo = "pgm"; break;
            case "pgmd": lista = "pgms"; estado = "DESATIVADA"; texto = "PGM desativada"; grupo = 20; codigo = 3422; campo = "pgm"; break;
            default: return null;
        }
        if (centralOcupada) return falha().put("Cod", COD_OCUPADA);
        synchronized (alarme) { if (!estado(alarme.getJSONArray(lista), n, estado)) return falha(); }
        if (cmd.equals("disarm")) emDisparo = false;
        evento(eventosAlarme, grupo, codigo, texto + " pelo usuário " + login, System.currentTimeMillis() / 1000)
                .put(campo, n).put("login", login);
        return ok();
    }

    private JSONObject portas(String[] s, String cmd, JSONObject req, String login) throws Exception {
        if (cmd.equals("eventosV2")) {   // /api/portas/eventosV2/{id}[/{last}/desc | /{newest}/update/{horario}]
            List<JSONObject> l = s.length > 4 ? eventosPorta.get(Long.parseLong(s[4])) : null;
            if (l == null) return falha();
            if (s.length == 8 && s[6].equals("update")) return novos(l, Long.parseLong(s[5]));
            long antes = s.length == 7 && s[6].equals("desc") ? Long.parseLong(s[5]) : Long.MAX_VALUE;
            return ok().put("eventos", new JSONObject().put("eventos", pagina(l, antes)));
        }
        long id = req.optLong("id", -1);
        if (!eventosPorta.containsKey(id)) return falha();
        if (cmd.equals("status")) {
            Long ate = portaAbertaAte.get(id);
            return ok().put("Estado", ate != null && ate > System.currentTimeMillis() ? 1 : 0);
        }
        if (!cmd.equals("abrir")) return null;
        if (portaRecusa) return falha();
        portaAbertaAte.put(id, System.currentTimeMillis() + tempoAbertaMs);
        eventoPorta(id, "Porta aberta pelo aplicativo", System.currentTimeMillis() / 1000).put("usuario-ctl", login);
        return ok();
    }

    private void entrar(HttpExchange x) throws Exception {
        String au = x.getRequestHeaders().getFirst("Authorization"), u = null, pw = null;
        if (au != null && au.startsWith("Basic ")) {
            String d = new String(Base64.getDecoder().decode(au.substring(6).trim()), StandardCharsets.UTF_8);
            int i = d.indexOf(':');
            if (i >= 0) { u = d.substring(0, i); pw = d.substring(i + 1); }
        }
        boolean valido = u != null && ((u.equals(usuario) && pw.equals(senha)) || (u.equals(pw) && visitantes.containsKey(u)));
        if (!valido) { envia(x, 401, "application/json", falha().toString().getBytes(StandardCharsets.UTF_8)); return; }
        String t = aleatorio();
        sessoes.put(t, u);
        x.getResponseHeaders().add("Set-Cookie", "session=" + t + "; Path=/; HttpOnly");
        envia(x, 200, "application/json", ok().toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String token(HttpExchange x) {
        List<String> cs = x.getRequestHeaders().get("Cookie");
        if (cs != null) for (String c : cs) for (String parte : c.split(";")) {
            parte = parte.trim();
            if (parte.startsWith("session=")) return parte.substring(8);
        }
        return null;
    }

    private void midia(HttpExchange x, String[] s) throws IOException {
        String tipo = s.length > 3 ? s[3] : "", id = s.length > 4 ? s[4] : "";
        Integer t = null;
        try { if (tipo.equals("getMidia")) t = midias.get(Integer.valueOf(id)); } catch (NumberFormatException e) { }
        if (tipo.equals("getSnap") && disparos.contains(id)) t = 1;
        if (tipo.equals("getClipe") && disparos.contains(id)) t = 2;
        if (t == null) envia(x, 404, "text/plain", new byte[0]);
        else if (t == 1) envia(x, 200, "image/jpeg", jpeg());
        else video(x);
    }

    private void video(HttpExchange x) throws IOException {
        byte[] v = mp4();
        int ini = 0, fim = v.length - 1;
        String rg = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().add("Accept-Ranges", "bytes");
        Matcher m = rg == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(rg.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) { envia(x, 200, "video/mp4", v); return; }
        if (m.group(1).isEmpty()) ini = Math.max(0, v.length - Integer.parseInt(m.group(2)));
        else { ini = Integer.parseInt(m.group(1)); if (!m.group(2).isEmpty()) fim = Math.min(fim, Integer.parseInt(m.group(2))); }
        if (ini > fim) {
            x.getResponseHeaders().add("Content-Range", "bytes */" + v.length);
            envia(x, 416, "text/plain", new byte[0]);
            return;
        }
        x.getResponseHeaders().add("Content-Range", "bytes " + ini + "-" + fim + "/" + v.length);
        envia(x, 206, "video/mp4", Arrays.copyOfRange(v, ini, fim + 1));
    }

    private void camera(HttpExchange x, String[] s) throws Exception {
        String n = s.length > 2 ? s[2] : "", au = x.getRequestHeaders().getFirst("Authorization");
        boolean ok;
        if (n.equals("1")) ok = au != null && au.startsWith("Digest ") && digestValido(au.substring(7), x.getRequestMethod());
        else if (n.equals("2")) ok = au != null && au.startsWith("Basic ") && au.substring(6).trim().equals(
                Base64.getEncoder().encodeToString((camUsuario + ":" + camSenha).getBytes(StandardCharsets.UTF_8)));
        else { envia(x, 404, "text/plain", new byte[0]); return; }
        if (ok) { envia(x, 200, "image/jpeg", jpeg()); return; }
        String nonce = aleatorio();
        if (n.equals("1")) {
            nonces.add(nonce);
            x.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"camera\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
        } else x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
        envia(x, 401, "text/plain", new byte[0]);
    }

    /** RFC 2617 check of a Digest Authorization header (MD5, qop auth or none) against camUsuario/camSenha. */
    private boolean digestValido(String h, String metodo) throws Exception {
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(h);
        while (m.find()) f.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(2));
        if (!camUsuario.equals(f.get("username")) || !nonces.contains(f.get("nonce")) || f.get("uri") == null) return false;
        String ha1 = md5(camUsuario + ":" + f.get("realm") + ":" + camSenha), ha2 = md5(metodo + ":" + f.get("uri"));
        String esperado = f.get("qop") != null
                ? md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + f.get("nonce") + ":" + ha2);
        return "camera".equals(f.get("realm")) && esperado.equalsIgnoreCase(f.get("response"));
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte c : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", c));
        return b.toString();
    }

    private String aleatorio() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte c : b) s.append(String.format("%02x", c));
        return s.toString();
    }

    private synchronized byte[] jpeg() throws IOException {
        if (jpeg == null) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0x2E7D32);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", o);
            jpeg = o.toByteArray();
        }
        return jpeg;
    }

    /** 1 s 64x48 H.264 MP4: classpath resource stubs/clip.mp4, else the file in stubs/host/stubs. */
    private synchronized byte[] mp4() throws IOException {
        if (mp4 == null) {
            InputStream in = BackendStub.class.getResourceAsStream("clip.mp4");
            if (in == null) in = new FileInputStream("stubs/host/stubs/clip.mp4");
            try { mp4 = le(in); } finally { in.close(); }
        }
        return mp4;
    }

    private static byte[] le(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    private static void envia(HttpExchange x, int status, String tipo, byte[] corpo) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) x.getResponseBody().write(corpo);
        x.close();
    }
}
