/*
 * Holds one alarm event: account, partition, zone, timestamp, event code, description, label,
 * group, panel id and event id. It is filled from a server JSON object or rebuilt from a Parcel.
 * The DEF_ and ID_CENTRAL constants are the JSON keys the JSON constructor reads, and the two
 * Parcel methods must keep the same field order. Apart from setId, fields are set only by the
 * constructors.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EventoAlarme implements Parcelable {

    /**
     * Public, so any class can use the same key strings when building or reading this JSON.
     */
    public static final String DEF_CONTA = "conta";
    public static final String DEF_PARTICAO = "particao";
    public static final String DEF_ZONA = "zona";
    public static final String DEF_DATA = "data";
    public static final String DEF_COD_EVENTO = "codigo-evento";

    public static final String DEF_DESCRICAO = "descricao";
    public static final String DEF_LABEL = "label";
    public static final String DEF_GRUPO = "grupo";
    public static final String ID_CENTRAL = "central";
    public static final String DEF_ID = "id";

    protected String conta;
    protected int particao;
    protected int zona;
    protected long data;
    protected int codEvento;
    protected String descricaoEvento;
    protected String labelEvento;
    protected int grupo;
    protected String idCentral;
    /**
     * A long rather than an int, read with getLong from JSON and written with writeLong to the
     * Parcel. setId is the only way to change it after construction.
     */
    protected long id;

    /**
     * The read order must mirror writeToParcel.
     */
    protected EventoAlarme(Parcel in) {
        conta = in.readString();
        particao = in.readInt();
        zona = in.readInt();
        data = in.readLong();
        codEvento = in.readInt();
        idCentral = in.readString();
        descricaoEvento = in.readString();
        labelEvento= in.readString();
        grupo = in.readInt();
        id = in.readLong();
    }

    public static final Creator<EventoAlarme> CREATOR = new Creator<EventoAlarme>() {
        @Override
        public EventoAlarme createFromParcel(Parcel in) {
            return new EventoAlarme(in);
        }

        @Override
        public EventoAlarme[] newArray(int size) {
            return new EventoAlarme[size];
        }
    };

    /**
     * Every key except label is required, and getString, getInt or getLong throw JSONException
     * when one is missing. optString instead leaves labelEvento as an empty string when label is
     * absent. data and id are read as longs, so values beyond the int range fit.
     */
    public EventoAlarme(JSONObject obj) throws JSONException {
        conta = obj.getString(DEF_CONTA);
        descricaoEvento = obj.getString(DEF_DESCRICAO);
        labelEvento = obj.optString(DEF_LABEL);
        particao = obj.getInt(DEF_PARTICAO);
        zona = obj.getInt(DEF_ZONA);
        codEvento = obj.getInt(DEF_COD_EVENTO);
        grupo= obj.getInt(DEF_GRUPO);

        idCentral = obj.getString(ID_CENTRAL);
        data = obj.getLong(DEF_DATA);
        id = obj.getLong(DEF_ID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCodEvento() {
        return codEvento;
    }

    public String getConta() {
        return conta;
    }

    public long getData() {
        return data;
    }

    public String getDescricaoEvento() {
        return descricaoEvento;
    }

    public int getGrupo() {
        return grupo;
    }

    public long getId() {
        return id;
    }

    public String getIdCentral() {
        return idCentral;
    }

    public String getLabelEvento() {
        return labelEvento;
    }

    public int getParticao() {
        return particao;
    }

    public int getZona() {
        return zona;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The order here (conta, particao, zona, data, codEvento, idCentral, descricao, label, grupo,
     * id) is the contract with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conta);
        dest.writeInt(particao);
        dest.writeInt(zona);
        dest.writeLong(data);
        dest.writeInt(codEvento);
        dest.writeString(idCentral);
        dest.writeString(descricaoEvento);
        dest.writeString(labelEvento);
        dest.writeInt(grupo);
        dest.writeLong(id);
    }
}
