/*
 * Takes camera frames queued by another thread and converts each frame's colour layout into a free
 * MediaCodec input buffer. It then submits that buffer to the encoder with a timestamp in
 * microseconds. addBufferFila appends to the shared fila list, and run removes frames from its
 * head, both under the list's lock, so frames are encoded first in, first out. After each frame is
 * handled, its array goes back to the camera as a callback buffer. The loop runs until interrupt
 * clears executa.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.hardware.Camera;
import android.media.MediaCodec;

import br.com.evvonia.seekatvoipclient.Trace;

import majorkernelpanic.streaming.hw.NV21Convertor;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TConversorCor implements Runnable
{
  /**
   * volatile, so the false written by interrupt from another thread is seen at the run loop's next
   * check; run sets it true on entry.
   */
  protected volatile boolean executa;
  protected NV21Convertor convertor;
  protected ByteBuffer[] inputBuffers;
  protected MediaCodec mMediaCodec;
  protected Camera mCamera;
  protected ArrayList <byte[]>fila;
  
  public TConversorCor(NV21Convertor convertor0,ByteBuffer[] inputBuffers0,MediaCodec mMediaCodec0,Camera mCamera0)
  {
    convertor  = convertor0;
    inputBuffers = inputBuffers0;
    mMediaCodec = mMediaCodec0;
    mCamera = mCamera0;
    
    fila = new ArrayList<byte[]>();
  }
  
  public void addBufferFila(byte[] buff)
  {
    synchronized(fila)
    {
      fila.add(fila.size(),buff);
    }
  }
  
  /**
   * Returns the oldest queued frame, or null when the queue is empty, which run treats as a cue to
   * sleep.
   */
  protected byte[] buscaProximaBuffer()
  {
    byte[] proxBuffer=null;
    synchronized(fila)
    {
      
      if(fila.size()>0)
      {
        proxBuffer = fila.remove(0);
      }  
    }
    
    return proxBuffer;
  }
  
  public void interrupt()
  {
    executa = false;
  }
  
  @Override
  public void run()
  {
    executa= true;

    long currTimes,times,relogioMIL;
    int inputBufIndex;

    currTimes = System.currentTimeMillis();

    relogioMIL=currTimes;
    times = System.nanoTime()/1000;
    byte[] buffer;

    while(executa)
    {
      buffer = buscaProximaBuffer();
      if(buffer!=null)
      {
        try
        {
          // Waits up to 500000 microseconds (half a second) for a free encoder input slot; a
          // negative index means none came free, and the frame is dropped after logging.
          inputBufIndex = mMediaCodec.dequeueInputBuffer(500000);
          // Presentation time in microseconds: a nanoTime of 2,000,000,000 gives 2,000,000.
          times = System.nanoTime()/1000;

          if(inputBufIndex >= 0)
          {
            inputBuffers[inputBufIndex].clear();  

            if (buffer == null) 
            {
              Trace.e("ConversorCor", "Symptom of the \"Callback buffer was to small\" problem...");
            } 
            else if (buffer != null) 
            {
              if(TXVideo.debugVideo)
              {
                Trace.v(TXVideo.TAG, "Inicia conversao de cor de frame...");
                relogioMIL=System.currentTimeMillis();
              }

              convertor.convert(buffer, inputBuffers[inputBufIndex]);

              if(TXVideo.debugVideo)
              {
                long fim=System.currentTimeMillis();
                Trace.v(TXVideo.TAG, "Converteu cores de frame em "+(fim-relogioMIL)+" ms");
              }
            }

            if(TXVideo.debugVideo)
            {
              Trace.v(TXVideo.TAG, "Inicia codificacao de frame...");
              relogioMIL=System.currentTimeMillis();
            }


            // The length is the position reached after clear() reset it to zero, so it counts the
            // bytes put into the slot since then.
            mMediaCodec.queueInputBuffer(inputBufIndex, 0, inputBuffers[inputBufIndex].position(), times, 0);
            if(TXVideo.debugVideo)
            {
              long fim=System.currentTimeMillis();
              Trace.v(TXVideo.TAG, "Codificou frame em "+(fim-relogioMIL)+" ms");
            }

          }
          else 
          {
            Trace.e("ConversorCor", "No buffer available !");
          }
        } catch (Exception e) 
        {
          Trace.e("TConversorCor","Erro",e);
        } finally 
        {
          // Runs on success, failure and exception alike, so every frame taken from the queue is
          // handed to addCallbackBuffer.
          mCamera.addCallbackBuffer(buffer);
        }  
      }
      else
      {
        try
        {
          // Polls every 10 ms while the queue is empty; the interruption is ignored, and only
          // executa ends the loop.
          Thread.sleep(10);
        }
        catch(InterruptedException e) {}
      }
    }  
  }
  
}
