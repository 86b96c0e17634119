/*
 * Keeps the list of environments built from the "ambientes" array of a JSON configuration and
 * tracks which one is selected. inicia rebuilds the list, then reselects the id last stored under
 * "AMBIENTE" in the service's preferences, so the choice survives restarts. selecionaAmbiente
 * writes that key on every call. getAmbienteSelecionado reports -1 while nothing is selected.
 */
package br.com.evvonia.seekatvoipclient.ambiente;

import android.content.SharedPreferences;

import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControleDeAmbienteImpl implements ControleDeAmbiente {
    public  String TAG = "Ambiente";

    protected ArrayList<Ambiente> ambientes;
    protected JSONObject ultimaConfig;
    protected InterfaceServico servicoP;
    protected Ambiente selecionado;

    public ControleDeAmbienteImpl(InterfaceServico servicoP) {
        this.servicoP = servicoP;
    }

    public long getAmbienteSelecionado() {
        if (selecionado!=null){
            Trace.d(TAG,"RETORNA AMBIENTE SELECIONADO "+selecionado.getId());
            return selecionado.getId();
        }
        return -1;
    }

    /**
     * This is a shallow copy: callers can reorder or drop entries without touching this list, but
     * the Ambiente objects are shared. ambientes is only assigned by inicia, so call inicia first.
     */
    public ArrayList<Ambiente> getCloneAmbientes() {
        return (ArrayList<Ambiente>) ambientes.clone();
    }

    @Override
    public boolean inicia(JSONObject ultima_configuracao){
        try {
            Trace.d(TAG,"INICIA AMBIENTES");
            //carrega ambientes
            JSONArray jambientes= ultima_configuracao.getJSONArray("ambientes");
            if (ultimaConfig!= null && ultimaConfig.toString().equals(jambientes.toString())){
                 Trace.d(TAG,"Novas configurações iguais anterior, não faz nada");
                 return true;//nova configuração é a mesma da anterior, não precisa refazer...
            }

            //atualiza
            Trace.d(TAG,"MONTA LISTA");
            ambientes = jsonToArrayList(jambientes);
            Trace.d(TAG,"MONTOU LISTA");
            //Seleciona do último
            long ultimo = servicoP.getBase().getLong("AMBIENTE",-1);
            selecionaAmbiente(ultimo);

            Trace.d(TAG,"TERMINOU");
            return true;
        } catch (JSONException e) {
            Trace.e(TAG,"Erro ao carregar novas config. Irá manter anterior",e);

        }
        return false;
    }


    protected ArrayList<Ambiente> jsonToArrayList(JSONArray array)throws JSONException{
        ArrayList<Ambiente> ret = new ArrayList();

        // Each element needs a string "nome", a numeric "id" and a string "descricao", or the
        // whole load fails.
        for(int i=0;i< array.length();i++){
            JSONObject _ambiente =array.getJSONObject(i);
            String nome= _ambiente.getString("nome");
            long id= _ambiente.getLong("id");
            String descricao= _ambiente.getString("descricao");
            Ambiente a = new Ambiente(nome,descricao,id);
            ret.add(a);
        }
        return ret;

    }

    @Override
    public boolean selecionaAmbiente(long ambiente) {
        Trace.d(TAG,"SELECIONA AMBIENTE "+ambiente);
        //armazena sempre (pode não ser possível selecionar de nada ua nem null...)
        SharedPreferences.Editor editor = servicoP.getEditor();
        // The id is persisted before the search, so an id that matches nothing is still
        // remembered.
        editor.putLong("AMBIENTE",ambiente);
        editor.commit();

        // Example: with ids 5 and 7 loaded, -1 selects 5 and 7 selects 7, both returning true; 9
        // returns false and leaves selecionado at its previous value.
        if (ambiente != -1) {
            for(Ambiente nAmbiente: ambientes){
                if(nAmbiente.getId()== ambiente) {
                    selecionado =nAmbiente;
                    return true;
                }
            }
        }else{

            if (ambientes.size()>0){
                selecionado=ambientes.get(0);
                return true;
            }
        }
        Trace.e(TAG,"NÃO SELECIONOU AMBIENTE ");
        return false;
    }

}
