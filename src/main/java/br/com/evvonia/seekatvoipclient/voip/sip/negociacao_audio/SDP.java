/*
 * Builds, parses and turns into text SDP session descriptions for calls, using the javax.sdp
 * factory. Of the four constructors, one builds a local offer from a call, looking up a public
 * address by STUN when the call has none. Another builds from an account's codec lists by
 * delegating to the one that takes every field explicitly, and the last parses received SDP text.
 * Every constructor fills the protected fields, and getString copies them into a fresh
 * SessionDescriptionImpl to produce the text. Query methods read mediaDescriptionList for the
 * remote address, ports, codec payload numbers and video direction, while the setters replace
 * single fields or lists.
 */
package br.com.evvonia.seekatvoipclient.voip.sip.negociacao_audio;

import android.javax.sdp.BandWidth;
import android.javax.sdp.Connection;
import android.javax.sdp.EMail;
import android.javax.sdp.Info;
import android.javax.sdp.Key;
import android.javax.sdp.MediaDescription;
import android.javax.sdp.Origin;
import android.javax.sdp.Phone;
import android.javax.sdp.RepeatTime;
import android.javax.sdp.SdpException;
import android.javax.sdp.SdpFactory;
import android.javax.sdp.SdpParseException;
import android.javax.sdp.SessionDescription;
import android.javax.sdp.SessionName;
import android.javax.sdp.TimeDescription;
import android.javax.sdp.TimeZoneAdjustment;
import android.javax.sdp.URI;
import android.javax.sdp.Version;

import android.gov.nist.javax.sdp.SessionDescriptionImpl;
import android.gov.nist.javax.sdp.fields.AttributeField;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.rtp.audio.DTMFPayLoad;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.header.MessageHeader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds one session description as separate SDP fields, so single fields can be replaced before
 * getString assembles them again.
 */
public class SDP {

    protected SdpFactory sdpFactory;
    protected String usuario;

    protected Version version;

    protected Origin origin;

    protected SessionName sessionName;

    /**
     * Filled by setTiming or by parsing in every constructor; getString wraps it in a Vector
     * without a null check, so it must be set first.
     */
    protected List<TimeDescription> TimeList;

    protected Info sessionaInformation;

    protected URI uri;

    protected RepeatTime repeatTime;

    protected List<EMail> emailAddressList;

    protected List<Phone> phoneNumberList;

    protected Connection connection;

    protected List<BandWidth> bandWidthList;

    protected List<TimeZoneAdjustment> timeZoneList;

    protected Key encryptionKey;

    /**
     * Shared by the getters and by getString, which removes video entries from this same list, so
     * what the getters see depends on whether getString has run.
     */
    protected List<MediaDescription> mediaDescriptionList;

