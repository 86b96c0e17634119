package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Formatter;

/**
 * Reads datagrams from the given socket until interrupted and logs each one as hex.
 */
public class RTCPTeste implements Runnable {

    protected DatagramSocket RTCPsocket;//socket UDP de onde os pacotes RTCP sao lidos

    protected DatagramPacket rcvdp; //UDP packet received from the server


    boolean executa;
    protected byte[] bufferRede;
    protected byte[] pacoteRTP;

    public RTCPTeste(DatagramSocket RTCPsocket) {
        this.RTCPsocket=RTCPsocket;
        // Datagrams larger than 1600 bytes are truncated by receive.
        this.bufferRede =new byte[1600]; //tamanho total do pacote UDP que sera lido
        rcvdp = new DatagramPacket(this.bufferRede,this.bufferRede.length); //datagrama vindo da rede

    }

    protected void imprimeArray(byte[] b,String tag) {
        Formatter formatter =new Formatter();
        for (byte current : b) {
            formatter.format("%02x", current);
        }
        Trace.d(tag,"[IMPRIME]"+tag+" - "+formatter.toString());
    }





    /**
     * The flag is not volatile, and a blocked receive only returns when a packet arrives or the
     * socket is closed.
     */
    public void interrupt() {
        this.executa =false;

    }

    @Override
    public void run() {
        executa=true;

        while(executa) {
            try {
                RTCPsocket.receive(rcvdp);

                if (this.rcvdp.getLength() > 0) {
                    // getData returns the whole 1600-byte buffer, so the log also includes bytes
                    // past the received length.
                    this.pacoteRTP = this.rcvdp.getData();
                    //imprime todo o array do pacote de rede
                    imprimeArray(pacoteRTP,"RTCP");
                }
                else {
                    Thread.sleep(10);
                }

            } catch (InterruptedException e) {
                // Interrupting the sleep ends the loop. An IOException only logs, and the loop
                // keeps reading unless the socket was closed.
                executa=false;
                Trace.e("[RTCPTeste]","Erro",e);
            } catch (IOException e) {
                Trace.e("[RTCPTeste]","Erro",e);
                if (RTCPsocket.isClosed()) {
                    executa=false;
                }
            }

        }
    }


}
