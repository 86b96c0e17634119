package br.com.evvonia.seekatvoipclient.voip.sip.negociacao_audio;

import a.a.a.c_2;
import a.a.a.j_2;
import a.a.a.m;
import a.a.a.n;
import a.a.a.o;
import a.a.a.r;
import a.a.a.u;
import a.a.b.b0.p;
import a.a.b.b0.q;
import a.a.b.c0.a_2;
import a.a.b.k;
import a.a.b.l;

import android.nist.javax.sip.RequestEventExt;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import e.a.a.a.e_2;
import e.a.a.a.i_2;
import e.a.a.b.b_2;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventObject;

public class TrataSDP {
    protected static String TAG = "SDP";

    /**
     * Picks the payload type to use for one media line. For audio the account's own codec order
     * wins: the first account codec whose payload number is in the offer is returned. Any value
     * other than "audio" takes the video branch. Returns -1 when nothing matches.
     */
    public static int escolheCodec(String midia, Conta conta, SDP sdp) {
        if(midia.equals("audio")) {
            ArrayList<Integer> codecsOfertados = sdp.getCodecsAudio();
            ArrayList<CodecAudio> codecsDisponiveis = conta.getCodecAudios();

            for (CodecAudio codecDisponivel : codecsDisponiveis) {
                if (codecsOfertados.contains(codecDisponivel.getPayload()))
                    return codecDisponivel.getPayload();
            }
        }
        else{
            Trace.d(TAG, "escolheCodec midia: video");
            ArrayList<Codec> codecsOfertados = sdp.getCodecsVideo();
            ArrayList<Codec> codecsDisponiveis = conta.getCodecsVideo();

            Trace.d(TAG, "codecs conta: " + codecsDisponiveis.size());
            Trace.d(TAG, "codecs SDP: " + codecsOfertados.size());

            // Video codecs are matched by name, ignoring case, not by payload number, and the
            // offer's payload is returned. Dynamic video payload numbers can differ between the
            // two sides, so comparing numbers would miss matches.
            for (Codec codecDisponivel : codecsDisponiveis) {
                Trace.d(TAG, "codecDisponivel: "+codecDisponivel.getNome()+" "+codecDisponivel.getPayload());
                for (Codec codecOfertado : codecsOfertados) {
                    Trace.d(TAG, "codecOfertado: "+codecOfertado.getNome()+" "+codecOfertado.getPayload());
                    if(codecOfertado.getNome().toLowerCase().equals(codecDisponivel.getNome().toLowerCase())){
                        Trace.d(TAG, "codecs de video escolhido: "+codecOfertado.getNome()+" "+codecOfertado.getPayload());
                        return codecOfertado.getPayload();
                    }
                }
            }

        }
        return -1;
    }

    /**
     * Takes the SDP body from a request event or a response event. Returns null when the body is
     * empty or is not of subtype "sdp".
     */
    public static SDP getSDP(EventObject bytes) throws o, UnsupportedEncodingException {
        Trace.d(TAG, "Pega SDP de request");

        Trace.d(TAG, "F- Tenta Identificar request associado à Evento");
        // Only an event whose class is exactly RequestEventExt is read as a request. Every other
        // event is cast to the response type.
        a_2 request = bytes.getClass().equals(RequestEventExt.class)  ? ((k) bytes).getRequest() : ((l)bytes).getResponse();
        if(request != null) Trace.d(TAG,"F- Conseguiu identificar request");
            else Trace.w(TAG,"Não conseguiu identificar request");
        q contentTypeHeader = (q) request.getHeader("Content-Type");
        SDP sdp = null;
        p contentLengthHeader = (p) request
                .getHeader("Content-Length");
        int length = contentLengthHeader.getContentLength();
        String charset = null;
        // The subtype is read here before the null check below. A message with no Content-Type
        // header therefore throws instead of reaching the "no charset" branch.
        if (length > 0 && contentTypeHeader.getContentSubType().equals("sdp")) {
            Trace.d(TAG,"F- Busca charset do SDP");
            if (contentTypeHeader != null) {
                charset = contentTypeHeader.getParameter("charset");
                Trace.d(TAG,"F- Encontrou charset do SDP");
            }
            else Trace.d(TAG,"F- Não conseguiu identificar charset associado a SDP");
            // When the Content-Type has no charset parameter, the body is decoded as UTF-8.
            if (charset == null)
                charset = "UTF-8";
            Trace.d(TAG,"F- CharSet Identificado: "+charset);
            byte raw[] = request.getRawContent();
            String sdpDescription = new String(raw, charset);
            Trace.d(TAG,"F- Cria objeto SDP");
            sdp = new SDP(sdpDescription);
        }
        else
            Trace.d(TAG,"F- Não criou SDP - Retorna null");
        return sdp;
    }

