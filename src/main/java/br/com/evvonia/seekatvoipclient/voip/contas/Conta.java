/*
 * Holds one SIP account's settings, credentials, call state and registration status, and saves
 * itself as a pipe-separated line that toLine writes and getContaForLine reads back in the same
 * field order. The call-event methods move estado through StatusConta values and track a single
 * call in chamadaEmAndamento, with other calls kept in chamadasEmEspera. registra stops any
 * earlier registration thread through paraRegistro and starts a new RegistraConta thread, both
 * under the gateway lock. That thread waits for setFeedBackRegistro or setTimeoutRegistro to hand
 * it each REGISTER outcome, and the gateway is told only when the status or message changes.
 */
package br.com.evvonia.seekatvoipclient.voip.contas;

import android.javax.sip.header.AuthorizationHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip;
import br.com.evvonia.seekatvoipclient.voip.GatewaySipImpl;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Guarda as informações sobre uma conta SIP
 * 
 */
public class Conta {

	// VARIÁVEIS	
	protected String login;
	protected String senha;
	protected String nome;
	protected String ipServidorSip;
	protected String descricao;
	protected boolean ativa;
	//id deve ser composto por login@ipProvedor
	protected String id; 
	/**
	 * Both codec lists are kept as the references passed in, and toLine writes their payload
	 * numbers in list order.
	 */
	protected ArrayList<CodecAudio> codecAudios;
	protected ArrayList<CodecVideo> codecsVideo;
	protected int portaSip;
	/**
	 * RegistraConta multiplies this by 1000 for its sleep after a 200 or 202 reply, so 3600 waits
	 * one hour before the next REGISTER.
	 */
	protected int tempoRegistro; //Tempo de Registro em segundos
	/**
	 * Holds a StatusConta constant; after the constructor sets LIVRE, every change goes through
	 * setEstado, which logs it.
	 */
	protected int estado;
	protected int envioDTMF;
	protected boolean registrado;
	/**
	 * null means no call, and callers of getChamadaEmAndamento can receive null.
	 */
	protected Chamada chamadaEmAndamento;
	/**
	 * recebeuFimDeChamada removes a queued call whose Call-ID ends while another call is in
	 * progress.
	 */
	protected ArrayList<Chamada> chamadasEmEspera;
	/**
	 * setFeedBackRegistro compares against this to decide whether the gateway must be told.
	 */
	protected String feedBackRegistro;
	protected AccountManagerImpl account;
	protected AuthorizationHeader authorization;
	/**
	 * registroT and registro stay null until the first registra call, which replaces both together
	 * under the gateway lock.
	 */
	protected Thread registroT;
	protected RegistraConta registro;
	
	protected GatewaySip gateway;
	
	/** 
	 *  CONSTRUTOR "COMUM"
	 * */
	public Conta (GatewaySip gateway,
					String login, 
					String senha, 
					String nome, 
					String ipProvedor,
					String descricao,
					boolean ativa,
					int portaSip, 
					ArrayList<CodecAudio> codecAudios, 
					ArrayList<CodecVideo> codecsVideo, 				
					int tempoRegistro,
					int envioDTMF ) {
		this.login = login;
		this.senha = senha;
		this.nome  = nome;
		this.ipServidorSip = ipProvedor;
		this.descricao = descricao;
		this.ativa = ativa;
		this.id    = this.login+"@"+this.ipServidorSip;
		this.portaSip = portaSip;
		this.codecAudios = codecAudios;
		this.codecsVideo = codecsVideo;
		this.tempoRegistro = tempoRegistro;
		
		Trace.v("CONTA", "Cria conta com DTMF:"+envioDTMF);
		this.envioDTMF = envioDTMF;
		
		this.estado = StatusConta.LIVRE;
		this.registrado = false;
		
		this.chamadaEmAndamento = null;
		this.chamadasEmEspera = new ArrayList<Chamada>();
		
		this.feedBackRegistro = "";
		
		// The credentials are fixed here, so changing senha later would not affect authentication.
		this.account = new AccountManagerImpl(this.login, this.senha, this.ipServidorSip);
		
		this.gateway = gateway;
	}

