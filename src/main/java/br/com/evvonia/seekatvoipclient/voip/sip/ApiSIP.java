/*
 * Runs the SIP signalling layer of the VoIP client on a JAIN SIP stack. init builds the stack,
 * factories, listening point and provider under a shared lock and registers this object as the
 * stack's listener. Incoming requests, responses and timeouts are sent by SIP method to the
 * Invite, Register, Cancel, Bye, Busy and Info helpers. The helpers build outgoing messages
 * through createRequest, which numbers them from a static CSeq counter. Call and account lookups,
 * and state changes, go to the gateway and the receptor. finalizaAPI tears the stack down so that
 * a later init can build a fresh one.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sdp.SdpException;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.ClientTransaction;
import android.javax.sip.header.MaxForwardsHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.UserAgentHeader;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.SipException;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionTerminatedEvent;

import android.gov.nist.javax.sip.SipStackExt;

import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.telecom.GerenteConexao;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip;
import br.com.evvonia.seekatvoipclient.voip.GatewaySipImpl;
import br.com.evvonia.seekatvoipclient.voip.ReceptorVoIP;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.chamadas.ContatoChamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TooManyListenersException;

/**
 * Implements SipListener, so the provider created in init delivers every request, response,
 * timeout and termination event to the process methods below.
 */
public class ApiSIP implements SipListener {
    /**
     * Log tag used by every Trace call in this class.
     */
    protected static final String TAG = "ModuloSIP";
    // Número de sequência (CSeq) das requisições
    protected static long cseq;
    // Provedor SIP
    protected SipProvider sipProvider;
    // Representa a pilha SIP.
    protected SipStack sipStack;
    // Pontos de escuta para UDP
    protected ListeningPoint udpListeningPoint;
    // Interface de contato com a camada superior do destinatário SIP
    protected ReceptorVoIP receptor;

    /**
     * Source of calls (looked up by Call-ID) and accounts (looked up by message), and the target
     * of call events such as answered, incoming, missed and remote hang-up.
     */
    protected GatewaySipImpl gateway;

    /**
     * Read at init to create the listening point, and read again on every request for the Via and
     * Contact headers.
     */
    protected int portaSipLocal;
    /**
     * Transport name passed unchanged to the listening point and Via header, and lowercased for
     * the Contact transport parameter.
     */
    protected String protocolo;
    /**
     * Set to true only at the very end of a successful init; sendInvite and sendRegister return
     * null while it is false.
     */
    protected boolean ativa;

    // Fabrica Endereço SIP (SIPURI)
    protected AddressFactory addressFactory;
    // Fabrica Mensagem SIP (Request/Response)
    protected android.javax.sip.message.MessageFactory messageFactory;

    // Fabrica Header SIP (...)
    protected HeaderFactory headerFactory;

    /**
     * User-Agent header built once in init and added to every request from createRequest.
     */
    protected UserAgentHeader userAgent;


    /**
     * Max-Forwards value; in createRequest the bare name as an argument resolves to this field,
     * while as a declared type it resolves to the imported header interface.
     */
    protected int MaxForwardsHeader = 70;

    /**
     * Only stored and returned by getRecEventos in this class.
     */
    protected ReceptorEentos recEventos;

    /**
     * Method helpers all share this instance; they stay null until init gets past provider
     * creation, and each full init replaces them.
     */
    protected Invite invite;
    protected Register regiter;
    protected Cancel cancel;
    protected Bye bye;
    protected Busy busy;
    protected Info info;
    /**
     * Monitor that serialises init and finalizaAPI; init may call finalizaAPI and itself while
     * holding it, which works because Java monitors are reentrant.
     */
    protected Boolean lock;

    /**
     * Construtor da API SIP.
     *
     * @param gateway
     */

    public ApiSIP(GatewaySipImpl gateway, ReceptorVoIP receptor, ReceptorEentos recEventos, int portaSipLocal, String protocolo ){
        super();

        this.gateway = gateway;
        this.receptor = receptor;
        this.recEventos = recEventos;
        Trace.d(TAG, "Inicia API");
        this.portaSipLocal = portaSipLocal;
        this.protocolo = protocolo;

        // cseq is static, so every ApiSIP shares it; constructing a new instance restarts
        // numbering at 1 for all of them.
        cseq = 1;
        // Stays false until init completes, so sends made before init return null.
        ativa = false;
        lock = new Boolean(true);
    }


