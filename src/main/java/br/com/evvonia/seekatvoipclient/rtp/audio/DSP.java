/*
 * Runs the media of one call. The constructor binds the UDP sockets, picks a camera, and prepares
 * the microphone and speaker without starting them. iniciaTransmissaoAudio starts recording with a
 * TXAudio thread and playback with an RXAudio thread; both use one audio socket. Video transmit
 * and receive start and stop separately and share RTPsocketVideo. finalizaChamada tears everything
 * down in order: video, audio threads, speaker, microphone, then the audio socket.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.AudioTrack;

import br.com.evvonia.seekatvoipclient.CameraPreview;
import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.GatewayRTPImpl;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import majorkernelpanic.streaming.gl.SurfaceView;

public class DSP {
    protected static final String TAG = "ModuloDSP";
    /**
     * Local ports stay 0 until alocaSocket binds a socket; a nonzero portaLocalVideo later tells
     * iniciaTransmissaoAudio that a video socket was wanted.
     */
    protected int portaLocalAudio, portaRemotaAudio, portaRemotaVideo, portaLocalVideo, mCameraId;
    protected String callID;

    protected AudioTrack altoFalante;
    protected AudioRecord microfone;
    protected TXAudio txAudio;
    protected Thread TTxAudio;
    protected Thread TRxAudio;
    protected Thread TTXRTCP;
    protected CodecAudio codecAudio;

    protected CodecVideo codecVideo;
    protected CameraPreview camera;
    protected TXVideo txVideo;
    protected Thread TRxVideo;
    protected RXVideo rxVideo;

    protected Context contexto;
    protected RXAudio rxAudio;

    protected InetAddress IPDestinoAudio;
    protected InetAddress IPDestinoVideo;

    public DatagramSocket RTPsocket, RTPsocketVideo;
    protected DatagramSocket RTCPsocket;

    protected GatewayRTPImpl gerRTP;
    protected SurfaceView viewPreview;
    protected android.view.SurfaceView viewReproducao;
    protected QualidadeVideo qualidade;
    /**
     * 0 until audio transmission starts, then the microphone's session id, so it works both as the
     * audio-started flag and as the session id given to getAudioTrack.
     */
    protected int audioID;

    public DSP(String callID, GatewayRTPImpl ger, boolean possuiVideo) throws ExceptionEvvonia {
        Trace.d(TAG, "Instancia DSP");
        portaLocalAudio = portaLocalVideo = 0;
        this.callID = callID;
        gerRTP = ger;

        Trace.d(TAG, "Aloca Socket");
        // Sockets come first; if none can be bound the call cannot carry media, so construction
        // fails before any device is opened.
        if (!alocaSocket(possuiVideo)) {
            throw new ExceptionEvvonia("Erro ao alocar porta local");
        }
        Trace.d(TAG, "Seleciona Camera");

        selecionaCamera();
        // Must be 0 before acessaAltoFalante, which passes it as the speaker's session id.
        audioID = 0;

        acessaMicrofone();
        acessaAltoFalante();
        Trace.d(TAG, "Instanciou");
    }

    /**
     * Up to four tracks are tried: the first plus three retries. Trace: tentativa reaches 4 on the
     * fourth failed state check and the method throws. An IllegalArgumentException from the
     * factory is rethrown at once as ExceptionEvvonia.
     */
    protected void acessaAltoFalante() throws ExceptionEvvonia {
        Trace.d(TAG, "Obtem acesso ao alto falante");
        try {
            altoFalante = CodecAudio.getAudioTrack(audioID);
        } catch (IllegalArgumentException e) {
            Trace.d(TAG, "Erro ao obter acesso ao alto falante");
            throw new ExceptionEvvonia("Erro ao obter acesso ao alto falante");
        }
        //então aguarda reprodução ficar pronta
        int tentativa = 0;

        Trace.d(TAG, "Inicia reprodução");
        while (altoFalante == null || altoFalante.getState() != AudioTrack.STATE_INITIALIZED) {
            Trace.w(TAG, "Erro ao iniciar microfone. Irá tentar novamente");
            tentativa++;
            if (tentativa > 3) {
                throw new ExceptionEvvonia("Erro ao obter acesso ao alto falante");
            }
            if (altoFalante != null) {
                // Releases the failed track before creating a new one, so its native resources are
                // not held across attempts.
                altoFalante.release();
            }
            try {
                altoFalante = CodecAudio.getAudioTrack(audioID);
            } catch (IllegalArgumentException e) {
                Trace.d(TAG, "Erro ao obter acesso ao alto falante");
                throw new ExceptionEvvonia("Erro ao obter acesso ao alto falante");
            }
        }
    }

    /**
     * Same scheme as the speaker: one recorder plus at most three replacements, each failed one
     * released first, then ExceptionEvvonia.
     */
    protected void acessaMicrofone() throws ExceptionEvvonia {
        Trace.d(TAG, "Obtem acesso ao microfone");


        microfone = CodecAudio.getAudioRecord();
        int tentativas = 0;
        while (microfone.getState() != AudioRecord.STATE_INITIALIZED) {
            tentativas++;
            if (tentativas > 3) {
                throw new ExceptionEvvonia("Falha ao abrir microfone");
            }
            microfone.release();
            microfone = CodecAudio.getAudioRecord();
        }
        Trace.d(TAG, "Microfone Aberto!!!!");
    }


    /* Fecha DSP */
    public void finalizaChamada() {
        Trace.d(TAG, "Para Video");
        finalizaVideoChamada(true);
        Trace.d(TAG, "Para TXAudio");
        // Interrupts both the TXAudio runnable and its thread; the thread is interrupted only
        // while it is alive, but the reference is cleared in every case.
        if (TTxAudio != null && TTxAudio.isAlive()) {
            txAudio.interrupt();
            TTxAudio.interrupt();
        }
        TTxAudio = null;

        Trace.d(TAG, "Para RXAudio");
        if (TRxAudio != null && TRxAudio.isAlive()) {
            TRxAudio.interrupt();
        }
        TRxAudio = null;

        if (altoFalante != null) {
            Trace.d(TAG, "Para reprodução");
            // stop is called only while playing; release always runs, and nulling the field lets a
            // second teardown skip this block.
            if (altoFalante.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                altoFalante.stop();
            }
            Trace.d(TAG, "Libera Alto Falante");
            altoFalante.release();
            altoFalante = null;
        }
        if (microfone != null) {
            Trace.d(TAG, "Para Microfone");
            if (microfone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Trace.d(TAG, "Para Microfone");
                microfone.stop();
            }
            Trace.d(TAG, "Libera Microfone");
            microfone.release();
            microfone = null;
        }
        Trace.d(TAG, "Fecha Socket de Audio");

        // Closing the socket makes any receive blocked on it throw SocketException, which ends a
        // receive still waiting there.
        if (RTPsocket != null) {
            RTPsocket.close();
        }
        Trace.d(TAG, "DSP Liberado!!!");
    }

    /**
     * Safe to call repeatedly: once TRxVideo is null it only logs.
     */
    public void finalizaRXVideo() {
        Trace.d(TAG, "Para RXVideo");
        if (TRxVideo != null) {
            Trace.d(TAG, "Fecha canal RX de video");
            rxVideo.interrupt();
            TRxVideo.interrupt();
            Trace.d(TAG, "Fechou canal RX de video");
            TRxVideo = null;
        } else {
            Trace.d(TAG, "Canal RX de video já fechado. Não faz nada");
        }
    }

    public void finalizaTXVideo() {
        Trace.d(TAG, "Para TXVideo");
        if (txVideo != null) {
            Trace.d(TAG, "Fecha canal TX de video");
            txVideo.liberaTx();
            Trace.d(TAG, "Fechou canal TX de video");
            txVideo = null;
        } else {
            Trace.d(TAG, "Canal TX de video já fechado. Não faz nada");
        }
    }

    /**
     * With matarSocket false the video socket stays bound, so video can later restart on the same
     * local port; setMinimizouAplicativo relies on this.
     */
    public void finalizaVideoChamada(boolean matarSocket) {
        if (txVideo != null) {
            Trace.d(TAG, "Fecha canal TX de video");
            txVideo.liberaTx();
            txVideo = null;
            Trace.d(TAG, "Fechou canal TX de video");
        }
        if (TRxVideo != null) {
            Trace.d(TAG, "Fecha canal RX de video");
            rxVideo.interrupt();
            TRxVideo.interrupt();
            TRxVideo = null;
            Trace.d(TAG, "Fechou canal RX de video");
        }
        if (matarSocket && RTPsocketVideo != null) {
            Trace.d(TAG, "Fecha Socket de Video");
            RTPsocketVideo.close();
            RTPsocketVideo = null;
            Trace.d(TAG, "Fechou Socket de Video");
        }
    }

    public void respIniciaEnvioDeVideo(int aceito) {
        gerRTP.respIniciaEnvioDeVideo(aceito);
    }

    /* ENVIA DTMF */
    public void enviaDTMF(char caractere) {
        // Only valid after iniciaTransmissaoAudio has created txAudio; the DTMF packets are queued
        // into its send buffer and sent with the audio.
        txAudio.adicionaConteudoBuffer(GeradorDTMF.createDtmfPackets(caractere));
    }

    public void iniciaRXVideo(CodecVideo codecV, android.view.SurfaceView viewRx, QualidadeVideo qual) {
        Trace.d(TAG, "Abre canal RX video");

        if(RTPsocketVideo == null){
            Trace.e(TAG, "Não conseguiu criar socket de Vídeo");
            return;
        }

        // Codec, view and quality are saved even when RX is already running, so a later restart
        // from setMinimizouAplicativo uses the latest values.
        codecVideo = codecV;
        viewReproducao = viewRx;
        qualidade = qual;

        // At most one RX video thread runs; a second call leaves the running one alone.
        if (TRxVideo != null) {
            Trace.d(TAG, "Canal RX de video já iniciado. Não faz nada");
        } else {
            if (RTPsocketVideo != null) {
                Trace.d(TAG, "Inicia RXVideo");
                rxVideo = new RXVideo(RTPsocketVideo, this, qualidade);
                TRxVideo = new Thread(rxVideo);
                TRxVideo.start();
                Trace.d(TAG, "canal RX video Aberto!!!!");
            } else {
                Trace.w(TAG, "Não iniciou RX pois não tem porta local");
            }
        }
    }

    public void iniciaTXVideo(QualidadeVideo qual, int portaRemota, InetAddress IPDestino, SurfaceView preview) {
        Trace.d(TAG, "Abre canal TX de video");

        if(RTPsocketVideo == null){
            Trace.e(TAG, "Não conseguiu criar socket de Vídeo");
            return;
        }

        // Destination and quality are stored on this DSP before TXVideo is built, and the new
        // TXVideo receives this DSP as its owner.
        viewPreview = preview;
        portaRemotaVideo = portaRemota;
        qualidade = qual;
        IPDestinoVideo = IPDestino;

        if (RTPsocketVideo != null) {

            if (txVideo != null) {
                Trace.d(TAG, "Canal TX de video já iniciado. Não faz nada");
            } else {
                txVideo = new TXVideo(this);
                txVideo.configuraTx(qualidade, mCameraId, RTPsocketVideo);
            }
        } else {
            Trace.e(TAG, "Não iniciou TX pois não tem porta local");
        }
    }

    /**
     * With TX running, the fields are updated first and then mudouDestino is called; with no TX it
     * starts one using the last preview view stored.
     */
    public void atualizaDestinoDeVideo(QualidadeVideo qual, int portaRemota, InetAddress IPDestino) {
        Trace.d(TAG, "F-  Atualiza Destino Stream");
        if (txVideo != null) {
            portaRemotaVideo = portaRemota;
            qualidade = qual;
            IPDestinoVideo = IPDestino;
            txVideo.mudouDestino();
        } else {
            iniciaTXVideo(qual, portaRemota, IPDestino, viewPreview);
        }
    }

    public void iniciaTransmissaoAudio(CodecAudio codecA, int portaRemota, InetAddress IPDestino) throws ExceptionEvvonia {
        Trace.d(TAG, "Abre canal de áudio");

        if (RTPsocket == null) {
            Trace.e(TAG, "Não havia conseguido criar socket de áudio. Irá tentar novamente");
            // Rebinding replaces the audio socket, and also the video socket if a video port had
            // been allocated before.
            alocaSocket(portaLocalVideo != 0);

            if (RTPsocket == null) {
                Trace.e(TAG, "Não conseguiu criar socket de áudio");
                throw new ExceptionEvvonia("Não conseguiu criar socket de áudio");
            }

        }

        portaRemotaAudio = portaRemota;
        codecAudio = codecA;
        IPDestinoAudio = IPDestino;

        // On the first call the microphone opens before the speaker, and the microphone's session
        // id becomes audioID. Later calls only replace the remote port, codec and IP fields.
        if (audioID == 0) {
            audioID = abreMicrofone();
            abreAltoFalante();
            Trace.d(TAG, "Canal para envio e recebimento de áudio aberto");
        } else {
            Trace.d(TAG, "Atualizou Destinos de audio");
        }


    }

    public void isRecebimentoVideo(boolean recebimento) {
        gerRTP.isRecebendoVideo(recebimento);
    }

    /**
     * Asks for information on the camera index equal to CAMERA_FACING_FRONT; if that throws, it
     * falls back to CAMERA_FACING_BACK.
     */
    protected void selecionaCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            // sem camera frontal, usa a traseira
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    /**
     * Makes up to 5 attempts. Each binds new sockets to ports the system picks, and an attempt
     * counts only when every requested socket was created. Returns false after 5 failures.
     */
    protected boolean alocaSocket(boolean podeReceberVideo) {
        int tentativas = 0;
        boolean conseguiu = false;
        while (!conseguiu && tentativas < 5) {
            try {
                RTPsocket = new DatagramSocket();
                portaLocalAudio = RTPsocket.getLocalPort();
                // The 10-second timeout makes a blocked receive return periodically instead of
                // waiting forever.
                RTPsocket.setSoTimeout(10000);
                Trace.d(TAG, "Porta Local audio " + portaLocalAudio);

                if (podeReceberVideo) {
                    RTPsocketVideo = new DatagramSocket();
                    portaLocalVideo = RTPsocketVideo.getLocalPort();
                    RTPsocketVideo.setSoTimeout(10000);
                    Trace.d(TAG, "Porta Local Video " + portaLocalVideo);
                }

                conseguiu = true;
            } catch (BindException e) {
                Trace.e(TAG, "Erro", e);
            } catch (SocketException e) {
                Trace.e(TAG, "Erro", e);
            }
            tentativas++;
        }
        return conseguiu;
    }

    public Context getContexto() {
        return gerRTP.getContexto();
    }

    public int getPortaLocalVideo() {
        return portaLocalVideo;
    }

    public InetAddress getIPDestinoVideo() {
        return IPDestinoVideo;
    }

    public int getPortaRemotaVideo() {
        return portaRemotaVideo;
    }

    public int getPortaLocalAudio() {
        return portaLocalAudio;
    }

    public InetAddress getIPDestinoAudio() {
        return IPDestinoAudio;
    }

    public int getPortaRemotaAudio() {
        return portaRemotaAudio;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    protected int abreMicrofone() throws ExceptionEvvonia {
        Trace.d(TAG, "Obtem acesso ao microfone");
        // Reopens the recorder only if one exists but failed to initialize.
        if (microfone != null && microfone.getState() != AudioRecord.STATE_INITIALIZED) {
            acessaMicrofone();
        }
        //então inicia a captura do audio
        Trace.d(TAG, "Inicia Captura de Áudio do mifrone");
        // Recording starts before the TXAudio thread is created, so the thread reads from a
        // recorder that is already running.
        microfone.startRecording();
        Trace.d(TAG, "Inicia TXAudio");

        txAudio = new TXAudio(microfone, this, RTPsocket, codecAudio);
        TTxAudio = new Thread(txAudio);
        TTxAudio.start();
        Trace.d(TAG, "Microfone Aberto!!!!");
        return microfone.getAudioSessionId();
    }

    protected void abreAltoFalante() throws ExceptionEvvonia {


        if (altoFalante == null || altoFalante.getState() != AudioTrack.STATE_INITIALIZED) {
            acessaAltoFalante();
        }


        // flush drops any data queued in the track before playback starts; the RXAudio thread then
        // feeds the track from the shared audio socket.
        altoFalante.flush();
        altoFalante.play();
        Trace.d(TAG, "Inicia TXAudio");

        TRxAudio = new Thread(new RXAudio(altoFalante, codecAudio, RTPsocket));
        TRxAudio.start();
        Trace.d(TAG, "Reprodução Iniciada!!!!");
    }

    /**
     * Minimizing stops video but keeps its socket. Restoring restarts RX and TX with the saved
     * codec, views, quality and destination, provided the video socket still exists.
     */
    public void setMinimizouAplicativo(boolean minimizou) {
        if (minimizou) {
            finalizaVideoChamada(false);
        } else {
            if (RTPsocketVideo != null) {
                iniciaRXVideo(codecVideo, viewReproducao, qualidade);
                iniciaTXVideo(qualidade, portaRemotaVideo, IPDestinoVideo, viewPreview);
            }
        }
    }

    public SurfaceView getViewPreview() {
        return viewPreview;
    }

    public android.view.SurfaceView getViewReproducao() {
        return viewReproducao;
    }

    /**
     * Toggles between front and back, then tells the running TXVideo; needs video transmission to
     * be active.
     */
    public void mudaCamera() {
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        txVideo.mudaCamera();
    }
}
