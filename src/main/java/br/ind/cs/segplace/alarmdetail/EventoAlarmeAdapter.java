/*
 * Shows alarm events in a RecyclerView as a vertical timeline, where each row has an icon, a line
 * above and below it, a title and a date. The constructor may append a loading placeholder to the
 * given list. onBindViewHolder then picks one of three layouts for each row: the -2222 row, the
 * loading row, or a real event. A real event's text is built from its labels, and its colour and
 * icon come from setStatusIcon by event group. Tapping a real event opens AlarmEventSheet for that
 * event. The adapter keeps the caller's own list, so getEvents and getItemCount see the same items
 * the caller holds.
 */
package br.ind.cs.segplace.alarmdetail;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeDesc;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class EventoAlarmeAdapter
        extends RecyclerView.Adapter<EventoAlarmeAdapter.ViewHolder>{
    /**
     * Backing list shared with the caller and never copied here, so items added elsewhere only
     * appear after the usual RecyclerView notify call.
     */
    private ArrayList<EventoAlarmeDesc> events;
    /**
     * Used for colour lookups and, in the click handler, cast to AppCompatActivity to reach its
     * fragment manager, so it must be an AppCompatActivity.
     */
    private Context context;

    /**
     * Changes the passed list. For example, five real events become six items with a loading row
     * last, while an empty list stays empty and gets no placeholder.
     */
    public EventoAlarmeAdapter(ArrayList<EventoAlarmeDesc> events, Context context){
        // Append a loading placeholder unless the list already ends with one or with the end marker
        if (events.size() > 0
                && !(events.get(events.size()-1).getCodEvento() == -2222)
                && !events.get(events.size()-1).isLoadingEvent()) {
            events.add(new EventoAlarmeDesc(true));
        }

        this.events = events;
        this.context=context;
    }

    /**
     * Maps an event group code to an icon and a tint, then applies that tint to the icon's image
     * and background and to both timeline segments. Codes 1 to 24 each have their own pair, and
     * any other code, including 0, falls to the default of primaria with the info icon, so the
     * starting orange and sync values never survive.
     */
    private void setStatusIcon(int code, EventoAlarmeAdapter.ViewHolder holder) {

        ImageView iconView = holder.icon;

        int color = R.color.orange;
        int icon = R.drawable.outline_sync_24;

        iconView.setImageTintList(ContextCompat.getColorStateList(context, R.color.white));

        switch (code) {
            case 1:
                color = R.color.secundaria;
                icon = R.drawable.outline_info_nocircle_24;
            break;
            case 2:
                color = R.color.vivid_green;
                icon = R.drawable.outline_info_nocircle_24;
                break;
            case 3:
                color = R.color.purple;
                icon = R.drawable.outline_info_nocircle_24;
                break;
            case 4:
                color = R.color.primaria;
                icon = R.drawable.outline_lock_24;
                break;
            case 5:
                color = R.color.orange;
                icon = R.drawable.outline_lock_24;
                break;
            case 6:
                color = R.color.vivid_green;
                icon = R.drawable.outline_lock_24;
                break;
            case 7:
                color = R.color.primaria;
                icon = R.drawable.outline_lock_open_24;
                break;
            case 8:
                color = R.color.orange;
                icon = R.drawable.outline_lock_open_24;
                break;
            case 9:
                color = R.color.vivid_green;
                icon = R.drawable.outline_lock_open_24;
                break;
            case 10:
                color = R.color.yellow_dark;
                icon = R.drawable.outline_report_problem_24;
                break;
            case 11:
                color = R.color.red;
                icon = R.drawable.outline_priority_high_24;
                break;
            case 12:
                color = R.color.red;
                icon = R.drawable.outline_notification_important_24;
                break;
            case 13:
                color = R.color.red;
                icon = R.drawable.outline_error_outline_24;
                break;
            case 14:
                color = R.color.secundaria;
                icon = R.drawable.outline_query_builder_24;
                break;
            case 15:
                color = R.color.primaria;
                icon = R.drawable.outline_query_builder_24;
                break;
            case 16:
                color = R.color.yellow_dark;
                icon = R.drawable.baseline_signal_cellular_off_24;
                break;
            case 17:
                color = R.color.yellow_dark;
                icon = R.drawable.outline_signal_cellular_null_24;
                break;
            case 18:
                color = R.color.yellow_dark;
                icon = R.drawable.outline_battery_alert_24;
                break;
            case 19:
                color = R.color.red;
                icon = R.drawable.outline_battery_alert_24;
                break;
            case 20:
                color = R.color.secundaria;
                icon = R.drawable.outline_sync_24;
                break;
            case 21:
                color = R.color.purple;
                icon = R.drawable.outline_sync_24;
                break;
            case 22:
                color = R.color.primaria;
                icon = R.drawable.outline_done_24;
                break;
            case 23:
                color = R.color.vivid_green;
                icon = R.drawable.outline_done_24;
                break;
            case 24:
                color = R.color.purple;
                icon = R.drawable.outline_done_24;
                break;
            default:
                color = R.color.primaria;
                icon = R.drawable.outline_info_nocircle_24;
                break;
        }

        iconView.setImageResource(icon);
        iconView.setImageTintList(ContextCompat.getColorStateList(context, color));
        iconView.setBackgroundTintList(ContextCompat.getColorStateList(context, color));
        // The timeline lines copy the icon's background tint, so a row's segments always match its
        // icon colour.
        holder.lineTop.setBackgroundTintList(iconView.getBackgroundTintList());
        holder.lineBottom.setBackgroundTintList(iconView.getBackgroundTintList());
    }

    @NonNull
    @Override
    public EventoAlarmeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = layoutInflater.inflate(R.layout.fragment_alarme_historico_item, parent, false);
        return new EventoAlarmeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventoAlarmeAdapter.ViewHolder holder, int position) {
        EventoAlarmeDesc event = events.get(position);

        // Holders are recycled, so each bind first restores the shared visibility defaults. The
        // loading branch hides the icon, and the other branches rely on this reset to show it
        // again.
        holder.loading.setVisibility(View.GONE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.lineBottom.setVisibility(View.VISIBLE);

        // Row carrying code -2222: its top line shows only when the list has other rows, its
        // bottom line is hidden, and it has no date or tap action.
        if (event.getCodEvento() == -2222){
            if (events.size() > 1)
                holder.lineTop.setVisibility(View.VISIBLE);
            else
                holder.lineTop.setVisibility(View.INVISIBLE);

            holder.lineBottom.setVisibility(View.INVISIBLE);

            // Group 0 hits the default case of setStatusIcon, giving the info icon in primaria,
            // and the line tints below repeat that colour.
            setStatusIcon(0, holder);
            holder.midia.setVisibility(View.GONE);
            holder.title.setText(event.getDescricaoEvento());
            holder.date.setText("");
            holder.itemView.setOnClickListener(null);
            holder.lineTop.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.primaria));
            holder.lineBottom.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.primaria));

        } else if (event.isLoadingEvent()) {
            // Loading row: a spinner replaces the icon, and only the top line is drawn so it joins
            // the row above.
            holder.lineTop.setVisibility(View.VISIBLE);
            holder.lineBottom.setVisibility(View.INVISIBLE);
            holder.midia.setVisibility(View.GONE);
            holder.title.setText(event.getDescricaoEvento());
            holder.date.setText("");
            holder.icon.setVisibility(View.INVISIBLE);
            holder.loading.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
            holder.lineTop.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.primaria));
            holder.lineBottom.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.primaria));

        } else {

            // The first real row has no line above it, so the timeline starts at the top icon.
            if (position == 0) {
                holder.lineTop.setVisibility(View.INVISIBLE);
            } else {
                holder.lineTop.setVisibility(View.VISIBLE);
            }

            // The media marker appears when either getDisparos or getMidias has at least one
            // entry; null and empty arrays both count as none.
            if ((event.getDisparos() != null && event.getDisparos().length > 0)
                    || (event.getMidias() != null && event.getMidias().length > 0)) {
                holder.midia.setVisibility(View.VISIBLE);
            } else {
                holder.midia.setVisibility(View.GONE);
            }

            // getData is in seconds. Multiplying by 1000L in long arithmetic gives milliseconds
            // without int overflow, e.g. 60 becomes 60000. The pattern puts day and time on two
            // lines.
            String date = DateFormat.format("dd/MM/yyyy\nHH:mm", event.getData() * 1000L).toString();

            // The title is the label, or the description if the label is null or empty, followed
            // by optional user, zone and partition parts. For example, description "X" with zone
            // 3, no zone label, no user and partition 0 gives "X, Zona: 3".
            String desc = event.getLabelEvento();
            if (desc == null || desc.equals(""))
                desc = event.getDescricaoEvento();
            // getUsuarioIcom takes priority over getUsuarioLabel, so at most one user part is
            // added.
            if (event.getUsuarioIcom() != null && !event.getUsuarioIcom().equals("")) {
                desc += ", Usu\u00e1rio: " + event.getUsuarioIcom();
            } else if (event.getUsuarioLabel() != null && !event.getUsuarioLabel().equals("")) {
                desc += ", Usu\u00e1rio: " + event.getUsuarioLabel();
            }

            // A non-empty zone label is preferred; otherwise the numeric zone is used, unless it
            // is 0, which adds nothing.
            if (event.getZonaLabel() != null && !event.getZonaLabel().equals("")) {
                desc += ", Zona: " + event.getZonaLabel();
            } else if (event.getZona() != 0) {
                desc += ", Zona: " + event.getZona();
            }

            // Partition 0 adds no part even when a partition label exists.
            if (event.getParticao() != 0) {
                if (event.getParticaoLabel() != null && !event.getParticaoLabel().equals("")) {
                    desc += ", Parti\u00e7\u00e3o: " + event.getParticaoLabel();
                } else {
                    desc += ", Parti\u00e7\u00e3o: " + event.getParticao();
                }
            }

            setStatusIcon(event.getGrupo(), holder);

            holder.title.setText(desc);
            holder.date.setText(date);
            // The listener captures this row's event and is replaced on every rebind. The other
            // branches set null, so placeholder rows do nothing on tap.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the event as a Parcelable under the key evento to a new
                    // AlarmEventSheet and shows it through the activity's support fragment
                    // manager.
                    FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putParcelable("evento", event);
                    AlarmEventSheet alarmeHistoricoDetalhesFragment = new AlarmEventSheet();
                    alarmeHistoricoDetalhesFragment.setArguments(args);
                    alarmeHistoricoDetalhesFragment.show(manager, "AlarmeHistoricoDetalhesFragment");
                }
            });


        }
    }

    /**
     * Looks up the row's child views once, so binding does no view searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        private final TextView title;
        private final TextView date;
        private final View lineTop;
        private final View lineBottom;
        private final ImageView icon;
        private final ProgressBar loading;
        private final View midia;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
            title = view.findViewById(R.id.alarmeHistoricoNome);
            date = view.findViewById(R.id.alarmeHistoricoData);
            lineTop = view.findViewById(R.id.tlLineTop);
            lineBottom = view.findViewById(R.id.tlLineBottom);
            icon = view.findViewById(R.id.imageView3);
            loading = view.findViewById(R.id.loadingBarCarregandoMais);
            midia = view.findViewById(R.id.ivMidia);
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Returns the live list, placeholder included, not a copy.
     */
    public ArrayList<EventoAlarmeDesc> getEvents(){
        return events;
    }

}
