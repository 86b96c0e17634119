/*
 * Handles SIP BYE for a call looked up by its Call-ID. A received BYE is reported through
 * ApiSIP.recebeuByeOuCancel and answered with 200 OK. sendBye builds a BYE inside the call's
 * dialog and sends it through the base class helper. A BYE for an unknown call, or for an account
 * that can't be matched, is only logged and gets no response.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sip.address.SipURI;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.SipException;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.text.ParseException;

public class Bye extends MetodoSip {
	public Bye(ApiSIP api) {
		super(api);
	}

	protected void processBye(RequestEvent requestReceivedEvent) {
		Trace.d(TAG, "Processa Bye");

		CallIdHeader callIdHeader = (CallIdHeader) requestReceivedEvent.getRequest().getHeader(CallIdHeader.NAME);

		// encontra a chamada associada
		Chamada chamada = api.getChamada(callIdHeader);

		if (chamada != null) {
			Trace.d(TAG, "[Processa Bye] Encontrou chamada associada");
			String numeroDiscado = chamada.getContatoRemoto().getNome();

			Trace.d(TAG, "[Processa Bye] Tenta identificar conta");
			// The account is resolved from the request, not the call, and unlike Cancel there is
			// no fallback to the call owner, so a miss leaves the BYE unanswered.
			Conta conta = api.getContaAssociada(requestReceivedEvent.getRequest(), false);

			if (conta != null) {
				Trace.d(TAG, "[Processa Bye] Encontrou Conta associada a chamada. Login: " + conta.getLogin());

				// The API is notified before the 200 OK is built, so a failure sending that
				// response does not skip the notification.
				api.recebeuByeOuCancel(conta, callIdHeader, numeroDiscado, 0);

				try {
					Response response = messageFactory.createResponse(Response.OK, requestReceivedEvent.getRequest());
					response.addHeader(api.userAgent);
					imprimeRequest(response);
					requestReceivedEvent.getServerTransaction().sendResponse(response);
				}
				catch (Exception ex) {
					Trace.e(TAG, "Erro",ex);
				}

			}
			else {
				Trace.w(TAG,"[Processa Bye] Não encontrou conta associada a chamada. Este é um estado não previsto");
			}
		}
		else {
			Trace.d(TAG, "[Processa Bye] Não encontrou chamada associada. Ira ignorar o comando");
		}
	}

	protected void processByeResponse(ResponseEvent responseReceivedEvent) {
		Trace.d(TAG, "Recebeu OK de Bye");
	}

	/**
	 * Envia evento bye
	 *
	 * @param conta
	 *            Conta a ser usada
	 * @param idChamada
	 *            id do Call ID
	 * @return true se gerou envio com sucesso, false se falhou
	 */
	protected boolean sendBye(Conta conta, CallIdHeader idChamada) {
		// Returns false when the Call-ID matches no call or the dialog throws while creating the
		// BYE.
		Chamada chamada = api.getChamada(idChamada);

		if (chamada != null) {
			try {
				Request byeMessage = chamada.getDialogo().createRequest(Request.BYE);

				try {
					// To and From are rebuilt from the call's remote and local contacts at the
					// account's server IP. On a parse error this is logged, and the BYE goes out
					// with the headers it has so far.
					ToHeader toHeader = api.createToHeader(chamada.getContatoRemoto(), conta.getIpServidorSip());
					byeMessage.setHeader(toHeader);

					FromHeader fromHeader = api.createFromHeader(chamada.getContatoLocal(), conta.getIpServidorSip());
					byeMessage.setHeader(fromHeader);

					SipURI sipURI = (SipURI) byeMessage.getRequestURI();
					SipURI sipURIFrom = (SipURI) ((FromHeader) byeMessage.getHeader(FromHeader.NAME)).getAddress().getURI();
					
					if (sipURI.getHost() != sipURIFrom.getHost() ) {
						Trace.d(TAG, "F-Corrige URI em caso de NAT");
			            sipURI.setHost(sipURIFrom.getHost());
			            byeMessage.setRequestURI(sipURI);
					}
					
				}
				catch (ParseException ex) {
					Trace.e(TAG, "Erro", ex);
				}

				// cabecalhos
				byeMessage.addHeader(api.geraContactHeader(conta.getLogin()));
				byeMessage.addHeader(api.userAgent);

				CSeqHeader cseqHeader = null;
				try {
					// The CSeq comes from the static counter in ApiSIP rather than the dialog, and
					// it is advanced only once the header exists. For example, with cseq at 5 this
					// BYE carries 5 BYE and the counter becomes 6.
					cseqHeader = headerFactory.createCSeqHeader(ApiSIP.cseq, Request.BYE);
					ApiSIP.cseq++;
				}
				catch (ParseException | InvalidArgumentException ex) {
					Trace.e(TAG, "Erro", ex);
				}
				byeMessage.setHeader(cseqHeader);

				// The 200 OK for this BYE reaches processByeResponse, which only logs it, so the
				// result reflects sending alone.
				return sendRequestClient(byeMessage, chamada, true);
			}
			catch (SipException ex) {
				Trace.e(TAG, "Erro", ex);
			}
		}

		return false;
	}

}
