package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.media.AudioRecord;

import br.com.evvonia.seekatvoipclient.Trace;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends microphone audio as RTP every 20 ms; queued packets (DTMF) take priority over a capture
 * tick.
 */
public class TXAudio extends TX
{
    
  protected AudioRecord microfone;
  protected CodecAudio codec;
  protected DSP dsp;
  protected boolean debugAudio=false;
  protected ArrayList<PacoteRTP> bufferSistema;
  /**
   * tamanhoPacote is not read anywhere in this class.
   */
  protected int tamanhoPacote = 172; /** tamanho maximo do pacote */

  public TXAudio(AudioRecord microfone0,DSP dsp0,DatagramSocket RTPsocket0,CodecAudio codec0)
  {
      super(RTPsocket0,"ModuloTXAudio");
      microfone = microfone0;
      bufferSistema = new ArrayList<>();
      dsp = dsp0;
      codec = codec0;
  }

  /**
   * Called from other threads; packets are sent one per tick in insertion order.
   */
  public void adicionaConteudoBuffer(List<PacoteRTP> pacotesRTPPacote)
  {
      synchronized(bufferSistema)
      {
          bufferSistema.addAll(pacotesRTPPacote);
      }
  }

  @Override
  public void run()
  {
    Trace.d(TAG, "Iniciando Captura...");
    int tamanhoBuffer = codec.getTamanhoBuffer();
    byte[] buffer = new byte[tamanhoBuffer];
    long mTimePassado = System.nanoTime();
    long mTimeAtual;
    // 20 ms expressed in nanoseconds, the audio frame interval.
    long intervaloTimes = 20*1000*1000;
    long passo = 0;
    long tempoEspera = 0;
    int tentativas=0;
    
    int tAmostraPCMU=0;
    int payload;
    int numTentativasLeituraFalha=0;
    
    while(!forcaParada)
    {
      if(microfone.getState()!=AudioRecord.STATE_INITIALIZED)
      {  
        try
        {  
          Trace.d(TAG, "Microfone Não Iniciado");
          dsp.abreAltoFalante();
          // continue skips the rest of the tick and retries at once with no sleep while the
          // microphone state is not STATE_INITIALIZED.
          continue;
        }
        catch(Exception e)
        {
          Trace.e(TAG, "Erro",e);
          tentativas++;
          if(tentativas==10) //se tentou acessar 10x
          { //registra a mensagem no Crashlytics
            FirebaseCrashlytics.getInstance().log("Ocorreu erro ao obter acesso ao microfone 10x");
          }  
        }  
      }

      /*================= CONTROLA INTERVALO ================*/
      tempoEspera = mTimePassado+intervaloTimes-System.nanoTime()-passo; //calcula o tempo de espera
      passo = 1*1000*1000;

      /*==================== DORME o delta definido ===========================*/
      if(tempoEspera>0) //se tiver tempo de espera positivo
      {  
        try 
        {
          // sleep takes milliseconds plus the remaining nanoseconds (0..999999).
          Thread.sleep(tempoEspera/1000000,(int)(tempoEspera%1000000)); //faz o sleep
        } catch (InterruptedException e) {break;}
      }

      /*==================== CALCULA TEMPOS DE PROCESSAMENTO E ESPERA ==========*/
      mTimeAtual = System.nanoTime(); //pega o tempo apos a espera
      if(mTimeAtual-mTimePassado-intervaloTimes<=0) //dentro do intervalo, a proxima espera nao desconta o passo
        passo = 0;

      /*=================== VERIFICA SE EXISTE DTMF PARA ENVIAR E O ENVIA ===============*/
      synchronized(bufferSistema)
      {  
        try
        {

          if(bufferSistema.size()>0)
          {
            // Taken off the queue before sending, so a failed send drops it instead of retrying it.
            PacoteRTP p = bufferSistema.remove(0);
            // The DTMF packet reuses the current audio timestamp and does not advance it, and
            // mTimePassado is not updated, so the next tick follows without waiting a full
            // interval.
            p.setTimes(times); 
            p.atualizaSeq();

            /*======== ENVIA ==========*/
            int packet_length = p.getlength();
            byte[] packet_bits = new byte[packet_length];
            p.getpacket(packet_bits);

            System.out.println("Enviando pacote DTMF");

            //preparar e enviar o pacote UDP
            senddp = new DatagramPacket(packet_bits, packet_length, dsp.getIPDestinoAudio(), dsp.getPortaRemotaAudio());

            RTPsocket.send(senddp); //manda o pacote
          }
          else //se não tem elementos
          {    
            // The next interval is measured from this capture tick.
            mTimePassado = mTimeAtual; //atualiza o tempo passado 

            /*==================== ATUALIZA TIMES E SEQ NUMBER ===================*/
            times+=codec.getTimesIncrement(); //time stamp increment

            int bytesLidos = microfone.read(buffer, 0, tamanhoBuffer);

            /*===================== FAZ A CODIFICACAO ================================*/
            byte[] buff = new byte[tamanhoBuffer/2]; //cria buffer de mensagem pequeno
            tAmostraPCMU = codec.encode(buffer, 0, bytesLidos, buff); //faz a codificacao do buffer


            // A zero or negative result counts as a failed read; after 10 consecutive failures one
            // report is sent, and the counter resets on the next good frame.
            if(tAmostraPCMU>0) //se tem amostra valida segue o codigo
            {
              /*===================== FAZ O EMPACOTAMENTO ===============================*/
              payload = codec.getPayload(); //retorna o valor do payload do formato de codec

              PacoteRTP p = new PacoteRTP(payload,times,buff,tAmostraPCMU,true); //cria o pacote RTP            

              /*================== ENVIA O PACOTE PARA O DSP ================*/
              int packet_length = p.getlength();
              byte[] packet_bits = new byte[packet_length];

              p.getpacket(packet_bits);

              //preparar e enviar o pacote UDP
              senddp = new DatagramPacket(packet_bits, packet_length, dsp.getIPDestinoAudio(), dsp.getPortaRemotaAudio());
              if(debugAudio)
              {
                Trace.d(TAG, "IP:"+dsp.getIPDestinoAudio()+" porta="+dsp.getPortaRemotaAudio()+" time: "+System.currentTimeMillis()+" seq: "+p.getsequencenumber()+" bytesLidos: "+bytesLidos+" tamanhoAmostraPCMA: "+tAmostraPCMU+ " tamanhoPacote: "+packet_length);
              }

              // A closed socket ends the loop, so the send below is not attempted on it.
              if(RTPsocket.isClosed()) //se o socket está fechado
              {    
                forcaParada = true; //força a parada
                break; //sai do LOOP
              }  
              else //se não estiver FALHADO
              {
                RTPsocket.send(senddp);
              }    

              /*====== RESETA O CONTADOR DE FALHAS =====*/
              numTentativasLeituraFalha=0;  
            }
            else //se der erro de leitura
            {
              numTentativasLeituraFalha++;
              if(numTentativasLeituraFalha==10)
              {
                //registra a mensagem no Crashlytics
                FirebaseCrashlytics.getInstance().log("Ocorreu erro na leitura do buffer do microfone por 10x");
              }    
            }
          }
        }
        catch(Exception e)
        {
          Trace.e(TAG, "Erro",e);
        }
      }
    }

    Trace.d(TAG, "Saiu do Loop Captura...");
  }
  
}
