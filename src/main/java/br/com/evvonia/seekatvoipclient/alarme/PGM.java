/*
 * Holds one PGM output's numeric id and its state, parsed from the state's name text.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import br.com.evvonia.seekatvoipclient.Trace;

public class PGM{

	public enum ESTADO_PGM{
		/*
		 * 1 - item ATIVADA, "ATIVADA"
		 * 2 - item DESATIVADA, "DESATIVADA"
		 * 3 - item DESCONHECIDO, "DESCONHECIDO"
		 */
		ATIVADA(1),
		DESATIVADA(2),
		DESCONHECIDO(3)
		;

		protected int valor;

		private ESTADO_PGM(int valor) {
			this.valor = valor;
		}

	}

	protected int id;
	public ESTADO_PGM estado;

	/**
	 * estado must match a constant name exactly, e.g. "ATIVADA"; other text, including lowercase,
	 * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
	 */
	public PGM(int id, String estado) {
		Trace.v("ALARME" ,"PGM " + id + " estado " + estado);
		this.estado = ESTADO_PGM.valueOf(estado);
		this.id = id;
	}

	public ESTADO_PGM getEstado() {
		return estado;
	}

	public int getID(){
		return id;
	}

}
