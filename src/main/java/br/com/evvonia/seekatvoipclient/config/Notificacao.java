/*
 * Describes how notifications for one category behave: an alarm flag, an ambiente, the category id
 * and an audio setting. It is built either from server JSON or with defaults from a Categoria, and
 * it travels between components as a Parcelable.
 */
package br.com.evvonia.seekatvoipclient.config;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notificacao implements Parcelable {
	public static final String DEF_ALARMA = "alarma";
	public static final String DEF_AMBIENTE = "ambiente";
	public static final String DEF_CATEGORIA = "categoria";
	public static final String DEF_AUDIO = "audio";
	private boolean alarma;
	private int ambiente;
	private int categoria;
	private int audio;

	/**
	 * Only categoria is required. A missing alarma, ambiente or audio falls back to false, -1 or
	 * 1, the same values the Categoria constructor uses.
	 */
	public Notificacao(JSONObject json) throws JSONException {

		this.alarma = json.optBoolean(DEF_ALARMA, false);
		this.ambiente = json.optInt(DEF_AMBIENTE, -1);
		this.categoria = json.getInt(DEF_CATEGORIA);
		this.audio = json.optInt(DEF_AUDIO,1);
	}

	/**
	 * Takes the category's id, so a Categoria with id 7 yields categoria 7 with alarma false,
	 * ambiente -1 and audio 1.
	 */
	public Notificacao(Categoria c) {
		this.alarma = false;
		this.ambiente = -1;
		this.categoria = c.getId();
		this.audio = 1;
	}

	protected Notificacao(Parcel in) {
		// The boolean travels as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
		// back as true. The field order alarma, ambiente, categoria, audio must match in all three
		// parcel methods.
		alarma = in.readByte() != 0;
		ambiente = in.readInt();
		categoria = in.readInt();
		audio = in.readInt();
	}

	public static final Creator<Notificacao> CREATOR = new Creator<Notificacao>() {
		@Override
		public Notificacao createFromParcel(Parcel in) {
			return new Notificacao(in);
		}

		@Override
		public Notificacao[] newArray(int size) {
			return new Notificacao[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public int getAmbiente() {
		return ambiente;
	}

	public int getAudio() {
		return audio;
	}

	public int getCategoria() {
		return categoria;
	}

	public boolean isAlarma() {
		return alarma;
	}

	public void readFromParcel(Parcel p) {
		this.alarma = p.readByte() != 0;
		this.ambiente = p.readInt();
		this.categoria = p.readInt();
		this.audio = p.readInt();
	}

	public void setAlarma(boolean alarma) {
		this.alarma = alarma;
	}

	public void setAmbiente(int ambiente) {
		this.ambiente = ambiente;
	}

	public void setAudio(int audio) {
		this.audio = audio;
	}

	public void setCategoria(int categoria) {
		this.categoria = categoria;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (alarma ? 1 : 0));
		dest.writeInt(ambiente);
		dest.writeInt(categoria);
		dest.writeInt(audio);
	}
}
