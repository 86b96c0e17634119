/*
 * Shared base for the RTP sending threads: it holds the UDP socket, a log tag, a timestamp seeded
 * from the wall clock, and a stop flag that interrupt raises for a subclass's run loop to check.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public abstract class TX implements Runnable 
{
  protected long times;
  protected DatagramSocket RTPsocket;
  protected DatagramPacket senddp;
  protected boolean forcaParada;
  protected String TAG;

  public TX(DatagramSocket RTPsocket0,String TAG0)
  {
    TAG = TAG0;
    times=System.currentTimeMillis();
    RTPsocket = RTPsocket0;
    forcaParada = false;
  }

  public void interrupt()
  {
    forcaParada = true;
    Trace.d(TAG, "Parando Thread TxAudio de forma forçada");
  }
  
}
