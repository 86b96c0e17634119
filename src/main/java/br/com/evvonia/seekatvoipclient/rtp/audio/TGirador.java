/*
 * Rotates each queued camera frame a quarter turn and passes the rotated copy to a TConversorCor
 * for encoding. Frames from the front camera turn 270 degrees and all others turn 90 degrees.
 * Frames are read as a full-size luma plane followed by interleaved chroma byte pairs at half
 * height. Frames reach this class through a synchronized first-in, first-out list filled by
 * addBufferFila and drained by run. interrupt stops this loop and the converter's loop together.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.hardware.Camera;
import android.media.MediaCodec;

import br.com.evvonia.seekatvoipclient.Trace;

import majorkernelpanic.streaming.hw.NV21Convertor;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TGirador implements Runnable 
{
  /**
   * x is the frame width and y its height as the camera delivers it; the rotated output swaps
   * them.
   */
  protected int y,x,mCameraId;
  protected boolean executa;
  protected TConversorCor conversor;
  protected Thread tconversor;
  protected ArrayList <byte[]>fila;
  
  public TGirador(int x0,int y0,int cameraID,NV21Convertor convertor0,ByteBuffer[] inputBuffers0,MediaCodec mMediaCodec0,Camera mCamera0)
  {
    conversor  = new TConversorCor(convertor0,inputBuffers0,mMediaCodec0,mCamera0);
    y = y0; x = x0;
    mCameraId = cameraID;
    fila = new ArrayList<byte[]>();
  }
  
  /**
   * Luma is read column by column from left to right, each column bottom to top, which turns the
   * image clockwise. For width 4 and height 2 the output starts data[4], data[0], data[5],
   * data[1]. Chroma is filled from the last output byte backwards, with columns taken from the
   * right in steps of two, and each pair keeps its two bytes in their original order.
   */
  public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) 
  {
    byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
    // Rotate the Y luma
    int i = 0;
    for (int xi = 0; xi < imageWidth; xi++) 
    {
        for (int yi = imageHeight - 1; yi >= 0; yi--) 
        {
            yuv[i] = data[yi * imageWidth + xi];
            i++;
        }
    }
    // Rotate the U and V color components 
    i = imageWidth * imageHeight * 3 / 2 - 1;
    // i starts at width*height*3/2-1, for example 11 for width 4 and height 2, so the first pair
    // written is yuv[11]=data[11], then yuv[10]=data[10].
    for (int xi = imageWidth - 1; xi > 0; xi -= 2) 
    {
        for (int yi = 0; yi < imageHeight / 2; yi++) 
        {
            yuv[i] = data[(imageWidth * imageHeight) + (yi * imageWidth) + xi];
            i--;
            yuv[i] = data[(imageWidth * imageHeight) + (yi * imageWidth) + (xi - 1)];
            i--;
        }
    }
    return yuv;
  }

  public void addBufferFila(byte[] buff)
  {
    synchronized(fila)
    {
      fila.add(fila.size(),buff);
    }
  }
  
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
    tconversor.interrupt();
  }
  
  /**
   * The luma columns are read right to left, each top to bottom, so for width 4 and height 2 the
   * output starts data[3], data[7], data[2], data[6]. Chroma is written forward from offset
   * width*height, with pairs taken from the rightmost column pair leftwards, each pair in its
   * original order.
   */
  public byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) 
  {
    byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
    // Rotate the Y luma
    int i = 0;
    for (int xi = imageWidth-1; xi >=0; xi--) 
    {
      for (int yi = 0; yi < imageHeight; yi++) 
      {
        yuv[i] = data[yi * imageWidth + xi];
        i++;
      }
    }

    // Rotate the U and V color components 
    i = imageWidth*imageHeight;
    for (int xi = imageWidth - 1; xi > 0; xi -= 2) 
    {
      for (int yi = 0; yi < imageHeight / 2; yi++) 
      {
        yuv[i] = data[(imageWidth * imageHeight) + (yi * imageWidth) + xi-1];
        i++;
        yuv[i] = data[(imageWidth * imageHeight) + (yi * imageWidth) + (xi )];
        i++;
      }
    }
    return yuv;
  }
    
  
  @Override
  public void run()
  {
    executa= true;

    long relogioMIL,fim=0;

    relogioMIL=System.currentTimeMillis();
    byte[] buffer;
    
    // The converter thread is only created here, so interrupt expects run to have started, since
    // tconversor is null until then.
    tconversor = new Thread(conversor);
    tconversor.start();

    while(executa)
    {
      buffer = buscaProximaBuffer();
      if(buffer!=null)
      {
        // Compares the stored camera id with the front-facing constant; any other id gets the
        // 90-degree turn.
        if(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {

          if(TXVideo.debugVideo)
            Trace.v(TXVideo.TAG, "Camera da frente ");                             

          if(TXVideo.debugVideo)
          {
            Trace.v(TXVideo.TAG, "Inicia Giro do frame");                             
            relogioMIL=System.currentTimeMillis();
          }  

          buffer = rotateYUV420Degree270(buffer,x,y);

          if(TXVideo.debugVideo)
          {
            fim=System.currentTimeMillis();
            Trace.v(TXVideo.TAG, "Girou Frame em "+(fim-relogioMIL)+" ms");
          }
          
        }
        else
        {
          if(TXVideo.debugVideo)
            Trace.v(TXVideo.TAG, "Camera da tras ");    

          if(TXVideo.debugVideo)
          {
            Trace.v(TXVideo.TAG, "Inicia Giro do frame");                             
            relogioMIL=System.currentTimeMillis();
          }
          buffer = rotateYUV420Degree90(buffer,x,y);

          if(TXVideo.debugVideo)
          {
            fim=System.currentTimeMillis();
            Trace.v(TXVideo.TAG, "Girou Frame em "+(fim-relogioMIL)+" ms");
          }  
        }

        conversor.addBufferFila(buffer);

      }
      else
      {
        try
        {
          Thread.sleep(10);
        }  
        catch(InterruptedException e){}  
      }    
    }
    
  }

}