    /**
     * Builds the local offer for a call: picks the advertised address and audio port, then one
     * audio media line and, when the call has a video codec and a positive video port, one video
     * media line.
     */
    public SDP(Chamada chamada, String tipoIp, String IPNat)
            throws SdpException {
        // Guarda a Factory
        sdpFactory = SdpFactory.getInstance();

        // Version Number = 0
        version = sdpFactory.createVersion(0);
        // Starts from the passed address, so if the STUN exchange fails the offer still carries
        // IPNat as given.
        String IPLocal = IPNat;
        int PO = 0;
        // Only a call without a stored NAT address triggers the STUN binding request; otherwise
        // the call's stored NAT address and port are used as they are.
        if (chamada.getIpNat() == null) {
            //Adiciona solução STUN
            MessageHeader request = new MessageHeader(de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType.BindingRequest);
            DatagramSocket datagramSocket = null;

            try {
                de.javawi.jstun.attribute.ChangeRequest atributoSoftware = new de.javawi.jstun.attribute.ChangeRequest();
                request.addMessageAttribute(atributoSoftware);

                byte[] requestBytes = request.getBytes();

                //Envie o pacote
                datagramSocket = new DatagramSocket();
                // The receive below gives up after 5 s when no STUN reply arrives.
                datagramSocket.setReuseAddress(true);
                datagramSocket.setSoTimeout(5000);
                // A single request is sent, with no retransmission, so one lost packet leads to
                // the timeout path.
                DatagramPacket datagramPacket = new DatagramPacket(requestBytes, requestBytes.length, InetAddress.getByName("stun.voipstunt.com"), 3478);
                datagramSocket.send(datagramPacket);

                //Aguarda o pacote de resposta
                DatagramPacket receivePacket = new DatagramPacket(new byte[500], 500);
                // Blocks until a reply arrives or the timeout fires; a timeout throws and is
                // handled by the catch below.
                datagramSocket.receive(receivePacket);


                //Recebe resposta
                MessageHeader message = new MessageHeader(de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType.BindingResponse);
                byte[] b = receivePacket.getData();
                Trace.d("STUN", b.toString() + " size:" + receivePacket.getLength());
                // Parses the whole 500-byte buffer, not just receivePacket.getLength() bytes.
                message.parseAttributes(b);

                // If the reply carries no mapped-address attribute, the cast yields null and the
                // next line throws into the catch.
                MappedAddress mappedAddress = (MappedAddress) message.getMessageAttribute(de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType.MappedAddress);

                IPNat = mappedAddress.getAddress().toString();
                IPLocal = IPNat;
                // The mapped port belongs to the throwaway STUN socket, not to the RTP socket, so
                // the local RTP audio port is advertised with the public address.
                PO = chamada.getPortaRTPAudioLocal();

            } catch (Exception e) {
                // Any failure in the exchange lands here, leaving IPLocal at the passed IPNat; PO
                // is reset so the fallback below picks the local audio port.
                Trace.e(TrataSDP.TAG, "Exception ao acessar Stun", e);
                PO = 0;
            } finally {
                // The STUN socket is closed on success and on failure, so it never stays bound
                // past the constructor.
                if (datagramSocket != null) datagramSocket.close();
            }
        } else {
            // A call with a stored NAT address skips STUN and advertises that address with its
            // stored NAT port.
            IPLocal = chamada.getIpNat();
            PO = chamada.getPortaNat();
        }

        // Covers the STUN failure and a stored NAT port of 0: in both cases the local RTP audio
        // port is advertised instead.
        if (PO==0) {
            PO = chamada.getPortaRTPAudioLocal();
        }
        Trace.d("SDP", "new SDP - IPLocal:" + IPLocal);

        // Session identifier
        // Usa-se aqui uma identificação aleatória
        long sessidlong = (long) (Math.random() * 1000000);

        // Kept so setOrigin can rebuild the origin with the same user name.
        this.usuario = chamada.getDonoChamada().getLogin();

        // Criador do Session e identificador da versão
        origin = sdpFactory.createOrigin(this.usuario, sessidlong, 0, "IN",
                tipoIp, IPLocal);
        // Adiciona Nome da sessão
        sessionName = sdpFactory.createSessionName("Evvonia");


        // Hora de Inicio e fim
        setTiming();
        // Conexão
        connection = sdpFactory.createConnection("IN", tipoIp, IPLocal);


        // Configura Lista de midias
        mediaDescriptionList = new ArrayList<MediaDescription>();


        // Offers just the call's chosen audio codec followed by 101; for a codec with payload 8
        // the format list is 8 101.
        int payloads[] = {chamada.getCodecAudio().getPayload(),
                101};

        MediaDescription mediaDescriptionValue = sdpFactory.createMediaDescription("audio", PO, 1, "RTP/AVP", payloads);

        // Codec attributes are added before the DTMF ones, so the text lists them in that order.
        AttributeField[] atributos = chamada.getCodecAudio().getAtributos();
        for (int i = 0; i < atributos.length; i++) {
            mediaDescriptionValue.addAttribute(atributos[i]);
        }

        atributos = (new DTMFPayLoad()).getAtributos();
        for (int i = 0; i < atributos.length; i++) {
            mediaDescriptionValue.addAttribute(atributos[i]);
        }

        mediaDescriptionList.add(mediaDescriptionValue);


        int[] payloadsVideo = new int[1];
        // Both checks are needed: without a codec there is no payload, and a port of 0 or below
        // would be pruned again by getString.
        if (chamada.getCodecVideo() != null && chamada.getPortaRTPVideoLocal() > 0) {
            payloadsVideo[0] = chamada.getCodecVideo().getPayload();
            mediaDescriptionValue = sdpFactory.createMediaDescription("video",
                    chamada.getPortaRTPVideoLocal(),
                    1,
                    "RTP/AVP",
                    payloadsVideo);
            atributos = chamada.getCodecVideo().getAtributos();
            for (int i = 0; i < atributos.length; i++) {
                mediaDescriptionValue.addAttribute(atributos[i]);
            }
            mediaDescriptionList.add(mediaDescriptionValue);
        }
    }

