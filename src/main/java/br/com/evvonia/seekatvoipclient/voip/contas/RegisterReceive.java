package br.com.evvonia.seekatvoipclient.voip.contas;

import android.javax.sip.header.CallIdHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.sip.ApiSIP;

import java.util.ArrayList;

public class RegisterReceive extends BroadcastReceiver
{

	
	protected InterfaceServico servico;
	
	protected String TAG = "RegisterReceive";
	
	protected ApiSIP sip;
	
	protected boolean ativo;
	
	protected ArrayList<Conta>registroComProblemas;
	
	protected ArrayList<Response>respostas;
	
	protected long ultimoSendRegister;

	
	public RegisterReceive(InterfaceServico servico, ApiSIP sip){
		this.servico = servico;
		this.ativo = false;
		this.sip = sip;
		this.registroComProblemas = new ArrayList<Conta>();
		this.respostas = new ArrayList<Response>();
		this.ultimoSendRegister = 0;
	}
	
	
	public void addResposta(Response resposta) {
		
		synchronized (respostas) {
			respostas.add(resposta);

		}
		
	}

	protected Response getResposta(CallIdHeader callId){
		synchronized (respostas) {
			for (Response response : respostas) {
				if(response.getHeader("Call-ID").equals(callId)){
					respostas.remove(response);
					return response;
				}
			}

		}
		return null;
	}


	@Override
	public void onReceive(Context context, Intent intent) 
	{
		ArrayList<Conta> contasRegistrar=null;
		String msg = "";
		
		if ( "br.com.evvonia.RegistraContas".equals(intent.getAction()) ) 
		{
			
			// Every 30 minutes (1000*60*30 = 1,800,000 ms) all accounts are sent again; in between
			// only failed ones are retried. ultimoSendRegister is never updated here, so after the
			// first 30 minutes every broadcast takes this branch.
			if(System.currentTimeMillis() > ultimoSendRegister + (1000*60*30 )) {    
				//ultimo register diferente de todos das contas voip já passou 30 minutos, 
				//reenviar todos
				Trace.v(TAG, "Registra todas as contas");
				contasRegistrar = servico.getContasVOIP();
			} else {
				if(registroComProblemas.size()>0) { 
					//somente contas com problema
					Trace.v(TAG, "Registra Somente Contas com problema de registro");
					// The same list object is then passed to registraContas, which replaces the
					// field before iterating it.
					contasRegistrar = registroComProblemas;
				} else {
					msg = "Todas as contas estão registradas";
					Trace.v(TAG, msg);
					return;
				}
			}
		}
		else if("br.com.evvonia.ReRegistraContas".equals(intent.getAction())){
			Trace.v(TAG, "Registra todas as contas");
			contasRegistrar = servico.getContasVOIP();
		} else {
			msg = "Comando Não tratado";
			Trace.v(TAG, msg);
			return;
		}
		//Registra Contas fornecidas
		registraContas(contasRegistrar);
	}


	
	protected boolean processaResposta(Response resposta, Conta conta){
		int statusCode = resposta.getStatusCode();
		// Only 200 and 202 count as success; any other status queues the account for retry.
		if(statusCode == 200 || statusCode == 202 ){
			return true;
		} else{
			//falha no registro, insiro conta no bolo para registrar novamente
			registroComProblemas.add(conta);
		}
		return false;		
	}

	
	protected void registraContas(ArrayList<Conta> contas){
		//Variaveis para controlar processo de registros

		ArrayList<CallIdHeader> identificadores = new ArrayList<CallIdHeader>();
		ArrayList<Conta> contasRespostaPendente = new ArrayList<Conta>();
		
		// Starts a fresh failure list, so accounts fixed in this round drop out of the next retry.
		registroComProblemas = new ArrayList<Conta>();
		
		synchronized (respostas) {
			// Discards answers left from a previous round so they are not matched to new Call-IDs.
			respostas = new ArrayList<Response>();
			
		}
		
		Response resposta = null;
		CallIdHeader id = null;

		//Envia Registro para contas
		Request requisicao;
		for (Conta conta : contas) {
			Trace.v(TAG, "Envia Register da Conta "+conta.getId());
			requisicao = sip.sendRegister(conta, false);
			if(requisicao != null){
				//Conseguiu enviar requisicao
				Trace.v(TAG, "Enviou Register, Ir\u0155a aguardar Respota");
				//Adiciona identificador ao bolo de identificadores
				id = (CallIdHeader) requisicao.getHeader("Call-ID");
				identificadores.add(id);
				
				//register foi enviado ir\u00e1 aguardar resposta
				contasRespostaPendente.add(conta);
			} else {
				Trace.v(TAG, "N\u00e3o conseguiu enviar Register");

				//Insere conta no bolo para registrar depois
				//marca como sem registro
				registroComProblemas.add(conta);
			}
		}
		
		Trace.v(TAG, "Analisa Respostas");
		// Answers are awaited for at most 30 s from when all requests were sent.
		long timeOut = 1000*30;
		timeOut += System.currentTimeMillis();
		int todosIds = identificadores.size();

		//Analisa chegada da respostas
		while(todosIds>0){  // tem resposta para processar
			if(System.currentTimeMillis() > timeOut){
				Trace.v(TAG, "Atingiu timeout das repostas. Marca todas as contas com resposta pendente como com erro no registro");
				for (Conta conta : contasRespostaPendente) {
					registroComProblemas.add(conta);
				}
				break;
			}
			
			for (CallIdHeader callIdHeader : identificadores) {
				//Verifica se alguma resposta já foi chegou
				resposta = getResposta(callIdHeader);
				if(resposta != null){
					
					//Se a resposta n\u00e3o \u00e9 nula. Associa Resposta a uma conta.
					Trace.v(TAG, "Encontrou Resposta da requisicao id"+callIdHeader.getCallId());
					Conta conta = sip.getContaAssociada(resposta, true);
					if(conta != null){
						//Encontrou a conta correspondente à resposta
						processaResposta(resposta, conta);
						// An answer with no matching account is not counted, so that id keeps
						// waiting until the timeout.
						todosIds--;
						contasRespostaPendente.remove(conta);
					} else {
						//Não encontrou conta associada à resposta
						Trace.v(TAG, "N\u00e3o encontrou Conta associada \u00e0 resposta id:"+callIdHeader.getCallId());
					}
				}
			}
		}
		
	}

	
}
