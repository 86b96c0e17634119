/*
 * Gives audio codecs a common base: shared static capture settings (8000 Hz, 16-bit PCM, so 2
 * bytes per sample and 16000 bytes per second of mono audio), abstract encode/decode and sizing
 * hooks, and SDP attribute export. Its two static factories build the Android recorder and player
 * with those same settings, so whatever is captured and played back always has the format the
 * codecs expect. Callers get the device objects from these factories and must check their state
 * themselves, because neither factory verifies that initialization succeeded.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.javax.sdp.Attribute;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.gov.nist.javax.sdp.fields.AttributeField;
import android.os.Build;

import br.com.evvonia.seekatvoipclient.Trace;

import java.util.ArrayList;
import java.util.logging.Logger;

public abstract class CodecAudio extends Codec {

    /**
     * Static and shared by every codec and by both factories; changing it alters the capture and
     * playback format for all of them at once.
     */
    protected static int sampleRate = 8000;
    /**
     * Both factories and getMinBufferSize take this encoding, so the minimum buffer sizes they
     * compute follow it.
     */
    protected static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; //2 bytes
    /**
     * Passed as the channel configuration to getMinBufferSize and as the channel mask of the
     * recorder; playback uses CHANNEL_OUT_MONO instead.
     */
    protected static int channels = 1;
    protected ArrayList<Attribute> atributos;

    protected int tamanhoBuffer; //em bytes
    protected long timesIncrement;
    protected int txAmostragem; //tx amostragem
    protected int tamanhoAmostra; // em bytes
    protected String nome;

    public abstract int encode(byte[] buffer, int inicio, int tamanho, byte[] destino);

    public abstract int decode(byte[] buffer, int inicio, int tamanho, byte[] destino);

    @Override
    public abstract int getPayload();

    public abstract int getTamanhoBuffer();

    public abstract long getTimesIncrement();

    public abstract int getTamanhoAmostra();

    public abstract AttributeField[] getAtributos();

    /**
     * Turns each SDP attribute into its text line, one string per attribute and in the same order;
     * an empty attribute array gives an empty string array.
     */
    public String[] getAtributosToString() {
        AttributeField[] att = getAtributos();
        String[] textos = new String[att.length];
        for (int i = 0; i < att.length; i++) {
            textos[i] = att[i].toString();
        }
        return textos;
    }

    public abstract String getTrasportType();

    public abstract int getNumPorts();

    public abstract String getMedia();

    public static AudioRecord getAudioRecord() {
        AudioRecord microfone;
        // The minimum size the platform reports for these settings is used as is, with no extra
        // headroom.
        int mCurrentBufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, audioEncoding);
        // The builder API needs API 23 (M); older devices take the constructor with the same
        // source and format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            microfone = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioEncoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channels)
                            .build())
                    .setBufferSizeInBytes(mCurrentBufferSize)
                    .build();

        } else {
            microfone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channels, audioEncoding, mCurrentBufferSize);
        }

        // ativa os efeitos de audio disponiveis no aparelho
        AcousticEchoCanceler AEC = AcousticEchoCanceler.create(microfone.getAudioSessionId());
        NoiseSuppressor NS = NoiseSuppressor.create(microfone.getAudioSessionId());
        AutomaticGainControl AGC = AutomaticGainControl.create(microfone.getAudioSessionId());
        Logger log = Logger.getLogger("Evvonia-AUDIO-RECORD");
        if (NS == null) {
            log.severe("NoiseSuppressor not present :(");
        } else {
            NS.setEnabled(true);
            log.severe("NoiseSuppressor enabled!");
        }
        if (AGC == null) {
            log.severe("AutomaticGainControl not present :(");
        } else {
            AGC.setEnabled(true);
            log.severe("AutomaticGainControl enabled!");
        }
        if (AEC == null) {
            log.severe("AcousticEchoCanceler not present :(");
        } else {
            AEC.setEnabled(true);
            log.severe("AcousticEchoCanceler enabled!");
        }
        // The recorder may come back uninitialized; callers such as DSP.acessaMicrofone check
        // getState and retry.
        return microfone;
    }

    /**
     * sessionId is used only on the pre-API 23 path; the builder path ignores it.
     */
    public static AudioTrack getAudioTrack(int sessionId) {
        // Sized from mono output at the shared rate and encoding; in stream mode audio is written
        // to the track while it plays.
        int mCurrentBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioEncoding);
        AudioTrack finalTrack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            finalTrack = new AudioTrack.Builder()
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioEncoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(mCurrentBufferSize)
                    .build();
        } else {
            // Logs the computed buffer size at error level on the pre-API 23 path only.
            Trace.e("TESTE_BUFFER", mCurrentBufferSize + "");

            finalTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    CodecAudio.sampleRate, AudioFormat.CHANNEL_OUT_MONO, CodecAudio.audioEncoding,
                    mCurrentBufferSize, AudioTrack.MODE_STREAM, sessionId);
        }

        return finalTrack;
    }
}
