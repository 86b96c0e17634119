package br.com.evvonia.seekatvoipclient.voip;

import android.javax.sip.header.CallIdHeader;
import android.javax.sip.message.Request;

import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.util.ArrayList;

/**
 * Interface de comunicacao com o Gateway SIP.
 */
public interface GatewaySip {
	
	/**
	 * Usado para reportar ao gateway alguma falha na rede.
	 */
	public void incrementaContMsgSemResposta();
	
	/**
	 * Usado para reiniciar a contagem de mensagens sem resposta.
	 */
	public void reiniciaContMsgSemResposta();
	
	/**
	 * Usado para reportar ao gateway alguma falha no envio.
	 */
	public void incrementaContErrosDeEnvio();
	
	/**
	 * Usado para reiniciar a contagem de erros de envio de mensagens.
	 */
	public void reiniciaContErrosDeEnvio();
	
	/**
	 * Registra todas as contas do gateway.
	 */
	public void registraContas();

	/**
	 * Inicia o listener.
	 * @param ip ip do listener.
	 * @param porta porta do listener.
	 * @param transporte transporte do listener.
	 * @return boolean de sucesso/falha.
	 */
	public boolean iniciaListener(String ip, int porta, String transporte);

	/**
	 * Desativa o listener.
	 * @param ip ip do listener.
	 */
	public void desativaListener(String ip);
	
	/**
	 * @return boolean se listener esta ativo.
	 */
	public boolean isListernerActive();
	
	/**
	 * Para o registro das contas do servidor informado no parametro.
	 * @param servidor servidor a ser desregistrado.
	 */
	public void paraRegistroContas(String servidor);
	
	/**
	 * Desabilita uma determinada conta.
	 * @param conta conta.
	 * @return boolean de sucesso/falha.
	 */
	public boolean desativaConta(String conta);
	
	/**
	 * Habilita uma determinada conta.
	 * @param conta conta.
	 * @return boolean de sucesso/falha.
	 */
	public boolean ativaConta(String conta);
	
	
	/**
	 * Adiciona uma conta.
	 * @param conta conta.
	 */
	public void addConta(Conta conta);

	/**
	 * Remove uma conta.
	 * @param conta conta.
	 */
	public void removeConta(String conta);
	
	/**
	 * Looks up a single account by the same string identifier that ativaConta, desativaConta and
	 * removeConta take.
	 */
	public Conta getConta(String conta);
	
	/**
	 * Seta o receptor que recebera as notificacoes.
	 * @param appManager receptor.
	 */
	public void setReceptorVoIP(ReceptorVoIP appManager);

	/**
	 * Seta as contas.
	 * @param contas contas.
	 */	
	public void setContas(ArrayList<Conta> contas);

	/**
	 * @return String IP do listener.
	 */
	public String getIPListener();
	
	
	/**
	 * Altera o IP usado.
	 * @param novoIP novo IP.
	 * @return boolean comando funcionou
	 */
	public boolean mudaIP(String novoIP);
	
	/**
	 * Envia comando Registra pela conta.
	 * @param conta conta.
	 * @param sair se true a conta deve ser retirada do ar (desregistrada).
	 */
	public Request registraConta(Conta conta,
			boolean sair);
	
	/**
	 * Atualiza as contas.
	 * @param contas contas.
	 * @param ipLocal IP local.
	 */
	public boolean atualizaContas(ArrayList<Conta> contas, String ipLocal);
	
	/**
	 * Gera uma chamada.
	 * @param destino destino.
	 * @param loginDeOrigem login da conta de origem.
	 * @param portaOriRtp porta RTP local de audio.
	 * @param portaOriVideo porta RTP local de video.
	 * @param comVideo se a chamada envia video.
	 */
	public Chamada geraChamada(String destino, String loginDeOrigem, int portaOriRtp, int portaOriVideo, boolean comVideo);
	

	/**
	 * envia um comando para encerrar a ligaçao k esta sendo conversada
	 */
	public void finalizaChamada(Conta conta, boolean erro, String motivo);
	
	/**
	 * Recebendo uma chamada.
	 * */
	public void recebendoChamada(Conta conta, Chamada cll, boolean comVideo);
	
	/**
	 * Registrado com sucesso ou desregistrado com sucesso.
	 */
	public void mudouRegistro(Conta contaDona, boolean registrou, String motivo);
	
	/**
	 * Cancela a chamada da conta.
	 */
	public void cancelaChamada(Conta conta);
	
	/**
	 * Abre a midia da chamada.
	 */
	public boolean abrirMidia(String call_id, boolean aSendo);
	
	/**
	 * Seta mudanca do estado de video de uma determinada chamada
	 */
	public boolean modificaVideo(Conta conta, boolean liga);
	
	/**
	 * Atende uma chamada.
	 * @param login
	 */
	public boolean atender(String login, boolean videoLigado);
	
	/**
	 * Rejeita uma chamada.
	 */
	public void rejeitaChamada(Conta conta, boolean erro, String motivo);
	
	/**
	 * Destino atendeu.
	 */
	public void destinoAtendeu(Conta conta, Chamada cll);
	
	/**
	 * As constantes abaixo servem para identificar o estado da chamada.
	 * */
	public static enum ESTADO_CHAMADA{
		/**
		 * The numeric values are not the ordinals, and 1 is skipped, so store and compare states
		 * by valor, never by ordinal() or position. CONVERSACAO is 0 while INICIANDO is 2.
		 */
		CONVERSACAO(0), INICIANDO(2), CONVERSACAO_VIDEO(3), 
		EM_EARLY_MEDIA(4), EM_TOM_DE_CONTROLE(5), CHAMANDO(6), FINALIZADA(7);
		/**
		 * The code exchanged for this state. Two constants must not share a value, or a lookup by
		 * value becomes ambiguous.
		 */
		public final int valor;
		private ESTADO_CHAMADA(int valor){
			this.valor = valor;
		}
		
	}
	
	public InterfaceServico getServico();

	/**
	 * Callers should expect a list separate from the gateway's own, as the name says. Changing it
	 * should not be relied on to change the registered accounts.
	 */
	public ArrayList<Conta> getCloneContas();

	/**
	 * Sends one DTMF digit for the call of the given account.
	 */
	public void enviaDTMFInfo(Conta con, char num);

	/**
	 * Called when the remote side ends the call. It carries the call's Call-ID, a reason text and the
	 * ending code, so the owner account can release that call's media.
	 */
	public void remotoFinalizouChamada(Conta donoChamada, CallIdHeader callId, String motivo, int codigoChamada);

	
	
}
