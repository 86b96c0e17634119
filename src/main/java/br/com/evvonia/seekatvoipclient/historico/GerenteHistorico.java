/*
 * Keeps the call history in memory, newest first, and writes the whole list to storage after each
 * change. Every change locks the registros list, adds or removes a Registro, then runs
 * persisteHistorico. That method sorts by start time, trims to NUMERO_MAXIMO_DE_REGISTRO entries
 * and hands the list to GerenteArmazenamento. Missed calls also arrive through the ReceptorEentos
 * callback adicionaRegistroChamadaPerdida.
 */
package br.com.evvonia.seekatvoipclient.historico;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.armazenamento.GerenteArmazenamento;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.sip.ReceptorEentos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GerenteHistorico implements ReceptorEentos {

    public static final int NUMERO_MAXIMO_DE_REGISTRO = 100;
    public static String TAG = "Evvonia-Historico";
    /**
     * Also serves as the lock object for every change to the history.
     */
    protected ArrayList<Registro> registros;
    protected GerenteArmazenamento base;

    /**
     * Loads the stored records and sorts them right away, so the list is newest first before any
     * caller sees it.
     */
    public GerenteHistorico(GerenteArmazenamento base) {
        this.base = base;
        this.registros = base.carregaHistorico();
        ordenarLista();
    }

    /**
     * Appends at the end, but persisteHistorico sorts by start time first, so the final position
     * depends on horaInicio, not on insertion order.
     */
    public void adicionaNovoRegistro(Registro registro) {
        synchronized (registros) {
            registros.add(registro);
            persisteHistorico();
        }
    }

    /**
     * Copies the names, start time and duration out of the call into a new Registro. The insert at
     * index 0 is followed by a full sort, so the final position still comes from horaInicio.
     */
    public void adicionaNovoRegistro(Chamada chamada, int tipo) {

        synchronized (registros) {
            Trace.i(TAG, "Conseguiu bloquear objeto registro");
            String nomeContato = chamada.getContatoRemoto().getNome();
            String nomeUsuario = chamada.getContatoLocal().getNome();
            long horaInicioP = chamada.getInicioChamada();
            long duracao = chamada.getDuracao();
            Trace.i(TAG, "Dados Chamada: Contato:" + nomeContato + " horaInicioP:" + horaInicioP + " duracao:" + duracao);
            Trace.i(TAG, "Dados Chamada: Contato:" + nomeContato + " horaInicioP:" + horaInicioP + " duracao:" + duracao + " tipo:" + tipo);
            Registro registro = new Registro(nomeUsuario, nomeContato, horaInicioP, duracao, tipo);
            Trace.i(TAG, "Criou objeto registro");
            registros.add(0, registro);
            Trace.i(TAG, "Adicionou a lista");
            persisteHistorico();
        }
    }

    @Override
    public void adicionaRegistroChamadaPerdida(String usuario, String nomeContato, long horaInicioP) {
        synchronized (registros) {
            Registro registro = new Registro(usuario, nomeContato, horaInicioP, 0, Registro.CHAMADA_PERDIDA);
            registros.add(0, registro);
            persisteHistorico();
        }
    }

    /**
     * Returns the same list that this manager sorts and trims, not a copy.
     */
    public ArrayList<Registro> getHistorico() {
        return registros;
    }

    /**
     * Expects a newest-first list, with the lock on registros held by the caller. With 103
     * records, qdeExcedida is 3 and the loop removes indexes 102, 101 and 100, the last three,
     * which leaves 100.
     */
    protected void manutencaoHistorico() {
        Trace.i(TAG, "Verifica se tamanho maximo de registros foi atingido");
        if (registros.size() > NUMERO_MAXIMO_DE_REGISTRO) {
            Trace.i(TAG, "Tamanho m\u00e1ximo foi atingido");
            int tamanhoAtual = registros.size();
            Trace.i(TAG, "Tamanho atual:" + tamanhoAtual);
            int qdeExcedida = tamanhoAtual - NUMERO_MAXIMO_DE_REGISTRO;
            Trace.i(TAG, "Ir\u00e1 excluir " + qdeExcedida + " registros");

            for (int i = 0; i < qdeExcedida; i++) {
                // Removing from the end keeps the earlier indexes valid as the list shrinks.
                registros.remove(tamanhoAtual - i - 1);
            }

        } else {
            Trace.i(TAG, "N\u00e3o atingiu Tamanho m\u00e1ximo. Ent\u00e3o n\u00e3o faz nada");
        }

    }

    public void ordenarLista() {
        Trace.i(TAG, "Tenta bloquear objeto registros");
        // Java monitors are reentrant, so callers that already hold this lock in a synchronized
        // block can call this method.
        synchronized (registros) {
            Trace.i(TAG, "Conseguiu bloquear");
            // Orders by horaInicio, descending. A record starting at 2000 gets -1 against one
            // starting at 1000 and goes before it. Equal times compare as 0, and the stable sort
            // keeps their relative order.
            Collections.sort(registros, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {

                    int retorno = 0;

                    Registro registro1 = (Registro) lhs;
                    Registro registro2 = (Registro) rhs;

                    long horario1 = registro1.getHoraInicio();
                    long horario2 = registro2.getHoraInicio();

                    if (horario1 > horario2) {

                        retorno = -1;

                    } else if (horario1 == horario2) {

                        retorno = 0;

                    } else {

                        retorno = 1;

                    }
                    return retorno;
                }
            });
        }
    }

    /**
     * Sorting happens before trimming and saving, so the trim always removes the oldest entries,
     * even after the append overload.
     */
    protected void persisteHistorico() {
        Trace.i(TAG, "Persiste Historico");
        Trace.i(TAG, "Ordena historico");
        ordenarLista();
        manutencaoHistorico();
        // Storage receives the list after the sort and the trim, so the saved list holds at most
        // NUMERO_MAXIMO_DE_REGISTRO entries.
        base.persisteRegistrosHistorico(registros);
        for (Registro registro : registros) {
            Trace.i(TAG, registro.toString());
        }
    }

    /**
     * Matches by getID, which is the start time as text, and removes only the first match. The
     * break leaves the loop right after the removal, so iteration does not continue over the
     * changed list.
     */
    public void removeItemHistorico(String id) {
        synchronized (registros) {
            for (Registro registro : registros) {
                if (registro.getID().equals(id)) {
                    registros.remove(registro);
                    persisteHistorico();
                    break;
                }

            }
        }
    }
}
