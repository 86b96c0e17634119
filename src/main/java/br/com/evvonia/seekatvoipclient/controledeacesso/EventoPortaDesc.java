/*
 * Builds one access-control door event, either from a JSON object or as a placeholder, and carries
 * it between Android components through a Parcel. The JSON constructor fills most fields and turns
 * the nested media list into Midia objects through toMidiaArray. The boolean constructor makes a
 * row that holds only a loading message. writeToParcel and the Parcel constructor must keep the
 * same field order, and the nested Midia class pairs its two ints the same way.
 */
package br.com.evvonia.seekatvoipclient.controledeacesso;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoPortaDesc implements Parcelable {

    private static final String DEF_USUARIO_ICOM = "usuario-icom";
    private static final String DEF_DATA = "data";
    private static final String DEF_MIDIAS = "midias";
    private static final String DEF_GRUPO = "grupo";
    private static final String DEF_DESCRICAO = "descricao";
    private static final String DEF_ID = "id";
    private static final String DEF_COD_EVENTO = "codigo-evento";
    private static final String DEF_OBSERVACAO = "observacao";
    private static final String DEF_LABEL = "label";
    private static final String DEF_USUARIO_ID = "usuario-id";

    private static final String DEF_PIN = "pin";
    private static final String DEF_CARTAO = "cartao";
    private static final String DEF_PORTA = "id-porta";
    private static final String DEF_USUARIO_CTL = "usuario-ctl";
    private static final String DEF_ICONE = "icone";

    /**
     * Set only by the boolean constructor or from a parcel; the JSON constructor leaves it false.
     */
    protected boolean loadingEvent = false;
    protected String usuarioIcom;
    protected long data;
    protected Midia midias[];
    /**
     * conta and login are not read from JSON, so they stay null unless a parcel fills them.
     */
    protected String conta;
    protected int grupo;
    protected String login;
    protected String descricaoEvento;
    protected long id;
    protected int codEvento;
    protected String observacao;
    protected String labelEvento;
    protected String usuarioId;

    protected String pin;
    protected String cartao;
    protected long idPorta;
    protected String usuarioCTL;
    protected int icone;

    /**
     * The keys data, descricao, id and codigo-evento are required: getLong, getString and getInt
     * throw JSONException when one is missing or cannot be converted. The other keys use opt*, so
     * a missing text becomes the empty string and a missing number becomes 0, while a missing
     * midias array leaves midias null.
     */
    public EventoPortaDesc(JSONObject json) throws JSONException {
        usuarioIcom = json.optString(DEF_USUARIO_ICOM);
        data = json.getLong(DEF_DATA);
        midias = toMidiaArray(json.optJSONArray(DEF_MIDIAS));
        grupo = json.optInt(DEF_GRUPO);
        descricaoEvento = json.getString(DEF_DESCRICAO);
        id = json.getLong(DEF_ID);
        codEvento = json.getInt(DEF_COD_EVENTO);
        observacao = json.optString(DEF_OBSERVACAO);
        labelEvento = json.optString(DEF_LABEL);
        usuarioId = json.optString(DEF_USUARIO_ID);

        pin = json.optString(DEF_PIN);
        cartao = json.optString(DEF_CARTAO);
        idPorta = json.optLong(DEF_PORTA);
        usuarioCTL = json.optString(DEF_USUARIO_CTL);
        icone = json.optInt(DEF_ICONE);
    }

    /**
     * Builds a list placeholder: with true it gets only a fixed loading description, and with
     * false every field keeps its default.
     */
    public EventoPortaDesc(boolean loadingEvent) {
        this.loadingEvent = loadingEvent;

        if (loadingEvent) {
            this.descricaoEvento = "Carregando eventos antigos...";
        }
    }

    /**
     * Returns null when the array is absent, and also when any element fails. For example, an
     * entry that is not a JSON object makes the cast throw, and the catch drops the whole array
     * rather than returning part of it. Each Midia takes id and tipo through optInt, so a missing
     * key gives 0: [{"id":7}] yields one Midia with id 7 and tipo 0.
     */
    private Midia[] toMidiaArray(JSONArray json) {
        if (json == null) {
            return null;
        }
        try {
            int size = json.length();
            Midia[] array = new Midia[size];
            for (int i = 0; i < size; i++) {
                array[i] = new Midia(
                        ((JSONObject)json.get(i)).optInt("id"),
                        ((JSONObject)json.get(i)).optInt("tipo"));
            }
            return array;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private String[] toStringArray(JSONArray json) {
        if (json == null) {
            return null;
        }
        int size = json.length();
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = json.optString(i);
        }
        return array;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCartao() {
        return cartao;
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

    public int getIcone() {
        return icone;
    }

    public long getId() {
        return id;
    }

    public long getIdPorta() {
        return idPorta;
    }

    public String getLabelEvento() {
        return labelEvento;
    }

    public String getLogin() {
        return login;
    }

    public Midia[] getMidias() {
        return midias;
    }

    public String getObservacao() {
        return observacao;
    }

    public String getPin() {
        return pin;
    }

    public String getUsuarioCTL() {
        return usuarioCTL;
    }

    public String getUsuarioIcom() {
        return usuarioIcom;
    }

    public String getUsuarioId() {
        return usuarioId;
    }

    public boolean isLoadingEvent() {
        return loadingEvent;
    }


    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back one by one.
     * Adding, removing or reordering a field here needs the same change there, or every later
     * value is read into the wrong field. The boolean travels as a byte of 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.loadingEvent ? (byte) 1 : (byte) 0);
        dest.writeString(this.usuarioIcom);
        dest.writeLong(this.data);
        // A null midias array survives the round trip, because createTypedArray on the reading
        // side gives back null for it.
        dest.writeTypedArray(this.midias, flags);
        dest.writeString(this.conta);
        dest.writeInt(this.grupo);
        dest.writeString(this.login);
        dest.writeString(this.descricaoEvento);
        dest.writeLong(this.id);
        dest.writeInt(this.codEvento);
        dest.writeString(this.observacao);
        dest.writeString(this.labelEvento);
        dest.writeString(this.usuarioId);

        dest.writeString(this.pin);
        dest.writeString(this.cartao);
        dest.writeLong(this.idPorta);
        dest.writeString(this.usuarioCTL);
        dest.writeInt(this.icone);
    }

    /**
     * Mirror of writeToParcel: each read must match the type and position of its write.
     */
    protected EventoPortaDesc(Parcel in) {
        this.loadingEvent = in.readByte() != 0;
        this.usuarioIcom = in.readString();
        this.data = in.readLong();
        this.midias = in.createTypedArray(Midia.CREATOR);
        this.conta = in.readString();
        this.grupo = in.readInt();
        this.login = in.readString();
        this.descricaoEvento = in.readString();
        this.id = in.readLong();
        this.codEvento = in.readInt();
        this.observacao = in.readString();
        this.labelEvento = in.readString();
        this.usuarioId = in.readString();

        this.pin = in.readString();
        this.cartao = in.readString();
        this.idPorta = in.readLong();
        this.usuarioCTL = in.readString();
        this.icone = in.readInt();
    }

    /**
     * Used by Android to rebuild single events and arrays of events from a Parcel.
     */
    public static final Parcelable.Creator<EventoPortaDesc> CREATOR = new Parcelable.Creator<EventoPortaDesc>() {
        @Override
        public EventoPortaDesc createFromParcel(Parcel source) {
            return new EventoPortaDesc(source);
        }

        @Override
        public EventoPortaDesc[] newArray(int size) {
            return new EventoPortaDesc[size];
        }
    };

    /**
     * One media reference of an event, holding the id and tipo read from the JSON entry; it is
     * parcelled as two ints, id before tipo.
     */
    public static class Midia implements Parcelable {
        public int id;
        public int tipo;
        public Midia(int id, int tipo) {
            this.id = id;
            this.tipo = tipo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.tipo);
        }

        /**
         * Reads id and then tipo, matching writeToParcel.
         */
        protected Midia(Parcel in) {
            this.id = in.readInt();
            this.tipo = in.readInt();
        }

        public static final Creator<Midia> CREATOR = new Creator<Midia>() {
            @Override
            public Midia createFromParcel(Parcel source) {
                return new Midia(source);
            }

            @Override
            public Midia[] newArray(int size) {
                return new Midia[size];
            }
        };
    }
}
