/*
 * Declares the per-call media operations: allocate a DSP for a call id, then start audio, receive
 * or transmit video, send DTMF, switch camera and release it, each addressed by that call id. It
 * also hands out local RTP ports from a range the caller can change.
 */
package br.com.evvonia.seekatvoipclient.rtp;

import android.view.SurfaceView;

import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.rtp.audio.DSP;
import br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo;

import java.net.InetAddress;

public interface GatewayRTP {

	DSP alocaDSP(String callId, boolean minimizouAplicativo)
			throws ExceptionEvvonia;

	boolean atualizaDestinoDeVideo(String callID, QualidadeVideo qualidade,
			int porta, InetAddress ip);

	void atualizaFaixaPortas(int localRtpRangeStart, int localRtpRangeEnd);

	boolean enviaDTMFRFC(String callID, char c);

	boolean finalizaAlocacao(String callID);

	boolean finalizaTXVideo(String callID);

	/**
	 * In GatewayRTPImpl each call returns the next port of the inclusive range and advances,
	 * wrapping back to its start.
	 */
	int getPortaRTP();

	boolean iniciaAudioChamada(String callID, CodecAudio audio, int porta,
			InetAddress ip) throws ExceptionEvvonia;

	boolean iniciaRXVideo(String callID, CodecVideo video,
			SurfaceView mSurfaceView, QualidadeVideo qualidade);

	boolean iniciaTXVideo(String callID, QualidadeVideo qualidade, int porta,
			InetAddress ip, CodecVideo video,
			majorkernelpanic.streaming.gl.SurfaceView mSurfaceView2);

	boolean mudaCamera(String callID);

	void setMinimizouAplicativo(boolean minimizou);

}
