/*
 * Builds the home menu of module cards for alarms, cameras, intercoms and doors, each opening its
 * screen through MainActivity with the argument 3. The module lists come from fragment arguments
 * or from the setters, and updateModuleStatus enables each card or dims it and swaps its click
 * handler for an info dialog. The alarm, camera and door cards depend on whether their lists are
 * empty. The intercom card depends only on MainActivity.voipListener and its isSipRegistrado
 * state. A battery-optimization button appears only when the intercom is usable on API 23 or later
 * and the package isn't exempt.
 */
package br.ind.cs.segplace.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.com.evvonia.seekatvoipclient.alarme.Alarme;
import br.com.evvonia.seekatvoipclient.controledeacesso.Porta;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.ListenerVoIP;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class MainMenuFragment extends Fragment {

    /**
     * Kept as fields so updateModuleStatus can restyle the cards and showDisabledMessage can tell
     * them apart by identity.
     */
    private View alarmsCard=null;
    private View camerasCard=null;
    private View intercomCard=null;
    private View doorControlCard=null;
    private View environmentToolbarLayout=null;
    private ImageButton batterySaveButton;
    /**
     * These lists must be non-null before updateModuleStatus runs, because it calls isEmpty on
     * each one (the intercom list only when the listener is present and SIP is registered); they
     * come from the arguments or from the setters.
     */
    private ArrayList<Alarme> alarms;
    private ArrayList<CameraRTSP> cameras;
    private ArrayList<Interfone> intercoms;
    private ArrayList<Porta> doors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each list is read from its own argument key; a missing key leaves that field null.
            alarms=getArguments().getParcelableArrayList("alarmes");
            cameras=getArguments().getParcelableArrayList("cameras");
            intercoms=getArguments().getParcelableArrayList("interfones");
            doors=getArguments().getParcelableArrayList("portas");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_menu, container, false);

        // Uses the activity's shared toolbar: the title is cleared and the toolbar is made visible
        // each time this view is created.
        getActivity().getWindow().setBackgroundDrawable(getActivity().getDrawable(R.drawable.menu_bg));
        Toolbar t=(Toolbar) getActivity().findViewById(R.id.toolbar);


        t.setTitle("");
        View t2=getActivity().findViewById(R.id.toolbar);
        t2.setVisibility(View.VISIBLE);

        // These first click handlers are replaced again by updateModuleStatus, which runs at the
        // end of this method.
        alarmsCard=v.findViewById(R.id.alarmesButton);
        alarmsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openAlarmes(3);


            }
        });


        camerasCard=v.findViewById(R.id.camerasButton);
        camerasCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openCameras(3);


            }
        });


        intercomCard=v.findViewById(R.id.interfonesButton);
        intercomCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openInterfones(3);

            }
        });

        doorControlCard=v.findViewById(R.id.controleDeAcessoButton);
        doorControlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openPortas(3);

            }
        });

        // The environment selector belongs to the activity's toolbar, not to this layout, so its
        // handler is attached again each time this view is created.
        environmentToolbarLayout=t2.findViewById(R.id.ambienteToolbarLayout);

        environmentToolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openAmbienteScreen();


            }
        });




        batterySaveButton  = (ImageButton) v.findViewById(R.id.batterySaveWarningButton);
        // On API 23 or later, opens the system request to exempt this package from battery
        // optimization if it isn't exempt yet. If it already is, a toast is shown and the button
        // is hidden. On older versions a tap does nothing.
        batterySaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ //ignore battery optimization only for marshmallow or newer
                                        PowerManager powerManagerService = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                    if(!powerManagerService.isIgnoringBatteryOptimizations(MainActivity.voipListener.getPackageName())) {
                        batterySaveButton.setVisibility(View.VISIBLE);
                        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + MainActivity.voipListener.getPackageName())));
                    }
                    else {
                        Toast.makeText(getContext(), "Prioridade de aplicação VOIP otimizada.", Toast.LENGTH_SHORT).show();
                        batterySaveButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Hidden by default; only the intercom branch of updateModuleStatus can make it visible.
        batterySaveButton.setVisibility(View.GONE);


        View emptySpaceView = v.findViewById(R.id.emptySpace);


        // The intercom card is hidden entirely when SIP isn't registered, and the empty-space view
        // takes its place in the layout.
        ListenerVoIP listener = MainActivity.voipListener;
        if(listener!=null && listener.isSipRegistrado())
        {
            intercomCard.setVisibility(View.VISIBLE);
            emptySpaceView.setVisibility(View.GONE);
        }
        else
        {
            intercomCard.setVisibility(View.GONE);
            emptySpaceView.setVisibility(View.VISIBLE);
        }


        // Passes the freshly inflated view because getView() is still null while onCreateView
        // runs.
        updateModuleStatus(v);

        return v;
    }

    /**
     * Prefers getView() once the fragment has a view, so it can be called again later, for example
     * after the setters, to refresh the cards. The argument is used only as a fallback.
     */
    public void updateModuleStatus(View v)
    {
        View v2=getView();
        if(v2!=null)
        {
            v=v2;
        }
        // A non-empty list enables the card. Its listener is set again because an earlier call may
        // have replaced it with the disabled-info dialog.
        if(!alarms.isEmpty()) {
            v.findViewById(R.id.alarmeStatus).setVisibility(View.GONE);



            alarmsCard.setAlpha(1);
            alarmsCard.setClickable(true);


                alarmsCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openAlarmes(3);


                    }
                });


        }
        else
        {


            ((TextView)(v.findViewById(R.id.alarmeStatus))).setText("Desabilitado: Clique aqui para mais informações");
            // A dimmed card stays clickable, but its tap now opens the explanation dialog instead
            // of the module screen.
            alarmsCard.setAlpha(0.3f);
            v.findViewById(R.id.alarmeStatus).setVisibility(View.VISIBLE);

            showDisabledMessage(alarmsCard);
        }
        // Cameras follow the same enable and disable rules as alarms.
        if(!cameras.isEmpty()) {
            v.findViewById(R.id.cameraStatus).setVisibility(View.GONE);



            camerasCard.setAlpha(1);
            camerasCard.setClickable(true);

                camerasCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openCameras(3);


                    }
                });

        }
        else
        {


            ((TextView)(v.findViewById(R.id.cameraStatus))).setText("Desabilitado: Clique aqui para mais informações");
            camerasCard.setAlpha(0.3f);
            v.findViewById(R.id.cameraStatus).setVisibility(View.VISIBLE);
            showDisabledMessage(camerasCard);
        }
        // Because the last operand already covers every unregistered case, the card is disabled
        // exactly when the listener is null or isSipRegistrado is false, whatever the intercom
        // list holds.
        ListenerVoIP listener = MainActivity.voipListener;


        // Because && binds before ||, this reads as: no listener, or (no intercoms and intercom not
        // enabled), or not registered. The null check on listener comes first.
        if (listener==null||intercoms.isEmpty() && !listener.isSipRegistrado()||!listener.isSipRegistrado()) {



            ((TextView)(v.findViewById(R.id.interfoneStatus))).setText("Desabilitado: Clique aqui para mais informações");
            intercomCard.setAlpha(0.3f);
            v.findViewById(R.id.interfoneStatus).setVisibility(View.VISIBLE);
            showDisabledMessage(intercomCard);
        }
        else {

            //Mostra opção de WWS ignore para ligação
            if(MainActivity.batteryWarningNeeded)
            {
                // The static flag is cleared after one request so that later refreshes don't
                // launch the system dialog again.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + MainActivity.voipListener.getPackageName())));
                MainActivity.batteryWarningNeeded=false;
            }
            // Shows the battery button only on API 23 or later when the package isn't exempt from
            // optimization.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ //ignore battery optimization only for marshmallow or newer
                                PowerManager powerManagerService = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                if(!powerManagerService.isIgnoringBatteryOptimizations(MainActivity.voipListener.getPackageName()))
                batterySaveButton.setVisibility(View.VISIBLE);
            }

            v.findViewById(R.id.interfoneStatus).setVisibility(View.GONE);


            intercomCard.setAlpha(1);

            intercomCard.setClickable(true);

                intercomCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openInterfones(3);

                    }
                });

        }
        // Doors follow the same enable and disable rules as alarms and cameras.
        if(!doors.isEmpty()) {
            v.findViewById(R.id.controleDeAcessoStatus).setVisibility(View.GONE);


            doorControlCard.setAlpha(1);
            doorControlCard.setClickable(true);
                doorControlCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openPortas(3);

                    }
                });
        }
        else
        {


            ((TextView)(v.findViewById(R.id.controleDeAcessoStatus))).setText("Desabilitado: Clique aqui para mais informações");
            doorControlCard.setAlpha(0.3f);
            v.findViewById(R.id.controleDeAcessoStatus).setVisibility(View.VISIBLE);

            showDisabledMessage(doorControlCard);
        }

    }

    /**
     * The setters only store the list; the cards keep their current state until updateModuleStatus
     * runs again.
     */
    public void setCameras(ArrayList<CameraRTSP> cameras) {
        this.cameras = cameras;
    }

    public void setAlarms(ArrayList<Alarme> alarms) {
        this.alarms = alarms;
    }

    public void setDoors(ArrayList<Porta> doors) {
        this.doors = doors;
    }

    public void setIntercoms(ArrayList<Interfone> intercoms) {
        this.intercoms = intercoms;



    }

    /**
     * Picks the text by comparing the view's identity with the card fields; the alarms card, or
     * any other view, falls through to the generic text. A shared contact footer is appended, and
     * the view's click listener is replaced.
     */
    public void showDisabledMessage(View v)
    {
        String msg;
        if(v==camerasCard)
        {
            msg="Este módulo permite visualizar suas câmeras online. Para habilitar entre em contato pelo email ou Whatsapp abaixo";
        }
        else if (v==doorControlCard)
        {
            msg="Este módulo permite abrir portas e portões de qualquer lugar e realizar o controle de acesso. Para habilitar entre em contato pelo email ou Whatsapp abaixo.";
        }
        else if (v==intercomCard)
        {
            msg="Este módulo permite atender o interfone de sua casa diretamente no celular. Para habilitar entre em contato pelo email ou Whatsapp abaixo.";
        }
        else
        {
            msg="Este sistema não está habilitado.\n Para habilitar entre em contato pelo email ou Whatsapp abaixo.";
        }

        msg+="\n\nE-mail: vendas@empresa.example\nVisite o nosso site: www.empresa.example";
        final String message=msg;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                com.shashank.sony.fancygifdialoglib.FancyGifDialog.Builder builder = new com.shashank.sony.fancygifdialoglib.FancyGifDialog.Builder(getActivity());
                builder.setTitle("Desabilitado");
                builder.setMessage(message);
                // Masking with 0xFFFFFF drops the alpha byte so the colour formats as six hex
                // digits; for example, 0xFF3F51B5 becomes "#3F51B5".
                builder.setPositiveBtnBackground(String.format("#%06X", 0xFFFFFF & androidx.core.content.ContextCompat.getColor(getContext(), R.color.primaria)));
                builder.setNegativeBtnText("Agora não");
                builder.setNegativeBtnBackground(String.format("#%06X", 0xFFFFFF & androidx.core.content.ContextCompat.getColor(getContext(), R.color.secundaria)));
                builder.setPositiveBtnText("Whatsapp");
                builder.setGifResource(R.drawable.gif_sec);
                builder.isCancellable(true);

                builder.OnPositiveClicked(new com.shashank.sony.fancygifdialoglib.FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                        // The positive button opens a fixed chat link through a view intent.
                        Intent intent =new Intent(Intent.ACTION_VIEW,Uri.parse("http://api.whatsapp.com/send?phone=5511900000000"));
                            getActivity().startActivity(intent);



                    }
                });
                // The negative button only closes the dialog; there is nothing to undo.
                builder.OnNegativeClicked(new com.shashank.sony.fancygifdialoglib.FancyGifDialogListener() {
                    @Override
                    public void OnClick() {




                    }
                });
                // The dialog is built again on each tap, using the activity at that moment.
                builder.build();
            }
        });








    }

}
