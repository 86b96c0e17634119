/*
 * Call record holding an owner account, a numeric call type and three timestamps, from which it
 * derives duration and displayed start time. The constructor sets only the request time; answer
 * and hang-up times stay 0 until their setters run, and both derived getters read 0 as "not
 * happened".
 */
package br.com.evvonia.seekatvoipclient.voip.chamadas;

import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

public class BilheteChamada {

	protected long tempAtendimento; // momento em que a chamada foi atendida
	protected long tempDesligamento; // momento em que a chamada foi desligada
	protected long tempInicioChamada; // inicio de origem
	protected int tipoChamada;
	protected Conta donoChamada;
	
	public BilheteChamada(long tempSolicitacoChamada, Conta origem, int tipoChamadaNumber) {
		super();
		tempInicioChamada = tempSolicitacoChamada;
		donoChamada = origem;
		tipoChamada = tipoChamadaNumber;
	}
	public Conta getDonoChamada() {
		return donoChamada;
	}
	/**
	 * @return 0 se nao atendeu ou nao desligou, caso contrario o tempo entre atendimento e desligamento
	 * */
	public long getDuracao() {
		// Example: answered at 1000 and hung up at 4000 gives 3000, while a zero in either field
		// yields 0 rather than a negative value.
		return (tempAtendimento == 0 ||tempDesligamento == 0 )?0:tempDesligamento-tempAtendimento;
	}
	public long getInicioChamada() {
		// Types 4 and 1 report the answer time once it is nonzero; any other type, or an
		// unanswered call, reports the request time.
		return (tipoChamada == 4 || tipoChamada == 1) && tempAtendimento != 0?tempAtendimento:tempInicioChamada;
	}
	public long getTempAtendimento() {
		return tempAtendimento;
	}
	public long getTempDesligamento() {
		return tempDesligamento;
	}
	public long getTempInicioChamada() {
		return tempInicioChamada;
	}
	public int getTipoChamada() {
		return tipoChamada;
	}

	public void setDonoChamada(Conta donoChamada) {
		this.donoChamada = donoChamada;
	}
	public void setTempAtendimento(long tempAtendimento) {
		this.tempAtendimento = tempAtendimento;
	}
	public void setTempDesligamento(long tempDesligamento) {
		this.tempDesligamento = tempDesligamento;
	}
	public void setTempInicioChamada(long tempInicioChamada) {
		this.tempInicioChamada = tempInicioChamada;
	}
	public void setTipoChamada(int tipoChamada) {
		this.tipoChamada = tipoChamada;
	}
	
}
