/*
 * Gives the SIP stack's authentication helper one fixed set of credentials, built from the login,
 * password and server address. The same object is returned for every transaction and realm.
 */
package br.com.evvonia.seekatvoipclient.voip.contas;

import android.javax.sip.ClientTransaction;

import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;

public class AccountManagerImpl implements AccountManager {
	protected UserCredentialsImpl credenciais;

	public AccountManagerImpl(String login, String senha, String ipServidorSip) {
		this.credenciais = new UserCredentialsImpl(login, senha, ipServidorSip);
	}

	@Override
	public UserCredentials getCredentials(ClientTransaction request, String realm) {
		return this.credenciais;
	}
}