    /**
     * Answers a 401/407 challenge. It finds the account that owns the response and uses the NIST
     * stack's authentication helper with that account's credentials to build a new client
     * transaction carrying credentials. It stores the resulting Authorization header on the
     * account and sends it. If no account matches, the challenge is only logged. This needs init
     * to have run, because it casts sipStack to SipStackExt and uses the provider.
     */
    protected void addAuthenticationToRequest(Response response, ClientTransaction tid) throws InvalidArgumentException, SipException
    {
        Trace.d(TAG, "Adiciona autenticação a request e re-envia");
        // Obtém a conta Associada do response
        Conta conta = gateway.getContaAssociada(response, true);

        if(  conta != null ) {
            Trace.d(TAG, "F-  Encontrou Conta Associada conta:" + conta.getLogin());

            int iteration = 5;
            ClientTransaction retryTran = ((SipStackExt) sipStack).getAuthenticationHelper(conta.getAccount(), headerFactory)
                    .handleChallenge(response, tid, sipProvider, iteration, false);
            // Salva a autorização para um possível reenvio.
            conta.setAuthorization( (android.javax.sip.header.AuthorizationHeader)retryTran.getRequest().getHeader( "Authorization") );
            // Sent only after the Authorization header has been saved on the account.
            retryTran.sendRequest();

            Trace.v(TAG, " \n-------------------------------------------------------------------------\nENV:\n" + retryTran.getRequest().toString() + "-------------------------------------------------------------------------");
            // Advances the shared CSeq counter after a retry, just as createRequest does after
            // building a request.
            cseq++;
        }else {
            Trace.w(TAG, "Não Encontrou Conta Associada. Ignorá response!!");
        }
    }

    public void atualizaEstadoChamada(String estado){
        receptor.atualizaEstadoChamada(estado);
    }

    public void atualizaMediaVideoChamada(CallIdHeader callId){
        receptor.atualizaMediaVideoChamada(callId);
    }

    /**
     * The From URI is cliente's id at ipDestino, which createRequest passes as the server IP
     * without a port; the display name and tag come from cliente.
     */
    protected FromHeader createFromHeader(ContatoChamada cliente, String ipDestino) throws ParseException {
        Trace.d(TAG, "Cria Header From");

        SipURI sipURI = addressFactory.createSipURI(cliente.getId(), ipDestino);
        android.javax.sip.address.Address addressFrom = addressFactory.createAddress(sipURI);
        addressFrom.setDisplayName(cliente.getDisplayNome());
        FromHeader fromHeader = headerFactory.createFromHeader(addressFrom,String.valueOf(cliente.getTag()));

        if( fromHeader != null ) {
            Trace.d(TAG,"F-  Header From criado");
        } else {
            Trace.e(TAG, "Não Conseguiu criar Header From");
        }

        return fromHeader;

    }

    /**
     * Assembles a complete request. The request-URI targets destino at the account's server IP and
     * port, and the single Via carries the local IP, port and transport. From and To use the
     * server IP. The Call-ID is reused when given, and the CSeq takes the current counter, which
     * is then incremented. For example, with cseq 7 and method INVITE the request carries "CSeq: 7
     * INVITE" and the next request gets 8.
     */
    public Request createRequest(Conta conta, String method, CallIdHeader callIdHeader, ContatoChamada cliente, ContatoChamada destino) throws InvalidArgumentException, ParseException {
        Trace.d(TAG, "Cria Request Metodo: " + method);

        // Example: destino id 1001, server host h and port 5060 give the request-URI
        // sip:1001@h:5060.
        SipURI sipURI = addressFactory.createSipURI(destino.getId(), conta.getIpServidorSip()+":"+conta.getPortaSip());
        Trace.d(TAG,"F-  Criou SipURI");

        ArrayList via = new ArrayList<>();


        // One Via entry with a null branch argument; the list is the Via list required by
        // MessageFactory.createRequest.
        via.add(headerFactory.createViaHeader(GerenteConexao.getIP(false), portaSipLocal, protocolo, null));
        Trace.d(TAG,"F-  Criou viaHeader");

        MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(MaxForwardsHeader);
        Trace.d(TAG,"F-  Criou MaxForwardsHeader");

        FromHeader fromHeader = createFromHeader(cliente, conta.getIpServidorSip());
        ToHeader toHeader = createToHeader(destino, conta.getIpServidorSip());


        // A caller passes an existing Call-ID to keep a request in the same call; with null, the
        // provider generates a fresh one.
        if(callIdHeader == null) {
            callIdHeader = this.sipProvider.getNewCallId();
            Trace.d(TAG,"F-  Criou callIdHeader");
        }
        CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseq, method);
        Trace.d(TAG,"F-  Criou cSeqHeader");

