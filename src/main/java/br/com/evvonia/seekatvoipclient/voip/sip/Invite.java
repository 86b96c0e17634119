/*
 * Handles SIP INVITE traffic on both sides of a call: incoming INVITEs and re-INVITEs, responses
 * to INVITEs this client sent, INVITE timeouts, and outgoing INVITEs and media-changing
 * re-INVITEs. Calls are looked up through the shared api by their Call-ID header, so the id stored
 * on a Chamada when its INVITE is sent is what later responses are matched against. SDP bodies are
 * read by TrataSDP, one codec is chosen per media type, and the api then redirects the audio and
 * video streams to the remote address and ports. An incoming INVITE's server transaction is stored
 * on its Chamada and reused by send200OK, so the INVITE must be processed before its 200 OK can be
 * sent.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sdp.SdpException;
import android.javax.sip.ClientTransaction;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.SipException;

import android.os.Build;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.LineNotSuported;
import br.com.evvonia.seekatvoipclient.rtp.audio.ResultadoVideo;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.chamadas.ContatoChamada;
import br.com.evvonia.seekatvoipclient.voip.chamadas.FluxoMedia;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;
import br.com.evvonia.seekatvoipclient.voip.sip.negociacao_audio.SDP;
import br.com.evvonia.seekatvoipclient.voip.sip.negociacao_audio.TrataSDP;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;

/**
 * Relies on api, sipProvider, messageFactory, headerFactory, TAG and the send helpers, none of
 * which are declared here and so come from MetodoSip.
 */
public  class Invite extends MetodoSip {

    public  Invite(ApiSIP api) {
        super(api);
    }

    /**
     * Called by processSDP200OK once media is set up: it stores the client transaction carried by
     * the response on the call, acknowledges the response, then tells the interface through the
     * api that the remote side answered. The idChamada argument is not read here.
     */
    protected  void mudaEstadoChamadaEEnviaResposta(CallIdHeader idChamada, ResponseEvent responseEvent , Chamada c , Conta conta) {

        Trace.d(TAG, "F-Atualiza estado da chamada");
        c.setTransacaoCliente(responseEvent.getClientTransaction());

        sendAck(responseEvent);

        Trace.d(TAG,"F-Envia notificação para interface que a chamada foi atendida");
        api.destinoAtendeu(conta, c);
    }

    /**
     * Handles a 2xx answer to an INVITE this client sent. Returns false when no call matches the
     * Call-ID, when the SDP cannot be read or applied, or when media negotiation fails, and
     * processInviteResponse then sends a BYE. Returns true when the call is answered.
     */
    protected boolean process200OK(Conta conta, ResponseEvent responseEvent) {

        Trace.d(TAG, "Processa request 200 OK");

        // The Call-ID is the key under which sendInvite's call was stored, so this lookup finds
        // that call again.
        CallIdHeader idChamada = (CallIdHeader)responseEvent.getResponse().getHeader("Call-ID");

        Chamada c = api.getChamada(idChamada);

        if(c!=null) {

            try {
                // getSDP returns null when the response has no session description, and that case
                // skips media negotiation entirely.
                SDP sdp = TrataSDP.getSDP(responseEvent);

                if (sdp != null) {
                    Trace.d(TAG, "F-  200 com SDP");

                    return processSDP200OK(sdp, conta, c, idChamada, responseEvent);

                } else {

                    Trace.d(TAG, "F-  200 OK sem SDP");

                    Trace.d(TAG, "F-Atualiza estado da chamada");
                    // Without SDP no media destination changes; the call just moves to
                    // conversation, the interface is told, and the response is acknowledged.
                    c.setEstadoChamada(GatewaySip.ESTADO_CHAMADA.CONVERSACAO);

                    Trace.d(TAG,"F-Envia notificação para interface que a chamada foi atendida");
                    api.destinoAtendeu(conta, c);

                    sendAck(responseEvent);
                    return true;
                }
            }catch (UnsupportedEncodingException | SdpException | UnknownHostException |LineNotSuported e) {
                Trace.e(TAG, "Erro", e);
                return false;
            }


        }

        return false;
    }

