/*
 * Feeds a list of Interfone entries into a RecyclerView, one row per entry showing its name.
 * Tapping a row hands that entry to the hosting MainActivity's openCallScreen. The list is kept by
 * reference, so its current size and order drive both getItemCount and binding.
 */
package br.ind.cs.segplace.interfone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class InterfoneAdapter extends RecyclerView.Adapter<InterfoneAdapter.InterfoneViewHolder> {

    /**
     * Stored as given by the constructor, so the caller's list and this adapter share the same
     * entries.
     */
    private final ArrayList<Interfone> interfones;
    /**
     * Must be a MainActivity when a row is tapped, since the click listener casts it to reach
     * openCallScreen.
     */
    private Context context;

    public InterfoneAdapter(ArrayList<Interfone> interfones, Context context) {
        this.interfones = interfones;
        this.context = context;
    }

    @Override
    public InterfoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_interfone, parent, false);

        return new InterfoneViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return interfones.size();
    }

    @Override
    public void onBindViewHolder(final InterfoneViewHolder holder, int position) {

        final Interfone interfone = interfones.get(position);

        holder.nameView.setText(interfone.getNome());
        // Rows are recycled, so opacity is reset to full on every bind instead of relying on what
        // the reused view last had.
        holder.itemView.setAlpha(1f);
        // The listener captures the Interfone bound at this position, so a tap opens the call
        // screen for that exact entry.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).openCallScreen(interfone);
            }
        });
    }

    public class InterfoneViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private final TextView nameView;

        public InterfoneViewHolder(View view) {
            super(view);
            itemView = view;
            final ImageView imageView = (ImageView) view.findViewById(R.id.interfoneThumbnail);
            nameView = (TextView) view.findViewById(R.id.interfoneNome);
        }
    }
}
