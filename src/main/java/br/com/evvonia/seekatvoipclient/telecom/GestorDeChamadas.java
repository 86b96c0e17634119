package br.com.evvonia.seekatvoipclient.telecom;

import majorkernelpanic.streaming.gl.SurfaceView;

public interface GestorDeChamadas {
    enum COMANDOS {
        /**
         * Each command is paired with a fixed string valor, which callers match by exact text.
         */
        GERA_CHAMADA("geraChamada"), FINALIZA_CHAMADA("finalizaChamada"), ATENDER("atender"), ABRIR_PORTA("abrirPorta"), MUDAR_CAMERA("mudarCamera"), MODIFICA_VIDEO("modifica_tx_video"), APAGAR_REGISTRO_HISTORICO("apagarRegistroHistorico");

        public final String valor;

        COMANDOS(String v) {
            valor = v;
        }
    }

    String getIPListerner();

    void forcaNovoRegistro();

    void iniciaChamada(String destino, String identificacao, boolean somenteAudio, SurfaceView video_entrada, android.view.SurfaceView video_saida);

    void finalizaChamada(String motivo, boolean chamadaRecusada, String tabelaRegistro);

    boolean isListernerActive();

    void atender(String destino, boolean usarFrontal, boolean usarTraseira, SurfaceView video_entrada, android.view.SurfaceView video_saida);

    /**
     * digitosLimpar is passed as a char array, so callers can clear the digits after use.
     */
    void abrirPorta(String mensagem, char[] digitosLimpar);

    void mudarCamera(String mensagem);

    void modificaMidiaVideo(String idVideo);


}
