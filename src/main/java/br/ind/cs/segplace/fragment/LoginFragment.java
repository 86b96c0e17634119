/*
 * Runs the login screen, which has a credentials panel and a guest panel that slide in and out of
 * view in place of each other. Credentials can arrive as fragment arguments; a non-empty username
 * fills the fields and starts a login at once. Each login attempt hides the form, shows the
 * loading view, and calls MainActivity.voipListener on a new thread so the UI thread is not held.
 * Every attempt ends in handleLoginResult, which moves back to the UI thread and either opens the
 * main menu or shows an error dialog and restores the form. Sign-up and password reset open web
 * pages when some app on the device can handle the view intent.
 */
package br.ind.cs.segplace.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.evvonia.seekatvoipclient.Trace;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

public class LoginFragment extends Fragment{

    /**
     * The empty default matters: the automatic login near the end of onCreateView runs only when
     * this is non-empty, so a fragment created without arguments never logs in by itself.
     */
    private String username="";
    /**
     * Stays null when no arguments are supplied; with arguments, a missing key gives "" instead,
     * because getString falls back to the given default.
     */
    private String password=null;

    private EditText usernameInput;

    private EditText passwordInput;

    private EditText nameInput;

    private EditText emailInput;

    private TextView forgotPasswordView;

    private Button loginButton;
    private Button guestLoginButton;

    private Button guestModeButton;

    private Button signUpButton;

    private View backButton;

