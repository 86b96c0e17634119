/*
 * Reads routing values from an Android Bundle into a screen type and optional environment and
 * device ids. The constructor does all the parsing. parseScreen maps the "tela" text and clears
 * the valid flag on unknown values, while number errors are only logged. Getters expose the
 * result, and setters let callers override the ids or validity afterwards.
 */
package br.ind.cs.segplace;

import android.os.Bundle;

import br.com.evvonia.seekatvoipclient.Trace;

public class RouteParams {
    public enum ScreenType {
        ALARME,
        CAMERA,
        INTERFONE,
        CONTROLE_DE_ACESSO,
        AMBIENTE
    }

    /**
     * These defaults hold when the bundle lacks a key: CAMERA for the screen and -1 for both ids.
     */
    private ScreenType screen= ScreenType.CAMERA;
    private long ambienteId = -1;
    private int dispositivoId=-1;
    private boolean valid = true;

    /**
     * extras must be non-null. Both ids are parsed inside one try, so if "ambienteID" is "x12" the
     * exception also skips the device id and both stay -1. A number failure here leaves valid
     * untouched.
     */
    RouteParams(Bundle extras) {
        String tela, ambienteID, dispositivoID;

        tela= extras.getString("tela");
        ambienteID = extras.getString("ambienteID");
        dispositivoID = extras.getString("dispositivoID");

        if (tela != null) {
           this.screen = parseScreen(tela);
        }

        try {
            if (ambienteID != null) {
                this.ambienteId = Long.parseLong(ambienteID);
            }
            if (dispositivoID != null) {
                this.dispositivoId = Integer.parseInt(dispositivoID);
            }
        } catch(NumberFormatException e) {
            Trace.e("Interface","Erro ao receber valores de roteamento do servidor: "+ e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private ScreenType parseScreen(String s) {
        if (s.equals("alarme")) {
            return ScreenType.ALARME;
        } else if (s.equals("camera")) {
            return ScreenType.CAMERA;
        } else if (s.equals("interfone")) {
            return ScreenType.INTERFONE;
        } else if (s.equals("cda")) {
            return ScreenType.CONTROLE_DE_ACESSO;
        } else if (s.equals("ambiente")) {
            return ScreenType.AMBIENTE;
        } else {
            // Any other text, including a different case such as "Camera", falls back to AMBIENTE
            // and marks the params invalid.
            Trace.e("Interface","Erro ao receber valores de roteamento do servidor: Valor para tela é inválida: "+s);
            valid = false;
            return ScreenType.AMBIENTE;
        }
    }

    public ScreenType getScreen() {
        return screen;
    }

    public long getAmbienteId() {
        return ambienteId;
    }

    public int getDispositivoId() {
        return this.dispositivoId;
    }

    public boolean isValid() {
        return valid;
    }

    public void setAmbienteId(long ambienteId) {
        this.ambienteId = ambienteId;
    }

    public void setDispositivoId(int dispositivoId) {
        this.dispositivoId = dispositivoId;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
