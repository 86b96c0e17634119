/*
 * Base for the audio and video codecs, with a factory that maps an RTP payload type to a codec
 * instance and a helper that matches local and remote codec lists by name.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import java.util.ArrayList;

public abstract class Codec {

	public static String TAG = "Codec";

	public static String nome;
	
	public static int payload;

	/**
	 * The known static payloads are tested first; any other type from 96 to 105 becomes H264, and
	 * everything else returns null.
	 */
	public static Codec criaCodec(int payloadType) {
		Trace.v(TAG, "Cria codec: " + payloadType);

		Codec temp = null;

		if (payloadType == G711A.payload) {
			temp = new G711A();
			Trace.d(TAG, "Criou CodecAudio PCMA");
		} else if (payloadType == G711U.payload) {
			temp = new G711U();
			Trace.d(TAG, "Criou CodecAudio PCMU");
		} else if (payloadType == DTMFPayLoad.payload) {
			temp = new DTMFPayLoad();
			Trace.d(TAG, "Criou CodecAudio 101");
		} else if (payloadType > 95 && payloadType < 106) {
			temp = new H264();
			Trace.d(TAG, "Criou CodecAudio H264");
		}

		return temp;
	}

	/**
	 * Result order follows the local list but holds the remote objects: local PCMU, PCMA against
	 * remote pcma, pcmu gives remote pcmu, then pcma. Each remote codec appears once per local
	 * codec it matches.
	 */
	public static ArrayList<Codec> escolheCodecSDP(
			ArrayList<Codec> codecEscolhidoLocal,
			ArrayList<Codec> codecEscolhidoRemoto) {

		ArrayList<Codec> temp = new ArrayList<Codec>();

		for (Codec cLocal : codecEscolhidoLocal) {
			for (Codec cRemoto : codecEscolhidoRemoto) {
				// Keeps each remote codec whose name matches the local one, ignoring case.
				if (cLocal.getNome().toLowerCase().equals(cRemoto.getNome().toLowerCase())) {
					temp.add(cRemoto);
				}
			}
		}

		return temp;
	}

	/**
	 * Retorna o nome do codec
	 * 
	 * @return
	 */
	public abstract String getNome();

	/**
	 * Retorna o payload RTP do codec.
	 * 
	 * @return
	 */
	public abstract int getPayload();

}
