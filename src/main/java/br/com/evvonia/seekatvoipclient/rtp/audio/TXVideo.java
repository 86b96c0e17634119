/*
 * Drives a libstreaming Session that captures camera video and streams it to the address and port
 * held by the DSP, reporting progress through respIniciaEnvioDeVideo. configuraTx builds and
 * configures the session. The library's callbacks then chain configuration to preview, preview to
 * start, and a stop back to a fresh configure while inCall is set. Destination changes and preview
 * restarts are deferred through flags that the callbacks read. liberaTx clears inCall so that the
 * next stop releases the session instead of restarting it.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import majorkernelpanic.streaming.Session;
import majorkernelpanic.streaming.SessionBuilder;

import java.io.IOException;
import java.net.DatagramSocket;

public class TXVideo implements Session.Callback
{
  protected Session mSession;
  public static String TAG="ModuloTXVideo";
  public static boolean debugVideo=false;
  protected QualidadeVideo qualidade;
  protected int cameraID;
  protected DatagramSocket mDatagramSocket;
  protected DSP dsp;
  /**
   * Set by mudouDestino and cleared once onSessionStopped has copied the new address and port into
   * the session.
   */
  protected boolean atualizaDestino = false;
  protected boolean inCall;
  protected boolean restartPreview=false;
  
  public TXVideo(DSP dsp0)
  {
    dsp = dsp0;
  }
  
  private void iniciaTx()
  {
    Trace.d(TAG, "Inicia Preview");
    mSession.startPreview();
  }
  
  /**
   * restartPreview is cleared only when restarting fails, so after a success it stays set for
   * later starts.
   */
  private void reiniciaPreview()
  {
    try 
    {
      mSession.getVideoTrack().startPreview();
    } catch (IOException e) 
    {
      Trace.e(TAG,"Erro",e);
      restartPreview=false;
    }
  }
  
  public void configuraTx(QualidadeVideo qualidade0,int cameraID0,DatagramSocket mDatagramSocket0)
  {
    qualidade = qualidade0;
    cameraID = cameraID0;
    mDatagramSocket = mDatagramSocket0;
    Trace.d(TAG, "Inicia ConfiguraTXVideo");
    Trace.d(TAG, "Cria instancia de Session");
    Trace.d(TAG, "Qualidade");  
    SessionBuilder c = SessionBuilder.getInstance();
    
    c.setCamera(cameraID);
    c.setCallback(this);
    c.setSurfaceView(dsp.getViewPreview());
    c.setPreviewOrientation(90);
    c.setContext(dsp.getContexto());
    c.setAudioEncoder(0);
    c.setAudioQuality(new majorkernelpanic.streaming.audio.AudioQuality(16000, 32000));
    c.setVideoEncoder(1);
    c.setVideoQuality(new majorkernelpanic.streaming.video.VideoQuality(qualidade.getLargura(), qualidade.getAltura(), qualidade.getFrameRate(), qualidade.getBitRate()));
    
    // The session is built on the caller's socket. The destination is then set both on the
    // session, as a host string, and on the video track, as an address and port.
    mSession = c.build(mDatagramSocket);
    mSession.setDestination(dsp.getIPDestinoVideo().getHostAddress());
    Trace.d(TAG, "Define porta de destino "+ dsp.getPortaRemotaVideo() );
    mSession.getVideoTrack().setDestinationPorts(dsp.getPortaRemotaVideo());
    mSession.getVideoTrack().setStreamingMethod((byte)(2));
    mSession.getVideoTrack().setDestinationAddress(dsp.getIPDestinoVideo());   
    Trace.d(TAG, "Configura Session");
    mSession.configure();
  }

  public void liberaTx()
  {
    Trace.d(TAG, "libera TX");
    // Cleared before stopping so that onSessionStopped takes its release branch rather than
    // reconfiguring.
    inCall=false;
    Trace.d(TAG, "Para Session");
    dsp.respIniciaEnvioDeVideo(ResultadoVideo.ENVIO_DE_VIDEO_INTEROMPIDO);
    try 
    {
      mSession.stopPreview();
      mSession.stop();
    }
    catch(Exception e)
    {
      Trace.e(TAG, "Erro",e);
    }
  }
  
  public void mudaCamera()
  {
    Trace.d(TAG, "Muda Camera");
    mSession.switchCamera();
  }

  public void mudouDestino()
  {
    Trace.d(TAG, "Mudou destino de video. Novo destino:"+dsp.getIPDestinoVideo().toString()+":"+dsp.getPortaRemotaVideo());
    atualizaDestino = true;
    // Only a streaming session is stopped here; otherwise the pending flag is acted on by
    // onSessionStarted when the session next starts.
    if( mSession.isStreaming() )
    {
      Trace.d(TAG, "Está em stream, então reinicia");
      mSession.stop();
    }
  }
    
  @Override
  public void onBitrateUpdate(long bitrateInBitsPerSecond) 
  {
    Trace.i(TAG, "bitrate: "+bitrateInBitsPerSecond);
  }

  @Override
  public void onPreviewStarted() 
  {
    Trace.d(TAG, "Inicia Session");
    mSession.start();
  }

  @Override
  public void onSessionConfigured() 
  {
    Trace.d(TAG, "Session Configurada");
    iniciaTx();
  }

  @Override
  public void onSessionError(int reason, int streamType,
      Exception e) 
  {
    Trace.d(TAG, "onSessionError");
    Trace.e(TAG, "Erro",e);
    dsp.respIniciaEnvioDeVideo(ResultadoVideo.FALHA_AO_INICIAR_TX);
  }

  @Override
  public void onSessionStarted() 
  {
    Trace.d(TAG, "Session Iniciou");
    // A destination changed before the start completed is applied by stopping at once;
    // onSessionStopped then reconfigures with the new address.
    if(atualizaDestino)
    {
      mSession.stop();
      restartPreview=false;
    }
    
    if(restartPreview)
    {
      Trace.d(TAG, "Tem restart agendado- Reinicia Camera");
      reiniciaPreview();
    }
    
    inCall=true;
    dsp.respIniciaEnvioDeVideo(ResultadoVideo.VIDEO_SENDO_ENVIADO);
  }

  @Override
  public void onSessionStopped() 
  {
    Trace.d(TAG, "Session Parada");      
    // inCall tells a restart, such as one after mudouDestino, apart from the end of the call
    // requested by liberaTx.
    if(inCall)
    {
      if(atualizaDestino)
      {
        Trace.d(TAG, "Atualiza Destino de audio e iniciando stream");
        
        Trace.d(TAG, "Define porta de destino");
        mSession.getVideoTrack().setDestinationPorts(dsp.getPortaRemotaVideo());  

        Trace.d(TAG, "Define IP de destino");
        mSession.getVideoTrack().setDestinationAddress(dsp.getIPDestinoVideo()); 
        mSession.setDestination(dsp.getIPDestinoVideo().getHostAddress());
        atualizaDestino = false;
      }  
      Trace.d(TAG, "Em Chamada, inicia Session");
      mSession.configure();
    }
    else
    {
      Trace.d(TAG, "Sem Chamada, libera Session");
      if(mSession!=null)
      {  
        // After release, mSession is null, so configuraTx must run again before other methods use
        // it.
        mSession.release();
        Trace.d(TAG, "Liberou");
        mSession = null; 
      }  
      dsp.respIniciaEnvioDeVideo(ResultadoVideo.ENVIO_DE_VIDEO_INTEROMPIDO);
    }
  }

  /**
   * Rebuilds with the quality, camera and socket saved by the last configuraTx, so configuraTx
   * must have been called first.
   */
  public void reiniciaTX()
  {
    configuraTx(qualidade,cameraID,mDatagramSocket);
  }
  
  public void setRestartPreview()
  {
    restartPreview=true;
  }
}