    /**
     * Builds the local SDP string for the account. When ipNat is null, it first tries to learn the
     * public address and port through a STUN binding request.
     */
    public static String toString(String ipNat, int portaNat, Conta conta, String ipLocal, int portaRTPAudio, int portaRTPVideo, boolean isCameraSelfieOn) throws m {
        Trace.v(TAG,"ipNat="+ipNat+",portaNat="+portaNat+",conta="+conta.getDescricao()+","+
                "ipLocal="+ipLocal+",portaRTPAudio="+portaRTPAudio+",portaRTPVideo="+portaRTPVideo+",comVideo="+isCameraSelfieOn);

        if(ipNat == null) {
            Trace.v(TAG,"Não conhece IP de NAT. Tenta descobrir");
            final e.a.a.b.a_2 receiveMH = new e.a.a.b.a_2(b_2.BindingResponse);
            Thread requestThread = new Thread(new Runnable() {
                ;

                @Override
                public void run() {

                    final e.a.a.b.a_2 sendMH = new e.a.a.b.a_2(b_2.BindingRequest);
                    try {
                        sendMH.a(new e.a.a.a.a_2());
                        byte[] wrappedMessage = sendMH.b();
                        DatagramSocket datagramSocket = new DatagramSocket();
                        datagramSocket.setReuseAddress(true);
                        // Receive gives up after 5 s, so the worker thread ends well before the 10
                        // s join below.
                        datagramSocket.setSoTimeout(5000);

                        Trace.i(TAG,"F-Envia Request ao STUN");
                        DatagramPacket requestPacket = new
                                DatagramPacket(wrappedMessage, wrappedMessage.length,
                                InetAddress.getByName("stun.l.google.com"), 19302);
                        datagramSocket.send(requestPacket);
                        // Only 32 bytes of the reply are kept. Any longer reply is cut off by the
                        // socket.
                        DatagramPacket responsePacket = new DatagramPacket(new byte[32], 32);

                        Trace.i(TAG,"F-Lê Resposta do STUN");
                        datagramSocket.receive(responsePacket);
                        //trataRespostaStun para receiveMH
                        Trace.i(TAG,"F-Trata Resposta do STUN");
                        Trace.i(TAG,"F-Resposta:"+receiveMH.d().toString()+"Size:"+receiveMH.d().length);

                        String t = new String(responsePacket.getData());
                        Trace.i(TAG,"F-Resposta:"+t);
                        // receiveMH is filled in only on success. On any failure in this thread it
                        // stays without a MappedAddress attribute.
                        receiveMH.e(responsePacket.getData());
                    } catch(Exception e) {
                        Trace.e(TAG, "Exception ao acessar Stun", e);
                    }
                }
            });
            requestThread.start();

            try {
                // The wait is bounded to 10 s. If join returns while the worker is still running,
                // receiveMH may not be parsed yet, and the lookup below can fail.
                requestThread.join(10000);
                // If no mapped address was parsed, this throws, and the catch falls back to the
                // local IP with the audio RTP port.
                e_2 mappedAddressAttribute =
                        (e_2)
                                receiveMH.c(i_2.MappedAddress);
                String stunIpNat = mappedAddressAttribute.h().toString();
                portaNat = mappedAddressAttribute.i();
                ipNat = stunIpNat;
                // After a STUN success, the local IP is replaced by the public one, even though
                // the SDP built below only takes ipNat.
                ipLocal = ipNat;

            }  catch (Exception e) {
                Trace.v(TAG, "TimeOut de request ao stun");
                ipNat = ipLocal;
                portaNat = portaRTPAudio;
            }
        }
        else
            Trace.v(TAG,"Recebeu IP de nat, não acessa servidor stun");

        Trace.i(TAG,"F-Monta SDP");

        SDP sdpResponse = new SDP(conta, ipNat, portaNat, portaRTPVideo);
        Trace.i(TAG,"F-Verifica se tem video");

        // With the camera on, video is send/receive. Otherwise a positive video port gives
        // receive-only. A port of 0 or less leaves the SDP's default video setting in place.
        if(isCameraSelfieOn)
            sdpResponse.setMediaVideoSendRecv();
        else if(portaRTPVideo > 0)
            sdpResponse.setMediaVideoRecvOnly();

        return sdpResponse.getString();
    }
    /**
     * Older builder that assembles the SDP by hand from factory parts. The public STUN address
     * becomes both the origin address and the connection address, and the mapped port becomes the
     * audio port.
     */
    protected static String toString(String ipNat, int portaNat, String username, String ipLocal, String tipoIp, int portaRTPAudio, ArrayList<CodecAudio> codecsAudio, int portaRTPVideo, ArrayList<CodecVideo> codecsVideo) throws m
    {

        n sdpFactory = n.s();

        if(ipNat == null) {
            Trace.v(TAG,"Não conhece IP de NAT. Tenta descobrir");
            final e.a.a.b.a_2 receiveMH = new e.a.a.b.a_2(b_2.BindingResponse);

            Thread requestThread = new Thread(new Runnable() {
                ;

                @Override
                public void run() {

                    final e.a.a.b.a_2 sendMH = new e.a.a.b.a_2(b_2.BindingRequest);
                    try {
                        sendMH.a(new e.a.a.a.a_2());
                        byte[] wrappedMessage = sendMH.b();
                        DatagramSocket datagramSocket = new DatagramSocket();
                        datagramSocket.setReuseAddress(true);

                        Trace.i(TAG,"F-Envia Request ao STUN");
                        DatagramPacket requestPacket = new
                                DatagramPacket(wrappedMessage, wrappedMessage.length,
                                InetAddress.getByName("stun.l.google.com"), 19302);
                        datagramSocket.send(requestPacket);
                        DatagramPacket responsePacket = new DatagramPacket(new byte[32], 32);

                        Trace.i(TAG,"F-Lê Resposta do STUN");
                        // This socket has no timeout, so receive can block for good. The caller
                        // stops waiting after 10 s no matter what.
                        datagramSocket.receive(responsePacket);
                        //trataRespostaStun para receiveMH
                        Trace.i(TAG,"F-Trata Resposta do STUN");

                        Trace.i(TAG,"F-Resposta:"+responsePacket.getData());

                        receiveMH.e(responsePacket.getData());
                    } catch(Exception e) {
                        Trace.e(TAG, "Exception ao acessar Stun", e);
                    }
                }
            });
            requestThread.start();

            try {
                requestThread.join(10000);

                e_2 mappedAddressAttribute =
                        (e_2)
                                receiveMH.c(i_2.MappedAddress);
                String stunIpNat = mappedAddressAttribute.h().toString();
                portaRTPAudio = mappedAddressAttribute.i();
                ipNat = stunIpNat;
                ipLocal = ipNat;

            }  catch (InterruptedException e) {
                Trace.v(TAG, "TimeOut de request ao stun");
            }
        }
        else {
            Trace.v(TAG,"Recebeu IP de nat, não acessa servidor stun");
            // With a known NAT address, the given NAT port is used as the audio media port.
            ipLocal = ipNat;
            portaRTPAudio = portaNat;
        }

        Trace.i(TAG,"F-Monta SDP");

        // Random session id in the range 0..999999. The session version is always 0.
        long sessionId = (long)(Math.random() * 1000000);
        String sessaoNome = "Evvonia";

        a.a.a.q sdpSessionName = sdpFactory.m(sessaoNome);

        j_2 sdpOrigin = sdpFactory.i(username, sessionId, 0, "IN", tipoIp, ipLocal);
        c_2 sdpConnection = sdpFactory.c("IN", tipoIp, ipLocal);
        r sdpTimeInfo = sdpFactory.n();
        u sdpVersion = sdpFactory.q(0);

        String media = "";
        if (codecsAudio.size() > 0) {
            // One slot is added past the account codecs for payload 101. For example, codecs 0 and
            // 8 give formats [0, 8, 101].
            int[] audioFormats = new int[codecsAudio.size() + 1];
            for (int i = 0; i < codecsAudio.size(); i++)
                audioFormats[i] = codecsAudio.get(i).getPayload();
            audioFormats[codecsAudio.size()] = 101;

            a.a.a.i_2 sdpAudioDescription = sdpFactory.g("audio", portaRTPAudio, 1, "RTP/AVP", audioFormats);
            media += sdpVersion.toString() + sdpOrigin + sdpSessionName + sdpConnection + sdpTimeInfo + sdpAudioDescription;

            for (int i = 0; i < codecsAudio.size(); i++)
                media += codecsAudio.get(i).toString();

        }

        if (codecsVideo.size() > 0) {
            int[] videoFormats = new int[codecsVideo.size()];
            for (int i = 0; i < codecsVideo.size(); i++)
                videoFormats[i] = codecsVideo.get(i).getPayload();

            a.a.a.i_2 sdpVideoDescription = sdpFactory.g("video", portaRTPVideo, 1, "RTP/AVP", videoFormats);
            // The session lines are repeated before the video m= line. Payload 101 is never added
            // to the video formats.
            media += sdpVersion.toString() + sdpOrigin + sdpSessionName + sdpConnection + sdpTimeInfo + sdpVideoDescription;

            for (int i = 0; i < codecsVideo.size(); i++)
                media += codecsVideo.get(i).toString();
        }
        //telephone-event
        media += "a=rtpmap:101 telephone-event/8000"+"\n";
        media += "a=fmtp:101 0-16";

        return media;

    }
}
