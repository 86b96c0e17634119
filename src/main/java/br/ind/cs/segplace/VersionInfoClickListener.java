/*
 * Handles taps on the toolbar logo. It counts taps that follow the previous tap within one second
 * and deliberately throws an error to crash the app once the count passes nine. Below that count,
 * each tap opens a dialog with the app version and build date. The dialog includes an error-report
 * button outside visitor mode.
 */
package br.ind.cs.segplace;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import br.com.evvonia.seekatvoipclient.Trace;

class VersionInfoClickListener implements View.OnClickListener {
    final MainActivity mainActivity;
    final Activity activity;

    VersionInfoClickListener(MainActivity mainActivity, Activity activity) {
        this.mainActivity = mainActivity;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A tap less than 1000 ms after the previous one adds to the count, and a slower tap
        // resets it to 0. For example, taps at 0, 400 and 800 ms give 0, 1 and 2, so the eleventh
        // tap in an unbroken chain reaches 10.
        if (mainActivity.lastClickTime + 1000 > System.currentTimeMillis()) {
            mainActivity.crashClickCount++;
            Trace.d("Interface", "Force Crash Count: " + mainActivity.crashClickCount);
        } else {
            mainActivity.crashClickCount = 0;
        }

        // The time is stored after the comparison, so each tap is measured against the tap before
        // it.
        mainActivity.lastClickTime = System.currentTimeMillis();

        if (mainActivity.crashClickCount > 9) {
            // UnknownError is an Error, so handlers that catch Exception do not stop it.
            throw new UnknownError("Force Crash Ativado.");
        }

        // Fixed build time in epoch milliseconds, shown formatted as year-month-day.
        long buildTime = 1696241951953L;
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage("Versão 1.2.5\n" + DateFormat.format("yyyy-MM-dd", buildTime).toString() + "\n\nMais informações:\nwww.vigilar.example");
        builder.setTitle("Vigilar")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Visitor sessions get no report button; the button opens the report dialog through
        // ReportErrorClickListener.
        if (!MainActivity.voipListener.isModoVisitante()) {
            builder.setPositiveButton("Reportar Erro", new ReportErrorClickListener(this));
        }

        builder.show();
    }
}
