/*
 * A Runnable that takes an ApiSIP it does not keep, and its run method performs no work.
 */
package br.com.evvonia.seekatvoipclient.voip;

import br.com.evvonia.seekatvoipclient.voip.sip.ApiSIP;

/**
 * Nao implementada.
 * */
public class ThreadDeControleDaAPI implements Runnable{

	public ThreadDeControleDaAPI(ApiSIP api){
		
	}
	

	@Override
	public void run() {
		
		
	}

	
	
}
