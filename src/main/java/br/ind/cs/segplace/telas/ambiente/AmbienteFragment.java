/*
 * Builds the environments screen: a RecyclerView of the Ambiente list from the arguments, with the
 * selected id passed to AmbienteAdapter, plus buttons for managing environments, changing the
 * password and logging out. The two management buttons are wired differently depending on whether
 * MainActivity.voipListener reports visitor mode. Visitors get an apology dialog, while other
 * users open a web panel in a browser or ask the activity to open another Ambientes screen.
 * Arguments are read in onCreate and then used when onCreateView builds and wires the views.
 */
package br.ind.cs.segplace.telas.ambiente;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.ambiente.Ambiente;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Objects;

public class AmbienteFragment extends Fragment {

    /**
     * Filled from the arguments in onCreate and handed to the adapter in onCreateView.
     */
    private ArrayList<Ambiente> ambientes;
    private Long selectedAmbienteId;

    public AmbienteFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ambientes = getArguments().getParcelableArrayList("ambientes");
            // Bundle.getLong returns 0 when the key is absent, so a missing selection marks only
            // an Ambiente whose id is 0.
            selectedAmbienteId = getArguments().getLong("ambienteSelecionado");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ambiente_list, container, false);
        // The toolbar is in the activity's layout, and this screen sets it visible every time its
        // view is built.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.ambienteList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new AmbienteAdapter(ambientes, selectedAmbienteId, getContext()));

        // An empty list still gets an adapter and shows no rows; the toast tells the user there
        // are no environments.
        if (ambientes.isEmpty()) {
            Toast.makeText(getContext(), "Nenhum ambiente cadastrado", Toast.LENGTH_SHORT).show();
        }

        // Visitor mode is read once, when the view is built. The listeners chosen here remain in
        // place even if the mode changes later.
        if(MainActivity.voipListener.isModoVisitante()) {
            // Both visitor buttons show the same apology dialog with a single OK button.
            view.findViewById(R.id.botaoGerenciarAmbiente).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Esta opção não está disponível para visitantes.");
                    // The neutral button needs no action, because an AlertDialog closes itself
                    // when one of its buttons is pressed.
                    builder.setTitle("Desculpe").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing
                        }
                    });
                    builder.show();
                }
            });
            view.findViewById(R.id.botaoMudarSenha).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Esta opção não está disponível para visitantes.");
                    builder.setTitle("Desculpe").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing
                        }
                    });
                    builder.show();
                }
            });
        } else {
            view.findViewById(R.id.botaoGerenciarAmbiente).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The access token is fetched off the main thread. Starting the activity and
                    // showing a toast are posted back to the UI thread, through the activity taken
                    // here: the user may leave this screen before the token arrives.
                    final Activity activity = getActivity();
                    // Each tap starts its own thread, so repeated taps run independent token
                    // fetches and can each open the browser.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String token = MainActivity.voipListener.getAccessToken();
                            // Without a token, the panel's root address is opened. With one, the
                            // token is appended after "#/t/" in the URL fragment.
                            if (token == null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Uri uri = android.net.Uri.parse("https://painel.example/");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // resolveActivity checks that some installed app can
                                        // handle ACTION_VIEW for this URI, because startActivity
                                        // throws when no handler exists. If none is found, a long
                                        // toast is shown instead.
                                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                            activity.startActivity(intent);
                                        } else {
                                            Toast.makeText(activity, "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The token goes in the fragment part after '#', which
                                        // browsers keep on the device and do not send to the
                                        // server as part of the request.
                                        Uri uri = android.net.Uri.parse("https://painel.example/#/t/" + token);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                            activity.startActivity(intent);
                                        } else {
                                            Toast.makeText(activity, "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });

            // Non-visitors are sent to the activity's Ambientes screen with the argument 3.
            // requireNonNull throws if the fragment is no longer attached when the button is
            // tapped.
            view.findViewById(R.id.botaoMudarSenha).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)Objects.requireNonNull(getActivity())).openAmbientes(3);
                }
            });
        }


        // Logout is wired the same way in visitor and non-visitor modes, and it always asks for
        // confirmation first.
        view.findViewById(R.id.botaoLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Tem certeza que deseja sair da conta atual?");
                builder.setTitle("Logout");
                builder.setPositiveButton("Sair", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception from logout is caught, sent to Crashlytics and logged
                        // through Trace. A failed logout therefore does not crash the app, and the
                        // dialog still closes.
                        try {
                            MainActivity.voipListener.logout();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Trace.e("Interface", "ERRO", e);
                        }
                    }
                });

                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; nothing else changes.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        return view;
    }
}
