/*
 * Sends a DTMF digit as a SIP INFO request inside the dialog of the account's call in progress.
 * The body is application/dtmf-relay and names the digit. When the account has no call in
 * progress, nothing is sent.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sip.address.SipURI;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.message.Request;
import android.javax.sip.SipException;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.text.ParseException;

public class Info extends MetodoSip {
	public Info(ApiSIP api) {
		super(api);
	}

	public void sendInfoDTMF(Conta conta, char digito) {
		Trace.d(TAG, "Envia evento info de conta " + conta.getLogin());

		Chamada chamada = conta.getChamadaEmAndamento();

		// envia evento DTMF
		if (chamada != null) {
			chamada.getId();

			try {
				Trace.d(TAG, "F-Cria Request INFO");

				// cria sipuri
				SipURI sipURI = api.addressFactory.createSipURI(chamada.getContatoRemoto().getId(), conta.getIpServidorSip()
						+ ":" + conta.getPortaSip());

				Request request = chamada.getDialogo().createRequest(Request.INFO);
				request.addHeader(api.geraContactHeader(conta.getLogin()));
				request.addHeader(api.userAgent);
				request.setRequestURI(sipURI);

				ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "dtmf-relay");
				// For digit 5 the body is two CRLF-terminated lines, "Signal= 5" and "Duration=
				// 180".
				String body = "Signal= " + digito + "\r\n" + "Duration= 180\r\n";

				// incrementa cseq
				chamada.getDialogo().incrementLocalSequenceNumber();

				request.setContent(body, contentTypeHeader);
				sendRequestClient(request, chamada, true);
			}
			catch (SipException | ParseException ex) {
				Trace.e(TAG, "Erro", ex);
			}
		}
	}

}
