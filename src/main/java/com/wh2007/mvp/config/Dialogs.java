package com.wh2007.mvp.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class Dialogs {
    /**
     * Not cancelable, so the back key cannot close it; only the two buttons do. str is the title,
     * str2 the message, str3 and str4 the button labels.
     */
    public static AlertDialog createAlertDialog(Context context, String str, String str2, String str3, String str4, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(str);
        builder.setMessage(str2);
        builder.setCancelable(false);
        builder.setPositiveButton(str3, onClickListener);
        builder.setNegativeButton(str4, onClickListener2);
        return builder.create();
    }

    public static ProgressDialog createProgressDialog(Context context, String str) {
        // Defaults to not cancelable.
        return createProgressDialog(context, str, false);
    }

    public static ProgressDialog createProgressDialog(final Context context, String str, boolean z) {
        // Returned unshown; the caller must call show().
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(str);
        progressDialog.setCancelable(z);
        return progressDialog;
    }
}
