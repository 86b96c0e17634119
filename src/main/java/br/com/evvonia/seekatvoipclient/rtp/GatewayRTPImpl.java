/*
 * Keeps a list of DSP objects, one added per alocaDSP call, and routes each call-scoped operation
 * to the first DSP whose call id equals the given one, returning whether one was found;
 * iniciaAudioChamada throws instead. finalizaAlocacao finalizes and drops that DSP, so later calls
 * for the id report not found. RTP ports come from a counter cycling over an inclusive range that
 * atualizaFaixaPortas resets. Each DSP is built with a reference to this gateway, and
 * isRecebendoVideo, respIniciaEnvioDeVideo and getContexto forward to the ReceptorEventoRTP given
 * at construction.
 */
package br.com.evvonia.seekatvoipclient.rtp;

import android.content.Context;
import android.view.SurfaceView;

import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.rtp.audio.DSP;
import br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo;

import java.net.InetAddress;
import java.util.ArrayList;

public class GatewayRTPImpl implements GatewayRTP {

	protected static final String TAG = "ModuloRTP";

	/**
	 * Active DSPs in allocation order. Call ids are not checked for duplicates, so if two DSPs
	 * share one, every lookup reaches only the earlier one.
	 */
	ArrayList<DSP> dsps = new ArrayList<DSP>();

	/**
	 * First port of the range, inclusive.
	 */
	protected int inicioFaixaPortas;

	/**
	 * Last port of the range, inclusive; getPortaRTP can return this value.
	 */
	protected int FimFaixaPortas;

	/**
	 * Port the next getPortaRTP call returns; always kept between the two range ends.
	 */
	protected int proximaPortaRTP;

	protected ReceptorEventoRTP receptor;

