/*
 * Shows a static loading screen: the fragment only inflates R.layout.fragment_carregando into its
 * container and keeps no state.
 */
package br.ind.cs.segplace.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.ind.cs.segplace.R;

public class LoadingFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_carregando, container, false);
    }
}
