/*
 * Declares a checked exception with no fields or constructors of its own.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

public class ExceptionCodec extends Exception {
}