        android.javax.sip.message.Request request = messageFactory.createRequest(sipURI, method, callIdHeader, cSeqHeader, fromHeader, toHeader, via, maxForwardsHeader);
        Trace.d(TAG,"F-  Criou request");

        // Contact points back at this client's local IP and SIP port, with the account login as
        // user.
        ContactHeader contactHeader = geraContactHeader(conta.getLogin());
        Trace.d(TAG,"F-  Pegou ContactHeader");

        // Only REGISTER carries an expires of 3600 seconds on the Contact; every other method has
        // that parameter stripped.
        if (method.equals("REGISTER")) {
            Trace.d(TAG,"F-  Adicionou tempo para expirar");
            contactHeader.setExpires(3600);
        }else{
            contactHeader.removeParameter("expires");
        }
        request.addHeader(contactHeader);
        Trace.d(TAG,"F-  Adicionou contactHeader ao request");
        // Adiciona classe ao request
        request.addHeader(this.userAgent);
        Trace.d(TAG,"F-  Adicionou userAgent ao request");

        // Incremented after the header is built, so the value used here is the one read before the
        // increment; the counter is not guarded by a lock.
        cseq++;
        Trace.d(TAG,"F-  Incrementa cseq");

        return request;
    }


    /**
     * Mirrors createFromHeader for destino, passing destino's tag directly to the factory.
     */
    protected ToHeader createToHeader(ContatoChamada destino, String ipDestino) throws ParseException {
        Trace.d(TAG, "Cria Header To");
        SipURI sipURI = addressFactory.createSipURI(destino.getId(), ipDestino);
        android.javax.sip.address.Address addressTo = addressFactory.createAddress(sipURI);
        addressTo.setDisplayName(destino.getDisplayNome());

        ToHeader toHeader = headerFactory.createToHeader(addressTo,  destino.getTag() );

        if( toHeader != null ) {
            Trace.d(TAG,"F-  Header To criado");
        } else {
            Trace.e(TAG, "Não Conseguiu criar Header To");
        }

        return toHeader;
    }

    public void destinoAtendeu(Conta conta, Chamada chamada){
        gateway.destinoAtendeu(conta, chamada);
    }

    /**
     * Acts only once per call. The first time, it moves the call to EM_TOM_DE_CONTROLE, tells the
     * account the destination is ringing and returns the receptor's answer. Later calls for a call
     * already in that state, or calls with an unknown Call-ID, return false without notifying
     * anyone.
     */
    public boolean esperandoAtendimentoRemoto(Conta conta, CallIdHeader callIdHeader){
        Chamada chamada = getChamada(callIdHeader);

        if( chamada != null && chamada.getEstadoChamada() != GatewaySip.ESTADO_CHAMADA.EM_TOM_DE_CONTROLE){
            chamada.setEstadoChamada(GatewaySip.ESTADO_CHAMADA.EM_TOM_DE_CONTROLE);
            conta.destinoChamando(callIdHeader);
            return receptor.esperandoAtendimentoRemoto(conta,chamada);
        }else{
            return false;
        }

    }


    /**
     * Tears down the stack in order: listening point, then this listener, then the provider, and
     * finally sipStack is set to null. The null guards let it run before init or twice in a row.
     * Errors from removing the listener or provider are logged, but an ObjectInUseException from
     * deleting the listening point is thrown to the caller. The factories, provider field and
     * helpers are left as they were.
     */
    public void finalizaAPI() throws android.javax.sip.ObjectInUseException {
        Trace.d(TAG, "Finaliza API");
        // Cleared before taking the lock, so sendInvite and sendRegister start returning null at
        // once, even while init holds the lock.
        this.ativa = false;

        synchronized (lock) {

            Trace.d(TAG, "Remove Listerner UDP/TCP/TLS");

            if( this.udpListeningPoint != null && this.sipStack != null ) {
                this.sipStack.deleteListeningPoint(this.udpListeningPoint);
                Trace.d(TAG,"Removeu Listerner UDP/TCP/TLS");
            }else{
                Trace.d(TAG,"Não removeu Listerner UDP/TCP/TLS. udpListeningPoint ou sipStack era NULL");
                Trace.d(TAG,"udpListeningPoint="+this.udpListeningPoint);
                Trace.d(TAG,"sipStack="+this.sipStack);
            }

            try {
                Trace.d(TAG, "Remove Listener sip");
                if( this.sipProvider != null ) {
                    this.sipProvider.removeSipListener(this);
                    Trace.d(TAG,"Removeu Listener sip");
                }else{
                    Trace.d(TAG,"Não removeu Listener sip. sipProvider era NULL");
                }
            }catch (Exception e){
                Trace.e(TAG,"Erro", e);
            }


            try {
                Trace.d(TAG, "Remove sipProvider");

                if( this.sipStack != null && this.sipProvider != null ) {
                    this.sipStack.deleteSipProvider(sipProvider);
                    Trace.d(TAG,"Removeu sipProvider");
                }else{
                    Trace.d(TAG,"Não removeu sipProvider. sipProvider ou sipStack era NULL");
                    Trace.d(TAG,"sipProvider="+this.sipProvider);
                    Trace.d(TAG,"sipStack="+this.sipStack);
                }
            }catch (Exception e){
                Trace.e(TAG,"Erro", e);
            }

            // With sipStack null, the next init builds a new stack and getIPLocal returns null.
            this.sipStack = null;
        }
    }

    /**
     * Example: login 200, local IP a, port 5060 and protocol UDP give
     * sip:200@a:5060;transport=udp, shown under the name 200. A ParseException is logged and null
     * is returned.
     */
    public ContactHeader geraContactHeader( String login){
        ContactHeader contactHeader = null;
        try {
            android.javax.sip.address.Address contactAddress = addressFactory.createAddress(
                    "sip:" + login + "@" + GerenteConexao.getIP(false) + ":" + portaSipLocal + ";transport=" + this.protocolo.toLowerCase());


            contactAddress.setDisplayName(login);
            contactHeader = headerFactory.createContactHeader(contactAddress);
        } catch (ParseException e) {
            Trace.e( TAG,"Erro", e);
        }
        return contactHeader;
    }

    public Chamada getChamada(CallIdHeader callIdHeader) {
        return gateway.getChamada(callIdHeader);
    }

    public Conta getContaAssociada(android.javax.sip.message.Message msg, boolean response) {
        return this.gateway.getContaAssociada(msg, response);
    }

    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    /**
     * Returns null when there is no stack, whether before init or after finalizaAPI.
     */
    public String getIPLocal(){
        String ip = null;
        if( this.sipStack != null ) {
            ip = this.sipStack.getIPAddress();
        }
        return ip;
    }

    public android.javax.sip.message.MessageFactory getMessageFactory() {
        return messageFactory;
    }

    public int getPortaSipLocal() {
        return portaSipLocal;
    }

    public ReceptorEentos getRecEventos() {
        return recEventos;
    }

    public ReceptorVoIP getReceptor() {
        return receptor;
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    public void incrementaContErros(){
        gateway.incrementaContErrosDeEnvio();
    }

    /**
     * Builds or keeps the SIP stack under the lock. A running stack on the same IP is left as it
     * is. Otherwise the stack is torn down and rebuilt on ipLocal. The properties, factories,
     * listening point and provider are created in that order, then this listener is registered,
     * the User-Agent is built and the helpers are created. Failing to create the stack posts
     * notification 6 and returns with ativa false, and a success cancels that notification.
     */
    public void init(String ipLocal, InterfaceServico serv) throws InvalidArgumentException, android.javax.sip.ObjectInUseException, android.javax.sip.PeerUnavailableException, android.javax.sip.TransportNotSupportedException, ParseException {
        synchronized (lock) {

            Trace.d(TAG,"Inicia Pilha sip");

            // Cleared at the start; it only becomes true again at the end of a full build.
            ativa = false;

            Trace.d(TAG,"Verifica se tem pilha sip em execução");
            // Verifica se a pilha sip já foi configurada .
            if (sipStack != null) {
                Trace.d(TAG, "Pilha SIP já está executando. Verifica se mudou IP");
                // If the stack exists and the IP is the same, the running stack is kept. A null or
                // different ipLocal tears it down; a new one is built only on a non-null ipLocal.
                if (ipLocal != null && ipLocal.equals(sipStack.getIPAddress())) {
                    Trace.d(TAG, "Não houve mudança de IP. Não faz nada");
                    return;
                } else {
                    Trace.d(TAG, "Houve mudança de IP. finaliza API");
                    finalizaAPI();
                }
            } else {
                Trace.d(TAG, "Não tem pilha sip em execução");
            }

            Trace.d(TAG,"Define propriedades de pilha sip");
            // Without a local IP there is no address to listen on: init fails as declared, so
            // the caller sees a failed start.
            if (ipLocal == null) {
                throw new InvalidArgumentException("Sem IP local para a pilha SIP");
            }

            Properties properties = new Properties();

            // IP_ADDRESS ties the stack to ipLocal, and STACK_NAME names it; the NIST-prefixed
            // keys set log files, trace level and logging of message content.
            properties.setProperty("android.javax.sip.IP_ADDRESS", ipLocal);
            properties.setProperty("android.javax.sip.STACK_NAME", "EvvoniaClient");
            properties.setProperty("android.gov.nist.javax.sip.DEBUG_LOG", "client_debug.txt");
            properties.setProperty("android.gov.nist.javax.sip.SERVER_LOG", "logclient.log");
            properties.setProperty("android.gov.nist.javax.sip.TRACE_LEVEL", "0");
            properties.setProperty("android.gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "true");

            Trace.d(TAG,"Pega Instancia de Fabrica SIP");
            // setPathName selects the NIST implementation package that the factory instantiates.
            SipFactory sipFactory = SipFactory.getInstance();
            sipFactory.setPathName("android.gov.nist");

            Trace.d(TAG,"Cria pilha sip");

            sipStack = sipFactory.createSipStack(properties);
            Trace.d(TAG,"Verifica se pilha sip foi criada");

            // Allows up to three retries after the first attempt, four creations in all, each
            // retry preceded by a factory reset. If all four return null, the code falls through
            // to the notification below.
            int n = 3;
            while (sipStack == null && n > 0) {
                Trace.e(TAG, "Houve erro na criação de sipStack");
                sipFactory.resetFactory();
                Trace.e(TAG,"Resetou Fabrica Sip");
                sipStack = sipFactory.createSipStack(properties);
                n--;
            }

            if (sipStack != null) {
                Trace.d(TAG, "Pilha sip criada, segue jogo...");
            } else {
                Trace.d(TAG,"Não conseguiu criar pilha SIP. Envia notificação e pede reinicio do sistema");
                // Notification id 6 is the same one cancelled at the end of a successful init.
                serv.enviaNotificacao(6,"Erro na operação do SIP. Tente reiniciar o aplicativo.");
                return;
            }


            Trace.d(TAG,"Cria Fabrica de Cabecalhos");

            /** Fabrica Header SIP (...) */
            headerFactory = sipFactory.createHeaderFactory();

            Trace.d(TAG,"Cria Fabrica de Endereços");
            /** Fabrica Endereço SIP (SIPURI) */
            addressFactory = sipFactory.createAddressFactory();

            Trace.d(TAG,"Cria Fabrica de Mensagens");
            /** Fabrica Mensagem SIP (Request/Response) */
            messageFactory = sipFactory.createMessageFactory();

            Trace.d(TAG,"Cria Listerner Point");
            // Despite the field's name, the listening point uses whatever transport protocolo
            // names; failures propagate as the exceptions init declares.
            udpListeningPoint = sipStack.createListeningPoint(ipLocal, portaSipLocal, protocolo);
            Trace.d(TAG,"Cria sipProvider");
            sipProvider = sipStack.createSipProvider(udpListeningPoint);
            Trace.d(TAG,"Adiciona ApiSIP ao sipProvider");

            try {
                sipProvider.addSipListener(this);
                Trace.d(TAG,"Adicionou ApiSIP ao sipProvider");
            } catch (TooManyListenersException e) {
                Trace.e(TAG,"Erro ao adicionar ApiSIP ao sipProvider");
                Trace.e(TAG,"Reinicia Fabrica SIP");
                // The stack just built is torn down and the factory reset, so init starts again
                // from a null sipStack (the same IP would else keep this stack, inactive). This
                // runs on this thread while it still holds the lock, which is allowed because the
                // monitor is reentrant.
                finalizaAPI();
                sipFactory.resetFactory();
                Trace.e(TAG,"Tenta chamar novamente Init do zero");
                this.init(ipLocal, serv);
                return;
            }

            // User-Agent product list with a single entry.
            ArrayList<String> arrayListacom = new ArrayList<>();

            String notaVersao = receptor.getVersaoAPP();
            if( notaVersao != null ){
                // Example: app version "3.0" gives "Evvonia SIP Endpoint 3.0/1.2.5". With no app
                // version it gives "Evvonia SIP Endpoint 1.2.5".
                notaVersao = "Evvonia SIP Endpoint " + notaVersao + "/" + "1.2.5";
            }else{
                notaVersao = "Evvonia SIP Endpoint " + "1.2.5";
            }
            arrayListacom.add(notaVersao);
            userAgent = headerFactory.createUserAgentHeader(arrayListacom);

            // Each helper receives this instance and is created only after the factories and
            // provider exist.
            invite = new Invite(this);
            regiter = new Register(this);
            cancel = new Cancel(this);
            bye = new Bye(this);
            busy = new Busy(this);
            info = new Info(this);

            // The only place ativa becomes true, after every step above has succeeded.
            ativa = true;

            serv.cancelaNotificacao(6);
        }
    }


    public boolean isAtiva(){
        return ativa;
    }
    public boolean isAvaliaRede() {
        return gateway.isAvaliaRede();
    }

    public boolean isMobileConection() {
        return receptor.isMobileConection();
    }

    public boolean isTelefoneOcupado(){
        return receptor.isTelefoneOcupado();
    }

    public boolean mudaDestinoAudioDeChamada(CallIdHeader callIdHeader, int portaRTPDestino, String ipDestino, int codecId) throws UnknownHostException {
        return this.gateway.mudaDestinoAudioDeChamada(callIdHeader, portaRTPDestino, ipDestino, codecId );
    }

    public boolean mudaDestinoVideoDeChamada(CallIdHeader callIdHeader, int portaRTPDestino, String ipDestino, int codecId) throws UnknownHostException {
        return gateway.mudaDestinoVideoDeChamada(callIdHeader, portaRTPDestino, ipDestino, codecId );
    }

    public void perdeuChamada(String remetente, Conta conta){
        gateway.perdeuChamada(remetente, conta);
    }

    // Processa um BYE recebido, que encerra uma sessão.
    public void processBye(RequestEvent requestEvent){
        // Incoming BYE handling lives entirely in the Bye helper.
        this.bye.processBye(requestEvent);
    }

    protected void processByeResponse(android.javax.sip.ResponseEvent responseEvent) {
        this.bye.processByeResponse(responseEvent);
    }

    // Processa um evento chegar quando o usuário deseja cancelar uma sessão em
    // respondeu para saudação da presença INVITE apenas.
    protected void processCancel(RequestEvent  requestEvent){
        this.cancel.processCancel(requestEvent);
    }

    protected void processCancelResponse(android.javax.sip.ResponseEvent responseEvent) {
        this.cancel.processCancelResponse(responseEvent);
    }

    /**
     * Dialog termination events are accepted and ignored.
     */
    @Override
    public void processDialogTerminated( android.javax.sip.DialogTerminatedEvent dialogTerminatedEvent){
    }

    /**
     * Transport I/O errors reported by the stack are accepted and ignored.
     */
    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    // Processar requisições INVITE
    protected void processInvite(RequestEvent req) throws UnsupportedEncodingException, SdpException, ParseException, InvalidArgumentException, SipException, UnknownHostException {
        this.invite.processInvite(req);
	}

    protected void processInviteResponse(android.javax.sip.ResponseEvent resp){
        this.invite.processInviteResponse(resp);
    }

    public String processRegisterResponse(android.javax.sip.ResponseEvent responseEvent) {
        return this.regiter.processRegisterResponse(responseEvent);
    }

    /**
     * Sends each incoming request by method. INVITE, CANCEL and BYE go to their helpers, OPTIONS
     * is answered with 401, and ACK refreshes the call's contacts. Any other method is logged
     * only. Checked exceptions from INVITE handling are logged, not rethrown.
     */
    @Override
    public void processRequest(RequestEvent requestEvent) {
        String method = "";
        Request request = requestEvent.getRequest();

        Trace.v(TAG, " \n-------------------------------------------------------------------------\nREC:\n" + request.toString() + "-------------------------------------------------------------------------");

        method = request.getMethod();
        switch (method) {
            case "INVITE":
                Trace.d(TAG, "Recebeu INVITE");
                try {
                    processInvite(requestEvent);
                } catch (UnsupportedEncodingException | SdpException | ParseException | InvalidArgumentException | SipException | UnknownHostException e) {
                    Trace.e(TAG,"Erro", e);
                }
                break;

            case "OPTIONS":
                Trace.d(TAG,"Recebeu OPTIONS");
                // OPTIONS is answered through the Invite helper with status 401 and null for the
                // two extra arguments.
                this.invite.sendResponseClient( requestEvent, 401, null, null);
                break;

            case "CANCEL":
                Trace.d(TAG, "Recebeu CANCEL");
                processCancel(requestEvent);
                break;
            case "BYE":
                Trace.d(TAG, "Recebeu BYE");
                processBye(requestEvent);
                break;
            case "ACK":
                Trace.d(TAG, "Recebeu ACK");
                // An ACK updates the call's contacts from the To and From headers, but only for a
                // known call and when those addresses are SIP URIs.
                CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");
                // chamada is null for an ACK whose Call-ID matches no call; the checks below then
                // skip both updates.
                Chamada chamada = gateway.getChamada(callIdHeader);

                ToHeader toHeaderACK = ((ToHeader) request.getHeader("To"));
                android.javax.sip.address.URI uriToHeaderACK = ((ToHeader) request.getHeader("To")).getAddress().getURI();
                if (chamada != null && uriToHeaderACK.isSipURI()) {
                    // Stores the To side's user part, tag and address on the call.
                    chamada.atualizaContato(((SipURI)uriToHeaderACK).getUser(), toHeaderACK.getTag(), toHeaderACK.getAddress());
                }

                FromHeader fromHeaderACK = ((FromHeader) request.getHeader("From"));
                android.javax.sip.address.URI uriFromHeaderACK = ((FromHeader) request.getHeader("From")).getAddress().getURI();
                if (chamada != null && uriFromHeaderACK.isSipURI()) {
                    // Same update for the From side, applied after the To side.
                    chamada.atualizaContato(((SipURI)uriFromHeaderACK).getUser(), fromHeaderACK.getTag(), fromHeaderACK.getAddress());
                }


                break;
            
            default:
                Trace.d(TAG, "Recebeu Método Não Tratado");
                break;
        }
    }



    /**
     * Handles every response. A 401 or 407 goes to addAuthenticationToRequest. Any other response
     * first attaches its dialog and client transaction to the matching call and is dropped if no
     * call matches. It is then sent on by the CSeq method. Example: a 180 to an INVITE with a
     * dialog updates the call, then reaches processInviteResponse. A REGISTER response with no
     * dialog goes straight to processRegisterResponse. NullPointerException,
     * InvalidArgumentException and SipException are logged.
     */
    @Override
    public void processResponse(android.javax.sip.ResponseEvent responseEvent) {

        Response response = responseEvent.getResponse();
        Trace.v(TAG, " \n-------------------------------------------------------------------------\nREC:\n" + response.toString() + "-------------------------------------------------------------------------");

        ClientTransaction tid = responseEvent.getClientTransaction();
        android.javax.sip.Dialog dialog = responseEvent.getDialog();
        CallIdHeader callIdHeader = (CallIdHeader) response.getHeader( "Call-ID");
        int status = -1;
        Trace.d(TAG, "Trata Resposta");
        try {
            status = response.getStatusCode();
            // Both challenge codes, WWW-Authenticate (401) and Proxy-Authenticate (407), use the
            // same retry path.
            if (status == 401 || status == 407 ) {
                addAuthenticationToRequest(response, tid);
            }else {
                if (dialog != null) {
                    Trace.d(TAG,"F-  Novo Evento - Estado Dialogo: " + dialog.getState() + " ID: " + dialog.getCallId());

                    Chamada chamada = gateway.getChamada(callIdHeader);
                    if(  chamada != null ) {
                        chamada.setDialogo(dialog);
                        chamada.setTransacaoCliente(tid);
                    }else {
                        Trace.e(TAG, "Não encontrou chamada associado ao resposta. Irá ignorar");
                        return;
                    }

                } else {
                    Trace.d(TAG,"F-  Novo Evento - Dialogo é NULL ");
                }

                // The status line carries no method, so the method is taken from the CSeq header.
                String metodo = ((CSeqHeader)response.getHeader("CSeq")).getMethod();
                if( metodo.equals("REGISTER")) {
                    processRegisterResponse(responseEvent);
                }else if(metodo.equals("INVITE") ) {
                    processInviteResponse(responseEvent);
                }else if(metodo.equals("BYE") ) {
                    processByeResponse(responseEvent);
                }else if(metodo.equals("CANCEL") ) {
                    processCancelResponse(responseEvent);
                }else{
                    Trace.d(TAG,"Não obteve o metodo");
                }
            }

        } catch(NullPointerException e) {
            Trace.e( TAG, "Erro", e);
        } catch (InvalidArgumentException e) {
            Trace.e(TAG,"Erro", e);
        } catch (SipException e) {
            Trace.e(TAG,"Erro", e);
        }
    }



    /**
     * Takes the timed-out request from whichever transaction side the event reports. Only INVITE
     * and REGISTER timeouts reach a helper; other methods are ignored.
     */
    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {

        // Get the message that timed out.
        Request request;
        if (timeoutEvent.isServerTransaction())
            request = timeoutEvent.getServerTransaction().getRequest();
        else
            request = timeoutEvent.getClientTransaction().getRequest();

        String method = request.getMethod();
        if( method.equals("INVITE")){
            this.invite.processInviteTimeOut(request);
        }else  if( method.equals("REGISTER")){
            this.regiter.processRegisterTimeOut(request);
        }



    }




    /**
     * Transaction termination events are accepted and ignored.
     */
    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    public void recebendoChamada(Conta conta, Chamada chamada, boolean videochamada){
        gateway.recebendoChamada(conta, chamada, videochamada);

    }

    public void recebeuByeOuCancel(Conta conta, CallIdHeader callId, String extMessage, int motivo){
        gateway.remotoFinalizouChamada(conta, callId, extMessage, motivo);
    }

    public void reiniciaContErros(){
        gateway.reiniciaContErrosDeEnvio();
    }

    public void respIniciaEnvioDeVideo(int codigo){
        receptor.respIniciaEnvioDeVideo(codigo);
    }

    /**
     * Returns false when building or sending the 200 OK raises SdpException, ParseException or
     * NullPointerException, and true otherwise.
     */
    public boolean send200OK(Conta conta, CallIdHeader callIdHeader, boolean comVideo ){
        try {
            this.invite.send200OK(conta, callIdHeader, comVideo);
        } catch (SdpException | ParseException | NullPointerException e) {
            Trace.e(TAG,"Erro",e);
            return false;
        }
        return true;
    }

    public void sendBusy(android.javax.sip.ServerTransaction serverTransaction ){
        this.busy.sendBusy(serverTransaction);
    }

    public boolean sendBusy(RequestEvent  requestEvent){
        return this.busy.sendBusy(requestEvent);
    }

    public boolean sendBye(Conta contaAtiva, CallIdHeader callIdHeader){
        return this.bye.sendBye(contaAtiva, callIdHeader);
    }

    public boolean sendCancel(Conta contaAtiva, CallIdHeader callIdHeader){
        return this.cancel.sendCancel(contaAtiva, callIdHeader);
    }

    /**
     * Builds a response with status erro for the transaction's own request. A text/plain body is
     * attached only when texto is non-null and non-empty. The response is logged through the
     * Invite helper and sent on the same server transaction. Parse, argument and SIP errors are
     * logged, not thrown.
     */
    public void sendError(android.javax.sip.ServerTransaction serverTransaction, int erro, String texto ){

        Trace.d(TAG,"Envia ERRO código:" + erro);

        try {
            Response response = messageFactory.createResponse(erro, serverTransaction.getRequest());
            if (texto != null && !texto.equals("")) {
                response.setContent(texto, headerFactory.createContentTypeHeader("text", "plain"));
            }

            this.invite.imprimeRequest(response);

            // Envia o resposta
            serverTransaction.sendResponse(response);
        } catch (ParseException | InvalidArgumentException | SipException e) {
            Trace.e(TAG, "Erro", e);
        }
    }

    public void sendInfoDTMF(Conta contaAtiva, char tecla) {
        this.info.sendInfoDTMF(contaAtiva, tecla);
    }

    /**
     * Returns null without contacting the helper while the API is inactive.
     */
    public Chamada sendInvite(Conta conta, String numDestino, int portaRTP, int portaVideo, boolean comVideo ) {

        if(this.ativa)
            return invite.sendInvite(conta, numDestino, portaRTP, portaVideo, comVideo);
        else
            return null;
    }

    public boolean sendInviteModifyMedia(Conta contaAtiva, boolean aberturaVideo){
        return this.invite.sendInviteModifyMedia(contaAtiva, aberturaVideo);
    }

    /**
     * Like sendInvite, this returns null while the API is inactive.
     */
    public Request sendRegister(Conta conta, boolean sair ) {

        if(this.ativa)
            return regiter.sendRegister(conta, sair);
        else
            return null;
    }

    public boolean sendRinging(RequestEvent req, android.javax.sip.ServerTransaction serverTransaction, String remetente, Chamada chamada) {
        return this.invite.sendRinging(req, serverTransaction, remetente, chamada);
    }


    public boolean sendTryng(RequestEvent req, android.javax.sip.ServerTransaction serverTransactionId) {
        return this.invite.sendTryng(req, serverTransactionId);
    }




    /**
     * Replaces the factory used by sendError and by any code that fetches it through
     * getMessageFactory.
     */
    public void setMessageFactory(android.javax.sip.message.MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    /**
     * Affects the Via and Contact headers of later requests; the listening point keeps the port it
     * was created with until init rebuilds it.
     */
    public void setPortaSipLocal(int portaSipLocal) {
        this.portaSipLocal = portaSipLocal;
    }

    /**
     * Replaces the provider used for new Call-IDs, authentication retries and finalizaAPI; this
     * listener stays registered on the provider it was added to in init.
     */
    public void setSipProvider(SipProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public boolean telefonePodeReceberChamada(){
        return this.gateway.telefonePodeReceberChamada();
    }


}
