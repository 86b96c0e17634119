package br.com.evvonia.seekatvoipclient.voip.contas;

import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registration loop for one account: sends REGISTER, waits for the answer, sleeps by the result
 * and repeats until stopped.
 */
public class RegistraConta implements Runnable {

	protected Conta conta;
	protected GatewaySip gateway;
	protected String TAG= "REGISTRA_CONTA"; 
	
	/**
	 * aguardandoResposta is shared with respostaRegistro, which runs on another thread; both sides
	 * read and write it under the account's lock.
	 */
	protected boolean respostaUltimoRegistro;
	protected boolean aguardandoResposta;
	protected Response ultimaResposta;
	protected long timeoutResposta;
	protected Request ultimoRegister;
	protected AtomicBoolean executa;
	
	public RegistraConta(GatewaySip gateway, Conta conta){
		this.gateway = gateway;
		this.conta = conta;
		executa =  new AtomicBoolean(true);
	}
	
	public void interrupt(){
		Trace.i(TAG,"Chamou Interrupt Thread de registro!!!");
		Trace.d(TAG, "Chamou Interrupt Thread de registro Thread="+Thread.currentThread().getId());
		
		executa.set(false);
	}
	
	public void respostaRegistro(boolean registrado, Response resposta) {
		synchronized (conta) {
			this.ultimaResposta = resposta;
			aguardandoResposta = false;
		}

		Trace.v(TAG, "Recebeu resposta resposta");
	}
	
	@Override
	public void run() {
		Trace.d(TAG,"Inicia Thread de registro!!! Thread:"+Thread.currentThread().getId());
		Trace.i(TAG, "Inicia Registro-primeiro Registro Thread:"+Thread.currentThread().getId());
		long tempoRegistro = conta.getTempoRegistro();
		//Primeiro Register
		this.respostaUltimoRegistro = true;
		ultimoRegister = this.gateway.registraConta(conta, false);
		//Espera pela chegada
		this.aguardandoResposta = true;
	
		//Repete  
		boolean aguardandoResposta;
		long tempoAguardaResposta;
		Trace.v(TAG, "Envia Primeiro Register Thread:"+Thread.currentThread().getId());
		while(executa.get()){  //Dorme pelo tempo de registro
										
			if(conta.isAtiva()){
				
				synchronized (conta) {
					aguardandoResposta = this.aguardandoResposta;
				}
				
				//Tempo de espera para resposta
				tempoAguardaResposta = System.currentTimeMillis() + 3000;
				
				//Espera resposta
				while(aguardandoResposta){
					
					//Verifica timeout da resposta. Forçar segmento
					if(System.currentTimeMillis()> tempoAguardaResposta){
						synchronized (conta) {
							this.aguardandoResposta = false;
						}
					}
					
					try {
						
						Thread.sleep(1000); //aguarda 1s
						Trace.v(TAG, "Esperando.... Thread:"+Thread.currentThread().getId());
						synchronized (conta) {
							aguardandoResposta = this.aguardandoResposta;
						}
					} catch (InterruptedException e) {
						Trace.i(TAG,"Thread Finalizada Thread:"+Thread.currentThread().getId());
						executa.set(false);
						break;
					}
				}

				//Processa Resposta
				Trace.v(TAG, "Vai processar resposta Thread:"+Thread.currentThread().getId());

				//Faz slep diferente em fun\u00e7\u00e3o da resposta '
				//Se o servidor corresponder ao registro, adota o tempo de acordo
				//Caso contrario utiliza um tempo pequeno para repetir o registro
				long tempoSleep = 1000;

				// Read outside the lock, so an answer arriving after the wait ended can still be
				// used or be wiped at the reset below.
				Response ultimaResposta = this.ultimaResposta;

				//Reinicia erros de envio. mesmo que n\u00e3o tenha tido sucesso para mostrar que n\u00e3o houve problemas no canal de envio
				if(ultimaResposta == null){
					if(ultimoRegister == null) {
						Trace.v(TAG, "Houve erro no envio do \u00faltimo Register. Tenta de novo Thread:"+Thread.currentThread().getId());
						gateway.incrementaContErrosDeEnvio();
					} else {
						Trace.v(TAG, "Timeout no envio do comando. Tenta de novo Thread:"+Thread.currentThread().getId());

						//Houve timeout input de resposta
						gateway.incrementaContMsgSemResposta();
					}
				}	else {
					if(ultimaResposta.getStatusCode()== 202 || ultimaResposta.getStatusCode()== 200){

						Trace.v(TAG, "Realizou Registro com sucesso Thread:"+Thread.currentThread().getId());

						//Realizou registro com sucesso
						tempoSleep = conta.getTempoRegistro()*1000;
					}
					else {
						Trace.v(TAG, "Falha no Registro. Tenta de novo em 30s Thread:"+Thread.currentThread().getId());

						// A rejected register is retried after 30 s; no answer or a send error
						// retries after 1 s.
						tempoSleep = 30*1000;//Falha ao realizar registro
					}	
					gateway.reiniciaContMsgSemResposta();
				}

				try {

					Thread.sleep(tempoSleep);

				} catch (InterruptedException e) {

					executa.set(false);
					break;
				} catch (IllegalArgumentException e) {
					// A negative registration time makes sleep throw IllegalArgumentException; it
					// is logged and the loop re-registers without pausing.
					Trace.e(TAG, "Erro", e);
				}
				
				this.ultimaResposta = null;

				Trace.v(TAG, "Envia Novo Register Thread:"+Thread.currentThread().getId());
				//Envia Novo Register
				ultimoRegister = this.gateway.registraConta(conta, false);
				// When the send fails, aguardandoResposta stays false, so the next pass skips the
				// wait and counts a send error.
				if(ultimoRegister != null){
					Trace.v(TAG, "Conseguiu enviar, ir\u00e1 aguarda resposta Thread:"+Thread.currentThread().getId());
					//Conseguiu enviar Register, Espera pela Resposta
					synchronized (conta) {
						this.aguardandoResposta = true;
					}				
				}
				else{
					Trace.v(TAG, "N\u00e3o Conseguiu enviar, ir\u00e1 aguarda resposta Thread:"+Thread.currentThread().getId());
				}

			}else{//Dorme por 5 minutos porque conta inativa
				Trace.i(TAG, "Conta inativa - N\u00e3o envia Register Thread:"+Thread.currentThread().getId());
				try {
					// An inactive account is checked again every 300,000 ms, that is 5 minutes.
					Thread.sleep(300000);
				} catch (InterruptedException e) {
					executa.set(false);
				}  catch (IllegalArgumentException e) {
					Trace.e(TAG, "Erro", e);
				}
			}
			//acabou while
		}
		Trace.e(TAG,"Finaliza Thread de registro!!! Thread:"+Thread.currentThread().getId());
		
	}

	public void setExecutando(boolean executando){
		// Always stops the loop, whatever value is passed.
		executa.set(false);
	}
	

}