    /**
     * Handles an incoming INVITE: finds the account, makes sure a server transaction exists,
     * answers 100, then either updates a call in progress (re-INVITE) or creates a new incoming
     * call and rings. Every exception after the account is found is caught and logged at the end,
     * so a failure midway leaves only the responses already sent.
     */
    public void processInvite(RequestEvent requestEvent) {

        Trace.d(TAG, "Processa request INVITE");

        Trace.d("SIP", "Recebeu INVITE");
        Request request = requestEvent.getRequest();

        // An INVITE for an unknown account is ignored without any SIP response.
        Conta conta = api.getContaAssociada(request,false);

        if(conta!=null) {

            Trace.d(TAG, "F-Identificou conta associada. Conta: " + conta.getLogin());

            try {

                android.javax.sip.ServerTransaction serverTransactionId = requestEvent.getServerTransaction();

                requestEvent.getDialog();

                // A request that arrives outside an existing transaction has none, so one is
                // created to carry the responses. If creation still gives null, processing stops
                // before anything is sent.
                if(serverTransactionId==null) {
                    Trace.d(TAG, "F-Request não tem transação. Irá iniciar uma nova");
                    serverTransactionId = sipProvider.getNewServerTransaction(request);

                    if (serverTransactionId == null) {
                        Trace.w(TAG, "Erro ao iniciar Transação!!!. Para processamento de request");


                        return;
                    }
                    Trace.d(TAG, "F-Transação iniciada!!!");
                }



                Trace.d(TAG, "F-Inicia processamento de INVITE recebido");

                Trace.d(TAG, "F-Envia Tryng");
                // Trying goes out before the SDP is examined, so even an INVITE whose media is
                // later rejected first gets a 100.
                sendTryng(requestEvent, serverTransactionId);

                SDP sdp = TrataSDP.getSDP(requestEvent);

                if (sdp != null) {

                    Trace.d(TAG, "F-  Invite com SDP");

                    // escolheCodec gives a negative value when no compatible codec exists for that
                    // media type; a usable codec for either audio or video is enough to go on.
                    int codecAudio = TrataSDP.escolheCodec("audio", conta, sdp);
                    int codecVideo = TrataSDP.escolheCodec("video", conta, sdp);

                    if (codecAudio >= 0 || codecVideo >= 0) {

                        Trace.d(TAG, "F-Encontrou codecAudios compativeis");
                        Trace.d(TAG, "F-Verifica se INVITE é de nova chamada");

                        /************* Verifica se é um reinvite da propia chamada **********/
                        CallIdHeader idChamada = (CallIdHeader) request.getHeader("Call-ID");
                        // Ports and IP are read before the re-INVITE and new-call branches split
                        // because both of them use these values.
                        int portaDestinoAudio = sdp.getPortaDestinoAudio();
                        int portaDestinoVideo = sdp.getPortaDestinoVideo();
                        String ipDestino = sdp.getIPDestino();

                        // A Call-ID the api already knows marks this INVITE as a re-INVITE of a
                        // call in progress; an unknown one starts a new call.
                        Chamada c = api.getChamada(idChamada);

                        if (c != null) {

                            Trace.d(TAG, "F-INVITE de Chamada em andamento");
                            Trace.d(TAG, "F-Atualiza ServerTransaction Na Chamada");
                            // The stored server transaction is replaced with this request's: the
                            // event's own, or the one created above for a re-INVITE without one.
                            c.setTransacaoServidor(serverTransactionId);

                            // Applies the remote direction attributes to the call and refreshes
                            // its video media state before the destinations are moved.
                            sdp.setSendRecvDestino(api.getChamada(idChamada));
                            api.atualizaMediaVideoChamada(idChamada);

                            // erro gathers failures from both media, so a failure in either one
                            // leads to a single 488 reply.
                            boolean erro = false;

                            if (codecAudio >= 0) {

                                Trace.d(TAG, "F-Atualiza destino de áudio");

                                erro = !api.mudaDestinoAudioDeChamada(idChamada,
                                        portaDestinoAudio,
                                        ipDestino, codecAudio);
                            }

                            if (codecVideo >= 0) {
                                Trace.d(TAG, "F-Atualiza destino de Video");
                                if (!api.mudaDestinoVideoDeChamada(idChamada,
                                        portaDestinoVideo,
                                        ipDestino, codecVideo)) {

                                    erro = true;
                                }
                            }

                            // 488 Not Acceptable Here rejects the new offer on the same server
                            // transaction.
                            if (erro) {
                                Trace.w(TAG, "Erro ao mudar destinos de áudio e video. Envia resposta NOT_ACCEPTABLE_HERE");
                                sendResponseClient(requestEvent,
                                        488,
                                        null, serverTransactionId);

                            } else {
                                Trace.d(TAG, "F-Atualizou destino de áudio e video. Envia OK");

                                // In a request the peer sent, To names this side and From the
                                // peer, so the local contact takes the To address and tag and the
                                // remote contact the From values; processInviteResponse maps them
                                // the other way round.
                                ToHeader toHeader = (ToHeader) request.getHeader("To");
                                FromHeader fromHeader = (FromHeader) request.getHeader(("From"));

                                c.getContatoLocal().atualizaContato(ContatoChamada.buscaIdFromAddress(toHeader.getAddress()),
                                        toHeader.getTag(),
                                        toHeader.getAddress());

                                c.getContatoRemoto().atualizaContato(ContatoChamada.buscaIdFromAddress(fromHeader.getAddress()),
                                        fromHeader.getTag(),
                                        fromHeader.getAddress());

                                // The answer repeats the call's current video sending state, so a
                                // re-INVITE does not by itself start or stop outgoing video.
                                send200OK(conta,idChamada,c.isEnviandoVideo());
                            }

                        } else {

                            Trace.d(TAG, "F-INVITE de nova Chamada");
                            // Extrair remetente da mensagem
                            char doisPontos = ':';
                            char arroba = '@';
                            String uri = ((FromHeader) request.getHeader("From")).getAddress().getURI().toString();
                            String remetente = uri.substring(uri.indexOf(doisPontos) + 1, uri.indexOf(arroba));

                            Trace.d(TAG, "FROM=" + remetente);

                            uri = ((ToHeader) request.getHeader("To")).getAddress().getURI().toString();

                            String destino = uri.substring(uri.indexOf(doisPontos) + 1, uri.indexOf(arroba));

                            Trace.d(TAG, "TO=" + destino);

                            /************** Avalia se tem conversação em andamento ******************/

                            Trace.d(TAG, "F-Verifica se pode receber nova Chamada");

                            // Antes de tentar criar uma conversação deve-se verificar
                            // somente pode haver uma conversação por vez

                            if (api.telefonePodeReceberChamada()) {

                                if (conta.podeIniciarChamada() && !api.isTelefoneOcupado()) {

                                    Trace.d(TAG, "F-Pode receber nova chamada");
                                    Trace.d(TAG, "F-Cria nova chamada no sistema");
                                    Trace.d(TAG, "F-Codec de Audio da chamada:" + codecAudio);
                                    Trace.d(TAG, "F-Codec de Video da chamada:" + codecVideo);

                                    ToHeader toHeader = (ToHeader) request.getHeader("To");
                                    FromHeader fromHeader = (FromHeader) request.getHeader("From");

                                    // Audio and video both point at the single remote IP from the
                                    // SDP, each with its own remote port and the codec chosen
                                    // above.
                                    Chamada novaChamada = Chamada.criaNovaChamadaEntrante(
                                            fromHeader,
                                            toHeader,
                                            1,
                                            new FluxoMedia(0,
                                                    portaDestinoAudio,
                                                    InetAddress.getByName(ipDestino),
                                                    Codec.criaCodec(codecAudio), null)
                                            ,
                                            new FluxoMedia(0,
                                                    portaDestinoVideo,
                                                    InetAddress.getByName(ipDestino),
                                                    Codec.criaCodec(codecVideo), null)
                                            ,
                                            idChamada,
                                            serverTransactionId,
                                            conta);

                                    // A remote video port above zero means the caller offered
                                    // video; sendRinging reads this flag to decide whether the
                                    // interface is told video can be received.
                                    if (portaDestinoVideo > 0)
                                        novaChamada.setDestinoRecebendoVideo(true);

                                    sdp.setSendRecvDestino(novaChamada);
                                    // The server transaction is kept on the call so send200OK can
                                    // answer this same request once the call is accepted.
                                    novaChamada.setTransacaoServidor(serverTransactionId);
                                    novaChamada.setRequest(requestEvent);

                                    Trace.d(TAG, "F-Atualiza informações na conta e inicia Ring");
                                    conta.recebendoNovaChamada(novaChamada);

                                    Trace.d(TAG, "F-Envia RINGING");
                                    sendRinging(requestEvent, serverTransactionId, remetente, novaChamada);

                                } else {

                                    Trace.d(TAG, "F-Ocupado. Não pode receber nova chamada");
                                    api.sendBusy(serverTransactionId);

                                    api.perdeuChamada(remetente, conta);
                                    api.getRecEventos().adicionaRegistroChamadaPerdida(destino,remetente,System.currentTimeMillis());
                                }

                            } else {
                                Trace.d(TAG, "F-Telefone Já Ocupado");
                                api.sendBusy(serverTransactionId);

                                api.perdeuChamada(remetente, conta);
                                api.getRecEventos().adicionaRegistroChamadaPerdida(destino,remetente,System.currentTimeMillis());
                            }

                        }
                    } else {

                        // 415 Unsupported Media Type is sent when neither audio nor video has a
                        // compatible codec.
                        Trace.w(TAG, "Não identificou codec compativel. Envia 415!");
                        sendResponseClient(requestEvent,
                                415,
                                null, serverTransactionId);

                        Trace.d(TAG, "Processamento de request finalizada");

                    }
                } else {

                    // Ainda Não foi implementado Delay Offer
                    // Quando o INVITE não contem SDP deve-se
                    // aguardar o proximo INVITE com SDP para
                    // continuar o processamento.
                    Trace.w(TAG, "Recebeu INVITE sem SDP. Irá ignorar, pois ainda não foi implementado suport a Delay Offer");

                }
            } catch (Exception e) {

                // Failures from any step, including name resolution and URI cutting, are only
                // logged here; no further response is sent from this method.
                Trace.e(TAG, "Erro", e);

            }
        }else {
            Trace.d(TAG,"Recebeu Invite para conta que não existe. Vai ignorar!");
        }
    }

