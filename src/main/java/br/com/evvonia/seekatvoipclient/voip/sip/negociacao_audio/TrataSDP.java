/*
 * Builds and reads the SDP bodies of SIP calls. escolheCodec picks the codec to use from a parsed
 * offer and the account's codec list, and getSDP pulls the SDP body out of an incoming SIP request
 * or response. The two toString builders produce the local SDP text. When no public address is
 * supplied, both builders first send a STUN binding request on a worker thread and wait for it
 * with a bounded join. They then read the mapped address from a header object that the worker
 * fills in, and a failed lookup falls back to the local address and the audio RTP port.
 */
package br.com.evvonia.seekatvoipclient.voip.sip.negociacao_audio;

import android.javax.sdp.Connection;
import android.javax.sdp.Origin;
import android.javax.sdp.SdpException;
import android.javax.sdp.SdpFactory;
import android.javax.sdp.SdpParseException;
import android.javax.sdp.TimeDescription;
import android.javax.sdp.Version;
import android.javax.sip.header.ContentLengthHeader;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.message.Message;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;

import android.gov.nist.javax.sip.RequestEventExt;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventObject;

public class TrataSDP {
    /**
     * Log tag shared by every Trace call in this class.
     */
    protected static String TAG = "SDP";

    /**
     * Returns the payload number to use for the given media, or -1 when no codec matches. For
     * audio, the account's codecs are walked in their own order and the first whose payload number
     * appears in the offer wins, so the account's preference decides: account [8, 0] against offer
     * [0, 8, 101] returns 8. Any media string other than "audio" takes the video branch.
     */
    public static int escolheCodec(String midia, Conta conta, SDP sdp) throws SdpException {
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
            ArrayList<? extends Codec> codecsDisponiveis = conta.getCodecsVideo();

            Trace.d(TAG, "codecs conta: " + codecsDisponiveis.size());
            Trace.d(TAG, "codecs SDP: " + codecsOfertados.size());

            // Video codecs are matched by name, ignoring case, and the offered payload number is
            // returned rather than the account's, because dynamic payload numbers may differ
            // between the two sides: an account H264 against an offer listing H264 as 96 returns
            // 96.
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
     * Returns the parsed SDP carried by a SIP event, or null when the body is empty or its
     * Content-Type subtype is not sdp.
     */
    public static SDP getSDP(EventObject evento) throws SdpException, UnsupportedEncodingException {
        Trace.d(TAG, "Pega SDP de request");

        Trace.d(TAG, "F- Tenta Identificar request associado à Evento");
        // Only an event whose class is exactly RequestEventExt is read as a request; a subclass or
        // any other event type is handled as a ResponseEvent.
        Message request = evento.getClass().equals(RequestEventExt.class)  ? ((RequestEvent) evento).getRequest() : ((ResponseEvent)evento).getResponse();
        if(request != null) Trace.d(TAG,"F- Conseguiu identificar request");
            else Trace.w(TAG,"Não conseguiu identificar request");
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader("Content-Type");
        SDP sdp = null;
        ContentLengthHeader contentLengthHeader = (ContentLengthHeader) request
                .getHeader("Content-Length");
        int length = contentLengthHeader.getContentLength();
        String charset = null;
        // The body is parsed only when Content-Length is positive and the subtype equals "sdp"
        // exactly, compared case-sensitively.
        if (length > 0 && contentTypeHeader.getContentSubType().equals("sdp")) {
            Trace.d(TAG,"F- Busca charset do SDP");
            if (contentTypeHeader != null) {
                charset = contentTypeHeader.getParameter("charset");
                Trace.d(TAG,"F- Encontrou charset do SDP");
            }
            else Trace.d(TAG,"F- Não conseguiu identificar charset associado a SDP");
            // A missing charset parameter defaults to UTF-8 before the raw body bytes are decoded;
            // an unknown charset name raises UnsupportedEncodingException to the caller.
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
     * Produces the local SDP text for a call. With ipNat supplied, it and portaNat are passed on
     * as given; with ipNat null, a STUN lookup supplies the address and the audio RTP port becomes
     * portaNat. setMediaVideoSendRecv is called when the selfie camera is on and
     * setMediaVideoRecvOnly when only a video port above zero exists; with neither, the video
     * setup is left as the SDP constructor made it.
     */
    public static String toString(String ipNat, int portaNat, Conta conta, String ipLocal, int portaRTPAudio, int portaRTPVideo, boolean isCameraSelfieOn) throws SdpException {
        Trace.v(TAG,"ipNat="+ipNat+",portaNat="+portaNat+",conta="+conta.getDescricao()+","+
                "ipLocal="+ipLocal+",portaRTPAudio="+portaRTPAudio+",portaRTPVideo="+portaRTPVideo+",comVideo="+isCameraSelfieOn);

        if(ipNat == null) {
            Trace.v(TAG,"Não conhece IP de NAT. Tenta descobrir");
            // Shared between the worker, which parses the STUN reply into it, and this thread,
            // which reads the mapped address after the join.
            final de.javawi.jstun.header.MessageHeader receiveMH = new de.javawi.jstun.header.MessageHeader(MessageHeaderType.BindingResponse);
            Thread requestThread = new Thread(new Runnable() {
                ;

                @Override
                public void run() {

                    final de.javawi.jstun.header.MessageHeader sendMH = new de.javawi.jstun.header.MessageHeader(MessageHeaderType.BindingRequest);
                    DatagramSocket datagramSocket = null;
                    try {
                        sendMH.addMessageAttribute(new de.javawi.jstun.attribute.ChangeRequest());
                        byte[] wrappedMessage = sendMH.getBytes();
                        datagramSocket = new DatagramSocket();
                        datagramSocket.setReuseAddress(true);
                        // The 5-second receive timeout lets the worker give up before the
                        // 10-second join below expires.
                        datagramSocket.setSoTimeout(5000);

                        Trace.i(TAG,"F-Envia Request ao STUN");
                        DatagramPacket requestPacket = new
                                DatagramPacket(wrappedMessage, wrappedMessage.length,
                                InetAddress.getByName("stun.l.google.com"), 19302);
                        datagramSocket.send(requestPacket);
                        // The reply is read into a 32-byte buffer; a longer datagram is cut to
                        // that size by the receive.
                        DatagramPacket responsePacket = new DatagramPacket(new byte[32], 32);

                        Trace.i(TAG,"F-Lê Resposta do STUN");
                        datagramSocket.receive(responsePacket);
                        //trataRespostaStun para receiveMH
                        Trace.i(TAG,"F-Trata Resposta do STUN");
                        Trace.i(TAG,"F-Resposta:"+receiveMH.getTransactionID().toString()+"Size:"+receiveMH.getTransactionID().length);

                        Trace.i(TAG,"F-Resposta:"+new String(responsePacket.getData()));
                        receiveMH.parseAttributes(responsePacket.getData());
                    } catch(Exception e) {
                        Trace.e(TAG, "Exception ao acessar Stun", e);
                    } finally {
                        // The socket is closed on every path, including timeouts and send errors.
                        if (datagramSocket != null) datagramSocket.close();
                    }
                }
            });
            requestThread.start();

            try {
                // Waits at most 10 seconds; if the worker is still running, the mapped address is
                // read from whatever the header holds so far.
                requestThread.join(10000);
                MappedAddress mappedAddressAttribute =
                        (MappedAddress)
                                receiveMH.getMessageAttribute(MessageAttributeType.MappedAddress);
                // Any exception from here on, such as a reply with no mapped address, lands in the
                // catch, which uses the local IP and the audio RTP port instead.
                String stunIpNat = mappedAddressAttribute.getAddress().toString();
                // The mapped port belongs to the throwaway STUN socket, not to the RTP socket, so
                // the RTP socket's own port is advertised with the public address.
                portaNat = portaRTPAudio;
                ipNat = stunIpNat;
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

        if(isCameraSelfieOn)
            sdpResponse.setMediaVideoSendRecv();
        else if(portaRTPVideo > 0)
            sdpResponse.setMediaVideoRecvOnly();

        return sdpResponse.getString();
    }
    /**
     * Older builder that assembles the SDP by hand from factory parts. The public STUN address
     * becomes both the origin address and the connection address.
     */
    protected static String toString(String ipNat, int portaNat, String username, String ipLocal, String tipoIp, int portaRTPAudio, ArrayList<CodecAudio> codecsAudio, int portaRTPVideo, ArrayList<CodecVideo> codecsVideo) throws SdpException
    {

        SdpFactory sdpFactory = SdpFactory.getInstance();

        if(ipNat == null) {
            Trace.v(TAG,"Não conhece IP de NAT. Tenta descobrir");
            final de.javawi.jstun.header.MessageHeader receiveMH = new de.javawi.jstun.header.MessageHeader(MessageHeaderType.BindingResponse);

            Thread requestThread = new Thread(new Runnable() {
                ;

                @Override
                public void run() {

                    final de.javawi.jstun.header.MessageHeader sendMH = new de.javawi.jstun.header.MessageHeader(MessageHeaderType.BindingRequest);
                    DatagramSocket datagramSocket = null;
                    try {
                        sendMH.addMessageAttribute(new de.javawi.jstun.attribute.ChangeRequest());
                        byte[] wrappedMessage = sendMH.getBytes();
                        datagramSocket = new DatagramSocket();
                        datagramSocket.setReuseAddress(true);
                        // Receive gives up after 5 s, so the worker thread ends before the 10 s
                        // join below.
                        datagramSocket.setSoTimeout(5000);

                        Trace.i(TAG,"F-Envia Request ao STUN");
                        DatagramPacket requestPacket = new
                                DatagramPacket(wrappedMessage, wrappedMessage.length,
                                InetAddress.getByName("stun.l.google.com"), 19302);
                        datagramSocket.send(requestPacket);
                        DatagramPacket responsePacket = new DatagramPacket(new byte[32], 32);

                        Trace.i(TAG,"F-Lê Resposta do STUN");
                        datagramSocket.receive(responsePacket);
                        //trataRespostaStun para receiveMH
                        Trace.i(TAG,"F-Trata Resposta do STUN");

                        Trace.i(TAG,"F-Resposta:"+responsePacket.getData());

                        receiveMH.parseAttributes(responsePacket.getData());
                    } catch(Exception e) {
                        Trace.e(TAG, "Exception ao acessar Stun", e);
                    } finally {
                        if (datagramSocket != null) datagramSocket.close();
                    }
                }
            });
            requestThread.start();

            try {
                requestThread.join(10000);

                MappedAddress mappedAddressAttribute =
                        (MappedAddress)
                                receiveMH.getMessageAttribute(MessageAttributeType.MappedAddress);
                // If no mapped address was parsed, this throws, and the catch keeps the local IP
                // and the audio RTP port. The mapped port belongs to the throwaway STUN socket, so
                // the RTP port stays the audio port.
                ipNat = mappedAddressAttribute.getAddress().toString();
                ipLocal = ipNat;

            }  catch (Exception e) {
                // On timeout or any parse failure, ipNat stays null and ipLocal and portaRTPAudio
                // keep the caller's values.
                Trace.v(TAG, "TimeOut de request ao stun");
            }
        }
        else {
            Trace.v(TAG,"Recebeu IP de nat, não acessa servidor stun");
            // A supplied NAT address replaces the local address in the origin and connection
            // fields, and portaNat replaces the audio RTP port in the audio media line.
            ipLocal = ipNat;
            portaRTPAudio = portaNat;
        }

        Trace.i(TAG,"F-Monta SDP");

        // Session id is a random whole number from 0 to 999999; the session version passed to the
        // origin is always 0.
        long sessionId = (long)(Math.random() * 1000000);
        String sessaoNome = "Evvonia";

        android.javax.sdp.SessionName sdpSessionName = sdpFactory.createSessionName(sessaoNome);

        Origin sdpOrigin = sdpFactory.createOrigin(username, sessionId, 0, "IN", tipoIp, ipLocal);
        Connection sdpConnection = sdpFactory.createConnection("IN", tipoIp, ipLocal);
        TimeDescription sdpTimeInfo = sdpFactory.createTimeDescription();
        Version sdpVersion = sdpFactory.createVersion(0);

        // Session-level fields are concatenated in the order v, o, s, c, t, ahead of any media
        // section.
        String media = sdpVersion.toString() + sdpOrigin + sdpSessionName + sdpConnection + sdpTimeInfo;
        if (codecsAudio.size() > 0) {
            // One extra slot holds payload 101 after the account's audio payloads, so codecs [0,
            // 8] give the format list [0, 8, 101].
            int[] audioFormats = new int[codecsAudio.size() + 1];
            for (int i = 0; i < codecsAudio.size(); i++)
                audioFormats[i] = codecsAudio.get(i).getPayload();
            audioFormats[codecsAudio.size()] = 101;

            android.javax.sdp.MediaDescription sdpAudioDescription = sdpFactory.createMediaDescription("audio", portaRTPAudio, 1, "RTP/AVP", audioFormats);
            media += sdpAudioDescription;

            // Each codec's attribute strings are joined with an empty separator, so line breaks
            // come only from the strings themselves.
            for (int i = 0; i < codecsAudio.size(); i++)
                media += String.join("", codecsAudio.get(i).getAtributosToString());

        }

        if (codecsVideo.size() > 0) {
            int[] videoFormats = new int[codecsVideo.size()];
            for (int i = 0; i < codecsVideo.size(); i++)
                videoFormats[i] = codecsVideo.get(i).getPayload();

            android.javax.sdp.MediaDescription sdpVideoDescription = sdpFactory.createMediaDescription("video", portaRTPVideo, 1, "RTP/AVP", videoFormats);
            // Payload 101 is never added to the video formats.
            media += sdpVideoDescription;

            for (int i = 0; i < codecsVideo.size(); i++)
                media += String.join("", codecsVideo.get(i).getAtributosToString());
        }
        //telephone-event
        media += "a=rtpmap:101 telephone-event/8000"+"\n";
        // The telephone-event rtpmap and fmtp lines are appended last whether or not any audio
        // codec was listed, and the final line has no trailing newline.
        media += "a=fmtp:101 0-16";

        return media;

    }
}
