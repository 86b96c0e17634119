/*
 * Base for receive loops that read RTP datagrams from a socket. Subclasses supply run, and
 * interrupt only raises a flag that run has to poll.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public abstract class RX implements Runnable {

    protected DatagramSocket RTPsocket; //socket for receiving incoming RTP packets
    /**
     * Marked volatile so the loop in run sees a flag set by interrupt on another thread; setting
     * it does not wake a thread blocked in a socket receive.
     */
    protected volatile boolean forcaParada;
    protected String TAG;
    protected DatagramPacket rcvdp;


    //-----------------------------------
    //Construtor
    //-----------------------------------
    public RX(DatagramSocket rTPsocket, String tag) {
        this.RTPsocket = rTPsocket;
        this.forcaParada =false;
        this.TAG=tag;
    }


    //-----------------------------------
    //run
    //-----------------------------------
    @Override
    abstract
    public void run();

    public void interrupt () {
        this.forcaParada =true;
        Trace.d(TAG,"Parando Thread RXAudio de forma forçada");
    }


}
