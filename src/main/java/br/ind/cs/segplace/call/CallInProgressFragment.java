/*
 * Shows the controls of a call in progress, reading the intercom, account id and mode from the
 * parent CallRootFragment and wiring the hang-up, door-open, speaker and mute buttons to
 * MainActivity. With no parent the mode falls back to 2 and the intercom to null, which hides the
 * door button. Mode 2 also hides speaker and mute and skips the audio and wake-lock setup. Door
 * opening runs on a worker thread, and a NullPointerException there becomes a toast posted back to
 * the UI thread. Hang-up vibrates, opens the main menu and then ends the call through the
 * activity.
 */
package br.ind.cs.segplace.call;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.telecom.Interfone;
import br.ind.cs.segplace.CustomPortaButton;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

public class CallInProgressFragment extends Fragment {

    public CallInProgressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chamada_em_andamento, container, false);

        MainActivity activity = (MainActivity) getActivity();
        CallRootFragment rootFragment = (CallRootFragment) getParentFragment();
        Interfone interfone = (rootFragment != null) ? rootFragment.interfone : null;
        String accountId = (rootFragment != null) ? rootFragment.accountId : null;

        // Mode 2 is the fallback when there is no parent; it drives both the door-button rule and
        // whether the audio controls appear below.
        int callMode = 2;
        if (rootFragment != null) {
            callMode = rootFragment.getMode();
        }


        // Without an intercom the access type is taken as CIFRA, so the door-button test below
        // treats a missing intercom like a CIFRA one as well as hiding it outright.
        Interfone.TIPO_ACESSO tipoAcesso = (interfone != null) ? interfone.getTipoAcesso() : Interfone.TIPO_ACESSO.CIFRA;

        ImageButton desligarButton = view.findViewById(R.id.emChamadaDesligarButton);
        desligarButton.setOnClickListener(new DisconnectClickListener(this, activity, accountId, interfone));


        CustomPortaButton openDoorButton = view.findViewById(R.id.emChamadaAbrirButton);

        // The door button is hidden for a CIFRA intercom in mode 2, or for any missing intercom;
        // in other modes a CIFRA intercom keeps the button. The listener is attached in every
        // case, even when the button is hidden.
        if ((tipoAcesso == Interfone.TIPO_ACESSO.CIFRA && callMode == 2) || interfone == null) {
            openDoorButton.setVisibility(View.GONE);
        }
        openDoorButton.setOnProgressComplete(new OpenDoorListener(this, accountId, interfone, activity));


        final ImageButton speakerButton = view.findViewById(R.id.emChamadaSpeakerButton);
        final ImageButton muteButton = view.findViewById(R.id.emChamadaMuteButton);


        // The call starts on the speaker with the microphone live. The speaker button is marked
        // selected only if setSpeakerphone reports success, so its look matches the real routing.
        if (activity != null) {
            if (activity.setSpeakerphone(true)) {
                speakerButton.setSelected(true);
            }
            activity.setMicrophoneMuted(false);
        }


        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Trace.d("Interface", "Apertou speaker");

                if (activity != null) {
                    // The toggle's return value sets the selection, keeping the button in step
                    // with the activity's speaker state instead of flipping it locally.
                    speakerButton.setSelected(activity.toggleSpeakerphone());
                }
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Trace.d("Interface", "Apertou mute");

                if (activity != null) {
                    muteButton.setSelected(activity.toggleMicrophone());
                }
            }
        });

        // In mode 2 speaker and mute are hidden, and no communication audio mode or wake lock is
        // set up; their click listeners stay attached to the hidden buttons.
        if (callMode == 2) {

            speakerButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
        } else {
            if (activity != null) {
                // Outside mode 2 the shared AudioManager is switched to communication mode. The
                // activity's wake lock is taken with a timeout of 100 * 60 * 1000 = 6,000,000 ms,
                // and only when it is not already held.
                MainActivity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                PowerManager.WakeLock lockScreenON = activity.getWakeLock();
                if(!lockScreenON.isHeld()) {
                    lockScreenON.acquire(100 * 60 * 1000L /*100 minutes*/);
                }
            }
        }

        return view;
    }

    /**
     * Starts the door-open request when the CustomPortaButton progress completes. It keeps the
     * fragment to supply the error toast's context and the activity to post that toast to the UI
     * thread.
     */
    static class OpenDoorListener
            extends CustomPortaButton.DoorOpenListener {

        final CallInProgressFragment fragment;
        final String accountId;
        final Interfone interfone;
        final MainActivity activity;

        OpenDoorListener(CallInProgressFragment fragment, String accountId, Interfone interfone, MainActivity activity) {
            this.fragment = fragment;
            this.accountId = accountId;
            this.interfone = interfone;
            this.activity = activity;
        }

        @Override
        public void onComplete() {
            Trace.d("Interface", "Apertou abrir porta");

            // The request runs on a new thread so the VoIP call does not block the UI thread.
            new OpenDoorThread(this)
                    .start();
        }

        static class OpenDoorThread
                extends Thread {
            final OpenDoorListener openDoorListener;

            OpenDoorThread(OpenDoorListener openDoorListener) {
                this.openDoorListener = openDoorListener;
            }

            public void run() {

                // Only NullPointerException is caught. It is logged and, if an activity was
                // captured, the error toast is posted to the UI thread rather than shown from this
                // worker.
                try {
                    MainActivity.voipListener.abrirPortaInterfone(this.openDoorListener.accountId, this.openDoorListener.interfone);
                } catch (NullPointerException ex) {

                    Trace.e("Interface", "ERRO", ex);

                    Activity activity = this.openDoorListener.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new ShowOpenDoorErrorRunnable(this));
                    }
                }
            }

            static class ShowOpenDoorErrorRunnable
                    implements Runnable {
                final OpenDoorThread openDoorThread;

                ShowOpenDoorErrorRunnable(OpenDoorThread openDoorThread) {
                    this.openDoorThread = openDoorThread;
                }

                @Override
                public void run() {
                    // Uses the fragment's current context, which is null once the fragment has
                    // been detached.
                    Toast.makeText(this.openDoorThread.openDoorListener.fragment.getContext(), "Não foi possível abrir a porta neste momento", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Hang-up handler. Vibration and call teardown sit in separate try blocks, so a failure in the
     * first still lets the call end.
     */
    static class DisconnectClickListener
            implements View.OnClickListener {

        final MainActivity activity;

        final String accountId;

        final Interfone interfone;

        DisconnectClickListener(CallInProgressFragment fragment, MainActivity activity, String accountId, Interfone interfone) {
            this.activity = activity;
            this.accountId = accountId;
            this.interfone = interfone;
        }

        public void onClick(View view) {
            try {

                Trace.d("Interface", "Apertou Desligar");

                if (this.activity != null) {
                    Vibrator v = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(100);
                    }
                }
            } catch (Exception ex) {
                Trace.e("Interface", "erro no click desligar1", ex);
            }
            try {
                if (this.activity != null) {
                    // Activity.runOnUiThread runs the action at once when called on the UI thread,
                    // as a click is, so the main menu opens before endCall is invoked.
                    this.activity.runOnUiThread(new ResetCallUiRunnable(this));
                    this.activity.endCall(this.accountId, this.interfone);
                }
            } catch (Exception ex) {
                Trace.e("Interface", "erro no click desligar2", ex);
            }
        }

        static class ResetCallUiRunnable implements Runnable {
            final DisconnectClickListener disconnectListener;

            ResetCallUiRunnable(DisconnectClickListener disconnectListener) {
                this.disconnectListener = disconnectListener;
            }

            public void run() {
                this.disconnectListener.activity.openMainMenu(false);
            }
        }
    }
}
