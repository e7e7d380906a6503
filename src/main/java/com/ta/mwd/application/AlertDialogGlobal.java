package com.ta.mwd.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the plain alert shown when the server cannot be reached or input is missing.
 */
public class AlertDialogGlobal {

    /**
     * Returns an alert with the given title and message and a single OK button that dismisses it.
     * The caller shows it.
     */
    public static AlertDialog getIdleTimeoutAlert(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
