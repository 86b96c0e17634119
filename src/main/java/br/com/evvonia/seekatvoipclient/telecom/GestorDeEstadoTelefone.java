/*
 * Holds one flag saying whether the phone is busy, set and read directly.
 */
package br.com.evvonia.seekatvoipclient.telecom;

public class GestorDeEstadoTelefone {
    protected boolean telefoneOcupado;

    public boolean isTelefoneOcupado() {
        return telefoneOcupado;
    }

    public void setTelefoneOcupado(boolean telefoneOcupado) {
        this.telefoneOcupado = telefoneOcupado;
    }
}
