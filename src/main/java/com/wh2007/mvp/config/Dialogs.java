/*
 * Builds Android dialogs but does not show them: an alert with a title, a message and two buttons,
 * and a progress dialog whose cancelability the caller may choose. The caller must call show() on
 * the returned dialog and dismiss it.
 */
package com.wh2007.mvp.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class Dialogs {
    public static AlertDialog createAlertDialog(Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Turned off so that back presses and outside touches cannot close the alert; only the
        // positive or negative button dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        return builder.create();
    }

    public static ProgressDialog createProgressDialog(Context context, String message) {
        // Defaults to non-cancelable, so the dialog stays up until code dismisses it.
        return createProgressDialog(context, message, false);
    }

    public static ProgressDialog createProgressDialog(final Context context, String message, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        return progressDialog;
    }
}
