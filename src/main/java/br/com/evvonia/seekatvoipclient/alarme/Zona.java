package br.com.evvonia.seekatvoipclient.alarme;

import br.com.evvonia.seekatvoipclient.Trace;

/**
 * A zone with its id and state.
 */
public class Zona{

	public enum ESTADO_ZONA{
		/*
		 * 1 - item ANULADA, "ANULADA"
		 * 2 - item ATIVA, "ATIVA"
		 * 3 - item DESABILITADA, "DESABILITADA"
		 * 4 - item NORMAL, "NORMAL"
		 * 5 - item VIOLADA, "VIOLADA"
		 * 6 - item DESCONHECIDO, "DESCONHECIDO"
		 */
		ANULADA(1),
		/**
		 * valor is assigned but not used here; renaming a constant would break parsing of server
		 * strings.
		 */
		ATIVA(2),
		DESABILITADA(3),
		NORMAL(4),
		VIOLADA(5),
		DESCONHECIDO(6);

		protected int valor;

		private ESTADO_ZONA(int valor) {
			this.valor = valor;
		}

	}

	protected int id;
	public ESTADO_ZONA estado;

	public Zona(int id, String estado) {
		Trace.v("ALARME" ,"Zona " + id + " estado " + estado);
		// State text must match a constant name exactly, case included, e.g. "VIOLADA". Unknown
		// text throws IllegalArgumentException instead of mapping to DESCONHECIDO.
		this.estado = ESTADO_ZONA.valueOf(estado);
		this.id = id;
	}

	public ESTADO_ZONA getEstado() {
		return estado;
	}

	public int getID(){
		return id;
	}

}
