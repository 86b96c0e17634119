/*
 * Base class for sending SIP messages with the provider and factories taken from an ApiSIP at
 * construction. sendRequestClient sends a request on a client transaction, reusing or replacing
 * the one stored on a Chamada, and moves the API's error counter up or down by the outcome.
 * sendResponseClient builds a response with a given status code and sends it on a chosen server
 * transaction, and sendAck answers a response through its dialog. Each send is logged through
 * imprimeRequest, and the caught SIP, parse and state exceptions are logged and reported as a
 * false return. EnviaRequest wraps the send of an already created transaction in a Runnable.
 */
package br.com.evvonia.seekatvoipclient.voip.sip;

import android.javax.sip.address.SipURI;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.message.Message;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipException;
import android.javax.sip.SipProvider;

import android.os.NetworkOnMainThreadException;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;

import java.text.ParseException;

public class MetodoSip
{

	/**
	 * Log tag for every Trace call here and in subclasses; the constructor always sets it to
	 * "ModuloSIP".
	 */
	protected String TAG;
	protected SipProvider sipProvider;
	protected MessageFactory messageFactory;
	protected HeaderFactory headerFactory;
	protected ApiSIP api;
	

	//---------------------------------------------------------------------------------------------------
	public MetodoSip(ApiSIP api)
	{
		this.api = api;
		TAG = "ModuloSIP";
		// Provider and factories are read from the API once, so subclasses use the objects the API
		// returned at construction time.
		sipProvider = api.getSipProvider();
		messageFactory = api.getMessageFactory();
		headerFactory = api.getHeaderFactory();
	}
	// --------------------------------------------------------------------------------------------------------------
	// Imprime a request no console
	protected void imprimeRequest(Message request)
	{
		Trace.v(TAG, " \n-------------------------------------------------------------------------"+
				"\nENV:\n" + request.toString() + 
				"-------------------------------------------------------------------------");
	}
	// --------------------------------------------------------------------------------------------------------------	
	// Envia mensagem ACK para uma resposta de qualquer request
	public boolean sendAck(ResponseEvent event)
	{
		Trace.d(TAG, "Envia ACK" );
        Response resb=event.getResponse();
        // createAck takes the sequence number of the request being acknowledged, which is read
        // here from the CSeq header of its response.
        CSeqHeader cs = (CSeqHeader) resb.getHeader("CSeq");
		
        android.javax.sip.Dialog dialog = event.getDialog();
		try
		{
			// Without a dialog on the event no ACK is built or sent, and the method returns false
			// after the warning.
			if (dialog != null)
			{
				Request ack = dialog.createAck(cs.getSeqNumber());
				Trace.d(TAG, "F-obteu DIALOGO da Resposta - ENVIA ACK" );
				
				// The ACK's Request-URI and the URI of its From header are compared so that, when
				// their hosts differ, the From host is used as the destination.
				SipURI destino = (SipURI) ack.getRequestURI();
				FromHeader from = (FromHeader) ack.getHeader("From");
				SipURI atual = (SipURI) from.getAddress().getURI();
				
				// Em Caso de NAT corrige o IP do destino
				if (destino.getHost() != atual.getHost())
				{
					Trace.d(TAG, "F-Corrige URI em caso de NAT" );
					destino.setHost(atual.getHost());
					ack.setRequestURI(destino);
				}
					
				// The ACK goes out through the dialog rather than through a transaction.
				dialog.sendAck(ack);
				imprimeRequest(ack);
				return true;
			}	
			else	
				Trace.w(TAG, "Não conseguiu obter Dialog da resposta - NÃO ENVIARA ACK" );
		} 
		catch (InvalidArgumentException e)
		{
			Trace.w(TAG, "Não conseguiu criar ACK pelo Dialog" );
		}
		catch (SipException e)
		{
			Trace.w(TAG, "Não conseguiu criar ACK pelo Dialog" );
		}
		catch (ParseException e)
		{
			Trace.w(TAG, "Não conseguiu criar ACK pelo Dialog" );
		}
		// Reached both when there is no dialog and when building or sending the ACK threw.
		return false;
	}
	// --------------------------------------------------------------------------------------------------------------
    public boolean sendRequestClient(Request request, Chamada chamada, boolean reseta)
    {
    	Trace.d(TAG, "Envia Request Client" );
    	
    	android.javax.sip.ClientTransaction transaction = null; 
    	if (chamada != null)
    	{
    		Trace.d(TAG, "F-Pegou Transacao de Chamada" );
    		// A call keeps its client transaction, which is reused below unless reseta is set.
    		transaction = chamada.getTransacaoCliente();
    	}
		try
		{
			// A new transaction is created when the call has none, there is no call, or reseta is
			// true; Register passes a null call with reseta true, so it always gets a fresh,
			// unstored transaction.
			if (transaction == null || reseta)
			{
				Trace.d(TAG, "F-Inicia Nova Trasação cliente" );
	        	transaction = sipProvider.getNewClientTransaction(request);
	        	
	        	if (chamada != null)
    			{
    				Trace.d(TAG, "F-Atualiza Transacao da Chamada" );
	        		chamada.setTransacaoCliente(transaction);
    			}
	        	Trace.d(TAG, "F-Transacao iniciada" );
			}
	   		// When a stored transaction is reused, the request argument is only consulted for its
	   		// method; what is logged and sent is the transaction's own request.
	   		imprimeRequest(transaction.getRequest());
	   		
	   		// For a BYE the chamada is read here, so BYE requests are expected to come with a
	   		// call; with a dialog they are sent through it, otherwise on the transaction alone.
	   		if (request.getMethod().equals("BYE") && chamada.getDialogo() != null)
	   		{
	   			// BYE é enviado pelo diálogo da chamada
				chamada.getDialogo().sendRequest(transaction);
	   		}
	   		else
	   		{
	   			transaction.sendRequest();
	   		}
	   		Trace.d(TAG, "Request Enviada" );
	   		// A successful send clears the API's error counter, while each caught failure below
	   		// increments it instead.
	   		api.reiniciaContErros();
	   		return true;
   		}
		catch (SipException e)
	   	{
			Trace.e(TAG, "Exception ao Enviar Request",e);
	   	}
		catch (IllegalStateException e)
		{
			Trace.e(TAG, "Exception ao Enviar Request",e);
	   	}
		catch (NetworkOnMainThreadException e)
		{
			Trace.e(TAG, "Exception ao Enviar Request",e);
	   	}
   		api.incrementaContErros();
		return false;
    }
	// --------------------------------------------------------------------------------------------------------------
    public boolean sendResponseClient(RequestEvent requestEvent, int statusCode, Chamada chamada, ServerTransaction t)
    {
    	Trace.d(TAG, "Envia Resposta Client" );
		Request request = requestEvent.getRequest();
		ServerTransaction transaction = null; 
		// The transaction is chosen in order of preference: the t argument, then the one on the
		// incoming event, then a newly created one.
		ServerTransaction serverTransaction = requestEvent.getServerTransaction();;
    	
			try
			{
				// The response is derived from the incoming request, copying its dialog headers,
				// with statusCode as its status.
				Response response = messageFactory.createResponse(statusCode, request);
				if (t != null)
				{
					Trace.d(TAG, "F-Força uso de transacao Recebida" );
					transaction = t;
				}
				else if (serverTransaction != null)
				{
					transaction = serverTransaction;
				}
				else
				{
					Trace.d(TAG, "F-Não Recebeu Transacao Servidor. Irá iniciar Nova" );
					// Only this new transaction is stored on the call, so later responses on the
					// same call can pass it back as t.
					transaction = sipProvider.getNewServerTransaction(requestEvent.getRequest());
					if (chamada != null)
        			{
	        			chamada.setTransacaoServidor(transaction);
        			}
					Trace.d(TAG, "F-Transacao iniciada" );
				}
				
				// Every response carries the API's user agent header before it is logged and sent.
				response.addHeader(api.userAgent);
				imprimeRequest(response);
				transaction.sendResponse(response);
				Trace.d(TAG, "Request Enviada" );
				return true;
			}
			catch (SipException e)
		   	{
				Trace.e(TAG, "Exception ao Enviar Response",e);
		   	}
			catch (ParseException e)
		   	{
				Trace.e(TAG, "Exception ao Enviar Response",e);
		   	}
			catch(InvalidArgumentException e )
	   		{   
				Trace.e(TAG, "Exception ao Enviar Response",e);
	   		}
			return false;
    }
    // -------------------------------------------------------------------    
    // Envia uma request a partir de uma thread
    // -------------------------------------------------------------------
    protected class EnviaRequest implements Runnable 
    {
    	Request request;
    	Chamada cham;
    	android.javax.sip.ClientTransaction transaction = null; 
    	
    	//-------------------------------------------------------------------------------------------
    	EnviaRequest(Request req, Chamada ch, android.javax.sip.ClientTransaction trans)
    	{
    		request = req;
    		cham = ch;
    		transaction = trans;
    	}
    	//-------------------------------------------------------------------------------------------
    	public void run() 
     	{
       		try
       		{
    			// BYE needs a non-null cham here, since its dialog is checked before deciding how
    			// to send.
    			if (request.getMethod().equals("BYE"))
    			{
    				// BYE é enviado pelo diálogo da chamada, quando existir
    				if (cham.getDialogo() != null)
    					cham.getDialogo().sendRequest(transaction);
    				else
    					transaction.sendRequest();
    			}
    			else
    			{
    				transaction.sendRequest();
    			}
       		}
       		catch (SipException e)
       		{
       			Trace.e(TAG, "Erro",e);
       		}
     	}
    }
}