	/** Método Estático que cria um objeto tipo conta a partir de uma string que o represente
	 * @param line Deve ser uma string no formato "login|senha|nome|ipProvedor|descricao|ativa|portaSIP|codecsVideo|codecsAudio|tempoRegistro|envioDTMF"
	 * Ou sejam os Campos devem ser separados por "|" e dentro do codec os codecs por "," 
	 */
	public static Conta getContaForLine(String line, GatewaySip gateway){		
		// Pattern.quote is needed because split takes a regex, and a bare | would split between
		// every character. A line without exactly 11 fields yields null, but a non-numeric port,
		// time or DTMF field throws NumberFormatException instead.
		String dados[] = line.split(Pattern.quote("|"));
		if(dados.length != 11) 
			return null;
		
		String login         	= dados[0];
		String senha          = dados[1];
		String nome          	= dados[2];
		String ipProvedor    	= dados[3];
		String descricao    = dados[4];
		boolean ativa = Boolean.parseBoolean(dados[5]);
		int portaSIP = Integer.parseInt(dados[6]);
		String todosCodecVideo  = dados[7];
		String todosCodecAudio = dados[8];
		int tempoRegistro		= Integer.parseInt(dados[9]);
		int envioDTMF			= Integer.parseInt(dados[10]);
		String[] codecsVideo     = todosCodecVideo.split(",");
		ArrayList<CodecVideo> videos = new ArrayList<CodecVideo>();
		CodecVideo codec;
		
		// Verifica se lista de codecs não é vazia 
		if(codecsVideo.length > 0 && todosCodecVideo.equals("") == false) {
			// The equals check matters because splitting an empty field gives one empty string,
			// which parseInt would reject; with it, an empty field yields an empty list. Payloads
			// outside 95 to 105 are skipped, and a null from criaCodec is dropped.
			for (String payload : codecsVideo) {
				if( Integer.parseInt(payload) >= 95 && Integer.parseInt(payload) <= 105){  // Verificar se é um codec de video. Talvez validar com maior exatidao.
					codec = (CodecVideo) Codec.criaCodec(Integer.parseInt(payload));
					if(codec != null)
						videos.add(codec);					
				}
			}
		}
		
		String[] codecAudios   = todosCodecAudio.split(",");
		ArrayList<CodecAudio> audios = new ArrayList<CodecAudio>();
		CodecAudio codecAudio;
	
		// Audio payloads have no range check, so every payload that criaCodec turns into a codec
		// is kept in order; the field "3,8" gives two codecs.
		if(codecAudios.length > 0 && todosCodecAudio.equals("") == false){
			for (String payload : codecAudios) {
				codecAudio = (CodecAudio) Codec.criaCodec(Integer.parseInt(payload));
				if(codecAudio != null)
					audios.add(codecAudio);
			}
		}
		
		// The constructor takes audio before video, the reverse of the line's field order.
		return new Conta(gateway,
				login, 
				senha, 
				nome, 
				ipProvedor,
				descricao,
				ativa,
				portaSIP,
				audios,
				videos,
				tempoRegistro,
				envioDTMF);	
	}

	/** 
	 *  Status
	 * */
	public void destinoAtendeu(final CallIdHeader call){
		// Like destinoChamando, an answer with no call in progress changes nothing.
		if(this.chamadaEmAndamento != null && call.equals(this.chamadaEmAndamento.getDialogo().getCallId())) { 
			this.setEstado(StatusConta.OCUPADO);
		}
	}

	/**
	 * Moves to DESTINO_RINGANDO and returns true only when the Call-ID is that of the call in
	 * progress; any other Call-ID returns false and leaves the state alone.
	 */
	public boolean destinoChamando( CallIdHeader callIdHeader) 
	{
		if(this.chamadaEmAndamento != null) {
			if(callIdHeader.equals(this.chamadaEmAndamento.getDialogo().getCallId())) {
				this.setEstado(StatusConta.DESTINO_RINGANDO);
				return true;
			}
		}
		return false;
	}

	/**
	 * estado is not checked here; podeIniciarChamada is the check that permits a new call only
	 * from LIVRE.
	 */
	public void gerandoNovaChamada(Chamada chamada) 
	{		
		this.setEstado(StatusConta.GERANDO_CHAMADA);
		this.chamadaEmAndamento = chamada;
	}

	
	
	
	
	public AccountManagerImpl getAccount() {
		return this.account;
	}

	public AuthorizationHeader getAuthorization() {
		return authorization;
	}

	
	public Chamada getChamadaEmAndamento() {

		// Locks on the same monitor as recebeuFimDeChamada, so the field is not read while an
		// ending call is being processed.
		synchronized (this) {
			Trace.i("CONTA", "getChamadaEmAndamento : " + chamadaEmAndamento + " Conta : " + this.login);
			return this.chamadaEmAndamento;
		}
	}


