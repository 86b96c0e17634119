/*
 * Holds one call history entry and converts it to and from a single line of text, with fields
 * separated by regexArquivo. toString writes usuario, contato, horaInicio, duracao and
 * tipoRegistro in that order. The String constructor reads them back from the same positions.
 */
package br.com.evvonia.seekatvoipclient.historico;

import java.text.SimpleDateFormat;

public class Registro {

    public static final int CHAMADA_GERADA = 1;
    public static final int CHAMADA_RECEBIDA = 2;
    public static final int CHAMADA_PERDIDA = 3;
    public static final String regexArquivo = ";";
    public static final int CHAMADA_RECEBIDA_REJEITADA = 4;
    public static final int CHAMADA_GERADA_CANCELADA = 5;
    protected String usuario;
    protected String contato;
    protected long horaInicio;
    protected long duracao;
    protected int tipoRegistro;

    /**
     * Parses the toString format: "u;c;1000;30;2" gives usuario u, contato c, horaInicio 1000,
     * duracao 30 and type CHAMADA_RECEBIDA. Fewer than five fields throw
     * ArrayIndexOutOfBoundsException, and a number field that is not numeric throws
     * NumberFormatException.
     */
    public Registro(String registro) {
        String dados[] = registro.split(regexArquivo);
        this.usuario = dados[0];
        this.contato = dados[1];
        this.horaInicio = Long.parseLong(dados[2]);
        this.duracao = Long.parseLong(dados[3]);
        this.tipoRegistro = Integer.parseInt(dados[4]);
    }

    public Registro(String usuario, String contato, long horaInicio, long duracao, int tipoRegistro) {
        this.usuario = usuario;
        this.contato = contato;
        this.horaInicio = horaInicio;
        this.duracao = duracao;
        this.tipoRegistro = tipoRegistro;
    }

    public String getContato() {
        return contato;
    }

    /**
     * horaInicio is taken as epoch milliseconds and formatted in the device's default time zone.
     */
    public String getDataInicioString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(horaInicio);
    }

    public long getDuracao() {
        return duracao;
    }

    public long getHoraInicio() {
        return horaInicio;
    }

    /**
     * The ID is the start time as text, so two records with the same horaInicio share one ID.
     */
    public String getID() {
        return Long.toString(horaInicio);
    }

    /**
     * Only the first three types have a label; any other value returns the empty string.
     */
    public String getLabelTipoRegistro() {
        String label = "";
        switch (tipoRegistro) {
            case CHAMADA_GERADA:
                label = "Chamada Gerada";
                break;
            case CHAMADA_RECEBIDA:
                label = "Chamada Recebida";
                break;
            case CHAMADA_PERDIDA:
                label = "Chamada Perdida";
                break;
        }
        return label;
    }

    public int getTipoRegistro() {
        return tipoRegistro;
    }

    public String getUsuario() {
        return usuario;
    }

    @Override
    public String toString() {
        String registro = "";
        registro += usuario + regexArquivo;
        registro += contato + regexArquivo;
        registro += horaInicio + regexArquivo;
        registro += duracao + regexArquivo;
        registro += tipoRegistro;
        return registro;
    }
}
