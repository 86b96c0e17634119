/*
 * Holds one alarm partition's numeric id and its arm state, parsed from the state's name text.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import br.com.evvonia.seekatvoipclient.Trace;

public class Particao{

	public enum ESTADO_PARTICAO{
		/*
		 * 1 - item ARMADA, "ARMADA"
		 * 2 - item DESARMADA, "DESARMADA"
		 * 3 - item DESCONHECIDO, "DESCONHECIDO"
		 */
		ARMADA(1),
		DESARMADA(2),
		DESCONHECIDO(3);

		protected int valor;

		private ESTADO_PARTICAO(int valor) {
			this.valor = valor;
		}

	}

	protected int id;
	public ESTADO_PARTICAO estado;

	/**
	 * estado must match a constant name exactly, e.g. "ARMADA"; other text, including lowercase,
	 * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
	 */
	public Particao(int id, String estado) {
		Trace.v("ALARME" ,"Particao " + id + " estado " + estado);
		this.estado = ESTADO_PARTICAO.valueOf(estado);
		this.id = id;
	}

	public ESTADO_PARTICAO getEstado() {
		return estado;
	}

	public int getID(){
		return id;
	}

}