    /**
     * Handles every response to an INVITE this client sent. Call contacts are refreshed before the
     * account check, so tags from the response are stored even when no account matches.
     * encerraChamada starts true and each branch that keeps the call alive clears it; the others
     * end the call through recebeuByeOuCancel with the status code.
     */
    public void processInviteResponse(ResponseEvent responseEvent) {

        Trace.d(TAG, "Processa resposta de INVITE");


        Response response = responseEvent.getResponse();
        CallIdHeader idChamada = (CallIdHeader) responseEvent.getResponse().getHeader("Call-ID");

        Conta conta =api.getContaAssociada(response, true);

        Chamada c = api.getChamada(idChamada);

        if(c != null){
            Trace.d(TAG, "Identificou chamada associada a evento. Atualiza Remetentes");

            ToHeader toHeader = (ToHeader) responseEvent.getResponse().getHeader("To");
            FromHeader fromHeader = (FromHeader) responseEvent.getResponse().getHeader(("From"));

            // For an outgoing call From is this side and To the remote party, so the tag the
            // callee adds to To is stored on the remote contact.
            c.getContatoLocal().atualizaContato(ContatoChamada.buscaIdFromAddress(fromHeader.getAddress()),
                                                fromHeader.getTag(),
                                                fromHeader.getAddress());
            c.getContatoRemoto().atualizaContato(ContatoChamada.buscaIdFromAddress(toHeader.getAddress()),
                                                 toHeader.getTag(),
                                                 toHeader.getAddress());
        }

        if(conta!=null) {

            int statusCode = response.getStatusCode();

            Boolean encerraChamada = true;

            switch (statusCode) {

                // Provisional responses mark the call as waiting for the remote answer and keep it
                // open.
                case 180:   // Ringing
                case 181:   // Call Is Being Forwarded
                case 182:   // Queued
                // 183 is provisional too: the callee still rings, even when it carries early-media
                // SDP; the call is answered by the 200 that follows.
                case 183:   // Session progress
                    Trace.d(TAG, "Chamando destino");
                    api.esperandoAtendimentoRemoto(conta, idChamada);
                    encerraChamada = false;
                    api.atualizaEstadoChamada("Chamando Destino");

                    sendAck(responseEvent);
                    break;

                case 200:   // Success
                case 202:   // Accepted

                    // When 2xx handling fails (no call, unreadable SDP or no usable media) a BYE
                    // follows, so the remote side does not stay in a call this side cannot carry.
                    if (!process200OK(conta, responseEvent)) {
                        api.sendBye(conta, idChamada);
                    } else {
                        api.atualizaEstadoChamada("Destino Atendeu");
                    }
                    encerraChamada = false;
                    break;

                case 100:   // Tryng
                    Trace.d(TAG, "Completando Chamada");
                    api.atualizaEstadoChamada("Completando Chamada");
                    encerraChamada = false;
                    break;

                // These codes and the 4xx cases below are acknowledged and leave the switch with
                // encerraChamada still true, so the call ends.
                case 480:   // Temporarily Unavailable
                case 481:   // Call/Transaction Does Not Exist
                case 482:   // Loop Detected
                case 406:   // Not Acceptable
                case 408:   // Request Timeout
                case 486:   // Busy Here
                case 500:   // Server Internal Error
                case 503:
                case 513:
                case 489:
                case 504:
                case 415:
                case 488:
                    Trace.d(TAG, "Destino Ocupado!!");
                    sendAck(responseEvent);
                    break;

                case 403:   // Forbidden
                    Trace.w(TAG, "Dados de registro incorretos!!");
                    sendAck(responseEvent);
                    break;

                case 404:   // Not Found
                    Trace.d(TAG, "F-Usuário Não encontrado, possivelmente o mesmo está desconectado!!");
                    sendAck(responseEvent);
                    break;

                case 405:   // Method Not Allowed
                    Trace.w(TAG, "Problema de incompatilidade entre o aplicativo cliente e o servidor!!");
                    sendAck(responseEvent);
                    break;

                // Redirections are not followed; encerraChamada stays true, so the call ends below
                // with the 3xx status.
                case 301:
                case 302:
                    Trace.w(TAG, "Recebeu resposta Não tratada");

                    break;

                default:
                    // Demais respostas de erro também encerram a chamada
                    if (response.getStatusCode() >= 400 & response.getStatusCode() < 700) {
                        sendAck(responseEvent);
                    } else {
                        encerraChamada = false;
                    }
                    break;

            }

            if (encerraChamada) {

                Trace.d(TAG, "Finaliza a chamada!!");
                api.recebeuByeOuCancel(conta, idChamada, "", response.getStatusCode());

            }
        }else{
            Trace.d(TAG,"Não encontrou conta associada. Irá ignorar o response");
        }

    }

