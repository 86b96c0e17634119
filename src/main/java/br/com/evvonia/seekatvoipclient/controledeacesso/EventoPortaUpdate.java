/*
 * Groups the new events, the changed events and a horario value into one result. The lists are
 * stored by reference, so changes made through a getter reach the same list held here, and the
 * setters replace the references.
 */
package br.com.evvonia.seekatvoipclient.controledeacesso;

import java.util.ArrayList;

public class EventoPortaUpdate {
    public ArrayList<EventoPortaDesc> eventosNovos;
    public ArrayList<EventoPortaDesc> eventosAlterados;
    /**
     * Starts at 0, but the constructor always overwrites it.
     */
    public long horario=0;

    public EventoPortaUpdate(ArrayList<EventoPortaDesc> eventosNovos, ArrayList<EventoPortaDesc> eventosAlterados, long horario) {
        this.eventosNovos = eventosNovos;
        this.eventosAlterados = eventosAlterados;
        this.horario = horario;
    }

    public ArrayList<EventoPortaDesc> getEventosAlterados() {
        return eventosAlterados;
    }

    public ArrayList<EventoPortaDesc> getEventosNovos() {
        return eventosNovos;
    }

    public long getHorario() {
        return horario;
    }

    public void setEventosAlterados(ArrayList<EventoPortaDesc> eventosAlterados) {
        this.eventosAlterados = eventosAlterados;
    }

    public void setEventosNovos(ArrayList<EventoPortaDesc> eventosNovos) {
        this.eventosNovos = eventosNovos;
    }

    public void setHorario(long horario) {
        this.horario = horario;
    }
}