    /**
     * Builds an offer listing every audio and video codec of the account, with address type IP4
     * and session name Evvonia; L is the connection and origin address.
     */
    public SDP(Conta conta, String L, int portaAudio, int portaVideo)
            throws SdpException {
        this(conta.getLogin(), (long) (Math.random() * 1000000), L, "IP4",
                "Evvonia", portaAudio, portaVideo,
                conta.getCodecAudios().toArray(new CodecAudio[conta
                        .getCodecAudios().size()]), conta.getCodecsVideo().toArray(new CodecVideo[conta
                .getCodecsVideo().size()])
        );

    }

    /**
     * Parses received SDP text. usuario is left null here, so setOrigin writes a null user name.
     */
    public SDP(String SDP)
            throws SdpException {

        sdpFactory = SdpFactory.getInstance();
        // Cria Session Description
        SessionDescription sd = sdpFactory.createSessionDescription(SDP);

        // Passing true makes the parser hand back a list even when the text has no media lines, so
        // the getters can iterate it.
        mediaDescriptionList = sd.getMediaDescriptions(true);

        version = sd.getVersion();

        origin = sd.getOrigin();

        sessionName = sd.getSessionName();

        TimeList = sd.getTimeDescriptions(true);

        sessionaInformation = sd.getInfo();

        uri = sd.getURI();

        // These optional lists use false, so they stay null when absent and getString skips them.
        emailAddressList = sd.getEmails(false);

        phoneNumberList = sd.getPhones(false);

        connection = sd.getConnection();

        bandWidthList = sd.getBandwidths(false);

        timeZoneList = sd.getZoneAdjustments(false);

        encryptionKey = sd.getKey();


    }

    /*
     * Cria o SDP
     */
    public SDP(String origin, long sessidlong, String L, String P,
               String sessionName, int portaAudio, int portaVideo, CodecAudio[] codecAudio,
               CodecVideo[] codecsVideo) throws SdpException {
        // Guarda a Factory
        sdpFactory = SdpFactory.getInstance();

        // Version Number = 0
        version = sdpFactory.createVersion(0);

        // Creator e Session identifier e version
        this.origin = sdpFactory
                .createOrigin(origin, sessidlong, 0, "IN", P, L);
        // Adiciona Nome da sessão
        this.sessionName = sdpFactory.createSessionName(sessionName);

        // Hora de Inicio e fim
        setTiming();

        // Conexão
        connection = sdpFactory.createConnection("IN", P, L);

        // Configura Lista de midias
        mediaDescriptionList = new ArrayList<MediaDescription>();


        // One extra slot is kept for 101 at the end; for audio codecs with payloads 0 and 8 the
        // array becomes 0, 8, 101.
        int payloadAudio[] = new int[codecAudio.length + 1];
        for (int i = 0; i < codecAudio.length; i++) {
            payloadAudio[i] = codecAudio[i].getPayload();
        }
        payloadAudio[codecAudio.length] = 101;

        MediaDescription mediaDescriptionValue = sdpFactory.createMediaDescription(
                "audio",
                portaAudio,
                1,
                "RTP/AVP",
                payloadAudio);


        // Attributes are added codec by codec in array order, matching the order of the payload
        // list.
        for (int i = 0; i < codecAudio.length; i++) {


            AttributeField[] atributosAudio = codecAudio[i]
                    .getAtributos();
            for (int j = 0; j < atributosAudio.length; j++) {
                mediaDescriptionValue.addAttribute(atributosAudio[j]);
            }

        }

        // DTMF attributes follow all codec attributes on the same audio media line.
        AttributeField[] atributosAudio = (new DTMFPayLoad())
                .getAtributos();
        for (int j = 0; j < atributosAudio.length; j++) {
            mediaDescriptionValue.addAttribute(atributosAudio[j]);
        }

        mediaDescriptionList.add(mediaDescriptionValue);

        System.out.println("new SDP - Cria SDP Video");
        // An empty video array adds no video media line at all, so the offer carries audio only.
        if (codecsVideo.length > 0) {
            System.out.println("new SDP - Ao menos um codec encontrado");
            int[] payloadVideo = new int[codecsVideo.length];
            for (int i = 0; i < codecsVideo.length; i++) {
                // A null entry leaves its payload slot at 0.
                if (codecsVideo[i] != null) {
                    payloadVideo[i] = codecsVideo[i].getPayload();
                }
            }
            mediaDescriptionValue = sdpFactory.createMediaDescription("video",
                    portaVideo,
                    1,
                    "RTP/AVP",
                    payloadVideo);

            // Attribute order follows the codec array, as for audio.
            for (int i = 0; i < codecsVideo.length; i++) {

                AttributeField[] atributosVideo = codecsVideo[i].getAtributos();
                for (int j = 0; j < atributosVideo.length; j++) {
                    mediaDescriptionValue.addAttribute(atributosVideo[j]);
                }

            }

            mediaDescriptionList.add(mediaDescriptionValue);
        }
    }