    /**
     * Runs when an INVITE transaction times out without an answer. The call is ended with status
     * -1, a value no SIP response carries, which separates this end from one caused by a received
     * response.
     */
    public  void processInviteTimeOut(Request request) {

        Trace.d(TAG, "Processa timeOut de INVITE");

        CallIdHeader idChamada = (CallIdHeader)request.getHeader("Call-ID");

        Conta conta = api.getContaAssociada(request, true);

        if(conta!=null) {

            Trace.d(TAG, "Finaliza a chamada!!");
            api.recebeuByeOuCancel(conta, idChamada, "", -1);

        }

    }

    /**
     * Negotiates media from a 2xx SDP. Video counts only when this side is sending video and the
     * answer still has video; audio counts when the answer has audio. Example: while sending
     * video, an answer with audio only turns video sending off, tells the interface the
     * destination rejected video, and sets up audio alone. Returns true when the call can go on,
     * after it has been answered and acknowledged.
     */
    protected boolean processSDP200OK(SDP sdp, Conta conta, Chamada chamada, CallIdHeader
            idChamada, ResponseEvent responseEvent) throws UnknownHostException, SdpException {

        Trace.d(TAG, "F-  Processa com SDP");

        boolean aceitaAudio = sdp.temMidiaAudio();
        boolean aceitaVideo = sdp.temMidiaVideo();
        boolean callOk = true;

        sdp.setSendRecvDestino(api.getChamada(idChamada));

        // Caso requisição atual eejta enviando video e o ddestino responda
        // com a mesma midia com mode = inactive,

        if (chamada.isEnviandoVideo() && !aceitaVideo) {

            chamada.setEnviandoVideo(false);
            api.respIniciaEnvioDeVideo(ResultadoVideo.DESTINO_REJEITOU);
        }

        aceitaVideo = chamada.isEnviandoVideo() && aceitaVideo;

        Trace.d(TAG, "F-  Processa com SDP com video: " + aceitaVideo + " com audio: " + aceitaAudio);

        if (aceitaAudio && aceitaVideo) {

            boolean audio = trataMidiaAudio200OK(sdp,idChamada,conta);

            boolean video = trataMidiaVideo200OK(sdp,idChamada,conta);

            // With both media, a video failure alone keeps the call going with audio; an audio
            // failure acknowledges the response and reports false, which makes
            // processInviteResponse send a BYE.
            if (!(audio & video)) {

                if(audio) callOk = true;
                else {

                    sendAck(responseEvent);
                    callOk = false;
                }
            }

        } else if (aceitaAudio &&!aceitaVideo) {

            if(!trataMidiaAudio200OK(sdp,idChamada,conta))
                callOk = false;

        } else if (!aceitaAudio &&aceitaVideo) {

            if(!trataMidiaVideo200OK(sdp,idChamada,conta))
                callOk = false;

        } else {

            // An answer with neither usable audio nor video fails the call.
            Trace.w(TAG, "Não identificou midias disponiveis.");
            callOk = false;
        }

        if(callOk) {
            mudaEstadoChamadaEEnviaResposta(idChamada, responseEvent, chamada, conta);

            sendAck(responseEvent);
        }


        return callOk;
    }

