package br.com.evvonia.seekatvoipclient.alarme;

import android.graphics.Bitmap;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Backend access for alarm panels. Most calls throw ExceptionLogout when the session is no longer
 * valid.
 */
public interface GatewayAlarme {
    /**
     * Prepares the gateway with the configuration object. The boolean reports whether that setup
     * succeeded.
     */
    boolean inicia(JSONObject configuracoes);

    /* Funções de obtenção de alarmes e estados */
    Alarme getEstado(String id_alarme) throws ExceptionLogout;
    ArrayList<Alarme> getCloneAlarmes();

    /* Funções de obtenção de eventos */
    ArrayList<EventoAlarme> getEventosAlarmes(String id_alarme) throws ExceptionLogout;
    ArrayList<EventoAlarmeDesc> getEventosAlarmesDesc(String idAlarme) throws ExceptionLogout;
    /**
     * Fetches the events that are new or changed between the two time values. The returned horario
     * is the point to continue from.
     */
    EventoAlarmeUpdate getEventosAlarmesDescUpdate(
            String idAlarme, long horarioAtual, long horarioCazado) throws ExceptionLogout;
    /**
     * Pages backwards and returns events older than the given time value.
     */
    ArrayList<EventoAlarmeDesc> getEventosAlarmesDescAntigos(String idAlarme, long horarioCazado) throws ExceptionLogout;

    /* Funções de armação/desarmação de partições/zonas */
    String armaParticao(String id_alarme, String id_particao) throws ExceptionLogout;
    String armaTodasParticoes(String id_alarme) throws ExceptionLogout;
    String desarmaParticao(String id_alarme, String id_particao) throws ExceptionLogout;
    String desarmaTodasParticoes(String id_alarme) throws ExceptionLogout;
    String anulaZona(String id_alarme, String id_zona) throws ExceptionLogout;
    String cancelarAnulacaoZona(String id_alarme, String id_zona) throws ExceptionLogout;

    /* Funções de pgm */
    String ativaPGM(String idAlarme, String idPgm) throws ExceptionLogout;
    String desativaPGM(String idAlarme, String idPgm) throws ExceptionLogout;

    /* Funções auxiliares */
    Bitmap getImagemDisparo(String idMidia);
    Bitmap getImagemMidia(String idMidia);
}