    /**
     * Appends a value-less attribute with the given name to every video media entry; with no video
     * entry nothing changes.
     */
    protected void addAttributoAMediaVideo(String name) throws SdpException {

        // The same AttributeField instance is added to each video entry, so they all share it.
        AttributeField temp = new AttributeField();
        temp.setName(name);
        temp.setValueAllowNull(null);

        for (int i = 0; i < mediaDescriptionList.size(); i++) {
            MediaDescription md = mediaDescriptionList.get(i);
            if (md.getMedia().getMediaType().equals("video")) {
                md.addAttribute(temp);
            }
        }
    }


    public void addMediaDescription(CodecAudio codecConfig, int porta) {


        sdpFactory.createMediaDescription(codecConfig.getMedia(), porta,
                codecConfig.getNumPorts(), codecConfig.getTrasportType(),
                codecConfig.getAtributosToString());
    }

    public void desativaVideo() throws SdpException {
        // The name "inactive" is the one setSendRecvDestino recognises as inactive.
        addAttributoAMediaVideo("inactive");
    }

    /**
     * Collects the payload number from each rtpmap attribute on audio media, taken as the first
     * space-separated token: "0 PCMU/8000" yields 0.
     */
    public ArrayList<Integer> getCodecsAudio() throws SdpException {
        ArrayList<Integer> retorno = new ArrayList<Integer>();

        for (int y = 0; y < mediaDescriptionList.size(); y++) {

            MediaDescription md = mediaDescriptionList.get(y);
            if (md.getMedia().getMediaType().equals("audio")) {

                Vector atributos = md.getAttributes(false);


                for (int i = 0; i < atributos.size(); i++) {
                    try {

                        if (((android.javax.sdp.Attribute) atributos.get(i)).getName().equals("rtpmap")) {
                            // A non-numeric first token throws NumberFormatException, which is not
                            // caught here and reaches the caller.
                            retorno.add(Integer.parseInt(((android.javax.sdp.Attribute) atributos.get(i)).getValue().
                                    split(" ")[0]));
                        }

                    } catch (SdpParseException e) {
                        Trace.e(TrataSDP.TAG, "Erro", e);
                    }
                }

            }
        }

        return retorno;
    }

    /**
     * Like getCodecsAudio but for video media, turning each payload number into a Codec through
     * Codec.criaCodec.
     */
    public ArrayList<Codec> getCodecsVideo() throws SdpException {
        ArrayList<Codec> retorno = new ArrayList<Codec>();

        for (int y = 0; y < mediaDescriptionList.size(); y++) {

            MediaDescription md = mediaDescriptionList.get(y);
            if (md.getMedia().getMediaType().equals("video")) {

                Vector atributos = md.getAttributes(false);


                for (int i = 0; i < atributos.size(); i++) {
                    try {

                        if (((android.javax.sdp.Attribute) atributos.get(i)).getName().equals("rtpmap")) {
                            Codec temp = Codec.criaCodec(Integer.parseInt(((android.javax.sdp.Attribute) atributos.get(i)).getValue().
                                    split(" ")[0]));
                            // Payload numbers for which criaCodec returns null are left out of the
                            // result.
                            if (temp != null) {
                                retorno.add(temp);
                            }
                        }

                    } catch (SdpParseException e) {
                        Trace.e(TrataSDP.TAG, "Erro", e);
                    }
                }

            }
        }

        return retorno;
    }

    /**
     * Reads the session-level connection; for parsed text without a c= line at session level,
     * connection is null.
     */
    public String getIPDestino() throws SdpException {
        return connection.getAddress();

    }

    public List<MediaDescription> getMediaDescriptionList() {
        return mediaDescriptionList;
    }

    /**
     * Returns the port of the first audio media entry, or 0 when there is none.
     */
    public int getPortaDestinoAudio() throws SdpException {
        int retorno = 0;
        Iterator<MediaDescription> i = mediaDescriptionList.iterator();

        while (i.hasNext()) {
            MediaDescription md = i.next();

            if (md.getMedia().getMediaType().equals("audio")) {
                retorno = md.getMedia().getMediaPort();
                break;
            }

        }


        return retorno;
    }

