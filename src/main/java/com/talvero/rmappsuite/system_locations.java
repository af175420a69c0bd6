/*
 * Requests the user's locations from SystemWebService while a non-cancelable progress dialog
 * shows, then uses the service's adapter for the list. Both listeners run handleResult on the UI
 * thread. The error path passes code 0, which shows the message as a toast instead of the list.
 */
package com.talvero.rmappsuite;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

import app.tasks.ResultListener;
import app.util.ToastUtils;

/**
 * Lists the user's locations. The chosen one is stored as "location" (id) and "locationDisp"
 * (name); "Default" clears both. Callers read those preferences on RESULT_OK.
 */
public class system_locations extends ListActivity {

    private SystemWebService session = null;
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_locations);
        this.progressDialog = new ProgressDialog(this);

        // The caller's username extra comes first. Without it, the stored username is used, or an
        // empty string if none is stored.
        String username = getIntent().getStringExtra("username");
        if (username == null) {
            username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        }

        this.session = new SystemWebService(this, this);
        this.session.setListener(new ResultListener() {
            @Override
            public void onResult(final int code, final String result) {
                // runOnUiThread makes sure the dialog and list are changed on the UI thread,
                // whichever thread the listener runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        system_locations.this.handleResult(code, result);
                    }
                });
            }
        });
        this.session.setErrorListener(new ResultListener() {
            @Override
            public void onResult(final int code, final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error code is dropped and 0 is passed in its place. A success result
                        // that carries code 0 would take the same toast path.
                        system_locations.this.handleResult(0, result);
                    }
                });
            }
        });

        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Loading locations...");
        this.progressDialog.show();
        this.session.requestLocationsForUser(username);
    }

    @Override
    protected void onDestroy() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void handleResult(int code, String result) {
        this.progressDialog.dismiss();

        if (code == 0) {
            ToastUtils.showToast(this, result);
        } else {
            setListAdapter(this.session.adapter);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row positions index session.items, so it must line up with the rows of session.adapter.
        HashMap<String, String> item = this.session.items.get(position);
        saveLocation(item.get("id"), item.get("name"));
    }

    public void useDefault(View v) {
        saveLocation("", "");
    }

    private void saveLocation(String id, String name) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("location", id);
        edit.putString("locationDisp", name);
        // commit writes synchronously, so the values are stored before the caller receives
        // RESULT_OK.
        edit.commit();

        setResult(RESULT_OK);
        finish();
    }
}
