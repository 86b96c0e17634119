/*
 * Holds one door event as returned by /api/portas/eventos, with description, label, user, group
 * and timestamp, and passes it between Android components as a Parcelable.
 * ControleDeAcessoImpl.getEventosPorta fills the timestamp from the event's data field.
 */
package br.com.evvonia.seekatvoipclient.controledeacesso;

import android.os.Parcel;
import android.os.Parcelable;

public class EventoPorta implements Parcelable {
	long timestamp;
	String descricao;
	String usuario;
	String label;
	int grupo;

	public EventoPorta(String descricao, String label, long timestamp, int grupo, String usuario) {
		this.descricao = descricao;
		this.timestamp = timestamp;
		this.label = label;
		this.grupo = grupo;
		this.usuario = usuario;
	}

	/**
	 * Parcel order is descricao, label, usuario, timestamp, grupo. It matches writeToParcel but
	 * not the constructor's parameter order, so both parcel methods must change together.
	 */
	protected EventoPorta(Parcel in) {
		descricao = in.readString();
		label = in.readString();
		usuario = in.readString();
		timestamp = in.readLong();
		grupo = in.readInt();
	}

	public static final Creator<EventoPorta> CREATOR = new Creator<EventoPorta>() {
		@Override
		public EventoPorta createFromParcel(Parcel in) {
			return new EventoPorta(in);
		}

		@Override
		public EventoPorta[] newArray(int size) {
			return new EventoPorta[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDescricao() {
		return descricao;
	}

	public int getGrupo() {
		return grupo;
	}

	public String getLabel() {
		return label;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(descricao);
		dest.writeString(label);
		dest.writeString(usuario);
		dest.writeLong(timestamp);
		dest.writeInt(grupo);
	}

}
