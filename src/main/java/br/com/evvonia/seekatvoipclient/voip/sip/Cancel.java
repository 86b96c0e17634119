/*
 * Handles SIP CANCEL for a call found by its Call-ID. A received CANCEL is reported through
 * ApiSIP.recebeuByeOuCancel and answered with 200 OK. sendCancel cancels the call's pending
 * request through its stored client transaction. An unknown Call-ID is logged and ignored, with no
 * response sent.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.SipException;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.text.ParseException;

public class Cancel extends MetodoSip {
	public Cancel(ApiSIP api) {
		super(api);
	}

	protected void processCancel(RequestEvent requestReceivedEvent) {
		Trace.d(TAG, "Processa Cancel recebido");

		CallIdHeader callIdHeader = (CallIdHeader) requestReceivedEvent.getRequest().getHeader(CallIdHeader.NAME);

		// encontra a chamada associada
		Chamada chamada = api.getChamada(callIdHeader);

		if (chamada != null) {
			String numeroDiscado = chamada.getContatoRemoto().getNome();

			Conta conta = api.getContaAssociada(requestReceivedEvent.getRequest(), false);
			// A known call is still ended, for its owner, when the request names no account.
			if (conta == null)
				conta = chamada.getDonoChamada();

			Trace.d(TAG, "F-Recebeu Cancel para chamada com id: " + callIdHeader + " Conta: " + conta.getLogin());
			// The notification is the same as for BYE, carrying the remote contact's name and a
			// final 0. It is sent before the 200 OK, so a failure sending that response does not
			// skip it.
			api.recebeuByeOuCancel(conta, callIdHeader, numeroDiscado, 0);

			try {
				Response response = messageFactory.createResponse(Response.OK, requestReceivedEvent.getRequest());
				response.addHeader(api.userAgent);
				imprimeRequest(response);
				requestReceivedEvent.getServerTransaction().sendResponse(response);
			}
			catch (Exception ex) {
				Trace.e(TAG, "Erro", ex);
			}
		}
		else {
			Trace.d(TAG, "[Processa Cancel] Não encontrou chamada associada. Ira ignorar o comando");
		}
	}

	protected void processCancelResponse(ResponseEvent responseReceivedEvent) {
		Trace.d(TAG, "Recebeu OK do Cancel");
	}

	/**
	 * Envia evento cancel
	 *
	 * @param idChamada
	 *            id do Call ID
	 * @return true se gerou envio com sucesso, false se falhou
	 */
	protected boolean sendCancel(Conta conta, CallIdHeader idChamada) {
		Trace.d(TAG, "Envia Cancel");

		Chamada chamada = api.getChamada(idChamada);
		Trace.d(TAG, "F-  Finaliza chamada com id: " + idChamada);

		if (chamada != null) {
			Trace.d(TAG, "F-  Cria CANCEL request");
			try {
				// The CANCEL is derived from the call's stored client transaction, so this needs a
				// call that holds one. A SipException here is logged and the method returns false.
				Request cancelMsg = chamada.getTransacaoCliente().createCancel();
				cancelMsg.addHeader(api.geraContactHeader(conta.getLogin()));
				cancelMsg.addHeader(api.userAgent);

				try {
					// To and From are replaced with the call's remote and local contacts at the
					// account's server IP. On a parse error this is logged, and the CANCEL keeps
					// the headers createCancel gave it.
					ToHeader toHeader = api.createToHeader(chamada.getContatoRemoto(), conta.getIpServidorSip());
					cancelMsg.setHeader(toHeader);

					FromHeader fromHeader = api.createFromHeader(chamada.getContatoLocal(), conta.getIpServidorSip());
					cancelMsg.setHeader(fromHeader);
				}
				catch (ParseException ex) {
					Trace.e(TAG, "Erro", ex);
				}

				// Returns the helper's result, and the OK it draws is only logged by
				// processCancelResponse.
				return sendRequestClient(cancelMsg, chamada, true);
			}
			catch (SipException ex) {
				Trace.e(TAG, "Erro", ex);
			}
		}
		else {
			Trace.d(TAG, "Chamada com id: " + idChamada + " já não existe no sistema");
		}

		return false;
	}

}
