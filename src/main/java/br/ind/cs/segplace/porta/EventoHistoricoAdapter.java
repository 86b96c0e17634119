/*
 * Adapts a list of door events into a vertical timeline of rows, each with a tinted status icon,
 * connector lines above and below, a label and a two-line date. The constructor may append a
 * loading trailer to the caller's list, and onBindViewHolder then picks one of three row layouts:
 * the -2222 end-of-history marker, the loading trailer, or a normal event. applyStatusIcon maps an
 * event's icon code to an icon and color and copies that color onto both connector lines. Tapping
 * a normal row opens a PortaDetailsSheet for that event, which needs the Context to be an
 * AppCompatActivity.
 */
package br.ind.cs.segplace.porta;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaDesc;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class EventoHistoricoAdapter extends RecyclerView.Adapter<EventoHistoricoAdapter.EventoViewHolder> {

    /**
     * This is the caller's list, not a copy, so the trailer the constructor adds is also seen by
     * the caller and by getEventos.
     */
    private ArrayList<EventoPortaDesc> eventos;
    private Context contexto;


    public EventoHistoricoAdapter(ArrayList<EventoPortaDesc> eventos, Context c) {

        // An empty list gets no trailer. Otherwise a trailer is appended only when the list does not
        // already end in the -2222 end-of-history marker or a loading item. Passing the same list
        // back in therefore never stacks a second trailer.
        if(eventos.size() > 0 && eventos.get(eventos.size()-1).getCodEvento() != -2222 && !eventos.get(eventos.size()-1).isLoadingEvent())
        {
            //adiciona o item de carregar mais no final da lista
            EventoPortaDesc eventoDeColagem = new EventoPortaDesc(true);
            eventos.add(eventoDeColagem);
        }

        this.eventos = eventos;
        this.contexto = c;

    }

    /**
     * Picks an icon and color for a status code and applies the color to the icon's image, its
     * background and both connector lines. Codes 1 to 24 have their own cases. Any other code,
     * including the 0 passed for the end marker, takes the default info icon in primaria.
     */
    private void applyStatusIcon(int status, EventoHistoricoAdapter.EventoViewHolder holder)
    {
        ImageView view = holder.iconeStatus;
        view.setImageTintList(ContextCompat.getColorStateList(contexto, R.color.white));

        // These starting values remain only where a case leaves one unset. Codes 20 and 21 keep
        // the sync icon, and codes 5 and 8 keep orange, so 5 shows an orange lock and 8 an orange
        // open lock.
        int icon = R.drawable.outline_sync_24;
        int color = R.color.orange;

        switch(status) {
            case 1:
                icon = R.drawable.outline_info_nocircle_24;
                color = R.color.secundaria;
                break;
            case 2:
                icon = R.drawable.outline_info_nocircle_24;
                color = R.color.vivid_green;
                break;
            case 3:
                icon = R.drawable.outline_info_nocircle_24;
                color = R.color.purple;
                break;
            case 4:
                icon = R.drawable.outline_lock_24;
                color = R.color.primaria;
                break;
            case 5:
                icon = R.drawable.outline_lock_24;
                break;
            case 6:
                icon = R.drawable.outline_lock_24;
                color = R.color.vivid_green;
                break;
            case 7:
                icon = R.drawable.outline_lock_open_24;
                color = R.color.primaria;
                break;
            case 8:
                icon = R.drawable.outline_lock_open_24;
                break;
            case 9:
                icon = R.drawable.outline_lock_open_24;
                color = R.color.vivid_green;
                break;
            case 10:
                icon = R.drawable.outline_report_problem_24;
                color = R.color.yellow_dark;
                break;
            case 11:
                icon = R.drawable.outline_priority_high_24;
                color = R.color.red;
                break;
            case 12:
                icon = R.drawable.outline_notification_important_24;
                color = R.color.red;
                break;
            case 13:
                icon = R.drawable.outline_error_outline_24;
                color = R.color.red;
                break;
            case 14:
                icon = R.drawable.outline_query_builder_24;
                color = R.color.secundaria;
                break;
            case 15:
                icon = R.drawable.outline_query_builder_24;
                color = R.color.primaria;
                break;
            case 16:
                icon = R.drawable.baseline_signal_cellular_off_24;
                color = R.color.yellow_dark;
                break;
            case 17:
                icon = R.drawable.outline_signal_cellular_null_24;
                color = R.color.yellow_dark;
                break;
            case 18:
                icon = R.drawable.outline_battery_alert_24;
                color = R.color.yellow_dark;
                break;
            case 19:
                icon = R.drawable.outline_battery_alert_24;
                color = R.color.red;
                break;
            case 20:
                color = R.color.secundaria;
                break;
            case 21:
                color = R.color.purple;
                break;
            case 22:
                icon = R.drawable.outline_done_24;
                color = R.color.primaria;
                break;
            case 23:
                icon = R.drawable.outline_done_24;
                color = R.color.vivid_green;
                break;
            case 24:
                icon = R.drawable.outline_done_24;
                color = R.color.purple;
                break;
            default:
                icon = R.drawable.outline_info_nocircle_24;
                color = R.color.primaria;
                break;
        }

        view.setImageResource(icon);
        view.setImageTintList(ContextCompat.getColorStateList(contexto, color));
        view.setBackgroundTintList(ContextCompat.getColorStateList(contexto, color));
        // The lines copy the background tint that was just set from the same color, so the
        // timeline segments match the icon; for example, code 11 makes the icon and both lines
        // red.
        holder.linhaTopo.setBackgroundTintList(view.getBackgroundTintList());
        holder.linhaBase.setBackgroundTintList(view.getBackgroundTintList());

    }

    @Override
    public void onBindViewHolder(EventoHistoricoAdapter.EventoViewHolder holder, int position) {
        EventoPortaDesc evento = eventos.get(position);

        // Holders are recycled, so these resets undo what the marker and loading branches change
        // (hidden icon, visible spinner, hidden bottom line). Without them, a reused row could
        // keep a spinner or lose its lower connector.
        holder.progressBar.setVisibility(View.GONE);
        holder.iconeStatus.setVisibility(View.VISIBLE);
        holder.linhaBase.setVisibility(View.VISIBLE);

        if(evento.getCodEvento() == -2222)
        {
            //evento que marca o fim do histórico
            if(eventos.size() > 1)
            {
                holder.linhaTopo.setVisibility(View.VISIBLE);
            }
            else {
                holder.linhaTopo.setVisibility(View.INVISIBLE);
            }

            // The marker ends the timeline, so nothing continues below it.
            holder.linhaBase.setVisibility(View.INVISIBLE);

            // This sets the default icon and primaria tint. The explicit line tints further down
            // also set primaria, and because they run last they decide the line color.
            applyStatusIcon(0, holder);

            holder.midiaIcon.setVisibility(View.GONE);

            holder.tvNome.setText(evento.getDescricaoEvento());
            holder.tvData.setText("");

            // Clearing the listener stops a recycled row from keeping a previous event's click,
            // which would open that event's details.
            holder.itemRoot.setOnClickListener(null);

            holder.linhaTopo.setBackgroundTintList(ContextCompat.getColorStateList(contexto, R.color.primaria));
            holder.linhaBase.setBackgroundTintList(ContextCompat.getColorStateList(contexto, R.color.primaria));

            return;
        }

        // The trailer never goes through applyStatusIcon: its icon is hidden and the spinner is
        // shown in its place, so only the lines are tinted here.
        if(evento.isLoadingEvent())
        {
            //final evento é o de carregar mais
            holder.linhaTopo.setVisibility(View.VISIBLE);

            holder.linhaBase.setVisibility(View.INVISIBLE);

            holder.midiaIcon.setVisibility(View.GONE);

            holder.tvNome.setText(evento.getDescricaoEvento());
            holder.tvData.setText("");

            holder.iconeStatus.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);

            holder.itemRoot.setOnClickListener(null);

            holder.linhaTopo.setBackgroundTintList(ContextCompat.getColorStateList(contexto, R.color.primaria));
            holder.linhaBase.setBackgroundTintList(ContextCompat.getColorStateList(contexto, R.color.primaria));

            return;
        }

        // The first row has no row above it, so its upper connector is hidden and the timeline
        // starts at its icon.
        if(position == 0)
        {
            holder.linhaTopo.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.linhaTopo.setVisibility(View.VISIBLE);
        }

        if(evento.getMidias() != null && evento.getMidias().length > 0) {
            holder.midiaIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.midiaIcon.setVisibility(View.GONE);
        }

        // getData() holds seconds. The L suffix makes the product a long, so values above about
        // 2,147,483 seconds do not overflow an int when converted to milliseconds. The pattern
        // puts the date and the time on separate lines.
        String dataFormatada = DateFormat.format("dd/MM/yyyy\nHH:mm", evento.getData()*1000L).toString();
        String label = evento.getLabelEvento();

        if(label == null || label.equals("")){
            label = evento.getDescricaoEvento();
        }

        // Only the first non-empty field among Icom, CTL and Id is appended. For example, label
        // "Aberta" with an empty Icom, a null CTL and Id "42" gives "Aberta, Usuário: 42".
        if(evento.getUsuarioIcom() != null && !evento.getUsuarioIcom().equals(""))
        {
            label += ", Usuário: "+evento.getUsuarioIcom();
        }
        else if(evento.getUsuarioCTL() != null && !evento.getUsuarioCTL().equals(""))
        {
            label += ", Usuário: "+evento.getUsuarioCTL();
        }
        else if(evento.getUsuarioId() != null && !evento.getUsuarioId().equals(""))
        {
            label += ", Usuário: "+evento.getUsuarioId();
        }

        applyStatusIcon(evento.getIcone(), holder);

        holder.tvNome.setText(label);

        holder.tvData.setText(dataFormatada);

        // The listener captures this row's event. The cast requires the Context given to the
        // constructor to be an AppCompatActivity, otherwise the click throws ClassCastException.
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((AppCompatActivity) contexto).getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    // The event reaches the sheet as a Parcelable under the key "evento". The tag
                    // names the shown fragment in the FragmentManager.
                    bundle.putParcelable("evento", evento);
                    PortaDetailsSheet eventoDetalhes = new PortaDetailsSheet();
                    eventoDetalhes.setArguments(bundle);
                    eventoDetalhes.show(fragmentManager, "PortaHistoricoDetalhesFragment");
            }
        });

    }

    @Override
    public EventoHistoricoAdapter.EventoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_porta_historico_item2, parent, false);

        return new EventoHistoricoAdapter.EventoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The trailer and the marker are ordinary list entries, so they are counted too.
        return eventos.size();
    }

    /**
     * Returns the live list, including any trailer item.
     */
    public ArrayList<EventoPortaDesc> getEventos() {
        return eventos;
    }

    /**
     * Looks up the row's views once, so each bind reuses them instead of searching the hierarchy
     * again.
     */
    public class EventoViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvNome, tvData;
        private final ImageView iconeStatus;
        private final View linhaTopo, linhaBase, midiaIcon;
        private final ProgressBar progressBar;
        public final View itemRoot;

        public EventoViewHolder(View view) {
            super(view);
            itemRoot = view;
            tvNome = view.findViewById(R.id.alarmeHistoricoNome);
            tvData = view.findViewById(R.id.alarmeHistoricoData);
            linhaTopo = view.findViewById(R.id.tlLineTop);
            linhaBase = view.findViewById(R.id.tlLineBottom);
            iconeStatus = view.findViewById(R.id.imageView3);
            progressBar = view.findViewById(R.id.loadingBarCarregandoMais);
            midiaIcon = view.findViewById(R.id.ivMidia);
        }
    }
}
