/*
 * Sits between the SIP stack (ApiSIP) and the VoIP receiver, keeping the lists of accounts and
 * active calls and turning call actions (answer, place, cancel, hang up, reject, DTMF, video) into
 * stack requests plus local state updates. The end-of-call methods send the SIP message first,
 * then mark the call as no longer in progress, tell the owning account, and drop the call from the
 * list. The stack reference is null after desativaListener or a failed iniciaListener, so most
 * senders check it first. Send-error and unanswered-message counters, guarded by lockRecuperacao,
 * start a background recovery when they reach their limits. That recovery switches the transport
 * between UDP and TCP, stops registrations, tears the stack down, starts it again and registers
 * the accounts again.
 */
package br.com.evvonia.seekatvoipclient.voip;

import android.javax.sip.address.SipURI;
import android.javax.sip.address.URI;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.message.Message;
import android.javax.sip.message.Request;
import android.javax.sip.ObjectInUseException;
import android.javax.sip.TransportNotSupportedException;

import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.telecom.GerenteConexao;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;
import br.com.evvonia.seekatvoipclient.voip.contas.RegisterReceive;
import br.com.evvonia.seekatvoipclient.voip.sip.ApiSIP;
import br.com.evvonia.seekatvoipclient.voip.sip.ReceptorEentos;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TooManyListenersException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class GatewaySipImpl implements GatewaySip {

    protected static final String TAG = "ModuloSIP";
    /**
     * Gets every outward notification: answer, incoming call, registration change, lost call,
     * remote BYE/CANCEL, and ending all calls.
     */
    protected ReceptorVoIP receptorVoIP;
    /**
     * Calls tracked by this gateway; adds and removes lock on the list object, and
     * desativaListener swaps in a new list instead of clearing it.
     */
    protected ArrayList<Chamada> chamadas;
    /**
     * Accounts known to the gateway; atualizaContas and setContas replace the reference itself.
     */
    protected ArrayList<Conta> contas;
    /**
     * SIP stack; created in the constructor but not started until iniciaListener calls init, and
     * set to null by desativaListener or a failed start.
     */
    protected ApiSIP pilha;
    protected ReceptorEentos recEvent;
    protected int portaSipLocal;
    protected boolean avaliaRede;
    protected InterfaceServico servico;
    /**
     * Number of send errors that triggers a stack restart.
     */
    protected int LIMITE_ERROS = 5;
    protected int contErros;
    /**
     * Number of unanswered messages that triggers a stack restart.
     */
    protected int LIMITE_MSG_SEM_RESPOSTA = 10;
    protected int contMsgSemResposta;
    /**
     * Current transport, "UDP" or "TCP"; each recovery flips it before restarting.
     */
    protected String protocolo;
    /**
     * True while a recovery thread runs, so a second trigger only logs instead of starting a
     * parallel restart.
     */
    protected AtomicBoolean corrigindoErros = new AtomicBoolean(false);
    protected RegisterReceive receiverRegister;
    /**
     * Serialises the counters and the protocol flip between the increment and reset methods.
     */
    ReentrantLock lockRecuperacao = new ReentrantLock();

    /**
     * The stack is built here with UDP and the given port, but no socket is opened until
     * iniciaListener runs.
     */
    public GatewaySipImpl(ReceptorVoIP rec, ReceptorEentos recEvent, int porta, boolean avaliaRede, InterfaceServico servico) {
        receptorVoIP = rec;
        this.recEvent = recEvent;
        this.portaSipLocal = porta;
        Trace.v("RECUPERACAO", "Construtor - protocolo=UDP");
        this.protocolo = "UDP";
        chamadas = new ArrayList<Chamada>();
        contas = new ArrayList<Conta>();
        this.avaliaRede = avaliaRede;
        this.servico = servico;
        pilha = new ApiSIP(this, receptorVoIP, recEvent, porta, protocolo);
    }

    /**
     * Always refuses; media opening is not handled by this gateway.
     */
    public boolean abrirMidia(String s, boolean comVideo) {
	return false;
    }

    protected void addChamada(Chamada c) {
	synchronized (chamadas) {
	    chamadas.add(c);
	}
    }

    public void addConta(Conta conta) {
	synchronized (contas) {
	    this.contas.add(conta);
	}
    }

    /**
     * Answers the account's current call with 200 OK; the call and account are marked as answered
     * only after the send succeeds, otherwise the first failing check is logged and false
     * returned.
     */
    public boolean atender(String login, boolean comVideo) {
	Conta c = getConta(login);
	String erro = null;
	if (c != null) {
	    Trace.v(TAG, "Encontrou conta ativa");
	    Chamada chamada = c.getChamadaEmAndamento();
	    if (chamada != null) {
		Trace.v(TAG, "Encontrou chamada ativa");
		if (pilha.send200OK(c, chamada.getId(), comVideo)) {
		    Trace.v(TAG, "Enviou 200OK");
		    Trace.v(TAG, "Atualiza tempo de atendimento e estado da chamada");
		    chamada.setChamadaEmAndamento(true);
		    Trace.v(TAG, "Atualiza estado da conta");
		    c.destinoAtendeu(chamada.getId());
		    return true;
		} else {
		    erro = "Falha ao enviar 200OK";
		}
	    } else {
		erro = "Chamada não existe no sistema.";
	    }
	} else {
	    erro = "Conta para atendimento é null";
	}
	Trace.w(TAG, erro);
	return false;
    }

    public boolean ativaConta(String login) {
	Conta c = getConta(login);
	if (c != null) {
	    c.setAtiva(true);
	    return true;
	}
	return false;
    }

    /**
     * Merges the new account list with the current one, keeping existing objects for logins
     * present in both. Example: current [A,B], new [B,C]: B moves to the kept list, A is left
     * behind and has its registration stopped, and C is registered if the stack is active. The
     * result is [B,C]. The caller's novasContas list is emptied of matched logins.
     */
    public boolean atualizaContas(ArrayList<Conta> novasContas, String motivo) {
	ArrayList<Conta> manterContas = new ArrayList<Conta>();
	if (this.contas != null && this.contas.size() > 0) {
	    for (int i = 0; i < novasContas.size(); i++) {
		for (int j = 0; j < this.contas.size(); j++) {
		    if (novasContas.get(i).getLogin().equals(this.contas.get(j).getLogin())) {
			// Conta já existente: mantém o objeto atual e retira de
			// ambas as listas para não atualizar
			manterContas.add(this.contas.get(j));
			// Removing from both lists in place shifts indexes, so j is pushed past the end to
			// stop the inner loop and i is stepped back to revisit the slot now holding the next
			// new account.
			this.contas.remove(j);
			novasContas.remove(i);
			j = this.contas.size();
			i--;
		    }
		}
	    }
	    // Whatever is still in this.contas had no matching login in the new list.
	    if (this.contas.size() == 0) {
		Trace.v(TAG, "Nenhuma conta removida");
	    } else {
		Trace.v(TAG, "Foram removidas " + this.contas.size() + " contas");
		for (Conta c : this.contas) {
		    c.paraRegistro(motivo);
		}
	    }

	}
	if (novasContas.size() == 0) {
	    Trace.v(TAG, "Nenhuma conta adicionada");
	} else {
	    Trace.v(TAG, "Foram adicionadas " + novasContas.size() + " contas");
	    for (Conta c : novasContas) {
		// New accounts are kept even while the stack is down; they are just not registered yet,
		// and registraContas can register them later.
		if (pilha == null || (pilha != null && !pilha.isAtiva())) {
		    Trace.v(TAG, "Não inicia Registro da Conta " + c.getLogin() + " pois api não subiu");
		    manterContas.add(c);
		} else {
		    c.registra();
		    manterContas.add(c);
		}
	    }
	}
	// Replaces the account list with kept plus added; if the current list was empty, this is just
	// the new accounts.
	this.contas = manterContas;
	return true;
    }

    /**
     * Sends CANCEL for the account's current call and then runs the same local cleanup as the
     * other end-of-call methods; it relies on the account having a call in progress.
     */
    public void cancelaChamada(Conta conta) {
	if (pilha != null) {
	    Chamada chamada = conta.getChamadaEmAndamento();
	    pilha.sendCancel(conta, chamada.getId());
	    Trace.d(TAG, "Finaliza a chamada no sistema local");
	    chamada.setChamadaEmAndamento(false);
	    Trace.v(TAG, "Finaliza a chamada na conta");
	    conta.recebeuFimDeChamada(chamada.getId());
	    Trace.v(TAG, "Finaliza a chamada no gerente");
	    removeChamada(chamada);
	} else {
	    Trace.e(TAG, "Pilha SIP está fora, não envia nada");
	}
    }

    public boolean desativaConta(String login) {
	Conta c = getConta(login);
	if (c != null) {
	    c.setAtiva(false);
	    return true;
	}
	return false;
    }

    /**
     * Hands any tracked calls to the receiver to end, resets the call list, then shuts the stack
     * down and nulls it; any exception is logged and swallowed so teardown never throws.
     */
    public void desativaListener(String motivo) {
	Trace.d(TAG, "Desativa PILHA SIP msg:" + motivo);
	Trace.d(TAG, "Irá finalizar as chamadas em andamento. Total de chamadas:" + this.chamadas.size());

	try {
	    if (chamadas.size() > 0) {
		Trace.w(TAG, "Finaliza Chamadas em andamento");
		receptorVoIP.finalizaTodasAsChamadas(chamadas, motivo);
	    }
	    chamadas = new ArrayList<Chamada>();
	    if (pilha != null) {
		pilha.finalizaAPI();
		pilha = null;
	    } else {
		Trace.d(TAG, "API já estava finalizada");
	    }
	} catch (Exception e) {
	    Trace.e(TAG, "Erro", e);
	}
    }

    /**
     * Marks the call answered and tells the receiver only when this account owns the call;
     * otherwise only a warning is logged.
     */
    public void destinoAtendeu(Conta c, Chamada chamada) {
	if (chamada.getDonoChamada().getId().equals(c.getId())) {
	    Trace.v(TAG, "Usuario associado a request eh dono da chamada");
	    Trace.v(TAG, "Atualiza estado da conta");
	    c.destinoAtendeu(chamada.getId());
	    Trace.v(TAG, "Atualiza Estado da chamada e tempo de atendimento");
	    chamada.setChamadaEmAndamento(true);
	    Trace.v(TAG, "Envia Aviso para receptor");
	    receptorVoIP.destinoAtendeu(c, chamada);
	} else {
	    Trace.w(TAG, "Chamada nao sera finaliza pois conta associada a chamada nao eh dona da mesma");
	}
    }

    public void enviaDTMFInfo(Conta conta, char dtmf) {
	if (pilha != null) {
	    pilha.sendInfoDTMF(conta, dtmf);
	} else {
	    Trace.e(TAG, "Pilha SIP está fora, não envia nada");
	}
    }

    /**
     * With erro set, the pending server transaction is answered with status 412 and motivo;
     * otherwise a BYE is sent. Either way, local cleanup follows.
     */
    public void finalizaChamada(Conta conta, boolean erro, String motivo) {
	if (pilha != null) {
	    if (erro) {
		pilha.sendError(conta.getChamadaEmAndamento().getTransacaoServidor(), 412, motivo);
	    } else {
		pilha.sendBye(conta, conta.getChamadaEmAndamento().getId());
	    }

	    Chamada chamada = conta.getChamadaEmAndamento();

	    Trace.d(TAG, "Finaliza a chamada no sistema local");
	    chamada.setChamadaEmAndamento(false);

	    Trace.v(TAG, "Finaliza a chamada na conta");
	    conta.recebeuFimDeChamada(chamada.getId());
	    Trace.v(TAG, "Finaliza a chamada no gerente");
	    removeChamada(chamada);

	} else {
	    Trace.e(TAG, "Pilha SIP está fora, não envia nada");
	}

    }

    /**
     * Places a call from the account with login loginDeOrigem. The stack must exist, the account
     * must be found, and it must allow a new call; a null result from sendInvite counts as
     * failure. On success the call joins the list and the account is told it is dialing.
     */
    public Chamada geraChamada(String destino, String loginDeOrigem, int portaOriRtp, int portaOriVideo, boolean comVideo) {
	Trace.v(TAG, "Recebeu Gera Chamada. Destino: " + destino);

	Conta conta = getConta(loginDeOrigem);
	String erro = null;
	if (pilha == null) {
	    erro = "Recebeu gera chamada mais está sem listener.";
	} else {
	    if (conta != null) {
		Trace.v(TAG, "Encontrou conta ativa");
		if (conta.podeIniciarChamada()) {
		    Trace.v(TAG, "Envia INVITE e cria chamada");
		    Chamada chamada = pilha.sendInvite(conta, destino, portaOriRtp, portaOriVideo, comVideo);
		    if (chamada != null) {
			Trace.v(TAG, "Adiciona a chamada ao sistema");
			addChamada(chamada);
			Trace.v(TAG, "Atualiza estado da conta");
			conta.gerandoNovaChamada(chamada);
			return chamada;
		    } else {
			erro = "Erro ao enviar INVITE!!!";
		    }
		} else {
		    erro = "Geração Negada!!!";
		}
	    } else {
		erro = "Conta de origem é null";
	    }
	}
	Trace.w(TAG, erro);
	return null;

    }

    /**
     * Matches the dialog's Call-ID header with equals; returns null when no tracked call matches.
     */
    public Chamada getChamada(CallIdHeader callId) {
	Trace.v(TAG, "Medodo getChamada");
	synchronized (chamadas) {
	    for (Chamada c : chamadas) {
		if (c.getDialogo().getCallId().equals(callId)) {
		    Trace.v(TAG, "Encontrou Chamada");
		    return c;
		}
	    }
	}
	Trace.e(TAG, "Não encontrou Chamada");
	return null;
    }

    /**
     * Retorna uma cópia da lista com todas as contas
     */
    public ArrayList<Conta> getCloneContas() {
	// ArrayList.clone is shallow, so the copy holds the same Conta objects, but callers can
	// iterate it while the real list changes.
	ArrayList<Conta> clone;
	synchronized (contas) {
	    clone = (ArrayList<Conta>) contas.clone();
	}
	return clone;
    }

    /**
     * Returns the first account whose login equals the argument, or null.
     */
    public Conta getConta(String loginOriginacao) {
	synchronized (contas) {
	    for (Conta cta : contas) {
		if (cta.getLogin().equals(loginOriginacao)) {
		    return cta;
		}
	    }
	}
	return null;
    }

    /**
     * Picks the account by the user part of the To or From SIP URI, chosen by usarFrom. For From
     * sip:1001@host the user is "1001". A non-SIP URI leaves the user as an empty string, which
     * then has to equal a login to match.
     */
    public Conta getContaAssociada(Message request, boolean usarFrom) {
	Trace.d(TAG, "Tenta identificar conta associada à request");

	String userTo = "";
	URI uriTO = ((ToHeader) request.getHeader("To")).getAddress().getURI();
	if (uriTO.isSipURI()) {
	    userTo = ((SipURI) uriTO).getUser();
	}

	String userFrom = "";
	URI uriFrom = ((FromHeader) request.getHeader("From")).getAddress().getURI();
	if (uriFrom.isSipURI()) {
	    userFrom = ((SipURI) uriFrom).getUser();
	}

	Trace.d(TAG, "usuario: to=" + userTo + " from=" + userFrom);

	if (usarFrom) {
	    for (Conta c : contas) {
		if (c.getLogin().equals(userFrom)) {
		    Trace.d(TAG, "Encontrou conta!!");
		    return c;
		}
	    }
	} else {
	    for (Conta c : contas) {
		if (c.getLogin().equals(userTo)) {
		    Trace.d(TAG, "Encontrou conta!!");
		    return c;
		}
	    }

	}
	Trace.d(TAG, "Não encontrou conta!!");
	return null;
    }

    public String getIPListener() {
	if (pilha != null) {
	    return pilha.getIPLocal();
	}
	return null;
    }

    public InterfaceServico getServico() {
	return servico;
    }

    /**
     * Counts a send error; when the count reaches LIMITE_ERROS and no recovery is running, it
     * flips the protocol and starts the restart thread. The counter is only reset after a
     * successful restart, so if the restart fails, the next error triggers another attempt on the
     * other transport.
     */
    public void incrementaContErrosDeEnvio() {
	this.lockRecuperacao.lock();
	this.contErros++;
	if (this.contErros >= this.LIMITE_ERROS) {
	    if (this.corrigindoErros.compareAndSet(false, true)) {
		// Alterna o protocolo de transporte antes de reiniciar a pilha
		if (this.protocolo.equals("UDP")) {
		    this.protocolo = "TCP";
		    Trace.v("RECUPERACAO", "Vai tentar TCP");
		} else if (this.protocolo.equals("TCP")) {
		    this.protocolo = "UDP";
		    Trace.v("RECUPERACAO", "Vai tentar UDP");
		}
		// Order matters: registrations are stopped while the stack still exists, since
		// paraRegistroContas does nothing once pilha is null. Then the stack is torn down and
		// started again with a fresh IP, a port chosen by the receiver and the flipped protocol.
		Thread t = new Thread() {
		    public void run() {
			Trace.v("RECUPERACAO", "Inicia recuperacao Thread " + Thread.currentThread());
			Trace.v("RECUPERACAO", "Atingiu limite de erros, vai tentar reiniciar PILHA");
			paraRegistroContas("Reiniciando API");
			desativaListener("Recuperando o sistema");
			Trace.v("RECUPERACAO", "desativou pilha");
			try {
			    boolean iniciou = iniciaListener(GerenteConexao.getIP(true), receptorVoIP.escolhePorta(), protocolo);
			    if (iniciou) {
				Trace.v("RECUPERACAO", "iniciou pilha");
				registraContas();
				Trace.v("RECUPERACAO", "iniciou registro");
				// After a successful restart this path clears both counters.
				contErros = 0;
				contMsgSemResposta = 0;
				Trace.v("RECUPERACAO", "Reiniciou Contadores");
			    }
			} catch (Exception e) {
			    Trace.e("RECUPERACAO", e.getMessage(), e);
			}
			// Cleared whether the restart succeeded, failed or threw, so a later trigger can try
			// again.
			corrigindoErros.set(false);
			Trace.v("RECUPERACAO", "Finalizou recuperacao Thread " + Thread.currentThread());
		    }
		};
		t.start();
	    } else {
		Trace.v("RECUPERACAO", "Já tem recuperação em andamento " + Thread.currentThread());
	    }
	}
	this.lockRecuperacao.unlock();
    }

    /**
     * Same recovery as incrementaContErrosDeEnvio, but triggered after LIMITE_MSG_SEM_RESPOSTA
     * unanswered messages, and only this counter is reset after a successful restart.
     */
    public void incrementaContMsgSemResposta() {
	this.lockRecuperacao.lock();
	this.contMsgSemResposta++;
	if (this.contMsgSemResposta >= this.LIMITE_MSG_SEM_RESPOSTA) {
	    if (this.corrigindoErros.compareAndSet(false, true)) {
		if (this.protocolo.equals("UDP")) {
		    this.protocolo = "TCP";
		    Trace.v("RECUPERACAO", "Vai tentar TCP");
		} else if (this.protocolo.equals("TCP")) {
		    this.protocolo = "UDP";
		    Trace.v("RECUPERACAO", "Vai tentar UDP");
		}
		Thread t = new Thread() {
		    public void run() {
			Trace.v("RECUPERACAO", "Inicia recuperacao Thread " + Thread.currentThread());
			paraRegistroContas("Reiniciando API");
			desativaListener("Recuperando o Sistema");
			Trace.v("RECUPERACAO", "desativou pilha");
			try {
			    boolean iniciou = iniciaListener(GerenteConexao.getIP(true), receptorVoIP.escolhePorta(), protocolo);
			    if (iniciou) {
				Trace.v("RECUPERACAO", "iniciou pilha");
				registraContas();
				Trace.v("RECUPERACAO", "iniciou registro");
				contMsgSemResposta = 0;
				Trace.v("RECUPERACAO", "Reiniciou Contadores");
			    }
			} catch (Exception e) {
			    Trace.e("RECUPERACAO", e.getMessage(), e);
			}
			corrigindoErros.set(false);
			Trace.v("RECUPERACAO", "Finalizou recuperacao Thread " + Thread.currentThread());
		    }
		};
		t.start();
	    } else {
		Trace.v("RECUPERACAO", "Já tem recuperação em andamento " + Thread.currentThread());
	    }
	}
	this.lockRecuperacao.unlock();
    }

    /**
     * Starts the stack on ip and porta; a null protocolo keeps the current transport. A missing
     * stack is rebuilt first. Returns false and leaves pilha null when init fails with any of the
     * caught exceptions, including those from the second attempt.
     */
    public boolean iniciaListener(String ip, int porta, String protocolo) {
	boolean iniciou = true;
	Trace.d(TAG, "Inicia API SIP Com IPLocalP:" + ip + " protocolo" + protocolo);

	if (protocolo != null) {
	    this.protocolo = protocolo;
	}
	this.portaSipLocal = porta;
	Trace.v("RECUPERACAO", "iniciaListener - protocolo=" + this.protocolo +
		" protocoloP=" + protocolo);
	if (pilha == null) {
	    this.pilha = new ApiSIP(this, this.receptorVoIP, this.recEvent, this.portaSipLocal, this.protocolo);
	}

	try {
	    // On ObjectInUseException from init, the stack is shut down, given the port again and initialised a second
	    // time. If that second attempt also fails, startup is abandoned.
	    try {
		pilha.init(ip, servico);
	    } catch (ObjectInUseException e) {
		// tentando corrigir o problema da porta ocupada
		try {
		    pilha.finalizaAPI();
		    pilha.setPortaSipLocal(porta);
		    pilha.init(ip, servico);
		    Trace.d(TAG, "Iniciou API sip");
		} catch (ObjectInUseException e1) {
		    Trace.e(TAG, "Erro" + e1.getMessage(), e1);
		    pilha = null;
		    iniciou = false;
		}
	    }
	} catch (android.javax.sip.PeerUnavailableException | android.javax.sip.InvalidArgumentException | TransportNotSupportedException | ParseException e) {
	    Trace.e(TAG, "Erro" + e.getMessage(), e);
	    pilha = null;
	    iniciou = false;
	}

	return iniciou;
    }

    public boolean isAvaliaRede() {
	return this.avaliaRede;
    }

    /**
     * False whenever the stack reference is null, otherwise the stack's own active flag.
     */
    public boolean isListernerActive() {
	if (pilha != null) {
	    return pilha.isAtiva();
	}
	return false;
    }

    /**
     * A null callId returns false without searching; otherwise the matching call gets the new
     * audio port, IP and codec.
     */
    public boolean mudaDestinoAudioDeChamada(CallIdHeader callId, int porta, String ip, int codecId) throws UnknownHostException {
	Trace.d(TAG, "F-  GerenteChamada - mudaDestinoAudioDeChamada:" + porta + " - " + ip);
	Chamada c = callId != null ? getChamada(callId) : null;
	if (c != null) {
	    c.mudaDestinoDeAudio(porta, ip, codecId);
	} else {
	    Trace.d(TAG, "F-  Não achou chamada");
	    return false;
	}
	return true;
    }

    /**
     * Like the audio variant, but also tells the receiver that the call's video media changed.
     */
    public boolean mudaDestinoVideoDeChamada(CallIdHeader callId, int porta, String ip, int codecId) throws UnknownHostException {
	Trace.d(TAG, "F-  GerenteChamada - mudaDestinoVideoDeChamada:" + porta + " - " + ip);
	Chamada c = callId != null ? getChamada(callId) : null;
	if (c != null) {
	    c.mudaDestinoDeVideo(porta, ip, codecId);
	    receptorVoIP.atualizaMediaVideoChamada(callId);
	} else {
	    Trace.d(TAG, "F-  Não achou chamada");
	    return false;
	}
	return true;
    }

    /**
     * Restarts the stack on the new IP with the current port and protocol; calls in progress are
     * ended by the teardown.
     */
    public boolean mudaIP(String ip) {
	desativaListener("Houve mudanca de IP");
	Trace.v("RECUPERACAO", "mudaIP");
	return iniciaListener(ip, this.portaSipLocal, this.protocolo);
    }

    public void mudouRegistro(Conta conta, boolean reg, String erro) {
	this.receptorVoIP.mudouRegistro(conta, reg, erro);

    }

    /**
     * para o registro de tdas as contas atualmenet cadastradas
     */
    public void paraRegistroContas(String motivo) {
	// Does nothing but log when the stack is down.
	Trace.v(TAG, "registraContas");

	if (pilha != null) {
	    for (Conta conta : contas) {
		conta.paraRegistro(motivo);
	    }
	} else {
	    Trace.v(TAG, "Sem Conexão com o servidor");
	}
    }

    public void perdeuChamada(String motivo, Conta conta) {
	receptorVoIP.perdeuChamada(motivo, conta);
    }

    /**
     * Marks the call as ringing (CHAMANDO), tracks it, and only then notifies the receiver, so the
     * receiver can already find it with getChamada.
     */
    public void recebendoChamada(Conta destino, Chamada chamada, boolean comVideo) {
	Trace.v(TAG, "Atualiza estado da conta");
	destino.recebendoNovaChamada(chamada);
	Trace.v(TAG, "Atualiza Estado da chamada");
	chamada.setEstadoChamada(GatewaySip.ESTADO_CHAMADA.CHAMANDO);
	Trace.v(TAG, "Adiciona a chamada ao controle do sistema");
	addChamada(chamada);
	Trace.v(TAG, "Avisa Receptor VoIP");
	receptorVoIP.recebendoChamada(destino, chamada, comVideo);

    }

    /**
     * Returns the REGISTER request built by the stack, passing sair through, or null when there is
     * no stack.
     */
    public Request registraConta(Conta conta, boolean sair) {
	Trace.v("REGISTRADOR", "Registra conta " + conta.getId() + " com Thread " + Thread.currentThread().getId());
	if (pilha != null) {
	    return pilha.sendRegister(conta, sair);
	}
	return null;
    }

    /**
     * Registra todas as contas atualmenet cadastradas
     */
    public void registraContas() {
	Trace.v(TAG, "registraContas");

	// Only registers when a stack exists; otherwise the accounts wait for a later call.
	if (pilha != null) {
	    for (Conta conta : contas) {
		conta.registra();
		Trace.v(TAG, "Inicia Conta " + conta.getLogin());
	    }
	} else {
	    Trace.v(TAG, "Sem Conexão com o servidor");
	}
    }

    /**
     * Called to clear the error count, under the same lock as the increment.
     */
    public void reiniciaContErrosDeEnvio() {
	this.lockRecuperacao.lock();
	this.contErros = 0;
	this.lockRecuperacao.unlock();
    }

    public void reiniciaContMsgSemResposta() {
	this.lockRecuperacao.lock();
	this.contMsgSemResposta = 0;
	this.lockRecuperacao.unlock();
    }

    /**
     * Rejects the incoming call's server transaction with 412 when erro is set, otherwise with a
     * busy response, then cleans up locally like finalizaChamada.
     */
    public void rejeitaChamada(Conta conta, boolean erro, String motivo) {
	if (pilha != null) {
	    if (erro) {
		pilha.sendError(conta.getChamadaEmAndamento().getTransacaoServidor(), 412, motivo);
	    } else {
		pilha.sendBusy(conta.getChamadaEmAndamento().getTransacaoServidor());
	    }

	    Chamada chamada = conta.getChamadaEmAndamento();

	    Trace.d(TAG, "Finaliza a chamada no sistema local");
	    chamada.setChamadaEmAndamento(false);

	    Trace.v(TAG, "Finaliza a chamada na conta");
	    conta.recebeuFimDeChamada(chamada.getId());
	    Trace.v(TAG, "Finaliza a chamada no gerente");
	    removeChamada(chamada);

	} else {
	    Trace.e(TAG, "Pilha SIP está fora, não envia nada");
	}

    }

    /**
     * Only the call's owner account may close it; a call no longer in the list is ignored. The
     * receiver is told after the call has left the call list.
     */
    public void remotoFinalizouChamada(Conta c, CallIdHeader callid, String motivo, int codigoChamada) {
	// A null result from getChamada also falls into the warning branch.
	Chamada chamada = getChamada(callid);
	// verifica se o userId associado a request eh dono da chamada
	if (chamada != null && chamada.getDonoChamada().getId().equals(c.getId())) {

	    Trace.v(TAG, "Usuario associado a request eh dono da chamada");

	    Trace.v(TAG, "Atualiza estado da conta");
	    c.recebeuFimDeChamada(callid);

	    Trace.v(TAG, "Atualiza Estado da chamada e tempo de desligamento");
	    chamada.setChamadaEmAndamento(false);

	    Trace.v(TAG, "Remove chamada do controle do sistema");
	    removeChamada(chamada);

	    Trace.v(TAG, "Envia Aviso para receptor");
	    receptorVoIP.recebeuByeOuCancel(chamada, codigoChamada);

	} else {
	    Trace.w(TAG, "Chamada nao sera finaliza pois conta associada a chamada nao eh dona da mesma");
	}

    }

    /**
     * Removes by equals, so only the first matching entry goes.
     */
    protected void removeChamada(Chamada c) {
	synchronized (chamadas) {
	    this.chamadas.remove(c);
	}

    }

    /**
     * Matches are collected first and removed after the loop, since removing while iterating the
     * same list would throw. Every account with that id has its registration stopped with an empty
     * reason.
     */
    public void removeConta(String idConta) {
	ArrayList<Conta> lista = new ArrayList<Conta>();
	synchronized (contas) {
	    Conta cEncontrada = null;
	    for (Conta c : contas) {
		if (c.getId().equals(idConta)) {
		    cEncontrada = c;
		    cEncontrada.paraRegistro("");
		    lista.add(cEncontrada);
		}
	    }

	    for (Conta c : lista) {
		this.contas.remove(c);
	    }
	}
    }

    public void setContas(ArrayList<Conta> cs) {
	// Stores the caller's list itself, so later changes by either side are shared.
	this.contas = cs;
    }

    public void setReceptorVoIP(ReceptorVoIP rec) {
	this.receptorVoIP = rec;
    }

    /**
     * The phone counts as busy as soon as any account has a call in progress.
     */
    public boolean telefonePodeReceberChamada() {
	Trace.d(TAG, "Verifica se telefone está livre");
	for (Conta conta : contas) {
	    if (conta.getChamadaEmAndamento() != null) {
		Trace.d(TAG, "Telefone Ocupado. Conta " + conta.getLogin() + " ocupando o telefone. Destino da chamada:"
			+ conta.getChamadaEmAndamento().getContatoRemoto().getNome());
		return false;
	    }
	}
	Trace.d(TAG, "Telefone livre");
	return true;
    }

    /**
     * Sends a re-INVITE offering to start or stop video; it needs a stack, a non-null account and
     * a call in progress, and returns whether the offer was sent.
     */
    public boolean modificaVideo(Conta c, boolean iniciar) {
	Trace.d(TAG, "Recebeu Inicia/Finaliza Video da interface ativa:" + iniciar);
	String erro = null;
	if (pilha == null) {
	    erro = "Recebeu modifica video mais está sem listener.";
	} else {
	    if (c != null) {
		Trace.v(TAG, "Encontrou conta ativa");
		if (c.getChamadaEmAndamento() != null) {
		    Trace.v(TAG, "Envia Re-Invite Modificando Midia");

		    boolean enviou = pilha.sendInviteModifyMedia(c, iniciar);
		    if (enviou) {
			Trace.v(TAG, (iniciar ? "Enviou Oferta de Video." : "Enviou oferta para parar o video"));
		    } else {
			return false;
		    }
		    return true;

		} else {
		    erro = "Conta sem chamada em andamento. irei ignorar o comando de video!!!";
		}
	    } else {
		erro = "Conta de origem é null";
	    }
	}
	Trace.w(TAG, erro);
	return false;

    }
}
