package br.com.evvonia.seekatvoipclient.voip.contas;

import a.a.b.Request;

import android.nist.javax.sip.clientauthutils.AccountManager;
import android.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * Hands out one fixed set of credentials, built once from the account data, whatever request or
 * realm the challenge names.
 */
public class AccountManagerImpl implements AccountManager {
	protected UserCredentialsImpl credenciais;

	public AccountManagerImpl(String login, String senha, String ipServidorSip) {
		this.credenciais = new UserCredentialsImpl(login, senha, ipServidorSip);
	}

	@Override
	public UserCredentials getCredentials(Request request, String realm) {
		return this.credenciais;
	}
}