	/** @return the codec */
	public ArrayList<CodecAudio> getCodecAudios() {
		Trace.i("CONTA", "Tamanho Lista de codecAudios Audio: " + this.codecAudios.size());
		return codecAudios;
	}

	
	public ArrayList<CodecVideo> getCodecsVideo() {
		Trace.i("CONTA", "Tamanho Lista de codec Video: " + this.codecsVideo.size());
		return codecsVideo;
	}

	
	public String getDescricao() {
		return this.descricao;
	}

	
	public int getEnvioDTMF() {
		Trace.v("CONTA", "DTMF="+envioDTMF);
		return this.envioDTMF;
	}

	public int getEstado() {
		return this.estado;
	}

	public String getFeedBackRegistro() {
		return this.feedBackRegistro;
	}

	
	public GatewaySip getGateway() {
		return this.gateway;
	}

	/** @return the id */
	public String getId() {
		return id;
	}

	/** @return the ipProvedor */
	public String getIpServidorSip() {
		return ipServidorSip;
	}

	/** @return the login */
	public String getLogin() {
		return login;
	}

	/** @return the portaSIP */
	public int getPortaSip() {
		return portaSip;
	}

	/** @return the senha */
	public String getSenha() {
		return senha;
	}

	/** @return the tempoRegistro */
	public int getTempoRegistro() {
		return tempoRegistro;
	}

	public boolean isAtiva() {
		return ativa;
	}

	/**
	 * Both video queries answer false when no call is in progress and otherwise ask the call.
	 */
	public boolean isEnviandoVideo() {
		if(chamadaEmAndamento != null)
			return this.chamadaEmAndamento.isEnviandoVideo();
		else
			return false;
	}

	public boolean isRecebendoVideo() {
		if(chamadaEmAndamento != null)
			return this.chamadaEmAndamento.isRecebendoVideo();
		else
			return false;
	}

	/** @return the registrado */
	public boolean isRegistrado() {
		return registrado;
	}

	/**
	 * Marks the account unregistered with the given reason before stopping the thread, and unlike
	 * setFeedBackRegistro it does not notify the gateway.
	 */
	public void paraRegistro(String motivoFalha){

		this.registrado = false;
		this.feedBackRegistro = motivoFalha;

		//Para Thread de registro
		synchronized (gateway) {
			String msg;
			if(registroT != null){
				long id = registroT.getId();
				//Para Thread de Registro				
				this.registro.setExecutando(false);	
				// Clearing the run flag alone would leave the thread asleep for up to the
				// registration time; the interrupt wakes it from Thread.sleep, and RegistraConta
				// ends its loop on InterruptedException.
				registroT.interrupt();
				msg = "Enviou Interrupt para thread de registro Thread:"+id;
			} else
				msg = "Não tem thread de registro para parar";
			Trace.i("CONTA-REGISTRO",msg);
		}


	}

	/**
	 * Only LIVRE allows a new call; every other state, including both ringing states, returns
	 * false.
	 */
	public boolean podeIniciarChamada(){
		Trace.v("CONTA", "Verifica se conta em estado em que geração é permitida");
		Trace.v("CONTA", "Estado atual: "+this.estado);
		if(this.estado == StatusConta.LIVRE){
			return true;
		}
		else
			return false;
	}

	/**
	 * An incoming call takes over chamadaEmAndamento and sets RINGANDO, replacing any earlier call
	 * reference.
	 */
	public void recebendoNovaChamada(Chamada novaChamada) {
		Trace.v("CONTA", "Recebendo Nova Chmada. ID:"+novaChamada.getDialogo().getCallId());
		this.setEstado(StatusConta.RINGANDO);
		this.chamadaEmAndamento = novaChamada;
	}

	/**
	 * Compares the ended Call-ID with the call in progress through getId. A match frees the
	 * account; otherwise the first queued call with that id is removed. With no call in progress
	 * nothing happens, even if a queued call matches.
	 */
	public void recebeuFimDeChamada(final CallIdHeader callIDHeader)
	{
		synchronized (this) 
		{
			if(this.chamadaEmAndamento!= null) 
			{
				
				if(!callIDHeader.equals(this.chamadaEmAndamento.getId())){
					Trace.v("CONTA", "Finaliza chamada que não está estabelecida");
					//Pode ser que seja uma chamada que não foi completada pela apicação
					//tenta achar nas chamdas em espera
					for (Chamada chamadaNaFila : this.chamadasEmEspera) {
						if(callIDHeader.equals(chamadaNaFila.getId())){
							//achou chamada
							Trace.v("CONTA", "Achou chamada finalizada na Fila. Irá finalizar e remover da fila");
							//remove da lista de chamada pendentes
							this.chamadasEmEspera.remove(chamadaNaFila);
							// Returning right after the removal keeps the for-each loop from
							// stepping over a changed list, which would throw
							// ConcurrentModificationException.
							return;
						}																
					}					
				}
				else{

					Trace.v("CONTA", "Finaliza chamada estabelecida");
					this.setEstado(StatusConta.LIVRE);
					this.chamadaEmAndamento = null;
				}
			}
		}
	}
	

