/*
 * Declares the call operations keyed by the user's login: starting, answering and ending calls,
 * abrirPorta, camera switching and video changes, plus listener status and forced registration.
 * COMANDOS pairs each command with the string kept in valor.
 */
package br.com.evvonia.seekatvoipclient.telecom;

import majorkernelpanic.streaming.gl.SurfaceView;

public interface GestorDeChamadas {
    enum COMANDOS {
        GERA_CHAMADA("geraChamada"), FINALIZA_CHAMADA("finalizaChamada"), ATENDER("atender"), ABRIR_PORTA("abrirPorta"), MUDAR_CAMERA("mudarCamera"), MODIFICA_VIDEO("modifica_tx_video"), APAGAR_REGISTRO_HISTORICO("apagarRegistroHistorico");

        public final String valor;

        COMANDOS(String v) {
            valor = v;
        }
    }

    String getIPListerner();

    void forcaNovoRegistro();

    void iniciaChamada(String login, String contato, boolean enviaVideo, SurfaceView preview, android.view.SurfaceView reproducao);

    void finalizaChamada(String login, boolean erro, String message);

    boolean isListernerActive();

    void atender(String login, boolean enviaVideo, boolean reproduzVideo, SurfaceView preview, android.view.SurfaceView reproducao);

    /**
     * cifras is passed as a char array, so callers can clear the digits after use.
     */
    void abrirPorta(String login, char[] cifras);

    void mudarCamera(String login);

    void modificaMidiaVideo(String login);


}
