/*
 * Holds a detailed alarm event: the fields of a plain event plus user, login, partition, zone and
 * PGM labels, free-text notes, an event type, a list of trigger strings and attached media
 * records. It is built from a server JSON object, rebuilt from a Parcel, or made as a placeholder
 * through the boolean constructor, and isLoadingEvent lets callers tell a placeholder from a real
 * event. Two private helpers turn the JSON arrays into plain arrays. The nested Midia class is
 * parcelled as a typed array inside this one, so the Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoAlarmeDesc implements Parcelable {

    private static final String DEF_USUARIO_ICOM = "usuario-icom";
    private static final String DEF_DATA = "data";
    private static final String DEF_MIDIAS = "midias";
    private static final String DEF_PARTICAO = "particao";
    private static final String DEF_CONTA = "conta";
    private static final String DEF_GRUPO = "grupo";
    private static final String DEF_LOGIN = "login";
    private static final String DEF_PARTICAO_LABEL = "particao-label";
    private static final String DEF_DISPAROS = "disparos";
    private static final String DEF_DESCRICAO = "descricao";
    private static final String DEF_USUARIO_LABEL= "usuario-label";
    private static final String DEF_ZONA = "zona";
    private static final String ID_CENTRAL = "central";
    private static final String DEF_ID = "id";
    private static final String DEF_COD_EVENTO = "codigo-evento";
    private static final String DEF_INFORMACOES = "informacoes";
    private static final String DEF_OBSERVACAO = "observacao";
    private static final String DEF_TIPO_EVENTO = "tipo-evento";
    private static final String DEF_LABEL = "label";
    private static final String DEF_ZONA_LABEL = "zona-label";
    private static final String DEF_PGM = "pgm";
    private static final String DEF_PGM_LABEL = "pgm-label";

    // auxiliar
    protected boolean loadingEvent = false;

    protected String usuarioIcom;
    protected long data;
    protected Midia[] midias;
    protected int particao;
    protected String conta;
    protected int grupo;
    protected String login;
    protected String particaoLabel;
    protected String[] disparos;
    protected String descricaoEvento;
    protected String usuarioLabel;
    protected int zona;
    protected String idCentral;
    protected long id;
    protected int codEvento;
    protected String informacoes;
    protected String observacao;
    protected int tipoEvento;
    protected String labelEvento;
    protected String zonaLabel;
    protected int pgm;
    protected String pgmLabel;

    /**
     * Reads back in the exact order writeToParcel writes, starting with the loadingEvent byte.
     * midias and disparos come back as null when they were written as null.
     */
    protected EventoAlarmeDesc(Parcel in) {
        loadingEvent = in.readByte() != 0;
        usuarioIcom = in.readString();
        data = in.readLong();
        midias = in.createTypedArray(Midia.CREATOR);
        particao = in.readInt();
        conta = in.readString();
        grupo = in.readInt();
        login = in.readString();
        particaoLabel = in.readString();
        disparos = in.createStringArray();
        descricaoEvento = in.readString();
        usuarioLabel = in.readString();
        zona = in.readInt();
        idCentral = in.readString();
        id = in.readLong();
        codEvento = in.readInt();
        informacoes = in.readString();
        observacao = in.readString();
        tipoEvento = in.readInt();
        labelEvento = in.readString();
        zonaLabel = in.readString();
        pgm = in.readInt();
        pgmLabel = in.readString();
    }

    /**
     * Only data, descricao, id and codigo-evento are required, and each throws JSONException when
     * missing. Every other key is optional, so an absent int becomes 0 and an absent string
     * becomes an empty string. For midias and disparos, a missing key or a value that is not an
     * array gives null instead of an array.
     */
    public EventoAlarmeDesc(JSONObject obj) throws JSONException {
        usuarioIcom = obj.optString(DEF_USUARIO_ICOM);
        data = obj.getLong(DEF_DATA);
        midias = toMidiaArray(obj.optJSONArray(DEF_MIDIAS));
        particao = obj.optInt(DEF_PARTICAO);
        conta = obj.optString(DEF_CONTA);
        grupo = obj.optInt(DEF_GRUPO);
        login = obj.optString(DEF_LOGIN);
        particaoLabel = obj.optString(DEF_PARTICAO_LABEL);
        disparos = toStringArray(obj.optJSONArray(DEF_DISPAROS));
        descricaoEvento = obj.getString(DEF_DESCRICAO);
        usuarioLabel = obj.optString(DEF_USUARIO_LABEL);
        zona = obj.optInt(DEF_ZONA);
        idCentral= obj.optString(ID_CENTRAL);
        id = obj.getLong(DEF_ID);
        codEvento = obj.getInt(DEF_COD_EVENTO);
        informacoes = obj.optString(DEF_INFORMACOES);
        observacao = obj.optString(DEF_OBSERVACAO);
        tipoEvento = obj.optInt(DEF_TIPO_EVENTO);
        labelEvento = obj.optString(DEF_LABEL);
        zonaLabel = obj.optString(DEF_ZONA_LABEL);
        pgm = obj.optInt(DEF_PGM);
        pgmLabel = obj.optString(DEF_PGM_LABEL);
    }

    /**
     * Builds a placeholder with every other field at its default: null strings and arrays, zero
     * numbers. With true it gets a fixed description text; with false, descricaoEvento stays null.
     */
    public EventoAlarmeDesc(boolean load){
        loadingEvent = load;
        if(loadingEvent) descricaoEvento = "Carregando eventos antigos...";
    }

    /**
     * Returns null for a null input, and also when any element fails, for example one that is not
     * a JSON object, so callers get either a full array or none. A missing id or tipo inside an
     * element becomes 0.
     */
    private Midia[] toMidiaArray(JSONArray jMidias) {
        if(jMidias == null) return null;
        Midia midias[];
        try{
            midias= new Midia[jMidias.length()];
            for(int i = 0; i < midias.length; i++){
                midias[i] = new Midia(
                        ((JSONObject) jMidias.get(i)).optInt("id"),
                        ((JSONObject) jMidias.get(i)).optInt("tipo")
                );
            }
            return midias;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the input order and length. Values that are not strings are turned into their text, so
     * [7, "x"] gives {"7", "x"}.
     */
    private String[] toStringArray(JSONArray jDisparos) {
        if(jDisparos == null) return null;
        int numDisparos = jDisparos.length();
        String[] disparos = new String[numDisparos];
        for(int i=0; i<numDisparos; i++){
            disparos[i] = jDisparos.optString(i);
        }
        return disparos;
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

    public String[] getDisparos() {
        return disparos;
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

    public String getInformacoes() {
        return informacoes;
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

    public int getParticao() {
        return particao;
    }

    public String getParticaoLabel() {
        return particaoLabel;
    }

    public int getPgm() {
        return pgm;
    }

    public String getPgmLabel() {
        return pgmLabel;
    }

    public int getTipoEvento() {
        return tipoEvento;
    }

    public String getUsuarioIcom() {
        return usuarioIcom;
    }

    public String getUsuarioLabel() {
        return usuarioLabel;
    }

    public int getZona() {
        return zona;
    }

    public String getZonaLabel() {
        return zonaLabel;
    }

    public boolean isLoadingEvent() {
        return loadingEvent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (loadingEvent ? 1 : 0));
        dest.writeString(usuarioIcom);
        dest.writeLong(data);
        // writeTypedArray records the length and then writes each Midia through its own
        // writeToParcel. When midias is null it writes a null marker, which createTypedArray turns
        // back into null.
        dest.writeTypedArray(midias, flags);
        dest.writeInt(particao);
        dest.writeString(conta);
        dest.writeInt(grupo);
        dest.writeString(login);
        dest.writeString(particaoLabel);
        dest.writeStringArray(disparos);
        dest.writeString(descricaoEvento);
        dest.writeString(usuarioLabel);
        dest.writeInt(zona);
        dest.writeString(idCentral);
        dest.writeLong(id);
        dest.writeInt(codEvento);
        dest.writeString(informacoes);
        dest.writeString(observacao);
        dest.writeInt(tipoEvento);
        dest.writeString(labelEvento);
        dest.writeString(zonaLabel);
        dest.writeInt(pgm);
        dest.writeString(pgmLabel);
    }

    /**
     * One media item attached to an event, kept as two public ints. Its CREATOR is what the outer
     * Parcel constructor uses to rebuild the midias array.
     */
    public static class Midia implements Parcelable {

        public int id;
        public int tipo;

        public Midia(int id, int tipo) {
            this.id = id;
            this.tipo = tipo;
        }

        /**
         * Reads id then tipo, the same order writeToParcel uses.
         */
        protected Midia(Parcel in) {
            id = in.readInt();
            tipo = in.readInt();
        }

        public static final Creator<Midia> CREATOR = new Creator<Midia>() {
            @Override
            public Midia createFromParcel(Parcel in) {
                return new Midia(in);
            }

            @Override
            public Midia[] newArray(int size) {
                return new Midia[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(tipo);
        }
    }
}