    /**
     * Answers the INVITE held by the call's stored server transaction with 200 and an SDP built
     * from the call. Video direction is sendrecv when sending video, recvonly when only a local
     * video port above zero exists, and left unset otherwise. If sending fails, busy is sent on
     * the same transaction instead; nothing is sent when the Call-ID matches no call.
     */
    protected  void send200OK(Conta conta, CallIdHeader idChamada,boolean enviandoVideo)
            throws SdpException, ParseException {

        Trace.d(TAG, "Envia 200 OK");

        Chamada c = api.getChamada(idChamada);

        if(c!=null) {

            Trace.d(TAG, "F-  Identificou chamada associada a 200OK");

            Response response = messageFactory.createResponse(200, c.getTransacaoServidor().getRequest());
            // Stored on the call because later re-INVITE answers in processInvite reuse
            // c.isEnviandoVideo().
            c.setEnviandoVideo(enviandoVideo);

            // The SDP is an IP4 description built from the call and the local IP reported by the
            // api.
            SDP sdp = new SDP(c, "IP4", api.getIPLocal());

            if (enviandoVideo)
                sdp.setMediaVideoSendRecv();
            else{

                if(c.getPortaRTPVideoLocal()>0)
                    sdp.setMediaVideoRecvOnly();
            }

            response.setContent(sdp.getString(),
                    headerFactory.createContentTypeHeader("application", "sdp"));
            // The Contact header points later requests in this dialog at the account's login;
            // User-Agent comes from the api.
            response.addHeader(api.geraContactHeader(conta.getLogin()));
            response.addHeader(api.userAgent);

            imprimeRequest(response);

            try {
                c.getTransacaoServidor().sendResponse(response);
            }catch (Exception e){
                Trace.e(TAG,"Erro",e);
                api.sendBusy(c.getTransacaoServidor());
            }

        }else{
            Trace.w(TAG, "Não Identificou chamada associada a 200OK");
        }

    }

