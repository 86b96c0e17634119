package br.com.evvonia.seekatvoipclient.voip;

import android.javax.sip.header.CallIdHeader;

import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.util.ArrayList;

/**
 * Recebe as notificacoes do gateway SIP.
 */
public interface ReceptorVoIP {
	
	/**
	 * Atualiza a midia de video da chamada.
	 */
	public void atualizaMediaVideoChamada(CallIdHeader callId);

	public void atualizaEstadoChamada(String estado);
	
	/**
	 * Registrado ou desregistrado no servidor.
	 * */
	public void mudouRegistro(Conta con, boolean novoEstado, String motivo);

	/**
	 * fim da ligacao do remoto, indica o codigo k a chamada teve
	 * */
	void recebeuByeOuCancel(Chamada cll, int codigo);

	/**
	 * Resposta ao inicio de envio de video.
	 */
	void respIniciaEnvioDeVideo(int codigo);
	
	/**
	 * Esperando atendimento remoto da chamada.
	 */
	public boolean esperandoAtendimentoRemoto(Conta conta, Chamada cll);

	/**
	 * Recebendo uma chamada.
	 */
	public void recebendoChamada(Conta con, Chamada cll, boolean comVideo);

	/**
	 * Destino atendeu.
	 */
	public void destinoAtendeu(Conta con, Chamada cll);

	/**
	 * Reports a missed call. ouQuem identifies who placed it, and conta is the account that
	 * received it.
	 */
	public void perdeuChamada(String ouQuem, Conta conta);

	
	/** indica se esta dentro de uma ligacao ou nao
	 * */
	public boolean isTelefoneOcupado();
	
	/** indica se a conexao e de dados moveis
	 * */
	public boolean isMobileConection();

	/**
	 * Finaliza todas as chamadas informadas.
	 */
	public void finalizaTodasAsChamadas(ArrayList<Chamada> ativas, String motivo);

	/**
	 * Application version as reported by the receiver.
	 */
	public String getVersaoAPP();

	/**
	 * Escolhe a porta a ser usada.
	 */
	public int escolhePorta() throws ExceptionEvvonia;
}
