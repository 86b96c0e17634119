/*
 * Callback target for the gateway's video events; also supplies the Android Context.
 */
package br.com.evvonia.seekatvoipclient.rtp;

import android.content.Context;

public interface ReceptorEventoRTP {

	void isRecebendoVideo(boolean video);

	void respIniciaEnvioDeVideo(int resposta);

	Context getContexto();

}
