/*
 * Plays and stops the call sounds: the looping ringtone through a MediaPlayer, and the ringback
 * and busy tones through ToneGenerator on the voice-call stream. Each divulga method starts a
 * sound and sets its flag; the matching parar method releases the player or generator only when
 * its flag is set, then clears the flag, so calling a stop without a start does nothing.
 * abrirPorta plays a short DTMF beep on a generator of its own, which it releases at once.
 */
package br.com.evvonia.seekatvoipclient.telecom;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.provider.Settings;

import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.Trace;

public class GerenteDeTons {
    protected String TAG = "Gerente de Tons";
    /**
     * Each flag is true only between starting its sound and the matching stop, and the stop
     * methods check it before touching the player.
     */
    protected boolean emRingue;
    protected boolean emTomDeControle;
    protected boolean emTomDeOcupado;

    protected ToneGenerator tomDeOcupado;
    protected ToneGenerator tomDeControle;
    protected MediaPlayer m;

    public GerenteDeTons() {
        Trace.d(TAG, "Iniciado");
        emRingue = false;
        emTomDeControle = false;
        emTomDeOcupado = false;
    }

    /**
     * Plays DTMF 6 for 50 ms twice at volume 70, then stops and releases the generator.
     */
    public void abrirPorta() {
        Trace.i(TAG, "reproduzTomDeControle");
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
        toneG.startTone(ToneGenerator.TONE_DTMF_6, 50);
        toneG.startTone(ToneGenerator.TONE_DTMF_6, 50);
        toneG.stopTone();
        toneG.release();
    }

    /**
     * Switches the audio mode to ringtone and loops the system default ringtone. On API 21+ the
     * ringtone usage is set through AudioAttributes; older versions use STREAM_RING.
     */
    public void divulgaRingue(Context cntx) throws ExceptionEvvonia {
        AudioManager am = (AudioManager) cntx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_RINGTONE);
        Trace.i(TAG, "divulgaRingue");
        try {
            // A player that exists is released before being replaced, playing or not.
            if (m != null) {
                if (m.isPlaying()) m.stop();
                m.release();
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Erro", ex);
        }
        try {
            m = new MediaPlayer();
            m.setDataSource(cntx, Settings.System.DEFAULT_RINGTONE_URI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Trace.i(TAG, "versão >=21");
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                m.setAudioAttributes(aa);
            } else {
                Trace.i(TAG, "versão anterior a 21");
                m.setAudioStreamType(AudioManager.STREAM_RING);
            }
            // Loops until pararRingue. On any failure emRingue stays false and ExceptionEvvonia is
            // thrown.
            m.setLooping(true);
            // prepare runs synchronously and must finish before start.
            m.prepare();
            m.start();
        } catch (Exception ex) {
            Trace.e(TAG, "Erro", ex);
            emRingue = false;
            // m may be the new, half set-up player; it is released before the reference is
            // dropped.
            if (m != null) m.release();
            m = null;
            throw new ExceptionEvvonia("Erro ao divulgar ringue");
        }

        emRingue = true;
        Trace.i(TAG, "divulgaRingue fim");
        Trace.i(TAG, "emRingue " + emRingue);
        Trace.i(TAG, "emTomDeOcupado " + emTomDeOcupado);
        Trace.i(TAG, "tomDeControle " + tomDeControle);

    }

    /**
     * startTone without a duration plays until stopTone, here called by pararTomDeControle.
     */
    public void divulgaTomDeControle() {
        Trace.i(TAG, "reproduzTomDeControle");
        tomDeControle = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
        tomDeControle.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        emTomDeControle = true;
    }

    /**
     * Busy tone; like the ringback tone it plays until pararTomDeOcupado.
     */
    public void divulgaTomDeOcupado() {
        Trace.i(TAG, "reproduzTomDeOcupado");
        tomDeOcupado = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
        tomDeOcupado.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY);
        emTomDeOcupado = true;
    }


    /**
     * Errors while stopping are only logged, and emRingue is cleared regardless.
     */
    public void pararRingue() {
        Trace.i(TAG, "paraRingue");
        if (emRingue) {
            Trace.i(TAG, "estava em Ringue");
            try {
                if (m != null) {
                    Trace.i(TAG, "Media Player não é null");
                    if (m.isPlaying()) {
                        Trace.i(TAG, "Media Player estava tocando");
                        m.stop();
                    }
                    m.release();
                    m = null;
                }
            } catch (Exception ex) {
                Trace.e(TAG, "Erro", ex);
            }
        }
        emRingue = false;
    }

    public void pararTomDeControle() {

        if (emTomDeControle) {
            Trace.i(TAG, "pararTomDeControle");
            if (tomDeControle != null) {
                Trace.i(TAG, "tomDeControle.stop");
                tomDeControle.stopTone();
                Trace.i(TAG, "OK");
                Trace.i(TAG, "tomDeControle.release");
                tomDeControle.release();
                Trace.i(TAG, "OK");
                Trace.i(TAG, "tomDeControle=null");
                tomDeControle = null;
                Trace.i(TAG, "OK");
            } else {
                Trace.i(TAG, "tomDeControle==null. Não faz nada");
            }
        }
        emTomDeControle = false;
    }

    /**
     * Unlike pararTomDeControle, this logs when called while no busy tone is playing.
     */
    public void pararTomDeOcupado() {
        if (emTomDeOcupado) {
            if (tomDeOcupado != null) {
                tomDeOcupado.stopTone();
                tomDeOcupado.release();
                tomDeOcupado = null;
            }
        } else {
            Trace.d(TAG, "Não está em TOM");
        }
        emTomDeOcupado = false;
    }
}