    /**
     * Returns the port of the first video media entry, or 0 when there is none; after getString,
     * entries with port 0 or below are already gone.
     */
    public int getPortaDestinoVideo() throws SdpException {
        int retorno = 0;
        Iterator<MediaDescription> i = mediaDescriptionList.iterator();

        while (i.hasNext()) {
            MediaDescription md = i.next();

            if (md.getMedia().getMediaType().equals("video")) {
                retorno = md.getMedia().getMediaPort();
                break;
            }

        }


        return retorno;
    }

    /**
     * Produces the SDP text, setting optional fields only when present; repeated calls return the
     * same text as long as no field changes.
     */
    public String getString() throws SdpException {

        // A fresh description each call, so fields are not carried over between calls.
        SessionDescription SDPAux = new SessionDescriptionImpl();
        SDPAux.setVersion(version);

        SDPAux.setOrigin(origin);

        SDPAux.setSessionName(sessionName);
        SDPAux.setTimeDescriptions(new Vector<TimeDescription>(TimeList));

        if (sessionaInformation != null) SDPAux.setInfo(sessionaInformation);

        if (uri != null) SDPAux.setURI(uri);

        if (emailAddressList != null)
            SDPAux.setEmails(new Vector<EMail>(emailAddressList));

        if (phoneNumberList != null) SDPAux.setPhones(new Vector<Phone>(phoneNumberList));

        if (connection != null) SDPAux.setConnection(connection);

        if (bandWidthList != null)
            SDPAux.setBandwidths(new Vector<BandWidth>(bandWidthList));

        if (timeZoneList != null)
            SDPAux.setZoneAdjustments(new Vector<TimeZoneAdjustment>(timeZoneList));

        if (encryptionKey != null) SDPAux.setKey(encryptionKey);


        // Remove midias de video sem porta valida
        for (int i = 0; i < mediaDescriptionList.size(); i++) {
            MediaDescription md = mediaDescriptionList.get(i);
            if (md.getMedia().getMediaType().equals("video")) {
                if (md.getMedia().getMediaPort() <= 0) {
                    // Stepping i back keeps the loop from skipping the entry that slides into the
                    // removed slot; this removal changes the object's own list, not a copy.
                    mediaDescriptionList.remove(i);
                    i--;
                }
            }
        }


        // Media lines keep the order in which they were added to the list.
        SDPAux.setMediaDescriptions(new Vector<MediaDescription>(mediaDescriptionList));


        return SDPAux.toString();
    }

    /**
     * Replaces any earlier bandwidth list with a single entry.
     */
    public void setBandWidth(String bwname, int bandwidth) {

        bandWidthList = new Vector<BandWidth>();

        bandWidthList.add(sdpFactory.createBandwidth(bwname, bandwidth));

    }

    /**
     * Note the argument order: the address type P comes before the address IP in the factory call.
     */
    public void setConnection(String IP, String P) throws SdpException {

        connection = sdpFactory.createConnection("IN", P, IP);

    }

    /**
     * Replaces any earlier email list with this single address.
     */
    public void setEmailAddress(String email) {

        emailAddressList = new Vector<EMail>();
        emailAddressList.add(sdpFactory.createEMail(email));

    }

    public void setEncryptionKey(String method, String key) {

        encryptionKey = sdpFactory.createKey(method, key);

    }


    /**
     * Stores the list given, not a copy, so later changes by either side are shared.
     */
    public void setMediaDescriptionList(List<MediaDescription> mediaDescriptionList) {
        this.mediaDescriptionList = mediaDescriptionList;
    }

    /**
     * These three setters each append one direction attribute; calling more than one leaves
     * several on the video media, and setSendRecvDestino then takes the last one.
     */
    public void setMediaVideoRecvOnly() throws SdpException {
        addAttributoAMediaVideo("recvonly");
    }

    public void setMediaVideoSendOnly() throws SdpException {
        addAttributoAMediaVideo("sendonly");
    }

    public void setMediaVideoSendRecv() throws SdpException {
        addAttributoAMediaVideo("sendrecv");
    }

    /**
     * Uses the stored user name, which is set only by the call-based constructor.
     */
    public void setOrigin(long sessidlong, String L, String P) throws SdpException {
        origin = sdpFactory.createOrigin(this.usuario, sessidlong, 0, "IN",
                P, L);
    }

    /**
     * Replaces any earlier phone list with this single number.
     */
    public void setPhoneNumber(String phoneNumber) {

        phoneNumberList = new Vector<Phone>();
        phoneNumberList.add(sdpFactory.createPhone(phoneNumber));
    }

