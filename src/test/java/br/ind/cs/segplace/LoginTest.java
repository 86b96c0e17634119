/*
 * Robolectric tests of the login screen. The static entra method opens the app, types a username
 * and password, taps the login button and returns once the main menu's alarms button shows.
 * loginAbreMenu uses it and then expects the SIP account to register. telaDeLoginSemArgumentos
 * puts a new LoginFragment, with no arguments, into the main view and checks that its form is
 * empty.
 */
package br.ind.cs.segplace;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Telefone;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** Opens the app and logs in with the stand-in's account from the login screen; returns on the main menu. */
    public static MainActivity entra(Telefone t) {
        MainActivity a = t.abre();
        // The login button must be showing before the fields are filled, so that the login screen,
        // not some earlier screen, is the one in place.
        assertTrue(t.espera(15000, () -> a.findViewById(R.id.entrarButton) != null && a.findViewById(R.id.entrarButton).isShown()));
        ((EditText) a.findViewById(R.id.usuario)).setText("ana");
        ((EditText) a.findViewById(R.id.senha)).setText("segredo123");
        a.findViewById(R.id.entrarButton).performClick();
        // A successful login shows only as the menu's alarms button becoming visible. A rejected
        // login leaves this button absent, and the assertion fails.
        assertTrue(t.espera(30000, () -> { View v = a.findViewById(R.id.alarmesButton); return v != null && v.isShown(); }));
        return a;
    }

    @Test
    public void loginAbreMenu() throws Exception {
        Telefone t = new Telefone();
        entra(t);
        // the config document's SIP account registers with the SIP stand-in (Digest challenge, then 200)
        assertTrue(t.espera(15000, () -> Telefone.sip.lastRegisterCode == 200 && Telefone.sip.contact != null));
        t.fecha();
    }

    @Test
    public void telaDeLoginSemArgumentos() throws Exception {
        Telefone t = new Telefone();
        MainActivity a = t.abre();
        // commitNow replaces whatever the activity showed first, synchronously, so the views the
        // asserts below look up already exist.
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainView, new br.ind.cs.segplace.fragment.LoginFragment()).commitNow();
        assertTrue(a.findViewById(R.id.entrarButton).isShown());
        // A LoginFragment with no arguments must start with an empty username field.
        assertTrue(((EditText) a.findViewById(R.id.usuario)).getText().toString().isEmpty());
        t.fecha();
    }
}
