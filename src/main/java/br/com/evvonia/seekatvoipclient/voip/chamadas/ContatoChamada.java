/*
 * Describes one party of a call: a display name, a user id cut from the SIP URI, a dialog tag and
 * the full address. After creation, atualizaContato changes only the tag and address, and only
 * when the given id matches the stored one. getNome picks the display name when it is usable and
 * otherwise falls back to the id.
 */
package br.com.evvonia.seekatvoipclient.voip.chamadas;

import android.javax.sip.address.Address;

import br.com.evvonia.seekatvoipclient.Trace;

public class ContatoChamada {
	protected String displayNome;
	protected String id;
	protected String tag;
	protected Address url;
	protected String TAG;

	/**
	 * urlPRecebida must be non-null, since the display name and id are read from it.
	 */
	public ContatoChamada(String tagRecebida, Address urlPRecebida, String TAG) {
		this.displayNome = urlPRecebida.getDisplayName();
		// extrai o id do endereço recebido
		this.id = buscaIdFromAddress(urlPRecebida);
		Trace.e("ModuloSIP", "Criou Conta id:" + this.id);

		Trace.e("ModuloSIP", "Criou urlP:" + urlPRecebida);
		this.tag = tagRecebida;
		this.url = urlPRecebida;
		this.TAG = TAG;
	}

	/**
	 * Built without an address: url and the log tag TAG stay null.
	 */
	public ContatoChamada(String displayNomeRecebido, String idRecebido, String tagRecebida) {
		this.displayNome = displayNomeRecebido;
		this.id = idRecebido;
		this.tag = tagRecebida;
		this.url = null;
	}

	/**
	 * Takes the text between the first ':' and the first '@' of the URI. For example,
	 * "sip:1001@host" gives "1001". With no '@', indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String buscaIdFromAddress(Address urlPRecebida) {
		String authority = urlPRecebida.getURI().toString();
		return authority.substring(authority.indexOf(":") + 1,
				authority.indexOf("@"));
	}

	/**
	 * Somente o tag e o objeto url podem ser alterados. É sempre possivel
	 * consultar o id e o displayNome de um contato
	 */
	public void atualizaContato(String idRecebido, String tagRecebida,
			Address urlPRecebido) {
		Trace.d(TAG, "Atualiza Contato");
		// A mismatched id is only logged, and the contact keeps its tag and url.
		if (idRecebido.equals(this.id)) {
			this.tag = tagRecebida;
			this.url = urlPRecebido;
		} else {
			Trace.e("Chamada",
					"Foi solicitada atualização de contato com um id diferente do atual. "
							+ "Não é permitido alterar id de contato. Recebido="
							+ idRecebido + " Atual=" + this.id);
		}

		return;
	}

	public String getDisplayNome() {
		return displayNome;
	}

	public String getId() {
		return id;
	}

	/**
	 * Example: a display name of "" or null returns the id, while "Ana" returns "Ana".
	 */
	public String getNome() {
		if (this.displayNome != null) {
			if (!this.displayNome.equals("")) {
				return displayNome;
			} else {
				return id;
			}
		} else {
			return id;
		}
	}

	public String getTag() {
		return tag;
	}

	public Address getUrl() {
		return url;
	}

	public void setDisplayNome(String displayNomeRecebido) {
		this.displayNome = displayNomeRecebido;
	}

	public void setId(String idRecebido) {
		this.id = idRecebido;
	}

	public void setTag(String tagRecebido) {
		this.tag = tagRecebido;
	}

	public void setUrl(Address urlPRecebido) {
		this.url = urlPRecebido;
	}
}
