/*
 * Shows the Interfone list passed in its arguments under "interfones" as a vertical RecyclerView
 * backed by InterfoneAdapter. It also makes the activity's toolbar visible each time its view is
 * built.
 */
package br.ind.cs.segplace.interfone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class InterfoneListFragment extends Fragment {

    private ArrayList<Interfone> interfones;

    public InterfoneListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The list is read only when arguments were supplied. onCreate runs before onCreateView,
        // so the adapter receives whatever was set here.
        if (getArguments() != null) {
            interfones = getArguments().getParcelableArrayList("interfones");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_interfone_list, container, false);
        // The toolbar belongs to the host activity's layout, not this fragment's, so it is looked
        // up through getActivity().
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.interfoneList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new InterfoneAdapter(interfones, getContext()));

        return view;
    }
}
