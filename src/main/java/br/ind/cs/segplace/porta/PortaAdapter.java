/*
 * Lists doors in rows that each show a name, a status text and an open button. Binding resets the
 * status to a placeholder. showStatusAsync maps a numeric status code to Portuguese text on a new
 * thread and posts the result to the given TextView on the UI thread. Completing the button's
 * progress calls MainActivity.voipListener.abrirPorta on a background thread and shows the outcome
 * in a toast, while tapping the info area calls MainActivity.loadPortaEvents for that door. The
 * casts in these callbacks require the Context to be a MainActivity.
 */
package br.ind.cs.segplace.porta;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.ind.cs.segplace.CustomPortaButton;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class PortaAdapter extends RecyclerView.Adapter<PortaAdapter.PortaViewHolder> {

    private final ArrayList<Porta> portas;
    private Context contexto;

    public PortaAdapter(ArrayList<Porta> portas, Context c) {
        this.portas = portas;
        this.contexto = c;
    }

    @Override
    public PortaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_porta, parent, false);

        // A freshly inflated row shows this placeholder until a status is set.
        TextView tvData = (TextView) view.findViewById(R.id.portaHistoricoData);
        tvData.setText("Verificando status...");

        return new PortaViewHolder(view);
    }

    /**
     * The code arrives already known, and only the view update is posted with runOnUiThread,
     * because views may only be touched from the UI thread. Code -9005 hides the view instead of
     * showing text. Unlisted codes show their number, for example "Erro do dispositivo (7)" for 7.
     */
    public void showStatusAsync(final Porta porta, final TextView statusView, final int code)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String texto = "";
                switch(code){
                    case 0:
                        texto = "Fechada";
                        break;
                    case 1:
                        texto = "Aberta";
                        break;
                    case -9005:
                        texto = "Desconhecido";
                        break;
                    case -9997:
                        texto = "Removida";
                        break;
                    case -9004:
                        texto = "Serviço indisponível";
                        break;
                    case -9998:
                        texto = "Serviço indisponível (-9998)";
                        break;
                    case -9003:
                        texto = "Serviço indisponível (-9003)";
                        break;
                    case -9001:
                        texto = "Erro no dispositivo";
                        break;
                    case -9002:
                        texto = "Sem conexão";
                        break;
                    case -9999:
                        texto = "Dispositivo offline";
                        break;
                    default:
                        texto = "Erro do dispositivo ("+code+")";
                        break;
                }

                Trace.d("Interface", porta.getNome()+": "+texto);

                // A final copy so the inner Runnable can capture it.
                final String textoa = texto;
                ((MainActivity)contexto).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Because this compares the mapped text, the view is hidden exactly when
                        // the code was -9005.
                        if(textoa.equals("Desconhecido"))
                        {
                            statusView.setVisibility(View.GONE);
                        }
                        else {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText(textoa);
                        }

                    }
                });
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return portas.size();
    }

    @Override
    public void onBindViewHolder(PortaViewHolder holder, int position) {
        final Porta porta = portas.get(position);

        holder.tvNome.setText(porta.getNome());
        // Resets a recycled row's status to the shown placeholder until a new status arrives.
        holder.tvData.setText("Verificando status...");
        holder.tvData.setVisibility(View.VISIBLE);

        // Set on every bind so a recycled row's button opens the door of the row's current porta,
        // not the one it showed before.
        holder.botaoDetalhes.setOnProgressComplete(new CustomPortaButton.DoorOpenListener() {
            @Override
            public void onComplete() {
                new Thread(){
                    public void run(){

                        // The boolean result is the only success signal. The call runs on this new
                        // thread, off the UI thread, and the toast is posted back because a Toast
                        // must be shown from a thread with a Looper.
                        final boolean abertura = MainActivity.voipListener.abrirPorta(porta);

                        ((Activity)contexto).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                String mensagem;

                                if(abertura)
                                    mensagem = "Porta aberta";
                                else
                                    mensagem = "Erro ao tentar abrir a porta";

                                Toast.makeText(contexto, mensagem, Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }.start();
            }
        });

        // The 3 is passed to loadPortaEvents unchanged.
        holder.layoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)contexto).loadPortaEvents(porta, 3);
            }
        });
    }

    /**
     * tvData is public, unlike the other fields, so code outside the holder can reach the status
     * view.
     */
    public class PortaViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvNome;
        public final TextView tvData;
        private final ConstraintLayout layoutInfo;
        private final CustomPortaButton botaoDetalhes;

        public PortaViewHolder(View view) {
            super(view);
            botaoDetalhes = view.findViewById(R.id.portaDetalhesButton);
            tvNome = view.findViewById(R.id.portaHistoricoNome);
            tvData = view.findViewById(R.id.portaHistoricoData);
            layoutInfo = view.findViewById(R.id.portaInfoLayout);
        }
    }
}
