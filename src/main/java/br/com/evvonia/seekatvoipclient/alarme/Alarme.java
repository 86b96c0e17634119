/*
 * Models one alarm panel as three lists (partitions, zones and PGMs) plus an id, an ambiente
 * number and a detalhado flag. It is built either from a server JSON object or from an Android
 * Parcel. The Parcel constructor reads back the fields that writeToParcel writes, and
 * getEstadoGeral folds the partition states into one summary code. The getters hand out the live
 * lists, so a caller that edits one changes this object.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarme implements Parcelable {

    protected ArrayList<Particao> particoes;
    protected ArrayList<Zona> zonas;
    protected ArrayList<PGM> PGMs;

    protected String id;
    protected int ambiente;
    protected boolean detalhado;

    /**
     * Reads fields in exactly the order writeToParcel writes them: the three lists, then id,
     * ambiente and the detalhado byte. Changing one side without the other misreads every field
     * after the change.
     */
    protected Alarme(Parcel in) {
        particoes = new ArrayList<Particao>();
        in.readList(particoes, Particao.class.getClassLoader());

        zonas = new ArrayList<Zona>();
        in.readList(zonas, Zona.class.getClassLoader());

        PGMs = new ArrayList<PGM>();
        in.readList(PGMs, PGM.class.getClassLoader());

        id = in.readString();

        ambiente = in.readInt();

        detalhado = in.readByte() != 0;
    }

    public static final Creator<Alarme> CREATOR = new Creator<Alarme>() {
        @Override
        public Alarme createFromParcel(Parcel in) {
            return new Alarme(in);
        }

        @Override
        public Alarme[] newArray(int size) {
            return new Alarme[size];
        }
    };

    /**
     * Every key read here is required, so a missing id, ambiente, detalhado or list key makes the
     * getX call throw JSONException. Each list element must be a JSON object holding id and
     * estado, or the cast or the lookup fails.
     */
    public Alarme(JSONObject obj) throws JSONException {

        particoes = new ArrayList<Particao>();
        zonas = new ArrayList<Zona>();
        PGMs = new ArrayList<PGM>();

        this.id = obj.getString("id");
        this.ambiente = obj.getInt("ambiente");
        this.detalhado = obj.getBoolean("detalhado");

        JSONArray ps = obj.getJSONArray("particoes");
        JSONArray zs = obj.getJSONArray("zonas");
        JSONArray pgms = obj.getJSONArray("pgms");

        for (int i = 0; i < ps.length(); i++) {
            JSONObject jp = (JSONObject) ps.get(i);
            Particao p = new Particao(jp.getInt("id"), jp.getString("estado"));
            particoes.add(p);
        }
        for (int i = 0; i < zs.length(); i++) {
            JSONObject jz = (JSONObject) zs.get(i);
            Zona z = new Zona(jz.getInt("id"), jz.getString("estado"));
            zonas.add(z);
        }
        for (int i = 0; i < pgms.length(); i++) {
            JSONObject jp = (JSONObject) pgms.get(i);
            PGM p = new PGM(jp.getInt("id"),
                            jp.getString("estado"));
            PGMs.add(p);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAmbiente(){
        return ambiente;
    }

    public int getEstadoGeral(){/* -1 não conhecido  0 desarmado 1 armado 2 parcialmente armado*/

        // Partitions in any state other than ARMADA or DESARMADA count toward neither total.
        // Example: states ARMADA, ARMADA, DESARMADA give armadas 2 and desarmadas 1, so the result
        // is 2. An empty list, or one with only other states, falls through to -1.
        int armadas,desarmadas;
        armadas = desarmadas = 0;
        for(Particao p: particoes){
            if(p.getEstado() == Particao.ESTADO_PARTICAO.ARMADA) armadas++;
            if(p.getEstado() == Particao.ESTADO_PARTICAO.DESARMADA) desarmadas++;
        }
        if(armadas == 0 && desarmadas > 0) return 0;
        if(desarmadas == 0 && armadas > 0) return 1;
        if(armadas > 0 && desarmadas > 0) return 2;

        return -1;
    }

    public String getId(){
        return id;
    }

    public ArrayList<PGM> getPGMs(){
        return PGMs;
    }

    public ArrayList<Particao> getParticoes(){
        return particoes;
    }

    public ArrayList<Zona> getZonas(){
        return zonas;
    }

    public boolean isDetalhado(){
        return detalhado;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(particoes);
        dest.writeList(zonas);
        dest.writeList(PGMs);
        dest.writeString(id);
        dest.writeInt(ambiente);
        // Stored as one byte, 1 for true and 0 for false, which the Parcel constructor turns back
        // into a boolean with its != 0 test.
        dest.writeByte((byte) (detalhado ? 1 : 0));
    }
}
