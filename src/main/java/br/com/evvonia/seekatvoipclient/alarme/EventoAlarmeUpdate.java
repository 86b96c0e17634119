/*
 * Bundles two lists of detailed events, one of new events and one of changed ones, with a horario
 * value, as a plain holder that is not Parcelable. Its fields are public as well as exposed
 * through getters and setters, and the lists are stored as given, not copied.
 */
package br.com.evvonia.seekatvoipclient.alarme;

import java.util.ArrayList;

public class EventoAlarmeUpdate {
    public ArrayList<EventoAlarmeDesc> eventosNovos;
    public ArrayList<EventoAlarmeDesc> eventosAlterados;
    public long horario = 0;

    public EventoAlarmeUpdate(ArrayList<EventoAlarmeDesc> eventosNovos, ArrayList<EventoAlarmeDesc> eventosAlterados, long horario){
        this.eventosNovos = eventosNovos;
        this.eventosAlterados = eventosAlterados;
        this.horario = horario;
    }

    public ArrayList<EventoAlarmeDesc> getEventosAlterados() {
        return eventosAlterados;
    }

    public ArrayList<EventoAlarmeDesc> getEventosNovos() {
        return eventosNovos;
    }

    public long getHorario() {
        return horario;
    }

    public void setEventosAlterados(ArrayList<EventoAlarmeDesc> eventosAlterados) {
        this.eventosAlterados = eventosAlterados;
    }

    public void setEventosNovos(ArrayList<EventoAlarmeDesc> eventosNovos) {
        this.eventosNovos = eventosNovos;
    }

    public void setHorario(long horario) {
        this.horario = horario;
    }
}
