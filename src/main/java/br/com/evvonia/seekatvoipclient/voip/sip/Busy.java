/*
 * Answers an incoming SIP request with 486 Busy Here. One overload sends it directly on a given
 * server transaction. The other hands the request event to the base class's shared
 * sendResponseClient helper.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sip.message.Response;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.RequestEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipException;

import br.com.evvonia.seekatvoipclient.Trace;

import java.text.ParseException;

public class Busy extends MetodoSip {
	public Busy(ApiSIP api) {
		super(api);
	}

	/**
	 * Builds the response from the transaction's own request. Parse, argument or SIP failures, or
	 * a null transaction, are only logged, so the caller gets no sign that nothing was sent.
	 */
	protected void sendBusy(ServerTransaction trans) {
		Trace.d(TAG, "Envia BUSY_HERE");

		try {
			Response response = messageFactory.createResponse(Response.BUSY_HERE, trans.getRequest());
			imprimeRequest(response);
			trans.sendResponse(response);
		}
		catch (ParseException | InvalidArgumentException | SipException | NullPointerException ex) {
			Trace.e(TAG, "Erro", ex);
		}
	}

	/**
	 * Envia Busy
	 */
	protected boolean sendBusy(RequestEvent requestEvent) {
		Trace.d(TAG, "Envia BUSY_HERE");
		// Passes null for the two trailing arguments and returns the helper's result unchanged.
		return sendResponseClient(requestEvent, Response.BUSY_HERE, null, null);
	}

}
