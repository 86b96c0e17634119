/*
 * Holds one environment's name, description and numeric id, and lets Android pass it between
 * components as a Parcelable. writeToParcel flattens the fields, and CREATOR rebuilds an instance
 * through the Parcel constructor.
 */
package br.com.evvonia.seekatvoipclient.ambiente;

import android.os.Parcel;
import android.os.Parcelable;

public class Ambiente implements Parcelable {
    public String TAG = "Ambiente";

    protected String nome;
    protected String descricao;
    protected long id;

    public Ambiente(String nome, String descricao,long id) {
        this.nome = nome;
        this.descricao = descricao;
        this.id = id;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: TAG, nome, descricao, then
     * id. Changing the order on one side alone shifts every later value.
     */
    protected Ambiente(Parcel in) {
        TAG = in.readString();
        nome = in.readString();

        descricao = in.readString();
        id= in.readLong();
    }

    public static final Creator<Ambiente> CREATOR = new Creator<Ambiente>() {
        @Override
        public Ambiente createFromParcel(Parcel in) {
            return new Ambiente(in);
        }

        @Override
        public Ambiente[] newArray(int size) {
            return new Ambiente[size];
        }
    };

    public String getDescricao() {
        return descricao;
    }

    public long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TAG);
        dest.writeString(nome);

        dest.writeString(descricao);
        dest.writeLong(id);
    }

}
