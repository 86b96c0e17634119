package br.com.evvonia.seekatvoipclient;

/**
 * Exception para impedir que uma ação que dependa de autenticação seja realizada após logout
 *
 */
public class ExceptionLogout extends Exception {
}
