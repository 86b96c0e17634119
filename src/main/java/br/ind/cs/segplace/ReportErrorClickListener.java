/*
 * Closes the version-info dialog and opens MainActivity's error-report dialog. The dialog context
 * is the activity held by the VersionInfoClickListener that created this listener.
 */
package br.ind.cs.segplace;

import android.content.DialogInterface;

class ReportErrorClickListener implements DialogInterface.OnClickListener {
    final VersionInfoClickListener versionInfoClickListener;

    ReportErrorClickListener(VersionInfoClickListener versionInfoClickListener) {
        this.versionInfoClickListener = versionInfoClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The info dialog is closed before the report dialog is built, so the two are not shown
        // together.
        dialog.dismiss();
        versionInfoClickListener.mainActivity.showErrorReportDialog(versionInfoClickListener.activity);
    }
}
