/*
 * Confirms discarding unsaved changes to a service issue. A click picks a warning text from the
 * offline-mode setting and the network state, then shows a Yes/No dialog. Yes hands the stored
 * PropertyItem to the callback, and No closes the dialog without calling back.
 */
package com.talvero.rmappsuite.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.inspection.model.PropertyItem;
import app.util.NetworkUtils;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.callbacks.ResultCallback;

public class ServiceDiscardListener implements View.OnClickListener {

    private PropertyItem item;
    private Context context;
    private ResultCallback callback;

    public ServiceDiscardListener(Context context, PropertyItem item, ResultCallback callback){
        this.context = context;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(View view){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a long, where 1 means offline mode; a missing key (default 0) or any other
        // number does not. getLong throws ClassCastException if the key holds another type.
        boolean offlineMode = prefs.getLong("rmServiceOfflineMode", 0) == 1;

        String msg;
        // Offline mode is checked before the network, so a user in offline mode sees that prompt
        // even when a network is available.
        if(offlineMode){
            msg = context.getResources().getString(R.string.removeUnsavedChangesWhileOfflinePrompt);
        } else if(!NetworkUtils.isNetworkAvailable(context, false)) {
            msg = context.getResources().getString(R.string.removeUnsavedIssueChangesNoInternetPrompt);
        } else {
            msg = context.getResources().getString(R.string.removeUnsavedChangesService);
        }

        new AlertDialog.Builder(context)
            .setMessage(msg)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(item);
                }
            })
            .setNegativeButton("No", null)
            .show();
    }
}
