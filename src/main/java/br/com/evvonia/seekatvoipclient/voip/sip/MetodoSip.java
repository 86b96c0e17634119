package br.com.evvonia.seekatvoipclient.voip.sip;

import a.a.b.a0.e_2;
import a.a.b.b0.i_2;
import a.a.b.b0.w;
import a.a.b.b0.z;
import a.a.b.c0.a_2;
import a.a.b.c0.b_2;
import a.a.b.c0.c_2;
import a.a.b.c0.d_2;
import a.a.b.g_2;
import a.a.b.k;
import a.a.b.l;
import a.a.b.m;
import a.a.b.n;
import a.a.b.q;

import android.os.NetworkOnMainThreadException;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;

import java.text.ParseException;

/**
 * Base for SIP senders: caches the provider and factories from ApiSIP once at construction, so a
 * later change of them in ApiSIP is not seen here.
 */
public class MetodoSip
{

	protected String TAG;
	protected q sipProvider;
	protected b_2 messageFactory;
	protected z headerFactory;
	protected ApiSIP api;
	

	//---------------------------------------------------------------------------------------------------
	public MetodoSip(ApiSIP api)
	{
		this.api = api;
		TAG = "ModuloSIP";
		sipProvider = api.getSipProvider();
		messageFactory = api.getMessageFactory();
		headerFactory = api.getHeaderFactory();
	}
	// --------------------------------------------------------------------------------------------------------------
	// Imprime a request no console
	protected void imprimeRequest(a_2 request)
	{
		Trace.v(TAG, " \n-------------------------------------------------------------------------"+
				"\nENV:\n" + request.toString() + 
				"-------------------------------------------------------------------------");
	}
	// --------------------------------------------------------------------------------------------------------------	
	// Envia mensagem ACK para uma resposta de qualquer request
	public boolean sendAck(l event)
	{
		Trace.d(TAG, "Envia ACK" );
        d_2 resb=event.getResponse();
        // The ACK reuses the CSeq number of the answered request, read from the response's CSeq
        // header.
        i_2 cs = (i_2) resb.getHeader("CSeq");
		
        a.a.b.b_2 dialog = event.getDialog();
		try
		{
			// Without a dialog no ACK is built; the method then returns false.
			if (dialog != null)
			{
				c_2 ack = dialog.createAck(cs.getSeqNumber());
				Trace.d(TAG, "F-obteu DIALOGO da Resposta - ENVIA ACK" );
				
				e_2 destino = (e_2) ack.getRequestURI();
				w from = (w) ack.getHeader("From");
				e_2 atual = (e_2) from.getAddress().getURI();
				
				// Em Caso de NAT corrige o IP do destino
				if (destino.getHost() != atual.getHost())
				{
					Trace.d(TAG, "F-Corrige URI em caso de NAT" );
					// The request URI host is replaced with the host of our own From URI; only the
					// host changes, port and user stay.
					destino.setHost(atual.getHost());
					ack.setRequestURI(destino);
				}
					
				dialog.sendAck(ack);
				imprimeRequest(ack);
				return true;
			}	
			else	
				Trace.w(TAG, "Não conseguiu obter Dialog da resposta - NÃO ENVIARA ACK" );
		} 
		catch (g_2 e)
		{
			Trace.w(TAG, "Não conseguiu criar ACK pelo Dialog" );
		}
		catch (n e)
		{
			Trace.w(TAG, "Não conseguiu criar ACK pelo Dialog" );
		}
		catch (ParseException e)
		{
			Trace.w(TAG, "Não conseguiu criar ACK pelo Dialog" );
		}
		// Reached on a missing dialog or any creation or send failure; callers only get false,
		// never the exception.
		return false;
	}
	// --------------------------------------------------------------------------------------------------------------
    public boolean sendRequestClient(c_2 request, Chamada chamada, boolean reseta)
    {
    	Trace.d(TAG, "Envia Request Client" );
    	
    	a.a.b.a_2 transaction = null; 
    	if (chamada != null)
    	{
    		Trace.d(TAG, "F-Pegou Transacao de Chamada" );
    		transaction = chamada.getTransacaoCliente();
    	}
		try
		{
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
	   		imprimeRequest(transaction.getRequest());
	   		
	   		// chamada is dereferenced here, so a BYE sent with a null chamada throws
	   		// NullPointerException, which none of the catches below handle.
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
	   		// The error counter is reset on every successful send and incremented on each caught
	   		// failure.
	   		api.reiniciaContErros();
	   		return true;
   		}
		catch (n e)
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
    public boolean sendResponseClient(k requestEvent, int statusCode, Chamada chamada, m t)
    {
    	Trace.d(TAG, "Envia Resposta Client" );
		c_2 request = requestEvent.getRequest();
		m transaction = null; 
		m serverTransaction = requestEvent.getServerTransaction();;
    	
			try
			{
				d_2 response = messageFactory.createResponse(statusCode, request);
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
					transaction = sipProvider.getNewServerTransaction(requestEvent.getRequest());
					if (chamada != null)
        			{
	        			chamada.setTransacaoServidor(transaction);
        			}
					Trace.d(TAG, "F-Transacao iniciada" );
				}
				
				// The User-Agent header is added before sending so it appears in both the log and
				// the wire message.
				response.addHeader(api.userAgent);
				imprimeRequest(response);
				transaction.sendResponse(response);
				Trace.d(TAG, "Request Enviada" );
				return true;
			}
			catch (n e)
		   	{
				Trace.e(TAG, "Exception ao Enviar Response",e);
		   	}
			catch (ParseException e)
		   	{
				Trace.e(TAG, "Exception ao Enviar Response",e);
		   	}
			catch(g_2 e )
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
    	c_2 request;
    	Chamada cham;
    	a.a.b.a_2 transaction = null; 
    	
    	//-------------------------------------------------------------------------------------------
    	EnviaRequest(c_2 req, Chamada ch, a.a.b.a_2 trans)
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
       		catch (n e)
       		{
       			Trace.e(TAG, "Erro",e);
       		}
     	}
    }
}
