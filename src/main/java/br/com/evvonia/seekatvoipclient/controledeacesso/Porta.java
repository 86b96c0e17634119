/*
 * Describes a door and sends it through a Parcel. It holds a name, an id, closed and locked flags,
 * an environment id, an optional camera id and the last contact time. isOnline compares the last
 * contact time with the current clock to decide whether the door still counts as reachable.
 */
package br.com.evvonia.seekatvoipclient.controledeacesso;

import android.os.Parcel;
import android.os.Parcelable;

public class Porta implements Parcelable {

    public static final Creator<Porta> CREATOR = new Creator<Porta>() {
        @Override
        public Porta createFromParcel(Parcel in) {
            return new Porta(in);
        }

        @Override
        public Porta[] newArray(int size) {
            return new Porta[size];
        }
    };

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    protected long VALIDADE_CONTATO = 5 * 60 * 1000;

    protected String nome;
    protected long id;
    protected boolean fechada;
    protected long ultimoContato;
    protected boolean trancada;
    protected long ambiente;
    /**
     * Boxed so that a door may have no camera; null is a valid value.
     */
    protected Long camera;

    public Porta(String nome, long id, boolean fechada, long ultimoContato, boolean trancada, long ambiente, Long camera) {
        this.nome = nome;
        this.id = id;
        this.fechada = fechada;
        this.ultimoContato = ultimoContato;
        this.trancada = trancada;
        this.ambiente = ambiente;
        this.camera = camera;
    }

    /**
     * Reads in the order writeToParcel wrote.
     */
    protected Porta(Parcel in) {
        nome = in.readString();
        id = in.readLong();
        fechada = in.readByte() != 0;
        trancada = in.readByte() != 0;
        ambiente = in.readLong();
        camera = (Long) in.readValue(Long.class.getClassLoader());
        ultimoContato = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ultimoContato is written last, after camera, rather than in field order; the Parcel
     * constructor reads in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nome);
        dest.writeLong(id);
        dest.writeByte((byte) (fechada?1:0));
        dest.writeByte((byte) (trancada?1:0));
        dest.writeLong(ambiente);
        // writeValue keeps a null camera as null.
        dest.writeValue(camera);
        dest.writeLong(ultimoContato);
    }

    public long getAmbiente() {
        return ambiente;
    }

    public Long getCamera() {
        return camera;
    }

    public long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public boolean isFechada() {
        return fechada;
    }

    /**
     * The door counts as online while the clock is before the last contact plus VALIDADE_CONTATO.
     * With ultimoContato at 1000000 it reads online until the clock reaches 1300000, and offline
     * from then on.
     */
    public boolean isOnline() {
        return (System.currentTimeMillis() < (VALIDADE_CONTATO + ultimoContato));
    }

    public boolean isTrancada() {
        return trancada;
    }
}