    /**
     * Creates an outgoing call and sends its INVITE with an SDP offer. Returns the new call, or
     * null when any step throws.
     */
    public   Chamada sendInvite(Conta conta, String destino, int portaAudio,
                                         int portaVideo, boolean enviandoVideo) {

        Trace.d(TAG, "F-Envia INVITE");

        Chamada c;

        try {

            Trace.d(TAG,"F-Cria a chamada");

            c = Chamada.criaNovaChamadaSainte(
                    new ContatoChamada(conta.getLogin(),conta.getLogin(),null),
                    new ContatoChamada(destino,destino,null),
                    2,
                    portaAudio,
                    portaVideo, null,
                    GatewaySip.ESTADO_CHAMADA.INICIANDO, null,
                    conta);

            // Video is not offered (port 0, call not receiving video) on a mobile connection with
            // network evaluation on and no outgoing video, or on Android before Lollipop;
            // otherwise the call is marked as receiving video.
            if ((api.isMobileConection() && api.isAvaliaRede() && !enviandoVideo) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                portaVideo = 0;
                c.setRecebendoVideo(false);
            }
            else {

                c.setRecebendoVideo(true);
            }

            c.setEnviandoVideo(enviandoVideo);

            Trace.d(TAG, "F-Cria Request INVITE");
            Request request = api.createRequest(c.getDonoChamada(), "INVITE",c.getId(),c.getContatoLocal(),c.getContatoRemoto());

            CallIdHeader idChamada = (CallIdHeader)request.getHeader("Call-ID");

            Trace.d(TAG, "F-Inicia uma transação Cliente");
            // The client transaction is created from the finished request and stored on the call
            // before sending, so its responses can be tied back to this call.
            ClientTransaction transacaoCliente = sipProvider.getNewClientTransaction(request);

            // The Call-ID generated in the request becomes the call's id, which is how
            // processInviteResponse and process200OK find this call again through api.getChamada.
            c.setId(idChamada);
            c.setTransacaoCliente(transacaoCliente);

            Trace.d(TAG, "F-Adiciona SDP ao Request");
            // The offer is built from portaVideo as adjusted above, so a zeroed port carries into
            // the SDP.
            String SDP = TrataSDP.toString(null, -1, conta, api.getIPLocal(), portaAudio, portaVideo, enviandoVideo);

            request.setContent(SDP, headerFactory.createContentTypeHeader("application", "sdp"));

            Trace.d(TAG, "F-Envia Request");
            sendRequestClient(request, c, false);

            return c;

        } catch (Exception e) {
            Trace.e(TAG, "Erro", e);
        }

        return null;
    }

