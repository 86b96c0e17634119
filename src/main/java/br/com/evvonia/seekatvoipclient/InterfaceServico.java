/*
 * Contract of the VoIP service as other components see it: shared preferences and context, library
 * start and readiness, the VoIP account list, a listener bound to an IP, call-progress callbacks
 * (ended, state text, incoming, answered, answer error), and notification and foreground control.
 * Several methods repeat Context signatures (registerReceiver, getSystemService, sendBroadcast,
 * getApplicationContext), so an Android Service subclass already provides those by inheritance.
 */
package br.com.evvonia.seekatvoipclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.util.ArrayList;

public interface InterfaceServico {

	public SharedPreferences getBase();
	
	public SharedPreferences.Editor getEditor();
	
	public Context getContexto();
	
	boolean isPronto();
	
	void iniciaLib();

	ArrayList<Conta> getContasVOIP();

    void iniciaListenerVoIP(String ip);
	
	void destinoFinalizou(Interfone interfone, String name, int cause);

    void atualizaEstadoChamada(String estadoDaChamada);

	void recebendoChamada(Interfone interfone, String name, String phoneNumber);

    void destinoAtendeu(Interfone interfone);

    String getVersaoAPP();

    Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
    Object getSystemService(String name);
    void sendBroadcast(Intent intent);
    Context getApplicationContext();
    void enviaNotificacao(int id, String texto);
    void cancelaNotificacao(int id);
    void finalizaListernerVoIP(String motivo);
    String getIPListener();

    /**
     * Moves the service into or out of the foreground. Only false does anything; true leaves the
     * service, its notification and its wake lock as they are.
     */
    void iniciaServicoDePrimeiroPlano(boolean mantemLigadoWakeLock);
    void finalizaServicoDePrimeiroPlano(boolean mantiverLigadoWakeLock);

    void erroNoAtendimento(String detalhe);
}
