/*
 * Lists Ambiente entries in a RecyclerView and marks the one whose id equals the selectedId given
 * at construction, using a name suffix and reduced opacity. Tapping a row either reports that it
 * is already selected, or shows a toast and asks the hosting MainActivity to route to that entry's
 * id. selectedId is never reassigned in this class, so after routing the mark moves only when a
 * new adapter is built with a new id.
 */
package br.ind.cs.segplace.telas.ambiente;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.ambiente.Ambiente;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class AmbienteAdapter extends RecyclerView.Adapter<AmbienteAdapter.AmbienteViewHolder> {

    private final ArrayList<Ambiente> ambientes;
    private Context context;
    /**
     * Compared with each Ambiente's getId() both when binding and when a row is tapped.
     */
    private long selectedId;

    public AmbienteAdapter(ArrayList<Ambiente> ambientes, long selectedId, Context context) {
        this.ambientes = ambientes;
        this.context = context;
        this.selectedId = selectedId;
    }

    @Override
    public void onBindViewHolder(final AmbienteViewHolder holder, int position) {

        final Ambiente ambiente = ambientes.get(position);

        // Example: with selectedId 5, the row for id 5 shows its name plus " (selecionado)" at
        // alpha 0.7, and every other row shows its plain name at full opacity. Both branches set
        // text and alpha because recycled rows keep their old values.
        if(selectedId == ambiente.getId()) {
            holder.nameView.setText(ambiente.getNome() + " (selecionado)");
            holder.itemView.setAlpha(0.7f);
        } else {
            holder.nameView.setText(ambiente.getNome());
            holder.itemView.setAlpha(1f);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is repeated at click time against the same selectedId, so tapping the
                // marked row only shows a toast and never calls routeDevice.
                if(selectedId == ambiente.getId()) {
                    Toast.makeText(context, "Ambiente já selecionado", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Mudando para " + ambiente.getNome(), Toast.LENGTH_SHORT).show();
                    ((MainActivity)context).routeDevice(ambiente.getId());
                }
            }
        });
    }

    @Override
    public AmbienteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_ambiente, parent, false);

        return new AmbienteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return ambientes.size();
    }

    public class AmbienteViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private final TextView nameView;

        public AmbienteViewHolder(View view) {
            super(view);
            itemView = view;
            final ImageView imageView = (ImageView) view.findViewById(R.id.ambienteThumbnail);
            nameView = (TextView) view.findViewById(R.id.ambienteNome);
        }
    }
}
