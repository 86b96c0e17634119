package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import java.util.ArrayList;

public abstract class Codec {

	public static String TAG = "Codec";

	public static String nome;
	
	public static int payload;

	/**
	 * Maps an RTP payload type to a codec; any value from 96 through 105 not matched earlier is
	 * treated as H.264, and unknown values return null.
	 */
	public static Codec criaCodec(int payload2) {
		Trace.v(TAG, "Cria codec: " + payload2);

		Codec temp = null;

		if (payload2 == G711A.payload) {
			temp = new G711A();
			Trace.d(TAG, "Criou CodecAudio PCMA");
		} else if (payload2 == G711U.payload) {
			temp = new G711U();
			Trace.d(TAG, "Criou CodecAudio PCMU");
		} else if (payload2 == DTMFPayLoad.payload) {
			temp = new DTMFPayLoad();
			Trace.d(TAG, "Criou CodecAudio 101");
		} else if (payload2 > 95 && payload2 < 106) {
			temp = new H264();
			Trace.d(TAG, "Criou CodecAudio H264");
		}

		return temp;
	}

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
