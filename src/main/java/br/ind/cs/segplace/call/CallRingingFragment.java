/*
 * Shows an incoming call, taking the intercom and account id from the parent CallRootFragment,
 * which must be present. Sliding to the end answers through the parent. Sliding to the start ends
 * the call, vibrates and returns to the main menu. A door button is shown only for a known
 * intercom whose access type is not CIFRA; it opens the door on a worker thread without answering
 * the call.
 */
package br.ind.cs.segplace.call;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.CustomPortaButton;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;
import br.ind.cs.segplace.SlideButton;

public class CallRingingFragment extends Fragment {


    public CallRingingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_chamada_recebendo, container, false);


        Interfone interfone = ((CallRootFragment) getParentFragment()).interfone;
        String accountId = ((CallRootFragment) getParentFragment()).accountId;


        CustomPortaButton openDoorButton = root.findViewById(R.id.button2);

        // The hidden button gets no listener, unlike the in-progress screen, so a CIFRA or missing
        // intercom never sends a door request from here.
        if (interfone == null || interfone.getTipoAcesso() == Interfone.TIPO_ACESSO.CIFRA) {
            openDoorButton.setVisibility(View.GONE);
        } else {
            openDoorButton.setOnProgressComplete(new RingingOpenDoorListener(this, accountId, interfone));
        }


        SlideButton doorSlide = root.findViewById(R.id.doorSlide);
        doorSlide.setSlideButtonListener(new SlideButton.SlideButtonListener() {
            @Override
            public void onSlideToEnd() {

                ((CallRootFragment) getParentFragment()).answerCall();

            }

            @Override
            public void onSlideToStart() {
                // The call is ended first. Vibration has its own try block, so a missing vibrator
                // or a failure there does not stop the return to the main menu.
                CallRootFragment callRootFragment = (CallRootFragment) getParentFragment();

                ((MainActivity) getActivity()).endCall(callRootFragment.accountId, callRootFragment.interfone);

                try {
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(100);
                } catch (Exception ex) {
                    Trace.e("Interface", "ERRO", ex);
                }

                ((MainActivity) getActivity()).openMainMenu(false);

            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds only the account id and intercom that the door request needs.
     */
    static class RingingOpenDoorListener
            extends CustomPortaButton.DoorOpenListener {
        final String accountId;
        final Interfone interfone;

        RingingOpenDoorListener(CallRingingFragment fragment, String accountId, Interfone interfone) {
            this.accountId = accountId;
            this.interfone = interfone;
        }

        public void onComplete() {
            Trace.d("Interface", "Apertou abrir porta");
            new RingingOpenDoorThread(this)
                    .start();
        }

        static class RingingOpenDoorThread
                extends Thread {
            final RingingOpenDoorListener listener;

            RingingOpenDoorThread(RingingOpenDoorListener listener) {
                this.listener = listener;
            }

            public void run() {
                // Runs off the UI thread. Unlike the in-progress variant, nothing is caught here,
                // so an exception propagates out of this thread.
                MainActivity.voipListener.abrirPortaInterfone(this.listener.accountId, this.listener.interfone);
            }
        }
    }
}
