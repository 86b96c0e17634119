/*
 * Checked exception that only carries a message for application errors.
 */
package br.com.evvonia.seekatvoipclient;

/**
 * Exceptions gerenciadas pela aplicação
 *
 */
public class ExceptionEvvonia extends Exception {
    public ExceptionEvvonia(String mensagem) {
        super(mensagem);
    }
}