    /**
     * Two panels that are never meant to be shown together: guestModeButton hides loginBox and
     * reveals guestLoginBox, and backButton does the reverse.
     */
    private View loginBox;
    private View guestLoginBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, before onCreateView fills the input fields from these
        // two values.
        if (getArguments() != null) {
            username = getArguments().getString("usuario","");
            password = getArguments().getString("senha","");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        loginButton = (Button) v.findViewById(R.id.entrarButton);

        guestLoginButton = (Button) v.findViewById(R.id.entrarVisitanteButton);

        guestModeButton = (Button) v.findViewById(R.id.modoVisitanteButton);

        signUpButton = (Button) v.findViewById(R.id.cadastroButton);

        backButton = v.findViewById(R.id.voltarButton);

        nameInput = (EditText) v.findViewById(R.id.nome);

        emailInput = (EditText) v.findViewById(R.id.email);

        usernameInput = (EditText) v.findViewById(R.id.usuario);

        passwordInput = (EditText) v.findViewById(R.id.senha);

        loginBox = v.findViewById(R.id.login_box);

        guestLoginBox = v.findViewById(R.id.login_visitante_box);

        forgotPasswordView = (TextView) v.findViewById(R.id.esquecisenhaView);

        // OR-ing in the underline flag keeps whatever paint flags the layout already set, such as
        // antialiasing.
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // These prefilled values are what the automatic login below reads back from the fields, so
        // the fields must be filled before that block runs.
        usernameInput.setText(username);

        passwordInput.setText(password);
        // Manual login: the form becomes INVISIBLE, which keeps its layout space but stops it
        // taking taps, so the button can't start a second attempt while the first one runs.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.loginLoading).setVisibility(View.VISIBLE);
                new Thread(){
                    public void run(){

                        // The field text is read when the thread runs, not when the button is
                        // tapped.
                        String u=usernameInput.getText().toString();
                        String p=passwordInput.getText().toString();
                        // A null result means success; any other value is an error message, as
                        // handleLoginResult expects.
                        final String result = MainActivity.voipListener.realizaLogin(u,p,false);
                        handleLoginResult(result);
                    }
                }.start();
                // Hides the soft keyboard using the window token of the activity's root view, so
                // the keyboard closes whichever field had focus.
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                View root = getActivity().findViewById(android.R.id.content).getRootView();

                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });

        guestModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Slides the credentials panel one panel width to the left while it fades out over
                // 300 ms; for example, with a width of 1080 px it moves from 0 to -1080.
                loginBox.animate()
                        .setStartDelay(0)
                        .translationX(loginBox.getWidth()*-1)
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // After the exit animation, the panel is set to GONE and its alpha
                                // and translation are reset, so the back animation can set its own
                                // starting values from a known state.
                                loginBox.setVisibility(View.GONE);
                                loginBox.clearAnimation();
                                loginBox.setAlpha(1f);
                                loginBox.setTranslationX(0);
                            }
                        });



                // The forgot-password link uses loginBox's width rather than its own, so it
                // travels the same distance as the panel and stays aligned with it.
                forgotPasswordView.animate()
                        .setStartDelay(0)
                        .translationX(loginBox.getWidth()*-1)
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                forgotPasswordView.setVisibility(View.GONE);
                                forgotPasswordView.clearAnimation();
                                forgotPasswordView.setAlpha(1f);
                                forgotPasswordView.setTranslationX(0);
                            }
                        });

                // The guest panel starts transparent and one panel width to the right, then slides
                // to 0 after a 200 ms delay. Its 300 ms entry therefore overlaps the last 100 ms
                // of the exit; with the 1080 px example it runs from +1080 at 200 ms to 0 at 500
                // ms.
                guestLoginBox.setAlpha(0f);
                guestLoginBox.setTranslationX(loginBox.getWidth());
                guestLoginBox.setVisibility(View.VISIBLE);
                guestLoginBox.animate()
                        .setStartDelay(200)
                        .translationX(0)
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                guestLoginBox.clearAnimation();
                            }
                        });

            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sign-up page in a browser. The resolveActivity check comes first so
                // that startActivity is never called with no handler, which would throw; without a
                // handler a toast is shown instead.
                Uri webpage = Uri.parse("https://web.portal.example/#/registrar");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                }
            }
        });


        guestLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guest login uses the same show-loading and hide-keyboard steps as the manual
                // login, but it authenticates with the name and email fields.
                v.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.loginLoading).setVisibility(View.VISIBLE);
                new Thread(){
                    public void run(){

                        // Both values are trimmed, so leading or trailing spaces never reach
                        // validation or registration.
                        String username=nameInput.getText().toString().trim();
                        String email=emailInput.getText().toString().trim();

                        // A non-null message from validaDadosCadastro skips registration and login
                        // and goes straight to handleLoginResult as the error.
                        String msgErro = MainActivity.voipListener.validaDadosCadastro(username,email);
                        if(msgErro==null) {
                            // If getCadastro fails, the failure is only logged; msgErro is
                            // overwritten by the login call below, so only the login result
                            // decides the outcome.
                            msgErro = MainActivity.voipListener.getCadastro(username,email);
                            if(msgErro!=null)
                            {
                                Trace.d("Interface","Não foi possível cadastrar usuário. "+msgErro);
                            }
                            // Logs in with the email alone; this result is what handleLoginResult
                            // receives.
                            msgErro = MainActivity.voipListener.realizaLoginUsuario(email,false);

                        }
                        handleLoginResult(msgErro);
                    }
                }.start();
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                View root = getActivity().findViewById(android.R.id.content).getRootView();

                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reverses the guest-mode transition: the guest panel slides right and fades out,
                // then it is hidden and reset.
                guestLoginBox.animate()
                        .setStartDelay(0)
                        .translationX(loginBox.getWidth())
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                guestLoginBox.setVisibility(View.GONE);
                                guestLoginBox.clearAnimation();
                                guestLoginBox.setAlpha(1f);
                                guestLoginBox.setTranslationX(0);
                            }
                        });

                // The credentials panel and the link are made VISIBLE while still transparent and
                // shifted one width to the left, so they don't flash in place before their delayed
                // slide-in starts.
                loginBox.setAlpha(0f);
                loginBox.setTranslationX(loginBox.getWidth()*-1);
                loginBox.setVisibility(View.VISIBLE);


                forgotPasswordView.setAlpha(0f);
                forgotPasswordView.setTranslationX(loginBox.getWidth()*-1);
                forgotPasswordView.setVisibility(View.VISIBLE);

                loginBox.animate()
                        .setStartDelay(200)
                        .translationX(0)
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                loginBox.clearAnimation();
                            }
                        });

                forgotPasswordView.animate()
                        .setStartDelay(200)
                        .translationX(0)
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                forgotPasswordView.clearAnimation();
                            }
                        });


            }
        });


        // Opens the password-reset page, with the same browser check as sign-up.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://web.portal.example/#/reset-de-senha");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                }
            }
        });


        // Automatic login, for a fragment created with a stored username. When isUsuarioValido
        // reports false, it calls logout instead and leaves the form visible for manual entry.
        if(!username.equals(""))
        {
            if (MainActivity.voipListener.isUsuarioValido()) {
                new Thread(){
                    public void run(){
                        String u=usernameInput.getText().toString();
                        String p=passwordInput.getText().toString();
                        final String result = MainActivity.voipListener.realizaLogin(u,p,false);
                        handleLoginResult(result);
                    }
                }.start();

                // The loading view is switched on after the thread starts; this is safe because
                // handleLoginResult posts its UI changes to the UI thread, where they run only
                // after this method has returned.
                v.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.loginLoading).setVisibility(View.VISIBLE);

            }
            else{
                MainActivity.voipListener.logout();
            }
        }

        // Each screen sets the window background when its view is created, so this login
        // background replaces whatever the previous screen set.
        getActivity().getWindow().setBackgroundDrawable(getActivity().getDrawable(R.drawable.login_bg));

        return v;
    }


    /**
     * Called from background threads with null for success or an error message otherwise. The
     * activity is read once; if the fragment is no longer attached, it is null and nothing is
     * shown, so the result is dropped.
     */
    public void handleLoginResult(String msgErro)
    {
        MainActivity activity = (MainActivity) getActivity();
        if(msgErro==null)
        {
            Trace.d("Interface - login","ok");
            if(activity!=null) {
                // openMainMenu has to run on the UI thread because the caller is a worker thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.openMainMenu(true);
                    }
                });
            }
        }
        else {
            Trace.e("Interface - login","erro " + msgErro);
            if(activity!=null) {
                // The error text is compared with one exact string to choose the dialog. On a
                // match, the dialog also offers a password-recovery button; every other message
                // gets a plain OK-only dialog.
                activity.runOnUiThread(
                        (msgErro.equals("Usuário e/ou senha incorretos")) ?
                                new Runnable() {

                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                                    dialog.setMessage(msgErro);
                                    // The neutral button opens the reset page, again checking
                                    // first that some activity can handle the intent.
                                    dialog.setTitle("Erro").setNeutralButton("Recuperar Senha", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Uri webpage = Uri.parse("https://web.portal.example/#/reset-de-senha");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getActivity(), "Nenhum browser instalado", Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    // The fragment's view may already be destroyed when this runs;
                                    // in that case only the dialog is shown and the form isn't
                                    // restored.
                                    View view = getView();
                                    if (view != null) {
                                        // The form is restored and the loading view is set to GONE
                                        // so the user can try again.
                                        view.findViewById(R.id.login_container).setVisibility(View.VISIBLE);
                                        view.findViewById(R.id.loginLoading).setVisibility(View.GONE);
                                    }
                                }

                        }:
                                new Runnable() {

                                    public void run() {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                                        dialog.setMessage(msgErro);
                                        dialog.setTitle("Erro").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                        View view = getView();
                                        if (view != null) {
                                            view.findViewById(R.id.login_container).setVisibility(View.VISIBLE);
                                            view.findViewById(R.id.loginLoading).setVisibility(View.GONE);
                                        }
                                    }

                                });

            }

        }
    }


}