    /**
     * Sends a re-INVITE on the account's call in progress to start or stop outgoing video. The SDP
     * direction follows the same rules as send200OK; the listed exceptions are logged.
     */
    public  boolean sendInviteModifyMedia(Conta conta, boolean enviandoVideo){

        Trace.d(TAG,"F-Envia RE-INVITE");

        boolean reinvite = false;

        try {

            Chamada ch = conta.getChamadaEmAndamento();


            ch.setEnviandoVideo(enviandoVideo);
            Request request = api.createRequest(ch.getDonoChamada(), "INVITE",
                    ch.getId(),ch.getContatoLocal(),ch.getContatoRemoto());

            SDP SDP = new SDP(ch, "IP4", api.getIPLocal());

            if (enviandoVideo)
                SDP.setMediaVideoSendRecv();
            else{

                if(ch.getPortaRTPVideoLocal()>0)
                    SDP.setMediaVideoRecvOnly();
            }

            request.setContent(SDP.getString(), headerFactory.createContentTypeHeader("application", "sdp"));

            imprimeRequest(request);

            ClientTransaction transactionId = sipProvider.getNewClientTransaction(request);

            // The request is sent through the call's dialog on a new client transaction, so it
            // stays within the established session.
            ch.getDialogo().sendRequest(transactionId);

        } catch (ParseException | SdpException | SipException | InvalidArgumentException e) {
            Trace.e(TAG, "Erro", e);
        }

        return reinvite;
    }

