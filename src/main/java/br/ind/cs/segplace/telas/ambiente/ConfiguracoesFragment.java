/*
 * Builds a settings screen from the category and notification lists in the fragment's arguments.
 * Per category, the user can turn an alert on or off, pick its sound and preview it; the screen
 * can also change the password in a dialog, open the account web page and save. onCreate reads the
 * two lists, and onCreateView builds two sections with one row per category of type 1 or 2. Each
 * row is bound to that category's Notificacao, created and appended if missing. Row listeners edit
 * those objects in place, so saving sends the same notificacoes list. Network calls run on plain
 * threads and post UI changes back with runOnUiThread.
 */
package br.ind.cs.segplace.telas.ambiente;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.config.Categoria;
import br.com.evvonia.seekatvoipclient.config.Notificacao;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Objects;

public class ConfiguracoesFragment extends Fragment {

    private ConstraintLayout loadingScreen;
    /**
     * Filled from the arguments in onCreate; onCreateView appends a Notificacao for each displayed
     * category that has none, and the save button sends this list as edited by the rows.
     */
    ArrayList<Categoria> categorias;
    ArrayList<Notificacao> notificacoes;
    /**
     * One player shared by every preview button, so starting a preview on any row replaces the
     * previous player; onPause releases it if it is still playing.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Views of the password dialog, reassigned each time the dialog opens, so they always refer to
     * the most recently built dialog.
     */
    private ProgressBar passwordProgressBar;
    private LinearLayout passwordFieldsLayout;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText newPasswordConfirmField;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout newPasswordConfirmLayout;

