// Stand-in for the SIP server (Digest registrar) and the intercom devices of the config document:
// a plain stand-in peer on the served JAIN-SIP stack (android-jain-sip-ri), 127.0.0.1 UDP and TCP,
// with G.711 RTP and capture of the DTMF the app sends (RFC 4733 events and SIP INFO). No real device logic.
package stubs;

import android.gov.nist.javax.sip.SipStackImpl;
import android.gov.nist.javax.sip.address.AddressFactoryImpl;
import android.gov.nist.javax.sip.header.HeaderFactoryImpl;
import android.gov.nist.javax.sip.message.MessageFactoryImpl;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.AuthorizationHeader;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.WWWAuthenticateHeader;
import android.javax.sip.message.Message;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SipStub implements SipListener {
    public static final String HOST = "127.0.0.1", REALM = "segplace";
    static final byte[] TONE_A = new byte[160], TONE_U = new byte[160];

    /** One call: the app calling an intercom (fromApp) or an intercom calling the app (callApp). */
    public static class Call {
        public final String numero, callId;
        public final boolean fromApp;
        public volatile String state = "RINGING";          // RINGING, ANSWERED, ENDED
        public volatile int code;                           // last INVITE response sent (fromApp) or received
        public volatile Request invite;
        public volatile boolean byeReceived, cancelReceived;
        public volatile int acks, pt = -1, remotePort, infos;
        public volatile String remoteHost;
        public final AtomicInteger rtpReceived = new AtomicInteger(), rtpSent = new AtomicInteger(), samples = new AtomicInteger();
        public final StringBuffer dtmf = new StringBuffer();            // RFC 4733 events and INFO Signal=, in order
        public final ByteArrayOutputStream pcm = new ByteArrayOutputStream(); // decoded audio, 16-bit LE, first 60 s
        DatagramSocket rtp, video;
        ServerTransaction st;
        ClientTransaction ct;
        Dialog dialog;
        ScheduledFuture<?> tx, answer;
        long lastEventTs = -1;
        Call(String numero, String callId, boolean fromApp) { this.numero = numero; this.callId = callId; this.fromApp = fromApp; }
    }

    public final String login, senha;
    public final Map<String, String> intercoms;     // numero -> tipo-video
    public volatile long answerDelayMs = 300;      // app -> intercom: 200 after this; < 0: rings until CANCEL or hangUp
    public volatile int toque = 180;                // app -> intercom: the ringing answer, 180 or 183 (with SDP: early media)
    public volatile String ofertaAudio;             // intercom -> app: audio PTs offered (0, 8 or others, e.g. "18"); null: "8 0"
    public volatile String contact;                 // registered contact URI
    public volatile int registers, lastRegisterCode;
    public final List<Call> calls = new CopyOnWriteArrayList<>();

    private final int port;
    /**
     * The nonce is drawn once per stub and never changes or expires, so every REGISTER challenge
     * and every check uses the same value for the stub's whole life.
     */
    private final String nonce = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory af;
    private final HeaderFactory hf;
    private final MessageFactory mf;
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "SipStub"); t.setDaemon(true); return t; });

    static {
        // The intercom's audio is always this fixed tone, never real sound: a sine with a
        // 20-sample period at 8000 Hz is 400 Hz, and one 160-sample frame is 20 ms.
        for (int i = 0; i < 160; i++) {   // 400 Hz tone, 8 periods a frame
            int s = (int) (8000 * Math.sin(2 * Math.PI * i / 20));
            TONE_A[i] = nearest(true, s);
            TONE_U[i] = nearest(false, s);
        }
    }

    /** Reads contas[0] login/senha and interfones[] numero/tipo-video of the config document. */
    public static SipStub fromConfig(JSONObject config) throws Exception {
        JSONObject conta = config.getJSONArray("contas").getJSONObject(0);
        JSONArray ifs = config.getJSONArray("interfones");
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < ifs.length(); i++)
            m.put(ifs.getJSONObject(i).getString("numero"), ifs.getJSONObject(i).optString("tipo-video", "NENHUM"));
        return new SipStub(conta.getString("login"), conta.getString("senha"), m);
    }

    public SipStub(String login, String senha, Map<String, String> intercoms) throws Exception {
        this.login = login;
        this.senha = senha;
        this.intercoms = intercoms;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(HOST))) { port = s.getLocalPort(); }
        // Made outside SipFactory: the factory hands a stack back to whoever asks for its IP (the app, 127.0.0.1).
        Properties p = new Properties();
        p.setProperty("android.javax.sip.STACK_NAME", "SipStub-" + port);
        p.setProperty("android.gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = new SipStackImpl(p);
        af = new AddressFactoryImpl();
        hf = new HeaderFactoryImpl();
        mf = new MessageFactoryImpl();
        ListeningPoint udp = stack.createListeningPoint(HOST, port, "udp");
        provider = stack.createSipProvider(udp);
        provider.addListeningPoint(stack.createListeningPoint(HOST, port, "tcp"));
        provider.addSipListener(this);
    }

    public int port() { return port; }

    public Call lastCall() { return calls.isEmpty() ? null : calls.get(calls.size() - 1); }

    public void stop() {
        for (Call c : calls) end(c);
        timer.shutdownNow();
        stack.stop();
    }

    /** The intercom numero calls the app's registered contact with an SDP offer. */
    public Call callApp(String numero) throws Exception {
        SipURI uri = (SipURI) af.createURI(contact);
        String transport = uri.getTransportParam() == null ? "udp" : uri.getTransportParam();
        Call c = newCall(numero, provider.getNewCallId().getCallId(), false);
        Request r = mf.createRequest(uri, Request.INVITE, hf.createCallIdHeader(c.callId), hf.createCSeqHeader(1L, Request.INVITE),
                hf.createFromHeader(address(numero, null), Integer.toHexString(new Random().nextInt())),
                hf.createToHeader(address(login, null), null),
                Collections.singletonList(hf.createViaHeader(HOST, port, transport, null)), hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createContactHeader(address(numero, transport)));
        r.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
        c.invite = r;
        c.ct = provider.getNewClientTransaction(r);
        c.dialog = c.ct.getDialog();
        c.ct.sendRequest();
        return c;
    }

    /** Ends the last call: BYE when answered; else CANCEL (intercom calling) or 486 (app calling). */
    public void hangUp() throws Exception {
        Call c = lastCall();
        if (c == null) return;
        synchronized (c) {
            if (c.state.equals("ANSWERED")) c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
            else if (c.state.equals("ENDED")) return;
            else if (!c.fromApp) provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
            else respond(c, 486);
            end(c);
        }
    }

    // ---- SIP listener

    @Override
    public void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        Call c = find(r);
        try {
            if (r.getMethod().equals(Request.ACK)) {
                if (c != null) c.acks++;
                return;
            }
            ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction() : provider.getNewServerTransaction(r);
            switch (r.getMethod()) {
                case Request.REGISTER: register(r, st); return;
                case Request.INVITE: invite(r, st, c); return;
                case Request.CANCEL:
                    st.sendResponse(mf.createResponse(200, r));
                    if (c != null) synchronized (c) {
                        if (c.fromApp && c.state.equals("RINGING")) { c.cancelReceived = true; respond(c, 487); end(c); }
                    }
                    return;
                case Request.BYE:
                    if (c != null) { c.byeReceived = true; end(c); }
                    st.sendResponse(mf.createResponse(c != null ? 200 : 481, r));
                    return;
                case Request.INFO:
                    if (c != null) c.infos++;
                    if (c != null && r.getRawContent() != null)
                        for (String l : new String(r.getRawContent(), StandardCharsets.UTF_8).split("\r?\n"))
                            if (l.startsWith("Signal=")) c.dtmf.append(l.substring(7).trim());
                    st.sendResponse(mf.createResponse(200, r));
                    return;
                // Methods other than REGISTER, INVITE, ACK, CANCEL, BYE and INFO get 405, with no
                // Allow header.
                default: st.sendResponse(mf.createResponse(405, r));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        Response resp = ev.getResponse();
        CSeqHeader cs = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
        Call c = find(resp);
        if (c == null || !cs.getMethod().equals(Request.INVITE)) return;
        c.code = resp.getStatusCode();
        try {
            if (c.code >= 200 && c.code < 300) {
                remote(c, resp);
                c.dialog = ev.getDialog();
                c.dialog.sendAck(c.dialog.createAck(cs.getSeqNumber()));
                c.state = "ANSWERED";
                startRtp(c);
            } else if (c.code >= 300) end(c);   // the stack sends the ACK
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timeouts, transport errors and transaction or dialog ends are ignored, so a call whose
     * INVITE times out stays RINGING.
     */
    @Override public void processTimeout(TimeoutEvent e) { }
    @Override public void processIOException(IOExceptionEvent e) { }
    @Override public void processTransactionTerminated(TransactionTerminatedEvent e) { }
    @Override public void processDialogTerminated(DialogTerminatedEvent e) { }

    private void register(Request r, ServerTransaction st) throws Exception {
        registers++;
        AuthorizationHeader a = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
        // The Digest check is the plain form without qop, cnonce or nc:
        // MD5(MD5(user:realm:password):nonce:MD5(method:uri)). A REGISTER without Authorization
        // gets 401, and one with a wrong user, nonce or response gets 403.
        int code = a == null ? 401 : login.equals(a.getUsername()) && nonce.equals(a.getNonce())
                && md5(md5(login + ":" + REALM + ":" + senha) + ":" + nonce + ":" + md5(r.getMethod() + ":" + a.getURI()))
                .equals(a.getResponse()) ? 200 : 403;
        Response resp = mf.createResponse(code, r);
        if (code == 401) {
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            w.setRealm(REALM);
            w.setNonce(nonce);
            w.setAlgorithm("MD5");
            resp.addHeader(w);
        } else if (code == 200) {
            ContactHeader ch = (ContactHeader) r.getHeader(ContactHeader.NAME);
            // Only the last accepted REGISTER's Contact is kept. Its Expires is not read, so the
            // binding never lapses and callApp always targets this URI.
            contact = ch.getAddress().getURI().toString();
            resp.addHeader(ch);
        }
        lastRegisterCode = code;
        st.sendResponse(resp);
    }

    private void invite(Request r, ServerTransaction st, Call c) throws Exception {
        // A re-INVITE is always accepted with 200 and the stub's own SDP. Only the peer's address
        // and port are taken from the new offer; pt keeps the value chosen on the first offer.
        if (c != null) {   // re-INVITE in the dialog
            remote(c, r);
            Response ok = mf.createResponse(200, r);
            ok.addHeader(hf.createContactHeader(address(c.numero, "")));
            ok.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
            return;
        }
        String numero = ((SipURI) r.getRequestURI()).getUser();
        if (!intercoms.containsKey(numero)) { st.sendResponse(mf.createResponse(404, r)); return; }
        Call n = newCall(numero, ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId(), true);
        n.invite = r;
        n.st = st;
        remote(n, r);
        st.sendResponse(mf.createResponse(100, r));
        respond(n, toque);
        n.dialog = st.getDialog();
        if (answerDelayMs >= 0) n.answer = timer.schedule(() -> {
            synchronized (n) { if (n.state.equals("RINGING")) { respond(n, 200); n.state = "ANSWERED"; startRtp(n); } }
        }, answerDelayMs, TimeUnit.MILLISECONDS);
    }

    /** A response to the app's INVITE n.invite; 18x and 200 carry the intercom's To tag, 183 and 200 its Contact and SDP. */
    private void respond(Call n, int code) {
        try {
            Response resp = mf.createResponse(code, n.invite);
            ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(n.callId.hashCode()));
            if (code == 200 || code == 183) {
                resp.addHeader(hf.createContactHeader(address(n.numero, "")));
                resp.setContent(sdp(n), hf.createContentTypeHeader("application", "sdp"));
            }
            n.st.sendResponse(resp);
            n.code = code;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- SDP and RTP

    private Call newCall(String numero, String callId, boolean fromApp) throws Exception {
        Call c = new Call(numero, callId, fromApp);
        c.rtp = new DatagramSocket(0, InetAddress.getByName(HOST));
        if ("VIDEO_CHAMADA".equals(intercoms.get(numero))) c.video = new DatagramSocket(0, InetAddress.getByName(HOST));
        Thread t = new Thread(() -> receive(c), "SipStub-rtp");
        t.setDaemon(true);
        t.start();
        calls.add(c);
        return c;
    }

    private String sdp(Call c) {
        String pts = c.fromApp || c.pt >= 0 || ofertaAudio == null ? (c.pt == 0 ? "0 8" : "8 0") : ofertaAudio, mapas = "";
        for (String pt : pts.split(" "))
            mapas += "a=rtpmap:" + pt + (pt.equals("8") ? " PCMA" : pt.equals("0") ? " PCMU" : " G729") + "/8000\r\n";
        return "v=0\r\no=" + c.numero + " 1 1 IN IP4 " + HOST + "\r\ns=SipStub\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
                + "m=audio " + c.rtp.getLocalPort() + " RTP/AVP " + pts + " 101\r\n"
                + mapas + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\n"
                + (c.video == null ? "" : "m=video " + c.video.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=sendrecv\r\n");
    }

    /** Peer's audio address (first c=, first m=audio) and the first of its audio PTs we know (8 or 0). */
    private static void remote(Call c, Message m) {
        if (m.getRawContent() == null) return;
        String host = null;
        for (String l : new String(m.getRawContent(), StandardCharsets.UTF_8).split("\r?\n")) {
            if (l.startsWith("c=IN IP4 ") && host == null) host = l.substring(9).trim();
            else if (l.startsWith("m=audio ")) {
                String[] f = l.trim().split(" +");
                c.remotePort = Integer.parseInt(f[1]);
                for (int i = 3; i < f.length && c.pt < 0; i++) if (f[i].equals("8") || f[i].equals("0")) c.pt = Integer.parseInt(f[i]);
            }
        }
        c.remoteHost = host;
        if (c.pt < 0) c.pt = 8;
    }

    private void startRtp(Call c) {
        if (c.tx != null || c.remoteHost == null || c.rtp.isClosed()) return;
        InetSocketAddress to = new InetSocketAddress(c.remoteHost, c.remotePort);
        // The sequence number and timestamp start at 0 for every call rather than at random
        // values, and the marker bit is never set.
        byte[] p = new byte[172];
        p[0] = (byte) 0x80;
        p[1] = (byte) c.pt;
        System.arraycopy(c.pt == 0 ? TONE_U : TONE_A, 0, p, 12, 160);
        int ssrc = new Random().nextInt();
        for (int i = 0; i < 4; i++) p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        c.tx = timer.scheduleAtFixedRate(() -> {
            int n = c.rtpSent.getAndIncrement(), ts = n * 160;
            p[2] = (byte) (n >> 8); p[3] = (byte) n;
            for (int i = 0; i < 4; i++) p[4 + i] = (byte) (ts >> (24 - 8 * i));
            try { c.rtp.send(new DatagramPacket(p, p.length, to)); } catch (Exception e) { c.tx.cancel(false); }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    private static void receive(Call c) {
        byte[] b = new byte[2048];
        DatagramPacket p = new DatagramPacket(b, b.length);
        while (true) {
            try { c.rtp.receive(p); } catch (Exception e) { return; }
            int n = p.getLength(), pt = b[1] & 0x7f, off = 12 + 4 * (b[0] & 0x0f);
            if (n < 12) continue;
            c.rtpReceived.incrementAndGet();
            // Only the first packet of each event timestamp counts. The end bit, duration and
            // volume are not read, and event codes 16 and above are dropped.
            if (pt == 101 && n >= off + 4) {   // RFC 4733: one event per RTP timestamp
                long ts = ((b[4] & 0xffL) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                if (ts != c.lastEventTs && (b[off] & 0xff) < 16) { c.lastEventTs = ts; c.dtmf.append("0123456789*#ABCD".charAt(b[off])); }
            } else if (pt == 0 || pt == 8) {
                for (int i = off; i < n; i++) {
                    int s = pt == 8 ? alaw(b[i] & 0xff) : ulaw(b[i] & 0xff);
                    if (c.pcm.size() < 960000) { c.pcm.write(s); c.pcm.write(s >> 8); }
                }
                c.samples.addAndGet(n - off);
            }
        }
    }

    private void end(Call c) {
        c.state = "ENDED";
        if (c.answer != null) c.answer.cancel(false);
        if (c.tx != null) c.tx.cancel(false);
        c.rtp.close();
        if (c.video != null) c.video.close();
    }

    private Call find(Message m) {
        String id = ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
        for (Call c : calls) if (c.callId.equals(id)) return c;
        return null;
    }

    private Address address(String user, String transport) throws Exception {
        SipURI u = af.createSipURI(user, HOST);
        if (transport != null) u.setPort(port);
        if (transport != null && !transport.isEmpty()) u.setTransportParam(transport);
        Address a = af.createAddress(u);
        a.setDisplayName(user);
        return a;
    }

    // ---- G.711 (ITU-T) decoders; frames are encoded by the nearest decoded value

    static int alaw(int a) {
        a ^= 0x55;
        int t = (a & 0x0f) << 4, seg = (a & 0x70) >> 4;
        t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? t : -t;
    }

    static int ulaw(int u) {
        u = ~u & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    private static byte nearest(boolean aLaw, int s) {
        int best = 0;
        for (int k = 1; k < 256; k++)
            if (Math.abs((aLaw ? alaw(k) : ulaw(k)) - s) < Math.abs((aLaw ? alaw(best) : ulaw(best)) - s)) best = k;
        return (byte) best;
    }

    private static String md5(String s) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
        return h.toString();
    }
}
