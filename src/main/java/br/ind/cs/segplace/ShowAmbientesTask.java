/*
 * Opens the settings screen on the UI thread with the categories and notifications that
 * AmbienteLoadThread fetched. The lists are passed in a Bundle rather than read from MainActivity.
 */
package br.ind.cs.segplace;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import br.com.evvonia.seekatvoipclient.config.Categoria;
import br.com.evvonia.seekatvoipclient.config.Notificacao;
import br.ind.cs.segplace.telas.ambiente.ConfiguracoesFragment;

import java.util.ArrayList;

/**
 * The lists are held here because AmbienteLoadThread stores nothing on MainActivity.
 */
class ShowAmbientesTask implements Runnable {
    final AmbienteLoadThread loadThread;
    final ArrayList<Categoria> categorias;
    final ArrayList<Notificacao> notificacoes;

    ShowAmbientesTask(AmbienteLoadThread loadThread, ArrayList<Categoria> categorias, ArrayList<Notificacao>notificacoes){
        this.loadThread = loadThread;
        this.categorias =  categorias;
        this.notificacoes = notificacoes;
    }

    @Override
    public void run(){
        Bundle b = new Bundle();
        b.putParcelableArrayList("categorias", categorias);
        b.putParcelableArrayList("notificacoes", notificacoes);

        ConfiguracoesFragment configFragment = new ConfiguracoesFragment();
        configFragment.setArguments(b);
        FragmentTransaction ft = loadThread.mainActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainView, configFragment);
        // The evitarVoltar tag makes onBackPressed pop this entry first, then the normal pop
        // removes the loading screen openAmbientes pushed, so one back press returns past both.
        ft.addToBackStack("evitarVoltar");
        ft.commitAllowingStateLoss();
    }
}
