/*
 * Holds one media stream of a call: the local port, the remote IP and port, the chosen codec and
 * the list of offered codecs. The fields are plain mutable values with no validation.
 */
package br.com.evvonia.seekatvoipclient.voip.chamadas;

import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;

import java.net.InetAddress;
import java.util.ArrayList;

public class FluxoMedia {
	protected Codec codec;
	/**
	 * Stored by reference as given, possibly null.
	 */
	protected ArrayList<Codec> codecsOfertados;
	protected InetAddress IpDestino;
	/**
	 * Chamada uses -1 here while the remote port is still unknown.
	 */
	protected int portaDestino;
	protected int portaOrigem;

	public FluxoMedia(int portaOrigem, int portaDestino, InetAddress ipDestino,
			Codec codec, ArrayList<Codec> codecsOfertados) {
		this.portaOrigem = portaOrigem;
		this.portaDestino = portaDestino;
		IpDestino = ipDestino;
		this.codec = codec;
		this.codecsOfertados = codecsOfertados;
	}

	public Codec getCodec() {
		return codec;
	}

	public ArrayList<Codec> getCodecsOfertados() {
		return codecsOfertados;
	}

	public InetAddress getIpDestino() {
		return IpDestino;
	}

	public int getPortaDestino() {
		return portaDestino;
	}

	public int getPortaOrigem() {
		return portaOrigem;
	}

	public void setCodec(Codec codec) {
		this.codec = codec;
	}

	public void setCodecsOfertados(ArrayList<Codec> codecsOfertados) {
		this.codecsOfertados = codecsOfertados;
	}

	public void setIpDestino(InetAddress ipDestino) {
		IpDestino = ipDestino;
	}

	public void setPortaDestino(int portaDestino) {
		this.portaDestino = portaDestino;
	}

	public void setPortaOrigem(int portaOrigem) {
		this.portaOrigem = portaOrigem;
	}

}
