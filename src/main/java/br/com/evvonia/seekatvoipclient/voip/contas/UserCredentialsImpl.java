/*
 * Holds one SIP login, fixed at construction, and returns it through the NIST client-auth
 * UserCredentials getters, with the server string doubling as the SIP domain.
 */
package br.com.evvonia.seekatvoipclient.voip.contas;

import android.gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * Implementacao que armazena informacoes de login
 * 
 */
public class UserCredentialsImpl implements UserCredentials {

	protected String senha;

	protected String usuario;

	protected String servidorSip;

	public UserCredentialsImpl(String usuario, String senha, String servidorSip) {
		this.senha = senha;
		this.usuario = usuario;
		this.servidorSip = servidorSip;
	}

	@Override
	public String getPassword() {
		return senha;
	}

	@Override
	public String getSipDomain() {
		return servidorSip;
	}

	@Override
	public String getUserName() {
		return usuario;
	}

}
