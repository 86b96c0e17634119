package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import g.a.b_2;
import g.a.c_2;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Drives a video streaming session; the session callbacks below sequence configure, preview,
 * start, stop and restart.
 */
public class TXVideo implements b_2.n
{
  protected b_2 mSession;
  public static String TAG="ModuloTXVideo";
  public static boolean debugVideo=false;
  protected QualidadeVideo qualidade;
  protected int cameraID;
  protected DatagramSocket mDatagramSocket;
  protected DSP dsp;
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
    mSession.E();
  }
  
  private void reiniciaPreview()
  {
    try 
    {
      mSession.n().s();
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
    c_2 c = c_2.c();
    
    c.g(cameraID);
    c.f(this);
    c.m(dsp.getViewPreview());
    // Orientation of 90 degrees, matching the portrait rotation.
    c.l(90);
    c.h(dsp.getContexto());
    c.d(0);
    c.e(new g.a.e.c_2(16000, 32000));
    c.o(1);
    c.p(new g.a.k.c_2(qualidade.getLargura(), qualidade.getAltura(), qualidade.getFrameRate(), qualidade.getBitRate()));
    
    mSession = c.a(mDatagramSocket);
    mSession.A(dsp.getIPDestinoVideo().getHostAddress());
    Trace.d(TAG, "Define porta de destino "+ dsp.getPortaRemotaVideo() );
    mSession.n().i(dsp.getPortaRemotaVideo());
    mSession.n().j((byte)(2));
    mSession.n().c(dsp.getIPDestinoVideo());   
    Trace.d(TAG, "Configura Session");
    // Configuration is asynchronous; onSessionConfigured then starts the preview, and
    // onPreviewStarted starts the stream.
    mSession.j();
  }

  public void liberaTx()
  {
    Trace.d(TAG, "libera TX");
    // Cleared before stopping so onSessionStopped releases the session instead of restarting it.
    inCall=false;
    Trace.d(TAG, "Para Session");
    dsp.respIniciaEnvioDeVideo(3);
    try 
    {
      mSession.G();
      mSession.F();
    }
    catch(Exception e)
    {
      Trace.e(TAG, "Erro",e);
    }
  }
  
  public void mudaCamera()
  {
    Trace.d(TAG, "Muda Camera");
    mSession.H();
  }

  /**
   * If streaming, the session is stopped; onSessionStopped applies the new destination and
   * restarts because inCall is still true.
   */
  public void mudouDestino()
  {
    Trace.d(TAG, "Mudou destino de video. Novo destino:"+dsp.getIPDestinoVideo().toString()+":"+dsp.getPortaRemotaVideo());
    atualizaDestino = true;
    if( mSession.o() )
    {
      Trace.d(TAG, "Está em stream, então reinicia");
      mSession.F();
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
    mSession.D();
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
    dsp.respIniciaEnvioDeVideo(1);
  }

  @Override
  public void onSessionStarted() 
  {
    Trace.d(TAG, "Session Iniciou");
    // A destination change that arrived during startup stops the session again so it restarts with
    // the new address; any pending preview restart is dropped.
    if(atualizaDestino)
    {
      mSession.F();
      restartPreview=false;
    }
    
    if(restartPreview)
    {
      Trace.d(TAG, "Tem restart agendado- Reinicia Camera");
      reiniciaPreview();
    }
    
    inCall=true;
    dsp.respIniciaEnvioDeVideo(2);
  }

  @Override
  public void onSessionStopped() 
  {
    Trace.d(TAG, "Session Parada");      
    // inCall decides whether a stop is a restart (reconfigure and start again) or a final release.
    if(inCall)
    {
      if(atualizaDestino)
      {
        Trace.d(TAG, "Atualiza Destino de audio e iniciando stream");
        
        Trace.d(TAG, "Define porta de destino");
        mSession.n().i(dsp.getPortaRemotaVideo());  

        Trace.d(TAG, "Define IP de destino");
        mSession.n().c(dsp.getIPDestinoVideo()); 
        mSession.A(dsp.getIPDestinoVideo().getHostAddress());
        atualizaDestino = false;
      }  
      Trace.d(TAG, "Em Chamada, inicia Session");
      mSession.j();
    }
    else
    {
      Trace.d(TAG, "Sem Chamada, libera Session");
      if(mSession!=null)
      {  
        mSession.v();
        Trace.d(TAG, "Liberou");
        // After release mSession is null, so calls that use it need reiniciaTX first.
        mSession = null; 
      }  
      dsp.respIniciaEnvioDeVideo(3);
    }
  }

  public void reiniciaTX()
  {
    configuraTx(qualidade,cameraID,mDatagramSocket);
  }
  
  public void setRestartPreview()
  {
    restartPreview=true;
  }
}
