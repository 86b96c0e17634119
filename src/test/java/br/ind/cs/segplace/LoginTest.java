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
    @Test
    public void loginAbreMenu() throws Exception {
        Telefone t = new Telefone();
        MainActivity a = t.abre();
        assertTrue(t.espera(15000, () -> a.findViewById(R.id.entrarButton) != null && a.findViewById(R.id.entrarButton).isShown()));
        ((EditText) a.findViewById(R.id.usuario)).setText("ana");
        ((EditText) a.findViewById(R.id.senha)).setText("segredo123");
        a.findViewById(R.id.entrarButton).performClick();
        assertTrue(t.espera(30000, () -> { View v = a.findViewById(R.id.alarmesButton); return v != null && v.isShown(); }));
        // the config document's SIP account registers with the SIP stand-in (Digest challenge, then 200)
        assertTrue(t.espera(15000, () -> Telefone.sip.lastRegisterCode == 200 && Telefone.sip.contact != null));
        t.fecha();
    }
}
