/*
 * Holds one camera's configuration, with two pairs of snapshot URL and stream Uri, and fetches a
 * still image over HTTP, answering a 401 challenge with Digest or, failing that, Basic
 * credentials. atualizaSnapShot sends a probe request from a MatadorPOG thread, waits a bounded
 * time, then finishes on the calling thread. atualizaSnapShot2 instead races both URLs in Captura
 * threads and keeps the first decoded image. Both block the caller while polling and set online,
 * the success timestamp and operandoURLSecundaria, which the stream getters read. Parcelling
 * carries the configuration and flags but not the bitmap or connection.
 */
package br.com.evvonia.seekatvoipclient.rtsp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import br.com.evvonia.seekatvoipclient.Trace;

import com.albroco.barebonesdigest.DigestAuthentication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraRTSP implements Parcelable {

    /**
     * Android rebuilds a camera from a Parcel through this creator, which delegates to the Parcel
     * constructor.
     */
    public static final Creator<CameraRTSP> CREATOR = new Creator<CameraRTSP>() {
        @Override
        public CameraRTSP createFromParcel(Parcel in) {
            return new CameraRTSP(in);
        }

        @Override
        public CameraRTSP[] newArray(int size) {
            return new CameraRTSP[size];
        }
    };

    /**
     * Shared with the MatadorPOG thread started by atualizaSnapShot: the helper fills it, and the
     * caller reads it only after the helper has finished.
     */
    protected HttpURLConnection connection;
    /**
     * True when the last successful snapshot came from the second URL; getUrlStream and
     * getUrlStreamAlternativa choose the stream Uri from it.
     */
    protected boolean operandoURLSecundaria;
    /**
     * Set from System.currentTimeMillis() on each decoded snapshot; it is not parcelled, so it is
     * 0 after unparceling.
     */
    protected long ultimaCapturaSnapshotComSucesso = 0;
    protected int id;
    protected Uri urlStream1;
    protected Uri urlStream2;
    protected String nome;
    protected Bitmap snapshot;
    protected boolean autentica;
    protected String username;
    protected String password;
    /**
     * The public constructor appends "-" and the name; it is parcelled already suffixed, so the
     * Parcel constructor restores it without appending again.
     */
    protected String TAG = "CAMERA_RTSP";
    protected long ambiente;
    protected URL urlSnapshot1;
    protected URL urlSnapshot2;
    protected boolean online;
    public AtomicBoolean carregandoSnap = new AtomicBoolean(false);

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field. snapshot, connection and the timestamp are not carried.
     */
    protected CameraRTSP(Parcel in) {
        TAG = in.readString();
        urlSnapshot1 = (URL)in.readSerializable();
        urlSnapshot2 = (URL)in.readSerializable();
        urlStream1 = in.readParcelable(Uri.class.getClassLoader());
        urlStream2 = in.readParcelable(Uri.class.getClassLoader());
        operandoURLSecundaria = in.readByte() != 0;
        online = in.readByte() != 0;
        nome = in.readString();
        ambiente = in.readLong();
        id = in.readInt();
        autentica = in.readByte() != 0;
        username = in.readString();
        password = in.readString();
    }

    public CameraRTSP(int idCamera, URL urlSnapshot1, Uri urlStream1, URL urlSnapshot2, Uri urlStream2, String nome, boolean autentica,String username,String password,long idAmb) {
        // Logged before the name is appended to TAG, so this line uses the bare tag.
        Trace.d(TAG,"Inicia Camera "+nome);
        id = idCamera;
        this.urlSnapshot1 = urlSnapshot1;
        this.urlStream1   = urlStream1;
        this.urlSnapshot2 = urlSnapshot2;
        this.urlStream2   = urlStream2;
        this.nome = nome;
        this.autentica = autentica;
        this.username = username;
        this.password = password;
        operandoURLSecundaria = false;
        ambiente = idAmb;
        TAG += "-"+this.nome;
    }




    /**
     * Returns the bitmap, or null with online false when the probe times out, has no connection or
     * the body won't decode. IOExceptions from the status and body reads here propagate to the
     * caller.
     */
    public Bitmap atualizaSnapShot(boolean secundaria) throws IOException {
        Trace.d(TAG, "Busca SnapShot Camera " + nome);
        snapshot = null;

        // The fetch is skipped when there is no first snapshot URL, even when secundaria asks for
        // the second.
        if (urlSnapshot1 != null) {
            URL u = urlSnapshot1;
            if(secundaria){
                u = urlSnapshot2;
            }

            // Cleared so a connection left by an earlier call isn't mistaken for this probe's
            // result.
            connection = null;
            Thread t = new Thread(new MatadorPOG(u));
            t.start();
            // Eight checks 500 ms apart give the probe about 4 s, a little over its 3 s connect
            // timeout.
            int conta = 8;
            while(t.isAlive() && conta > 0){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Trace.e(TAG,"Erro",e);
                    // Seta o contador para -1 para matar o loop
                    conta = -1;
                }
                conta--;
            }
            // Still running after the wait: the probe is interrupted and the method falls through
            // to return null.
            if(t.isAlive()){
                Trace.d("Interface", "Matada");
                t.interrupt();
            } else {
                // openConnection failed in the probe, so there is nothing to inspect.
                if (connection == null) {
                    Trace.d("Interface", "connection saiu null");
                } else {
                    String login = "Basic";
                    // The probe (MatadorPOG) set the User-agent before connecting.
                    if (connection.getResponseCode() == 401) {
                        // The challenge is answered with the stored credentials even when
                        // autentica is false; the mismatch is only logged.
                        if(!autentica){
                            Trace.e(TAG,"Conexão com câmera requer autenticação. No entanto, a câmera está configurada sem autenticação no Segplace.");
                        }
                        Trace.d(TAG, "Adiciona autenticacao usuer:" + username);
                        // Reads the challenge from the 401 response; canRespond below tells
                        // whether the library can answer it.
                        DigestAuthentication autenticador = DigestAuthentication.fromResponse(connection);
                        autenticador.username(username);
                        autenticador.password(password);
                        // A fresh connection is needed because the probed one already holds the
                        // 401 response.
                        connection = (HttpURLConnection) u.openConnection();
                        if (autenticador.canRespond()) {
                            Trace.e(TAG, "Usa Digest");
                            connection.setRequestProperty("Authorization", autenticador.getAuthorizationForRequest("GET", connection.getURL().getPath()));
                        } else {
                            // Basic fallback: "user:password" is Base64-encoded, e.g. user "a" and
                            // password "b" give "a:b", encoded "YTpi", header "Basic YTpi".
                            // NO_WRAP keeps the value on one header line.
                            String useLogin = username + ":" + password;
                            connection = (HttpURLConnection) u.openConnection();
                            String autorizacao = login + " " + new String(Base64.encodeToString(useLogin.getBytes(), Base64.NO_WRAP));
                            connection.setRequestProperty("Authorization", autorizacao);
                            connection.connect();
                        }
                        Trace.v(TAG, "abriu conexão com autenticação");
                    } else {
                        Trace.e(TAG, "URL não precisa de ");
                    }
                    Trace.v(TAG, "Baixa Imagem");
                    // getInputStream sends the request if it wasn't sent yet; decodeStream returns
                    // null when the body isn't a decodable image.
                    snapshot = BitmapFactory.decodeStream(connection.getInputStream());
                    Trace.v(TAG, "Download concluído");
                    if (snapshot != null) {
                        online = true;
                        ultimaCapturaSnapshotComSucesso = System.currentTimeMillis();
                        Trace.d(TAG, "Conseguiu obter snapshot " + snapshot.getHeight() + " x " + snapshot.getWidth());
                        // Records which URL answered so getUrlStream returns the matching stream.
                        if(secundaria){
                            operandoURLSecundaria = true;
                        } else {
                            operandoURLSecundaria = false;
                        }
                        return snapshot;
                    } else {
                        Trace.e(TAG, "Não conseguiu obter snapshot");
                    }
                }
            }
        }
        online = false;
        return null;
    }

    /**
     * Polls every 500 ms for up to 10 s, about 20 checks, and returns the first image either
     * capture decodes. Unlike atualizaSnapShot it throws nothing, since capture errors are caught
     * inside the threads.
     */
    public Bitmap atualizaSnapShot2() {
        Trace.d(TAG, "Busca SnapShot Camera nas duas URL " + nome);
        snapshot = null;
        Captura A = null;
        Thread threadA = null;
        if (urlSnapshot1 != null) {
            A = new Captura(urlSnapshot1);
            threadA = new Thread(A);
            threadA.start();
        }
        Captura B = null;
        Thread threadB = null;
        if (urlSnapshot2 != null) {
            B = new Captura(urlSnapshot2);
            threadB = new Thread(B);
            threadB.start();
        }
        boolean primeira = false;
        long tempo = System.currentTimeMillis();
        while (tempo + 10000 > System.currentTimeMillis()){
            Trace.d(TAG, "Verifica se já tem snapshot " + nome);
            // The first URL is tested first on each poll, so when both images are ready the first
            // URL wins.
            if(threadA != null && A.getSnapShot() != null){
                primeira = true;
                Trace.d(TAG, "Achou snapshot da url1 " + nome);
                snapshot = A.getSnapShot();
                threadA.interrupt();
                // The references are cleared only when both threads exist; otherwise the single
                // thread is interrupted once more after the loop.
                if(threadB != null){
                    threadB.interrupt();
                    threadB = null;
                    threadA = null;
                }

                break;
            } else if(threadB != null && B.getSnapShot() != null){
                primeira = false;
                Trace.d(TAG, "Achou snapshot da url2 " + nome);
                snapshot = B.getSnapShot();
                threadB.interrupt();
                if(threadA!=null){
                    threadA.interrupt();
                    threadA = null;
                    threadB = null;
                }

                break;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Trace.e(TAG,"Erro",e);
                }
            }
        }
        Trace.d(TAG, "Saiu do while" + nome);
        if (threadB != null) {
            threadB.interrupt();
        }
        if (threadA != null) {
            threadA.interrupt();
        }
        if (snapshot != null) {
            online = true;
            ultimaCapturaSnapshotComSucesso = System.currentTimeMillis();
            Trace.d(TAG, "Conseguiu obter snapshot " + snapshot.getHeight() + " x " + snapshot.getWidth());
            // primeira is true only when the first URL's capture won, so operandoURLSecundaria
            // becomes its inverse.
            if(primeira){
                operandoURLSecundaria = false;
            } else {
                operandoURLSecundaria = true;
            }
            return snapshot;
        } else {
            Trace.e(TAG, "Não conseguiu obter snapshot");
        }
        online = false;
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TAG);
        dest.writeSerializable(urlSnapshot1);
        dest.writeSerializable(urlSnapshot2);
        dest.writeParcelable(urlStream1, flags);
        dest.writeParcelable(urlStream2, flags);
        dest.writeByte((byte) (operandoURLSecundaria ? 1 : 0));
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(nome);
        dest.writeLong(ambiente);
        dest.writeInt(id);
        dest.writeByte((byte) (autentica ? 1 : 0));
        dest.writeString(username);
        dest.writeString(password);
    }


    /**
     * Fetches and decodes one URL for atualizaSnapShot2 with 8 s timeouts and the same 401
     * handling as atualizaSnapShot. Its own connection and snapshot fields shadow the camera's, so
     * two captures running together don't overwrite each other or the camera state.
     */
    class Captura implements Runnable {

        HttpURLConnection connection;
        URL UrlTestada;
        Bitmap snapshot;
        Captura(URL u) {
            UrlTestada = u;
        }

        /**
         * Polled from the waiting thread; stays null until run decodes an image, and for good if
         * run fails.
         */
        Bitmap getSnapShot() {
            synchronized (this) {
                return snapshot;
            }
        }

        public void run() {
            try {
                Trace.d(TAG, "Busca URL:" + UrlTestada);
                connection = (HttpURLConnection) UrlTestada.openConnection();
                connection.setRequestProperty("User-agent", "Evvonia Mobile Android");
                Trace.d("Interface", "coonection" + connection);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Sends the request now; the second getResponseCode call below returns the stored
                // code without a new request.
                connection.getResponseCode();
                if (connection == null) {
                    Trace.d("Interface", "connection saiu null");
                } else {
                    String login = "Basic";
                    if (connection.getResponseCode() == 401) {
                        if(!autentica){
                            Trace.e(TAG,"Conexão com câmera requer autenticação. No entanto, a câmera está configurada sem autenticação no Segplace.");
                        }
                        Trace.d(TAG, "Adiciona autenticacao usuer:" + username);
                        DigestAuthentication autenticador = DigestAuthentication.fromResponse(connection);
                        autenticador.username(username);
                        autenticador.password(password);
                        connection = (HttpURLConnection) UrlTestada.openConnection();
                        if (autenticador.canRespond()) {
                            Trace.e(TAG, "Usa Digest");
                            connection.setRequestProperty("Authorization", autenticador.getAuthorizationForRequest("GET", connection.getURL().getPath()));
                        } else {
                            String useLogin = username + ":" + password;
                            connection = (HttpURLConnection) UrlTestada.openConnection();
                            String autorizacao = login + " " + new String(Base64.encodeToString(useLogin.getBytes(), Base64.NO_WRAP));
                            connection.setRequestProperty("Authorization", autorizacao);
                            connection.connect();
                        }
                        Trace.v(TAG, "abriu conexão com autenticação");
                    } else {
                        Trace.e(TAG, "URL não precisa de autenticação");
                    }

                    Trace.v(TAG, "Baixa Imagem");
                    snapshot = BitmapFactory.decodeStream(connection.getInputStream());
                    Trace.v(TAG, "Download concluído");
                }
            } catch (Exception e) {
                Trace.e(TAG, "Falha ao obter SNAPSHOT", e);
            }
        }
    }


    /**
     * Probe for atualizaSnapShot: opens the URL into the camera's connection field and waits for
     * the status with 3 s timeouts, leaving the status and body to the caller.
     */
    class MatadorPOG  implements Runnable {
        boolean terminada;
        URL UrlTestada;
        MatadorPOG(URL u){
            UrlTestada = u;
        }
        public void run() {
            try {
                connection = (HttpURLConnection) UrlTestada.openConnection();
                Trace.d("Interface", "coonection" + connection);
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestProperty("User-agent", "Evvonia Mobile Android");
                connection.getResponseCode();



            } catch (Exception e) {
                Trace.e(TAG, "Falha ao obter SNAPSHOT", e);
            }
        }
    }

    public URL getUrlSnapshot2() {
        return urlSnapshot2;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public long getUltimaCapturaSnapshotComSucesso() {
        return ultimaCapturaSnapshotComSucesso;
    }


    /**
     * Stream of the pair whose snapshot last succeeded; the first pair by default.
     */
    public Uri getUrlStream() {
        if(operandoURLSecundaria){
            return urlStream2;
        } else {
            return urlStream1;
        }
    }

    /**
     * The other pair's stream, the counterpart of getUrlStream; null when that pair's Uri was
     * never given.
     */
    public Uri getUrlStreamAlternativa(){
        if(operandoURLSecundaria){
            return urlStream1;
        } else {
            return urlStream2;
        }

    }

    public long getAmbiente() {
        return ambiente;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