    /**
     * Answers 180 Ringing, then tells the interface through the api about the incoming call and
     * whether video can be received: only when the caller offered video and the remote video port
     * is above zero.
     */
    protected  boolean sendRinging(RequestEvent requestEvent,
                                          android.javax.sip.ServerTransaction st, String remetente, Chamada novaChamada){

        Trace.d(TAG, "Envia RINGING");

        requestEvent.getRequest();
        boolean recebeVideo = novaChamada.isDestinoRecebendoVideo() &&
                novaChamada.getPortaRTPVideoDestino()>0 ;

        sendResponseClient(requestEvent,180,null,st);

        // Notifica interface do Usuário

        api.recebendoChamada(novaChamada.getDonoChamada(), novaChamada, recebeVideo);

        return true;
    }

    /**
     * Returns whatever sendResponseClient reports for the 100 response.
     */
    protected  boolean sendTryng(RequestEvent requestEvent, android.javax.sip.ServerTransaction st){

        Trace.d(TAG, "Envia TRYING");
        return  sendResponseClient(requestEvent,100,null,st);
    }

    /**
     * Picks the audio codec from the answer; -1 means none and fails this media. Otherwise the
     * call's audio stream is redirected to the answer's IP and audio port with that codec, and
     * true is returned.
     */
    protected boolean trataMidiaAudio200OK(SDP sdp, CallIdHeader idChamada,Conta conta) throws UnknownHostException, SdpException {

        int codecAudio = TrataSDP.escolheCodec("audio", conta, sdp);

        if (codecAudio == -1){

            Trace.w(TAG,"Não identificou codec compativel.");
            return false;
        }

        Trace.d(TAG, "F-Encontrou codecAudios compativeis");

        int portaDestinoAudio = sdp.getPortaDestinoAudio();
        String ipDestino = sdp.getIPDestino();

        Trace.d(TAG, "F-Atualiza destino de áudio");

        api.mudaDestinoAudioDeChamada(idChamada,portaDestinoAudio,ipDestino,codecAudio);

        return true;
    }

    /**
     * Same steps as the audio case for video: -1 from escolheCodec fails the media, otherwise the
     * video stream is pointed at the answer's IP and video port with the chosen codec.
     */
    protected boolean trataMidiaVideo200OK(SDP sdp, CallIdHeader
            idChamada, Conta conta) throws UnknownHostException, SdpException {

        int codecVideo = TrataSDP.escolheCodec("video", conta, sdp);

        if(codecVideo == -1 ){

            Trace.w(TAG,"Não identificou codec de Video compativel.");
            return false;
        }

        Trace.d(TAG, "F-Encontrou codec de Video compativeis");

        int portaDestinoVideo = sdp.getPortaDestinoVideo();
        String ipDestino = sdp.getIPDestino();

        Trace.d(TAG, "F-Atualiza destino de Video");

        api.mudaDestinoVideoDeChamada(idChamada, portaDestinoVideo, ipDestino,codecVideo);

        return true;
    }

}
