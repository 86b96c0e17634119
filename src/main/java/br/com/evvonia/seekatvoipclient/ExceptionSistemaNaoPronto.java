package br.com.evvonia.seekatvoipclient;

/**
 * Exception para impedir que uma ação que dependa da Lib seja realizada antes do Serviço estar pronto
 *
 */
public class ExceptionSistemaNaoPronto extends Exception {
}
