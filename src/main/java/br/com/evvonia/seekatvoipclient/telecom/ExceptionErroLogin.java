/*
 * Checked exception that carries only a message, passed to Exception.
 */
package br.com.evvonia.seekatvoipclient.telecom;

public class ExceptionErroLogin extends Exception {
    public ExceptionErroLogin(String mensagem){
        super(mensagem);
    }
}
