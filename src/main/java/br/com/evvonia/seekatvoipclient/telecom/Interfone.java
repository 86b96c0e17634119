/*
 * Holds one Interfone's settings (video mode, RTSP camera number, access mode, port, character
 * codes, associated account and number) and carries them between Android components through
 * Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes them, and
 * enums travel as ordinals, with -1 standing for null. The online flag is derived once, at
 * construction, from a registration time in epoch seconds.
 */
package br.com.evvonia.seekatvoipclient.telecom;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

public class Interfone implements Parcelable {
    public enum TIPO_VIDEO  {
        VIDEO_CHAMADA(1),
        VIDEO_RTSP(2),
        NENHUM(3);

        /**
         * valor is not what gets parceled; writeToParcel sends ordinal(), so VIDEO_RTSP travels as
         * 1, not its valor 2.
         */
        int valor;
        TIPO_VIDEO(int valor)  {
            this.valor = valor;
        }

    }

    public enum TIPO_ACESSO {
        CIFRA(1),
        CONTROLE_DE_ACESSO(2);

        int valor;
        TIPO_ACESSO(int valor)  {
            this.valor = valor;
        }

    }

    /**
     * Android finds CREATOR by this name to rebuild instances, and createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Creator<Interfone> CREATOR = new Creator<Interfone>() {
        @Override
        public Interfone createFromParcel(Parcel in) {
            return new Interfone(in);
        }

        @Override
        public Interfone[] newArray(int size) {
            return new Interfone[size];
        }
    };
    protected String nome;
    protected TIPO_VIDEO tipoVideo;
    protected int cameraRTSP;
    protected TIPO_ACESSO tipoAcesso;
    protected int porta;
    protected char[] cifras;
    protected String contaAssociada;
    protected String numeroInterfone;
    protected boolean onLine;
    /**
     * regsegundos is not written to the parcel, so instances rebuilt through CREATOR keep it null.
     */
    protected Long regsegundos;

    protected int id;

    protected long ambiente;

    protected Interfone(Parcel in) {
        int tmpTipoVideo = in.readInt();
        // -1 decodes back to null; any other value must be a valid ordinal, or values()[...]
        // throws ArrayIndexOutOfBoundsException.
        tipoVideo = tmpTipoVideo == -1 ? null : TIPO_VIDEO.values()[tmpTipoVideo];
        cameraRTSP = in.readInt();
        int tmpTipoAcesso = in.readInt();
        tipoAcesso = tmpTipoAcesso == -1 ? null : TIPO_ACESSO.values()[tmpTipoAcesso];
        porta = in.readInt();
        cifras = in.createCharArray();
        contaAssociada = in.readString();
        numeroInterfone = in.readString();
        // The sender's onLine is taken as is; it is not recomputed against the current time.
        onLine = in.readByte() != 0;
        nome = in.readString();
        id =  in.readInt();
        ambiente = in.readLong();
    }

    public Interfone(String nome, TIPO_VIDEO tipoVideo, int cameraRTSP, TIPO_ACESSO tipoAcesso, int porta, char[] cifras, String contaAssociada, String numeroInterfone, long regsegundos, int id, long ambiente) {
        this.nome = nome;
        this.tipoVideo = tipoVideo;
        this.cameraRTSP = cameraRTSP;
        this.tipoAcesso = tipoAcesso;
        this.porta = porta;
        this.cifras = cifras;
        this.contaAssociada = contaAssociada;
        this.numeroInterfone = numeroInterfone;
        Trace.d("REGISTRO", regsegundos+"");
        Trace.d("REGISTRO", (System.currentTimeMillis()/1000)+"");

        // Online means the registration time is still in the future: with now at 5000 s, 5060
        // gives true, while 4999 or 0 gives false.
        this.onLine = (regsegundos > 0 && regsegundos > (System.currentTimeMillis()/1000));
        this.regsegundos =  regsegundos;
        this.id = id;
        this.ambiente = ambiente;
    }

    public Interfone(Conta conta) {

    }


    public long getAmbiente() {
        return ambiente;
    }

    public String getContaAssociada() {
        return contaAssociada;
    }

    public int getPorta() {
        return porta;
    }

    /**
     * Returns the stored array itself, so a caller that edits it changes this instance's codes.
     */
    public char[] getCifras() {
        return cifras;
    }

    public int getCameraRTSP() {
        return cameraRTSP;
    }

    public TIPO_VIDEO getTipoVideo() {
        return tipoVideo;
    }

    public TIPO_ACESSO getTipoAcesso() {
        return tipoAcesso;
    }

    public int getId() {
        return id;
    }

    public String getNumeroInterfone() {
        return numeroInterfone;
    }

    public String getNome() {
        return nome;
    }

    // Always reported as online, regardless of the stored onLine state
    public boolean isOnLine() {
        return true;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    /**
     * Neither setter updates the other field: setRegistro leaves onLine unchanged, and setOnLine
     * leaves regsegundos unchanged.
     */
    public void setRegistro(long regsegundos) {
        this.regsegundos = regsegundos;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor, so a new field
        // goes at the same position in both.
        dest.writeInt(this.tipoVideo == null ? -1 : this.tipoVideo.ordinal());
        dest.writeInt(cameraRTSP);
        dest.writeInt(this.tipoAcesso == null ? -1 : this.tipoAcesso.ordinal());
        dest.writeInt(porta);
        dest.writeCharArray(cifras);
        dest.writeString(contaAssociada);
        dest.writeString(numeroInterfone);
        dest.writeByte((byte) (this.onLine ? 1 : 0));
        dest.writeString(this.nome);
        dest.writeInt(id);
        dest.writeLong(ambiente);
    }
}
