/*
 * Builds a list of RTSP cameras from a JSON config, refreshes each camera's snapshot on its own
 * thread, and plays a camera's stream through LibVLC on a SurfaceView. The other methods expect
 * iniciaRTSP to have run first, because it fills cameras and creates the players list.
 * iniciaStream opens the main and alternate URLs as two players and waits until one is playing. It
 * then moves that player's video to the surface, releases the other players, and keeps the chosen
 * one in mMediaPlayer so it can be resized. The players list is the lock shared by starting and
 * stopping, and reproduzindo lets paraStream end the wait.
 */
package br.com.evvonia.seekatvoipclient.rtsp;

import android.net.Uri;
import android.view.SurfaceView;

import br.com.evvonia.seekatvoipclient.Trace;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class GatewayRTSPImpl implements GatewayRTSP, IVLCVout.Callback 
{
	public final String TAG="GATEWAY_RTSP";
	
	/**
	 * Time in milliseconds, set after a full snapshot round and on each accepted config.
	 * VALIDADE_SNAPSHOT below works out to 300000 ms.
	 */
	protected long ultimaAtualizacaoSnapShot;
	protected ArrayList<CameraRTSP> cameras;	
	/**
	 * The last accepted cameras array, compared as text to skip rebuilding when the same config
	 * arrives again.
	 */
	protected JSONArray ultimaConfig;
	/**
	 * Every MediaPlayer made by inicializarStream, including ones from earlier calls until they
	 * are removed; the list is also the monitor for stream start and stop.
	 */
	protected ArrayList<MediaPlayer> players;
	
	protected LibVLC mLibVLC = null;
    protected MediaPlayer mMediaPlayer = null;
    protected long VALIDADE_SNAPSHOT = (5 * 60 * 1000); //5 minutos
    
    /**
     * Set true by iniciaStream and false by paraStream; the wait loop in iniciaStream runs only
     * while it is true.
     */
    protected boolean reproduzindo;
	
	public GatewayRTSPImpl()
	{
		 reproduzindo=false;
	}
	
	
	@Override
	public void atualizaSnapShots() 
	{
		Trace.d(TAG,"AtualizaSnapShots");
		
		// Blocks until every camera's snapshot attempt has finished: it creates one thread per
		// camera, starts them all, then counts finished threads every 500 ms. With zero cameras
		// the count loop never runs, since 0 equals 0.
		ArrayList<Thread> threads = new ArrayList<Thread>();
		int cameras_qtd = cameras.size();
		
		int mortas=0;
		//cria threads
		Trace.d(TAG,"Cria Threads");
		
		for (CameraRTSP camera : cameras)
		{
			Thread t = new Thread(new AtualizadorSnapShot(camera));
			threads.add(t);
		}
		Trace.d(TAG,"Inicia Threads");
		//inicia threads
		for (Thread t : threads)
		{
			t.start();
		}
		
		Trace.d(TAG,"Total de threads:"+threads.size());
		//aguarda threads morrerem
		while (threads.size()!=mortas)
		{
			// Reset on each pass because finished threads are counted again from scratch.
			mortas=0;
			for (Thread t : threads)
			{
				if (!t.isAlive())
					mortas++;
			}
			Trace.d(TAG,"Threads mortas:"+mortas);
			
			try 
			{
				Thread.sleep(500);
			} catch (InterruptedException e) 
			{
				// An interrupt is only logged; the polling goes on until all threads are finished.
				Trace.e(TAG,"Erro",e);
			}
			
		}
			Trace.d(TAG,"Terminou");
		ultimaAtualizacaoSnapShot = System.currentTimeMillis();
		
	}
	
	/**
	 * Wraps one camera's refresh so that an exception is logged inside its own thread and never
	 * reaches the other threads; a failed thread still ends and counts as finished.
	 */
	protected class AtualizadorSnapShot implements Runnable
	{
		protected CameraRTSP camera; 
		public AtualizadorSnapShot(CameraRTSP camera)
		{
			this.camera=camera;
		}
		
		@Override
		public void run() 
		{
			try 
			{
				this.camera.atualizaSnapShot2();
			}
			catch (Exception e) 
			{
				Trace.e(TAG,String.valueOf(e.getMessage()));
				Trace.e(TAG,"Erro ao obter SnapShot");
			}
			
		}
		
	}


	@Override
	public CameraRTSP getCamera(int camera_id) 
	{
		// Locks the list object that is current now; iniciaRTSP swaps in a new list instead of
		// editing this one. Returns null when no camera has the id.
		synchronized(cameras)
		{
			for (CameraRTSP camera : cameras)
			{
				if (camera.getId()==camera_id)
					return camera;
			}
		}
		
		return null;
	}


	@Override
	public ArrayList<CameraRTSP> getCameras() 
	{
		// Returns the live list, not a copy.
		return cameras;
	}


	@Override
	public boolean iniciaRTSP(JSONObject config) 
	{
		Trace.d(TAG,"Testes:Inicia RTSP");
		try 
		{
		
			// A missing key throws JSONException, which returns false and leaves the previous
			// cameras in place.
			JSONArray jo_cameras = config.getJSONArray("cameras");
			if (this.ultimaConfig!=null)
			{
				Trace.d(TAG,"Testes:Tem Config");
				Trace.d(TAG,"Testes:"+jo_cameras);
				Trace.d(TAG,"Testes:"+jo_cameras.toString());
				Trace.d(TAG,"Testes:"+this.ultimaConfig);
				Trace.d(TAG,"Testes:"+this.ultimaConfig.toString());
				
				// Any change in the serialized text counts as a new config and forces a full
				// rebuild.
				if (this.ultimaConfig.toString().equals(jo_cameras.toString()))
				{
					Trace.d(TAG,"Testes:Novas configurações iguais anterior, não faz nada");
					return true;
				}
			}
		
			ArrayList<CameraRTSP> cameras = new ArrayList<CameraRTSP>();
			
			for (int i=0;i<jo_cameras.length();i++)
			{
				JSONObject jo_camera = jo_cameras.getJSONObject(i);
				
				int id = jo_camera.getInt("id");
				String strUrlSnapShot = jo_camera.getString("urlSnapShot");
				String strUrlCamera = jo_camera.getString("urlStream");
				// optString gives "" for a missing key. For the secondary snapshot, new URL("")
				// throws MalformedURLException, which is caught, so the field stays null.
				String strUrlSnapShotS = jo_camera.optString("urlSnapShotS");
				String strUrlCameraS = jo_camera.optString("urlStreamS");
				long ambiente = jo_camera.getLong("ambiente");
				
				URL UrlSnapShot=null,UrlSnapShotS=null;
				Uri UrlCamera=null,UrlCameraS=null;

				try 
				{
					if (strUrlSnapShotS!=null)
						UrlSnapShotS = new URL(strUrlSnapShotS);
				} catch (MalformedURLException e) 
				{
				}
				
				if (strUrlCameraS!=null && !"".equals(strUrlCameraS))
					UrlCameraS=Uri.parse(strUrlCameraS);
				
				try 
				{
					if (strUrlSnapShot!=null && !"".equals(strUrlSnapShot))
						UrlSnapShot = new URL(strUrlSnapShot);
				} catch (MalformedURLException e) 
				{
				}
				
				// If the main stream URL is empty but a secondary one exists, the secondary pair
				// is promoted. For example, urlStream "" with urlStreamS set gives UrlCamera = the
				// secondary stream and UrlSnapShot = the secondary snapshot, and both secondaries
				// become null.
				if (strUrlCamera!=null && !"".equals(strUrlCamera))
				{
					UrlCamera = Uri.parse(strUrlCamera);
				}
				else
				{
					if (UrlCameraS!=null)
					{
						Trace.e(TAG,"Só recebeu url secundária. Redefine secundária como primaria");
						UrlCamera = UrlCameraS;
						UrlCameraS=null;
						UrlSnapShot=UrlSnapShotS;
						UrlSnapShotS=null;
					}
				}
				
				// getString and getBoolean throw on a missing key, so one incomplete entry rejects
				// the whole config.
				String nome = jo_camera.getString("nome");
				String usuario = jo_camera.optString("usuario");
				String senha = jo_camera.optString("senha");
				boolean autenticacao= jo_camera.getBoolean("autentica");
				
				Trace.d(TAG,"Monta camera:"+nome+" urlSnapShot:"+strUrlSnapShot);
				// Entries with no usable stream URL are skipped, not treated as errors.
				if (UrlCamera!=null)
					cameras.add(new CameraRTSP(id, UrlSnapShot,UrlCamera, UrlSnapShotS,UrlCameraS, nome,autenticacao, usuario, senha, ambiente));
				else
					Trace.e(TAG,"Camera com configurações inválidas.Ignora");
			}
			
			
			// Assigned only after every entry parsed; the player list is kept, so players of the
			// previous setup stay tracked and paraStream still stops them.
			this.cameras=cameras;
			ultimaAtualizacaoSnapShot = System.currentTimeMillis();
			ultimaConfig = jo_cameras;
			// Created once and kept across config changes.
			if (players == null)
				players = new ArrayList<MediaPlayer>();
		}
		catch (JSONException e) 
		{
			Trace.e(TAG,"Erro ao carregar novas config. Irá manter anterior",e);
			return false;
		}
		
		return true;
	}


	@Override
	public boolean iniciaStream(CameraRTSP camera,SurfaceView surface,boolean ligado) 
	{
		MediaPlayer correntePlayer=null;
		
		Trace.d(TAG,"Inicia Streans...");
		reproduzindo=true;
		inicializarStream(camera.getUrlStream(), surface, ligado);
		inicializarStream(camera.getUrlStreamAlternativa(), surface, ligado);

		
		// tam is read after both adds and includes leftover players. Waiting ends when one player
		// plays, when paraStream clears reproduzindo, or when removals reach tam. For example, two
		// fresh players that both reach Error give playerRemovido 2 == tam 2, so the method
		// returns false.
		int tam = players.size();
		boolean esperar = true;
		int playerRemovido=0;
		while(esperar && reproduzindo)
		{	
			Trace.d("GATEWAY_RTSPLOCK","Tenta Pegar lock de aguardando camera");
			synchronized(players)
			{
				Trace.d("GATEWAY_RTSPLOCK","Conseguiu lock");
				for (int i=0;i<players.size();i++)
				{
							
					MediaPlayer player = players.get(i);

					try
					{
						// Players released elsewhere, such as by paraStream, are dropped; i--
						// keeps the next element from being skipped after the shift.
						if (player.isReleased())
						{
							players.remove(player);
							i--;
							continue;
						}
						
						Trace.d("RTSP", "estado:"+player.getPlayerState()+" i:"+i);
						
							// The first playing player wins. Its output is moved to this surface
							// at the surface's current size. The others are stopped and released
							// but stay in the list until a later pass or paraStream removes them.
							if (player.isPlaying())
							{
								mMediaPlayer = player;
								Trace.d("RTSP", "abrindo:"+i);
								IVLCVout vout = player.getVLCVout();
								vout.detachViews();
								vout.setVideoView(surface);
								vout.setWindowSize(surface.getWidth(), surface.getHeight());
								vout.attachViews();
								
								try
								{
									for (MediaPlayer outroPlayer : players)
									{
										if (!outroPlayer.equals(player) && !outroPlayer.isReleased())
										{
											outroPlayer.stop();
											outroPlayer.release();
										}
									}
								}
								catch (java.lang.IllegalStateException e)
								{
									// falha ao liberar os demais: encerra a espera e descarta este player
									correntePlayer = player;
									esperar=false;
									// The rethrow goes to the outer catch, which counts, stops,
									// releases and removes this player; esperar is already false,
									// so the loop ends.
									throw e;
								}
								
								correntePlayer = player;
								esperar=false;
								break;
						}
						else if (player.getPlayerState()==Media.State.Ended || player.getPlayerState()==Media.State.Error || 
								 player.getPlayerState()==Media.State.Paused)
						{
							
							playerRemovido++;
							
							if (!player.isReleased())
							{
								player.stop();
								player.release();
							}
							players.remove(player);
							i--;
							
						}
					}
					catch (java.lang.IllegalStateException e)
					{
						Trace.e(TAG,"Não foi possível inciar a Stream");
						Trace.e(TAG,"ERRO",e);
						playerRemovido++;
						if (!player.isReleased())
						{
							player.stop();
							player.release();
						}
						
						players.remove(player);
						i--;
					}
				}
				
				if (playerRemovido==tam)
				{
					Trace.e(TAG,"Erro ao acessar as câmeras");
					esperar=false;
				}
			}
		}
		
		// True when a player was chosen in the loop.
		return correntePlayer!=null;
	}
	
	protected void inicializarStream(Uri urlCamera,SurfaceView surface,boolean ligado)
	{
		MediaPlayer player=null;
		Media media;
		
		try
		{
			Trace.d("GATEWAY_RTSPLOCK","tentando abrir:"+urlCamera);
			// Built under the players lock so the wait loop and the stop routine never see the
			// list while it is being changed.
			synchronized(players)
			{
				Trace.d("GATEWAY_RTSPLOCK","Conseguiu lock");
				// One LibVLC instance, made on the first stream, serves every stream.
				if (mLibVLC == null)
					mLibVLC = new LibVLC(surface.getContext());
				media = new Media(mLibVLC,urlCamera);
				// Hardware decoding is off, RTSP runs over TCP and network caching is set to 1000
				// ms. Volume is 10 when ligado is true and 0 otherwise.
				media.setHWDecoderEnabled(false, false);
			    media.addOption(":rtsp-tcp");
			    media.addOption(":fullscreen");
			    media.addOption(":no-sub-autodetect-file");
				media.addOption(":swscale-mode=0");
			    media.addOption(":network-caching=1000");
			    
			    
			    player = new MediaPlayer(mLibVLC);
				player.setMedia(media);
				if (ligado)    
					player.setVolume(10);
			    else
					player.setVolume(0);
				
			    // The callback here only logs surface creation and removal.
			    player.getVLCVout().addCallback(this);
			    // Added before play() so the wait loop can watch its state. If anything throws
			    // earlier, the error is logged and no player is added.
			    players.add(player);
			    player.play();
			}
		}
		catch (Exception e)
		{
			Trace.e(TAG,"Não foi possível inciar a Stream: "+urlCamera);
			Trace.e(TAG,"ERRO",e);
		}
				
	}


	@Override
	public void mudaTamanhoStream(int largura, int altura) 
	{
		Trace.d(TAG,"Mudando tamanho da imagem para o SurfaceView");
		// Null before a stream is chosen and after paraStream, so the resize is then only logged.
		if (mMediaPlayer!=null)
			mMediaPlayer.getVLCVout().setWindowSize(largura, altura);
		else
			Trace.w(TAG, "Media igual a null");
		
	}
	@Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
		Trace.d(TAG,"onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    	Trace.d(TAG,"onSurfacesDestroyed");
    }


	@Override
	public synchronized void paraStream() 
	{
		Trace.d(TAG,"Para stream RTSP");
		// This monitor is the instance, separate from the players lock. Clearing the flag first
		// lets a running wait loop stop at its next check.
		reproduzindo=false;
		verificaSeTemStreamEmAndamentoEFinaliza();		
	}
	
	protected void verificaSeTemStreamEmAndamentoEFinaliza()
	{
		Trace.d("GATEWAY_RTSPLOCK","Verifica se tem Player em execução e finaliza...");
		// Removals are gathered and applied after the loop, since removing during a for-each over
		// the list would throw ConcurrentModificationException. Each entry, whether live, already
		// released or null, ends up here, so the list is emptied.
		ArrayList<MediaPlayer> players_remover = new ArrayList<MediaPlayer>();
		
		synchronized(players)
		{
			Trace.d("GATEWAY_RTSPLOCK","Conseguiu lock");
			for (MediaPlayer player : players)
			{
				if (player!=null)
				{
					Trace.d(TAG,"Verifica se tem Player já foi libereado...");
					if (!player.isReleased()) //player em execução
					{
						Trace.d(TAG,"Player está em execução, finaliza, libera e remove...");
						
						// stop() and release() are repeated until the player reports it is no
						// longer playing and is released.
						while (player.isPlaying())
						{
							Trace.d(TAG,"Tenta Parar Player...");
							player.stop();
						}
						Trace.d(TAG,"Parou Player...");
						while (!player.isReleased())
						{
							Trace.d(TAG,"Libera Player...");
							player.release();
						}
						
						Trace.d(TAG,"Liberou Player...");
						
						players_remover.add(player); 
						Trace.d(TAG,"Marcou para remoção...");
						continue;
					}
					else //player remover por desalocado
					{
						Trace.d(TAG,"Player já foi liberado, remove...");
					}
				}
				else //player remover por null 
				{
					Trace.d(TAG,"Player é null, marca para remover");
					players_remover.add(player); 
					continue;
				}
				
				players_remover.add(player);
			}
			
			Trace.d(TAG,"Efetivamente retira playes removidos....");
			
			int i=0;
			for (MediaPlayer player : players_remover)
			{
				players.remove(player);
				i++;
			}
			
			// Cleared so mudaTamanhoStream never touches a released player.
			mMediaPlayer=null;
			
			Trace.d(TAG,"Remoção concluída. Total de players removidos="+i);
			Trace.d(TAG,"Total de Players após limpeza="+players.size());
		
		
			
		}
		
		
	}
	
	
	
	
}