    public void setRepeatTime(int repeatInterval, int activeDuration,
                              int[] offsetFromStartTime) {

        repeatTime = sdpFactory.createRepeatTime(repeatInterval, activeDuration,
                offsetFromStartTime);
    }


    /**
     * Método que configura informações de Envio e recebimento de Midia no SDP
     *
     * @param chamada chamada que recebe o estado de envio e recebimento de video do destino
     */
    public void setSendRecvDestino(Chamada chamada) throws SdpException {
        // Reads the remote side's direction attributes on every video media entry and copies them
        // into the call's two video flags.
        for (int y = 0; y < mediaDescriptionList.size(); y++) {

            MediaDescription md = mediaDescriptionList.get(y);
            if (md.getMedia().getMediaType().equals("video")) {

                Vector atributos = md.getAttributes(true);


                // Attributes are checked in order and each match overwrites both flags, so the
                // last direction attribute wins; with none, the call's flags stay as they were.
                for (int i = 0; i < atributos.size(); i++) {
                    if ("sendrecv".equals(
                            ((android.javax.sdp.Attribute) atributos.get(i)).getName())) {
                        chamada.setDestinoEnviandoVideo(true);
                        chamada.setDestinoRecebendoVideo(true);
                    } else if ("sendonly".equals(
                            ((android.javax.sdp.Attribute) atributos.get(i)).getName())) {//se for Send Only
                        chamada.setDestinoEnviandoVideo(true);
                        chamada.setDestinoRecebendoVideo(false);
                    } else if ("recvonly".equals(
                            ((android.javax.sdp.Attribute) atributos.get(i)).getName())) {//se for Recv ONly
                        chamada.setDestinoEnviandoVideo(false);
                        chamada.setDestinoRecebendoVideo(true);
                    } else if ("inactive".equals(
                            ((android.javax.sdp.Attribute) atributos.get(i)).getName())) {//se for Inativo
                        chamada.setDestinoEnviandoVideo(false);
                        chamada.setDestinoRecebendoVideo(false);
                    }
                }

            }
        }
    }

    /**
     * Replaces the session name; getString reads it on each call.
     */
    public void setSessionName(String sessionName) {

        this.sessionName = sdpFactory.createSessionName(sessionName);

    }

    public void setSessionaInformation(String info) {

        sessionaInformation = sdpFactory.createInfo(info);

    }

    /**
     * Replaces any earlier time zone list with a single adjustment.
     */
    public void setTimeZone(Date adjustment, int offset) {

        timeZoneList = new Vector<TimeZoneAdjustment>();
        timeZoneList.add(sdpFactory.createTimeZoneAdjustment(adjustment, offset));
    }

    /**
     * Resets the timing list to one entry from createTimeDescription; the constructors call it so
     * that getString has a list.
     */
    public void setTiming() throws SdpException {

        TimeList = new Vector<TimeDescription>();
        TimeList.add(sdpFactory.createTimeDescription());
    }

    /**
     * Builds the URI field from a URL; getString writes it only when it is not null.
     */
    public void setUri(URL URI) throws SdpException {

        uri = sdpFactory.createURI(URI);
    }

    /**
     * Replaces the version built in the constructors, where it is 0.
     */
    public void setVersion(int version) {
        this.version = sdpFactory.createVersion(version);

    }

    /**
     * True as soon as one audio media entry exists, whatever its port.
     */
    public boolean temMidiaAudio() throws SdpException {
        boolean retorno = false;

        Iterator<MediaDescription> i = mediaDescriptionList.iterator();

        while (i.hasNext()) {
            MediaDescription md = i.next();

            if (md.getMedia().getMediaType().equals("audio")) {
                retorno = true;
                break;
            }

        }

        return retorno;
    }

    /**
     * Only the first video media entry counts: the loop stops there and reports true only if that
     * entry's port is not 0.
     */
    public boolean temMidiaVideo() throws SdpException {
        boolean retorno = false;

        Iterator<MediaDescription> i = mediaDescriptionList.iterator();

        while (i.hasNext()) {
            MediaDescription md = i.next();

            if (md.getMedia().getMediaType().equals("video")) {
                Trace.d(TrataSDP.TAG, "Encontou Media de Video");
                if (md.getMedia().getMediaPort() != 0) {
                    retorno = true;
                } else {
                    Trace.d(TrataSDP.TAG, "Tem Media de vídeo mais porta é 0");
                }
                break;
            }

        }

        return retorno;
    }

}
