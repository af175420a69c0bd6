/*
 * Confirms discarding an inspection upload record. A click shows a Yes/No dialog whose text
 * depends on network availability, and Yes passes the stored UploadRecord to the callback. The
 * listener changes nothing itself, and No just closes the dialog.
 */
package com.talvero.rmappsuite.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.inspection.model.UploadRecord;
import app.util.NetworkUtils;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.callbacks.ResultCallback;

public class InspectionDiscardListener implements View.OnClickListener {

    private UploadRecord item;
    private Context context;
    private ResultCallback callback;

    public InspectionDiscardListener(Context context, UploadRecord item, ResultCallback callback){
        this.item = item;
        this.context  = context;
        this.callback = callback;
    }

    @Override
    public void onClick(View view){
        // The no-internet prompt is used when isNetworkAvailable reports false, so an offline user
        // sees a different warning.
        new AlertDialog.Builder(context)
                .setMessage((!NetworkUtils.isNetworkAvailable(context, false))
                        ? context.getResources().getString(R.string.removeUnsavedInspectionChangesNoInternetPrompt)
                        : context.getResources().getString(R.string.removeUnsavedChangesInspection))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands back the record captured at construction, not the clicked view, so
                        // each listener instance is tied to one record.
                        callback.onResult(item);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