	/**
	 * The range is stored as given, with no check that the start is at or below the end.
	 */
	public GatewayRTPImpl(int localRtpRangeStart, int localRtpRangeEnd,
			ReceptorEventoRTP receptor) {
		this.inicioFaixaPortas = localRtpRangeStart;
		this.FimFaixaPortas = localRtpRangeEnd;
		this.proximaPortaRTP = this.inicioFaixaPortas;
		this.receptor = receptor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#alocaDSP(java.lang.String,
	 * boolean)
	 */
	@Override
	public DSP alocaDSP(String callId, boolean minimizouAplicativo)
			throws ExceptionEvvonia {

		Trace.v(TAG, "Medodo alocaDSP comVideo=" + minimizouAplicativo);

		// The DSP gets this gateway so it can reach the context and forward events through it.
		DSP tempDSP = new DSP(callId, this, minimizouAplicativo);
		dsps.add(tempDSP);
		return tempDSP;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#atualizaDestinoDeVideo(java
	 * .lang.String, br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo,
	 * int, java.net.InetAddress)
	 */
	@Override
	public boolean atualizaDestinoDeVideo(String callID,
			QualidadeVideo qualidade, int porta, InetAddress ip) {
		Trace.v(TAG, "Medodo atualizaDestinoDeVideo");
		boolean temp = false;
		// Linear search by call id; break stops at the first match.
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.atualizaDestinoDeVideo(qualidade, porta, ip);
				temp = true;
				Trace.d(TAG, "Atualizou Destino de Video DSP");
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#atualizaFaixaPortas(int,
	 * int)
	 */
	@Override
	public void atualizaFaixaPortas(int localRtpRangeStart, int localRtpRangeEnd) {
		Trace.v(TAG, "Medodo atualizaFaixaPortas");
		this.inicioFaixaPortas = localRtpRangeStart;
		this.FimFaixaPortas = localRtpRangeEnd;
		// Restarting the counter means the next port handed out is the new start, whatever was
		// handed out before.
		this.proximaPortaRTP = this.inicioFaixaPortas;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#enviaDTMFRFC(java.lang.String
	 * , char)
	 */
	@Override
	public boolean enviaDTMFRFC(String callID, char c) {
		Trace.v(TAG, "Medodo enviaDTMFRFC");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.enviaDTMF(c);
				temp = true;
				Trace.d(TAG, "Enviou DTMF " + c);
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#finalizaAlocacao(java.lang
	 * .String)
	 */
	@Override
	public boolean finalizaAlocacao(String callID) {
		Trace.v(TAG, "Medodo finalizaAlocacao");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				// The DSP is finalized before it leaves the list, so its media work stops while it
				// is still reachable.
				dspTemp.finalizaChamada();
				Trace.d(TAG, "Finalizou DSP");
				// The break right after remove is needed: letting the for-each loop continue after
				// removing from the list would make its iterator throw
				// ConcurrentModificationException.
				dsps.remove(dspTemp);
				Trace.d(TAG, "Liberou DSP");
				temp = true;
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#finalizaTXVideo(java.lang
	 * .String)
	 */
	@Override
	public boolean finalizaTXVideo(String callID) {
		Trace.v(TAG, "Medodo finalizaTXVideo");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.finalizaTXVideo();
				temp = true;
				Trace.d(TAG, "Liberou TXVideo");
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/**
	 * Forwards to the receptor; DSPs reach the Android context through this.
	 */
	public Context getContexto() {
		return receptor.getContexto();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#getPortaRTP()
	 */
	@Override
	public int getPortaRTP() {
		Trace.v(TAG, "Medodo getPortaRTP");
		// Returns the current value and then advances. With range 5000 to 5002 the calls return
		// 5000, 5001, 5002, then 5000 again, because 5003 exceeds the end and resets the counter.
		int temp = this.proximaPortaRTP;
		this.proximaPortaRTP++;
		if (this.proximaPortaRTP > this.FimFaixaPortas) {
			Trace.v(TAG, "Chegou ao limite de portas, reinicia");
			this.proximaPortaRTP = this.inicioFaixaPortas;
		}
		Trace.d(TAG, "F-Escolheu porta: " + temp);
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#iniciaAudioChamada(java
	 * .lang.String,
	 * br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio,
	 * int, java.net.InetAddress)
	 */
	@Override
	public boolean iniciaAudioChamada(String callID, CodecAudio audio, int porta,
			InetAddress ip) throws ExceptionEvvonia {
		Trace.v(TAG, "Medodo iniciaAudioChamada");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.iniciaTransmissaoAudio(audio, porta, ip);
				temp = true;
				Trace.d(TAG, "Iniciou Envio e Recebimento de áudio");
				break;
			}
		}
		// Unlike the other lookups, a missing DSP here is an exception, so audio cannot silently
		// fail to start.
		if (!temp) {
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
			throw new ExceptionEvvonia("Não encontrou DSP associada a chamada");
		}
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#iniciaRXVideo(java.lang
	 * .String, br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo,
	 * android.view.SurfaceView, br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo)
	 */
	@Override
	public boolean iniciaRXVideo(String callID, CodecVideo video,
			SurfaceView mSurfaceView, QualidadeVideo qualidade) {
		Trace.v(TAG, "Medodo iniciaRXVideo");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.iniciaRXVideo(video, mSurfaceView, qualidade);
				temp = true;
				Trace.d(TAG, "Iniciou RXVideo");
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#iniciaTXVideo(java.lang
	 * .String, br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo, int,
	 * java.net.InetAddress, br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo,
	 * majorkernelpanic.streaming.gl.SurfaceView)
	 */
	@Override
	public boolean iniciaTXVideo(String callID, QualidadeVideo qualidade,
			int porta, InetAddress ip, CodecVideo video,
			majorkernelpanic.streaming.gl.SurfaceView mSurfaceView) {
		Trace.v(TAG, "Medodo iniciaTXVideo");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.iniciaTXVideo(qualidade, porta, ip, mSurfaceView);
				temp = true;
				Trace.d(TAG, "Iniciou TXVideo");
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/**
	 * Passes the video-reception state straight to the receptor.
	 */
	public void isRecebendoVideo(boolean video) {
		Trace.v(TAG, "Medodo isRecebimentoVideo");
		this.receptor.isRecebendoVideo(video);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#mudaCamera(java.lang.String
	 * )
	 */
	@Override
	public boolean mudaCamera(String callID) {
		Trace.v(TAG, "Medodo mudaCamera");
		boolean temp = false;
		for (DSP dspTemp : dsps) {
			if (dspTemp.getCallID().equals(callID)) {
				Trace.v(TAG, "Encontrou DSP associada a chamada");
				dspTemp.mudaCamera();
				temp = true;
				Trace.d(TAG, "Mudou Camera");
				break;
			}
		}
		if (!temp)
			Trace.e(TAG, "Não encontrou DSP associada a chamada");
		return temp;
	}

	/**
	 * Passes the video-send response code straight to the receptor.
	 */
	public void respIniciaEnvioDeVideo(int resposta) {
		Trace.v(TAG, "Medodo respIniciaEnvioDeVideo");
		this.receptor.respIniciaEnvioDeVideo(resposta);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.evvonia.seekatvoipclient.rtp.GatewayRTP#setMinimizouAplicativo(boolean
	 * )
	 */
	@Override
	public void setMinimizouAplicativo(boolean minimizou) {
		Trace.v(TAG, "Medodo setMinimizouAplicativo");
		// Applies to every DSP in the list, not to one call.
		for (DSP dsp : dsps) {
			dsp.setMinimizouAplicativo(minimizou);
		}
	}

}