	/** Inicia ou Reinicia o processo de registro da Conta
	 * 
	 */
	public void registra()
	{
		// Stopping first means a restart never leaves two registration threads for one account,
		// and an inactive account is left stopped.
		paraRegistro("");
		if(this.ativa){		
			synchronized (gateway) {
				// A fresh RegistraConta is needed each time because its run flag, once cleared, is
				// never set true again.
				registro = new RegistraConta(gateway, this);
				registroT = new Thread(registro);
				registroT.start();
			}	
		}

	}

	
	/**
	 * This does not start or stop registration by itself. The running thread reads isAtiva each
	 * cycle and sleeps five minutes while inactive, and registra checks it before starting.
	 */
	public void setAtiva(boolean ativa) {
		this.ativa = ativa;	
	}

	public void setAuthorization(AuthorizationHeader authorization) {
		this.authorization = authorization;
	}

	/** @param codecAudios the codecAudios to set */
	public void setCodecAudios(ArrayList<CodecAudio> codecAudios) {
		Trace.i("CONTA", "Nova Lista de Codecs: " + codecAudios.size());
		this.codecAudios = codecAudios;
	}

	public void setCodecsVideo(ArrayList<CodecVideo> codecsVideo) {
		this.codecsVideo = codecsVideo;
	}


	public void setEnvioDTMF(int envioDTMF) {
		this.envioDTMF = envioDTMF;
	}
	

	public void setEstado(int estado) {
			Trace.i("CONTA", "Novo Estado : " + estado + " Conta : " + this.login);
			this.estado = estado;
	}

	/**
	 * The gateway hears only of changes. A repeated status with the same message is silent, while
	 * a flipped status or a new message calls mudouRegistro. The response always goes to the
	 * registration thread, which stops waiting and picks its next sleep from the status code.
	 */
	public void setFeedBackRegistro(boolean registrado, String feedBackRegistro, Response resposta){

		Trace.i("CONTA","setRegistrado novoEstado: "+registrado+" estadoAtual: "+this.registrado+
				" novaMsg: "+feedBackRegistro+"msgVelha: "+this.feedBackRegistro);

		if(registrado != this.registrado || feedBackRegistro.equals(this.feedBackRegistro) == false){
			this.registrado = registrado;
			this.feedBackRegistro = feedBackRegistro;
			gateway.mudouRegistro(this, registrado, feedBackRegistro);
		}

		registro.respostaRegistro(registrado, resposta);
	}

	public void setGatewayVoIP(GatewaySipImpl gateway) {
		this.gateway = gateway;
	}

	/** @param portaSIP the portaSIP to set */
	public void setPortaSip(int portaSIP) {
		this.portaSip = portaSIP;
	}

	/** @param tempoRegistro the tempoRegistro to set */
	public void setTempoRegistro(int tempoRegistro) {
		this.tempoRegistro = tempoRegistro;
	}

	/**
	 * Ignores its arguments and passes a null response. RegistraConta.run counts that as a message
	 * without reply and sends the next REGISTER after one second.
	 */
	public void setTimeoutRegistro(boolean registrado, String feedBackRegistro, Request registerTransac) {

		registro.respostaRegistro(false, null);
	}

	
	/**
	 * Writes the fields in the order getContaForLine reads them, video codecs before audio. The
	 * first flag puts commas only between payloads, so 3 and 8 give "3,8" and an empty list gives
	 * an empty field.
	 */
	public String toLine(){
		String codecsA = "";
		boolean first = true;
		for (CodecAudio cod : codecAudios) {
			Trace.i("CONTA","cod: "+cod);
			if(!first)
				codecsA += ",";
			else
				first = false;
			codecsA += cod.getPayload();
		}	
		String codecV = "";
		first = true;
		for (CodecVideo cod : codecsVideo) {
			if(!first)
				codecV += ",";
			else
				first = false;
			// A null entry still gets its separating comma but adds no payload.
			if(cod != null)
				codecV += cod.getPayload();
		}
		String line = "";
		line += this.login;
		line += "|" + this.senha;
		line += "|" + this.nome;
		line += "|" + this.ipServidorSip;
		line += "|" + this.descricao;
		line += "|" + this.ativa;
		line += "|" + this.portaSip;
		line += "|" + codecV;
		line += "|" + codecsA;
		line += "|" + this.tempoRegistro;
		line += "|" + this.envioDTMF;
		
		return line;
	}

}
