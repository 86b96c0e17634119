/*
 * Sends REGISTER requests for an account and turns the server's replies or timeouts into feedback
 * on the matching Conta. sendRegister builds the request through the API, setting the Contact
 * expiry to zero to unregister, and sends it on a fresh client transaction.
 * processRegisterResponse maps the status code to a result flag and message, and
 * processRegisterTimeOut reports a missing answer. The Conta is found from the message through
 * api.getContaAssociada, called with true on the response path and false on the timeout path.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.ResponseEvent;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.chamadas.ContatoChamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.text.ParseException;
import java.util.NoSuchElementException;

public class Register extends MetodoSip
{

	// --------------------------------------------------------------------------------------------------
	public Register(ApiSIP api)
	{
		super(api);
	}
	// --------------------------------------------------------------------------------------------------------------	
	// Publica o resultado da tentativa de registro de uma conta
	protected String processRegisterResponse(ResponseEvent event)
	{
		Trace.d(TAG, "Processa resposta de Register" );
		
		Response response = event.getResponse();
		
		Conta c = api.getContaAssociada(response, true);
		
        boolean resultado = true;
        String msg = "RegistroOk";

		int statusCode = response.getStatusCode();
		// Only 200 and 202 count as success; 403, 404 and 405 give their own failure messages, and
		// any other code, for example 401, falls to the default with result false and no ACK sent.
		switch(statusCode)
		{
			case 200:
			case 202:
				FromHeader from = (FromHeader) event.getResponse().getHeader("From");
				sendAck(event);
				// The success message ends with the display name from the response's From header.
				msg = "Registrado!! "+from.getAddress().getDisplayName();				
				break;
				
			case 405:
				msg = "Problema de incompatilidade entre o aplicativo cliente e o servidor!!";
				sendAck(event);
				resultado = false;
				break;
				
	        case 403:
	        	msg = "Dados de Registro incorretos!!";
				sendAck(event);
	        	resultado = false;
	            break;

	        case 404:
	        	msg = "Usuário Não encontrado, possivelmente o mesmo está desconectado!!";
				sendAck(event);
	        	resultado = false;
	            break;
	            
	        default:
	        	resultado = false;
	        	msg = "Resposta Não tratada!!";
	            break;
	    }
		
		// The flag, message and the response itself are handed to the account, and the message is
		// also returned to the caller.
		c.setFeedBackRegistro(resultado, msg, response);
		Trace.d(TAG, msg);
		return msg;

	}
	// --------------------------------------------------------------------------------------------------------------	
	public void processRegisterTimeOut(Request request)
	{
		Trace.d(TAG, "Processa timeOut de Register" );
		CallIdHeader cid = (CallIdHeader) request.getHeader("Call-ID");	
		// When no account matches the request, the timeout is only logged.
		Conta c = api.getContaAssociada(request, false);
		if (c != null)
			c.setTimeoutRegistro(false, "Sem resposta do Servidor", request);
	}
	
	// --------------------------------------------------------------------------------------------------------------
	// Envia o REGISTER de uma conta ao servidor
	//  parâmetro sair indica que a conta deve ser retirada do ar (desregistrada)
	public Request sendRegister(Conta conta,boolean sair)
	{
		Trace.d(TAG, "Envia register de conta "+conta.getLogin() );
		
		try
		{
			// Without a local IP no request is built and null is returned.
			if (api.getIPLocal() == null)
			{
				Trace.d(TAG, "F-API sip não tem IP" );
				return null;
			}
			
			Trace.d(TAG, "F-Cria Request Register" );
			// The same ContatoChamada, built from the account login, is passed as both of the last
			// two arguments of createRequest.
			ContatoChamada dest = new ContatoChamada(conta.getLogin(), conta.getLogin(), null);
			Request request = api.createRequest(conta, "REGISTER", null, dest, dest);
			
			if (sair)
			{
				Trace.d(TAG, "F-  Envia Register para retirar registro" );
				// Fala pra Proxy sair do Ar
				android.javax.sip.header.ContactHeader h = (android.javax.sip.header.ContactHeader) request.getHeader("Contact");
				Trace.d(TAG, "F-  Pegou ContactHeader" );
				// Expires 0 asks the server to drop the registration; removing every Contact
				// header and adding the edited one back leaves it as the request's only Contact.
				h.setExpires(0);
				request.removeHeader("Contact");
				request.addHeader(h);
			}

			Trace.d(TAG, "F-Envia request" );
			// Sent with no call and reseta true, so a new client transaction is always created;
			// the request is returned only when the send succeeded, and null on any failure or
			// caught exception.
			if (sendRequestClient(request, null,true))
			{
				return request;
			}
			else
				Trace.w(TAG, "F-Não enviou Request" );
		} 
		catch (ParseException e)
		{
			Trace.e(TAG, "Erro",e);
		}
		catch (InvalidArgumentException e)
		{	
			Trace.e(TAG, "Erro",e);
		}
		catch (NoSuchElementException e)
		{	
			Trace.e(TAG, "Erro",e);
		}
		catch (NullPointerException e)
		{	
			Trace.e(TAG, "Erro",e);
		}
		return null;
	}
}
