/*
 * Holds a category's tipo, id and descricao, built from a server JSON object and passed between
 * Android components as a Parcelable. The JSON constructor requires tipo and id and defaults
 * descricao to an empty string.
 */
package br.com.evvonia.seekatvoipclient.config;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Categoria implements Parcelable {
	private int tipo;
	private int id;
	private String descricao;
	public static final String DEF_TIPO = "tipo";
	public static final String DEF_ID = "id";
	public static final String DEF_DESCRICAO = "descricao";

	/**
	 * getInt throws JSONException when tipo or id is missing or not numeric, so no partly filled
	 * object is created.
	 */
	public Categoria(JSONObject json) throws JSONException {
		this.tipo = json.getInt(DEF_TIPO);
		this.id = json.getInt(DEF_ID);
		this.descricao = json.optString(DEF_DESCRICAO, "");
	}

	/**
	 * Reads in the order writeToParcel writes: tipo, id, descricao. readFromParcel follows the
	 * same order, so all three must change together.
	 */
	protected Categoria(Parcel in) {
		tipo = in.readInt();
		id = in.readInt();
		descricao = in.readString();
	}

	public static final Creator<Categoria> CREATOR = new Creator<Categoria>() {
		@Override
		public Categoria createFromParcel(Parcel in) {
			return new Categoria(in);
		}

		@Override
		public Categoria[] newArray(int size) {
			return new Categoria[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDescricao() {
		return descricao;
	}

	public int getId() {
		return id;
	}

	public int getTipo() {
		return tipo;
	}

	public void readFromParcel(Parcel p) {
		tipo = p.readInt();
		id = p.readInt();
		descricao = p.readString();
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tipo);
		dest.writeInt(id);
		dest.writeString(descricao);
	}
}