    /**
     * Wires the manage-environment button to build a fresh password dialog on each tap. Save and
     * Cancel get their real listeners only inside onShow, because the buttons exist only once the
     * dialog is shown.
     */
    private void setupPasswordChangeDialog(final View v) {
        v.findViewById(R.id.botaoGerenciarAmbiente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_mudar_senha, null);
                passwordProgressBar = (ProgressBar) dialogView.findViewById(R.id.progressBarPasswordChange);
                passwordFieldsLayout = (LinearLayout) dialogView.findViewById(R.id.mudarSenhaCamposLayout);
                oldPasswordField = (EditText) dialogView.findViewById(R.id.old_password);
                newPasswordField = (EditText) dialogView.findViewById(R.id.new_password);
                newPasswordConfirmField = (EditText) dialogView.findViewById(R.id.new_password_conf);
                oldPasswordLayout = (TextInputLayout) dialogView.findViewById(R.id.old_password_layout);
                newPasswordLayout = (TextInputLayout) dialogView.findViewById(R.id.new_password_layout);
                newPasswordConfirmLayout = (TextInputLayout) dialogView.findViewById(R.id.new_password_conf_layout);
                dialogBuilder.setView(dialogView)
                        .setTitle("Mudar Senha");
                // Null listeners here, replaced in onShow through getButton, keep AlertDialog from
                // dismissing itself on a tap, so validation errors can stay on screen.
                dialogBuilder.setPositiveButton("Salvar", null);
                dialogBuilder.setNeutralButton("Cancelar", null);

                final AlertDialog dialog = dialogBuilder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            // Runs on the worker thread with the result of alteraSenha. Null is
                            // treated as success: verificaSessao is called, any exception is only
                            // recorded, and the dialog is dismissed on the UI thread. Any other
                            // value is an error message, shown as a toast after the fields are
                            // restored.
                            private void handleResult(String result) {
                                dialog.setCancelable(true);
                                if (result == null) {
                                    try {
                                        MainActivity.voipListener.verificaSessao();
                                    } catch (Exception ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        Trace.e("Interface", "ERRO", ex);
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the result is lowercased, so a server message
                                            // differing only in case still marks the old-password
                                            // field; any other message appears only in the toast.
                                            if (result.toLowerCase().equals("a senha atual informada não está correta")) {
                                                oldPasswordLayout.setError("Senha incorreta");
                                            }
                                            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                                            passwordProgressBar.setVisibility(View.GONE);
                                            passwordFieldsLayout.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onClick(View view) {
                                // Values are trimmed, so leading or trailing spaces never reach
                                // alteraSenha and do not count toward the length check.
                                final String oldPassword = oldPasswordField.getText().toString().trim();
                                final String newPassword = newPasswordField.getText().toString().trim();
                                String newPasswordConf = newPasswordConfirmField.getText().toString().trim();
                                // The progress bar doubles as a busy flag: while a request runs it
                                // is VISIBLE and further Save taps are ignored, which prevents a
                                // second concurrent password change.
                                if (passwordProgressBar.getVisibility() == View.GONE) {
                                    // Clears errors left from the previous attempt before checking
                                    // again.
                                    oldPasswordLayout.setError("");
                                    newPasswordLayout.setError("");
                                    newPasswordConfirmLayout.setError("");
                                    // Confirmation is checked before length, so a short password
                                    // that also fails to match reports only the mismatch.
                                    if (newPassword.equals(newPasswordConf)) {
                                        // Greater than 3 means at least four characters after
                                        // trimming; for example " abc " trims to "abc", length 3,
                                        // and is rejected.
                                        if (newPassword.length() > 3) {
                                            // Blocks the back key from closing the dialog while
                                            // the request runs; handleResult makes it cancelable
                                            // again whatever the result.
                                            dialog.setCancelable(false);
                                            passwordProgressBar.setVisibility(View.VISIBLE);
                                            // INVISIBLE rather than GONE keeps the fields' space
                                            // in the layout, so the dialog does not shrink while
                                            // the progress bar shows.
                                            passwordFieldsLayout.setVisibility(View.INVISIBLE);
                                            Thread trocarSenha = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String result = MainActivity.voipListener.alteraSenha(oldPassword, newPassword);
                                                    handleResult(result);
                                                }
                                            });
                                            trocarSenha.start();
                                        } else {
                                            newPasswordLayout.setError("A senha deve ter no mínimo 4 caracteres");
                                        }
                                    } else {
                                        newPasswordConfirmLayout.setError("A confirmação de senha é diferente da nova senha");
                                    }

                                }
                            }
                        });

                        button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel is ignored while a request is in progress, matching the
                                // busy check on Save.
                                if (passwordProgressBar.getVisibility() == View.GONE) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
                // Together with the Cancel guard, the dialog closes only through its buttons, or
                // the back key when it is cancelable.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        });
    } // end setupPasswordChangeDialog()

    /**
     * Binds one row's switch, sound spinner and play button to a single Notificacao, which is
     * written directly on every change. The initial setChecked and setSelection run before the
     * listeners are attached and so do not write back.
     */
    private void bindNotificationEvent(ConstraintLayout eventoLayout, Notificacao notification) {
        Switch eventSwitch = (Switch) eventoLayout.findViewById(R.id.eventoSwitch);
        eventSwitch.setChecked(notification.isAlarma());
        eventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                notification.setAlarma(isChecked);
            }
        });
        Spinner eventSpinner = (Spinner) eventoLayout.findViewById(R.id.eventoSpinner);
        // audio ids start at 1, spinner positions at 0
        eventSpinner.setSelection(notification.getAudio()-1);
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Inverse of the offset above: position 0 stores audio 1, position 2 stores audio
                // 3.
                notification.setAudio(i+1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button eventButton = (Button) eventoLayout.findViewById(R.id.eventoPlayButton);
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Acts as a toggle: a tap while anything is playing stops and frees it, even
                    // when the sound came from another row; otherwise the row's selected sound
                    // starts.
                    if(mediaPlayer !=null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } else{
                        // A sound that ended by itself still holds its player.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        // The sound is read from the spinner at tap time, so it reflects the
                        // current selection even before saving.
                        mediaPlayer = new MediaPlayer();
                        // the selected sound name maps to a raw resource name
                        Uri path = Uri.parse("android.resource://" + Objects.requireNonNull(getActivity()).getPackageName() + "/" + getResources()
                                .getIdentifier(MainActivity.alertSoundNames.get(eventSpinner.getSelectedItem().toString()), "raw", getActivity().getPackageName()));

                        mediaPlayer.setDataSource(getActivity(), path);
                        // prepare is synchronous on the UI thread; any failure here, including a
                        // missing resource, lands in the catch and is only printed.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sets the row's title to the category description and appends the row to the given list,
     * returning the same row so the caller can bind it.
     */
    public ConstraintLayout addCategoriaView(LinearLayout alarmLayout, ConstraintLayout eventoLayout, Categoria categoria) {
        TextView tipoTitulo = (TextView) eventoLayout.findViewById(R.id.eventoNome);
        tipoTitulo.setText(categoria.getDescricao());
        alarmLayout.addView(eventoLayout);
        return eventoLayout;
    }


    /**
     * Titles a section and appends it to the screen's tipoLinearLayout; sections appear in call
     * order.
     */
    public ConstraintLayout addTipoSection(View v, ConstraintLayout tipoLayout, String tipo) {
        LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.tipoLinearLayout);
        TextView tipoTitulo = (TextView) tipoLayout.findViewById(R.id.tipoTitulo);
        tipoTitulo.setText(tipo);
        mainLayout.addView(tipoLayout);
        return tipoLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both lists stay null, while onCreateView iterates them unchecked, so
        // the fragment must be created with both lists.
        if (getArguments() != null) {
            categorias = getArguments().getParcelableArrayList("categorias");
            notificacoes = getArguments().getParcelableArrayList("notificacoes");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Every listener set up below reads the fields and lists of this fragment instance, so
        // view creation depends on onCreate having run first.
        final View v = inflater.inflate(R.layout.fragment_configuracoes, container, false);
        loadingScreen = (ConstraintLayout) v.findViewById(R.id.loadingScreenConfig);

        setupPasswordChangeDialog(v);
        // Inflated with the container for layout parameters but not attached, since addTipoSection
        // adds it to the screen's own list.
        ConstraintLayout alarmLayout = (ConstraintLayout) inflater.inflate(R.layout.tipo_notif_config_layout, container, false);
        addTipoSection(v, alarmLayout, "Alarme");

        ConstraintLayout accessLayout = (ConstraintLayout) inflater.inflate(R.layout.tipo_notif_config_layout, container, false);
        addTipoSection(v, accessLayout, "Controle de Acesso");

        // Categories whose tipo is neither 1 nor 2 get no row, and no notification is created for
        // them.
        for (Categoria c : categorias) {
            ConstraintLayout previewEvent = null;
            if (c.getTipo() == 1) {
                LinearLayout eventosAlarmLayout = (LinearLayout) alarmLayout.findViewById(R.id.eventoLinearLayout);
                previewEvent = (ConstraintLayout) inflater.inflate(R.layout.evento_notif_config_layout, container, false);
                addCategoriaView(eventosAlarmLayout, previewEvent, c);
            }
            if (c.getTipo() == 2) {
                LinearLayout eventosAccessLayout = (LinearLayout) accessLayout.findViewById(R.id.eventoLinearLayout);
                previewEvent = (ConstraintLayout) inflater.inflate(R.layout.evento_notif_config_layout, container, false);
                addCategoriaView(eventosAccessLayout, previewEvent, c);
            }

            if(previewEvent != null) {
                boolean hasNotification = false;
                // Stops at the first notification whose categoria equals the category id; later
                // duplicates for the same category are left unbound.
                for (int i = 0; i < notificacoes.size() && !hasNotification; i++) {
                    if (notificacoes.get(i).getCategoria() == c.getId()) {
                        bindNotificationEvent(previewEvent, notificacoes.get(i));
                        hasNotification = true;
                    }
                }
                if (!hasNotification) {
                    // A missing entry gets a new Notificacao built from the category and appended,
                    // so saving sends an entry for every displayed category.
                    Notificacao newNotification = new Notificacao(c);
                    notificacoes.add(newNotification);
                    bindNotificationEvent(previewEvent, newNotification);
                }
            }

        }



        // Opens the account page in a browser, with an access token in the URL when one is
        // available.
        v.findViewById(R.id.botaoGerenciarConta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The token is fetched off the UI thread; only opening the browser is posted back,
                // through the activity taken here: the user may leave this screen meanwhile.
                final MainActivity activity = (MainActivity) getActivity();
                Thread getToken = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String token = MainActivity.voipListener.getAccessToken();
                        // A null token falls back to the portal's base page; otherwise the token
                        // is placed in the URL fragment before the page path.
                        if (token == null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Uri adress = Uri.parse("https://web.portal.example/");
                                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, adress);
                                    // resolveActivity returns null when no app handles the link,
                                    // so a toast replaces a startActivity that would throw.
                                    if (openLinkIntent.resolveActivity(activity.getPackageManager()) != null) {
                                        activity.startActivity(openLinkIntent);
                                    } else {
                                        Toast.makeText(activity, "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Uri adress = Uri.parse("https://web.portal.example/#/tk/" + token + "/gerenciarDadosPessoais");
                                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, adress);
                                    if (openLinkIntent.resolveActivity(activity.getPackageManager()) != null) {
                                        activity.startActivity(openLinkIntent);
                                    } else {
                                        Toast.makeText(activity, "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
                getToken.start();
            }
        });



        // Leaves without saving: nothing is sent, though row edits have already been applied to
        // the Notificacao objects in memory.
        v.findViewById(R.id.botaoCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Objects.requireNonNull(getActivity()).onBackPressed();
            }
        });

        // Sends the whole notificacoes list on a worker thread; a loading overlay covers the
        // screen until the answer arrives.
        v.findViewById(R.id.botaoSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadingScreen.setVisibility(View.VISIBLE);
                // Taken here: the user may leave this screen before the save answers.
                final MainActivity activity = (MainActivity) getActivity();
                Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A null return means success; any other value is an error message shown
                        // as a toast, and the screen then stays open for another attempt.
                        final String erro = MainActivity.voipListener.salvaConfigNotificacoes(notificacoes);
                        if (erro == null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingScreen.setVisibility(View.GONE);
                                    Toast.makeText(activity, "Configuração salva com sucesso", Toast.LENGTH_LONG).show();
                                    // Closes this screen, unless the user has already left it.
                                    if (isAdded()) {
                                        activity.onBackPressed();
                                    }
                                }
                            });
                            // Runs on the worker thread right after the success update is posted,
                            // so it does not wait for the toast or for the screen to close.
                            activity.syncNotificationChannels(categorias, notificacoes);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingScreen.setVisibility(View.GONE);
                                    Toast.makeText(activity, erro, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                saveThread.start();

            }

        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a preview still playing when the screen is paused. A player that finished by
        // itself is kept here and released on the next play tap.
        if(mediaPlayer !=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
