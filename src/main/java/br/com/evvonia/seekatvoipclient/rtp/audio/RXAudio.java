/*
 * Receives RTP audio and plays it. Each loop iteration reads one datagram, parses it into a
 * PacoteRTP, decodes its payload with the CodecAudio into a PCM buffer twice the payload size, and
 * writes the decoded bytes to the AudioTrack. The loop stops when interrupt sets forcaParada or
 * when the socket throws a SocketException, such as after it is closed.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;

import br.com.evvonia.seekatvoipclient.Trace;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RXAudio extends RX {

    protected AudioTrack output;
    protected CodecAudio codec;

    /**
     * Left true here, so every packet produces several debug log lines with millisecond timings of
     * the read, decode and write steps.
     */
    protected boolean debugAudio=true;


    //-----------------------------------
    //Construtor
    //-----------------------------------
    public RXAudio(AudioTrack output, CodecAudio codec,DatagramSocket rtp_socket) {
        super(rtp_socket,"ModuloRXAudio");
        this.output = output;
        this.codec=codec;
        Trace.d(TAG,"Criou de RXAudio");
    }



    //-----------------------------------
    //run
    //-----------------------------------
    @Override
    public void run() {
        Trace.d(TAG,"Iniciando Execução de RXAudio");
        byte[] bufferRede; //tamanho total do pacote UDP que sera lido
        long tempoInicial = System.currentTimeMillis();


        //---------------------------------------------------
        //ajusta Tamanho do Buffer do RTPSocket
        //---------------------------------------------------
        try {
            if (RTPsocket != null) {
                // Sets the buffer to four times the minimum AudioRecord buffer for the codec's
                // sample rate, channels and encoding, so more datagrams can queue in the socket
                // between receive calls. A failure is logged and reported, and the loop still
                // starts with the default size.
                RTPsocket.setReceiveBufferSize(AudioRecord.getMinBufferSize(CodecAudio.sampleRate, CodecAudio.channels, CodecAudio.audioEncoding) * 4);
            }
        } catch (SocketException e) {
            Trace.e(TAG, "Erro", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        //---------------------------------------------------


        if (debugAudio) {
            try {
                Trace.d(TAG, "Tamanho de buffer do Socket : " + RTPsocket.getReceiveBufferSize());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Trace.d(TAG, "Tamanho do Buffer do AltoFalante" + output.getBufferCapacityInFrames());
                    Trace.d(TAG, "Tamanho Atual do Buffer do AltoFalante" + output.getBufferSizeInFrames());
                }
            } catch (SocketException e) {
                Trace.e(TAG, "Erro", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        //descarrega o buffer
        this.output.flush();

        Trace.d(TAG,"Iniciando Loop de Leitura de Socket");
        // forcaParada is checked once per iteration, so after interrupt the loop ends only when
        // the current receive, decode and write have finished.
        while (!this.forcaParada) {

            if (debugAudio) {
                Trace.d(TAG,""+System.currentTimeMillis());
            }

            // A datagram longer than 1720 bytes is cut to 1720 by DatagramPacket.
            bufferRede = new byte[1720]; //novo buffer para cada pacote lido
            rcvdp = new DatagramPacket(bufferRede,bufferRede.length); //datagrama vindo da rede


            // permanece verdadeiro enquanto nenhum pacote foi lido com sucesso
            boolean naoRecebido=true;


            try {
                if (debugAudio) {
                    Trace.d(TAG, "Lê Bytes da Rede");
                    tempoInicial = System.currentTimeMillis();
                }
                RTPsocket.receive(rcvdp);


                if (debugAudio) {
                    Trace.d(TAG, "Leu Bytes da Rede T: "+(System.currentTimeMillis() - tempoInicial));
                }
                naoRecebido=false;
            }
            catch (SocketException se) {
                Trace.d(TAG,"Socket Fechado... encerra RXAudio");
                this.forcaParada =true;

                return;
            }
            catch (IOException ioe) {
                Trace.e(TAG, "Erro",ioe);
            }

            // A freshly built DatagramPacket already reports length 1720, so the flag, not
            // getLength, is what keeps a failed read from being parsed.
            if ((this.rcvdp.getLength() > 0) && (!naoRecebido)) {
                if (debugAudio) {
                    Trace.d(TAG, "Dados Lidos: Tamanho=" + rcvdp.getLength() + ", from address: " + rcvdp.getAddress() + ", port: " + rcvdp.getPort());
                }
                byte[] pacoteRTP = this.rcvdp.getData();
                // Offset and length limit parsing to the received bytes. A datagram shorter than
                // the 12-byte header leaves payload_size at 0, so an empty buffer is passed on to
                // decode.
                PacoteRTP pacoteRTPAjustado = new PacoteRTP(pacoteRTP, this.rcvdp.getOffset(), this.rcvdp.getLength());

                byte[] bufferPayload = new byte[pacoteRTPAjustado.getpayload_length()];
                pacoteRTPAjustado.getpayload(bufferPayload);

                if (debugAudio) {
                    Trace.d(TAG, "Pacote RTP " + pacoteRTPAjustado.getPrintheader());
                }


                //buffer PCM com o dobro do tamanho da carga util (ex.: G711, um byte do bufferPayload corresponde a dois bytes do bufferPCM)
                byte[] bufferPCM = new byte[pacoteRTPAjustado.getpayload_length() * 2];

                if (debugAudio) {
                    Trace.d(TAG, "Inicia decodificacao com codec " + this.codec.nome);
                    tempoInicial = System.currentTimeMillis();
                }

                // For a 160-byte payload, bufferPCM has 320 bytes. The returned count, not the
                // buffer length, is what gets written to the track.
                int frameSizePCM = this.codec.decode(bufferPayload, 0, pacoteRTPAjustado.getpayload_length(), bufferPCM);

                if (debugAudio) {
                    Trace.d(TAG, "termina decodificacao T: "+ (System.currentTimeMillis() - tempoInicial));
                }

                //-------------------------------------------------------------------------------
                //grava no driver de AudioTrack
                //-------------------------------------------------------------------------------
                try {

                    if (debugAudio) {
                        Trace.d(TAG, "Inicia escrita no OutPut");
                        tempoInicial = System.currentTimeMillis();
                    }
                    this.output.write(bufferPCM,0, frameSizePCM);

                    if (debugAudio) {
                        Trace.d(TAG, "Termina escrita no OutPut  T: " + (System.currentTimeMillis() - tempoInicial));
                    }
                }
                catch (IllegalStateException ise) {
                    // An IllegalStateException from the track is logged only while no stop was
                    // requested, so a stop that happens during a write ends without an error log.
                    if (!this.forcaParada) {
                        Trace.e(TAG, "Erro", ise);
                    }

                }
                //-------------------------------------------------------------------------------
            } else {
                Trace.d(TAG, "Pacote de Rede Vazio");
            }

            if (debugAudio) {
                Trace.d(TAG, "--------------------------------------");
            }

            try {
                // Interrupting this sleep only logs and the loop goes on, since only forcaParada
                // or a SocketException ends it.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Trace.d(TAG,"Acordou Thread RXAudio");
            }

        }

    }		//end of Runnable




}
