/*
 * Runs the sign-in screen: it collects credentials, sends them through a SystemWebService, and
 * saves the database details that come back. On create it fills the username and password from the
 * default SharedPreferences. If no "dbid" is stored yet, it first opens system_login_ad with
 * request 500. Otherwise it either picks up a session kept across a configuration change or starts
 * a new location check. Session callbacks are posted to the UI thread, where they clear the busy
 * flag that refreshProgress turns into showing or dismissing the progress dialog. A successful
 * verification stores dbid and dbserver, registers the device token and finishes with RESULT_OK.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.tasks.ResultListener;
import app.util.NetworkUtils;
import app.util.ToastUtils;

public class system_login_rm extends Activity {

    /**
     * Only resetClick assigns this dialog; the location confirmation in SaveSettings is shown
     * without keeping a reference.
     */
    AlertDialog alertDialog;

    /**
     * The running web request, or null when none is running; it is handed to the next instance
     * through onRetainNonConfigurationInstance.
     */
    private SystemWebService session = null;
    private ProgressDialog progressDialog = null;
    /**
     * refreshProgress reads this flag, so the progress dialog follows it: true shows the dialog
     * and false hides it.
     */
    private boolean busy = false;
    /**
     * Text for the progress dialog; showProgress replaces an empty value with a default message.
     */
    private String message = "";
    /**
     * Tells the shared confirmListener which dialog answered: true after resetClick, false after
     * the location confirmation in SaveSettings.
     */
    private boolean resetRequested = false;

    @Override
    protected void onDestroy() {
        // progressDialog is created in onCreate before any other lifecycle call, so it is non-null
        // here, and a dialog still showing is dismissed before the window goes away.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        super.onDestroy();
        System.gc();
    }

    @Override
    public void onStop() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only a live session is handed over. Its activity link is cleared first, and onCreate of
        // the new instance rebinds it with setActivity.
        Object retainedObject = null;
        if (this.session != null) {
            this.session.clearActivity();
            retainedObject = this.session;
        }
        return retainedObject;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Always replaces session with a new SystemWebService and wires its listeners before marking
     * busy. Callers must then issue exactly one request on this.session, because the listeners
     * have to be in place before any result can arrive.
     */
    private void startLoading(String p_sMessage) {
        this.message = p_sMessage;
        this.session = new SystemWebService(this, this);
        this.listenToSession();
        this.busy = true;
        this.refreshProgress();
    }

    /**
     * Both listeners are anonymous classes that capture this activity instance. A session picked
     * up after a configuration change must therefore be re-wired here, or its results would reach
     * the old, destroyed instance.
     */
    private void listenToSession() {
        this.session.setListener(new ResultListener() {
            @Override
            public void onResult(int code, String result) {
                system_login_rm.this.postLoginResult(code, result);
            }
        });

        this.session.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int code, String result) {
                system_login_rm.this.postLoginError(code, result);
            }

        });
    }

    /**
     * Keeps the dialog in step with busy. When busy and hidden it calls showProgress, and when
     * idle and showing it dismisses the dialog; any other state is left as it is.
     */
    public void refreshProgress() {
        if (this.busy) {
            if (!this.progressDialog.isShowing())
                showProgress();

        }
        else if (this.progressDialog.isShowing())
            this.progressDialog.dismiss();

    }

    public void showProgress() {

        if (this.progressDialog == null)
            this.progressDialog = new ProgressDialog(this);

        // For example, startLoading("") from onActivityResult ends up showing "Loading rmAppSuite
        // data...".
        this.message = this.message.equals("") ? "Loading rmAppSuite data..."
                : this.message;

        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.message);

        // The dialog is not shown on an activity that is already finishing.
        if (!this.progressDialog.isShowing() && !isFinishing())
            this.progressDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_login_rm);
        this.progressDialog = new ProgressDialog(this);

        EditText txtUsername = (EditText) findViewById(R.id.txtRMUsername);
        EditText txtPassword = (EditText) findViewById(R.id.txtRMPassword);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        txtUsername.setText(prefs.getString("username", ""));
        txtPassword.setText(prefs.getString("password", ""));

        // Check to see if the rmAppSuite settings have been done yet.
        String ln = prefs.getString("dbid", "");
        // An empty dbid means the account setup screen has not completed, so login waits for its
        // result under request 500.
        if (ln.equals(""))
            startActivityForResult(new Intent(this, system_login_ad.class),
                    500);

        else {

            this.session = (SystemWebService) getLastNonConfigurationInstance();
            if (this.session != null) {
                // A session that finished while no activity was attached is dropped, and the
                // dialog stays hidden. A session still running is rebound, re-wired and shown as
                // busy.
                if (this.session.finished || this.session.getStatus() == AsyncTask.Status.FINISHED) {
                    this.busy = false;
                    this.session = null;
                } else {
                    this.busy = true;
                    this.session.setActivity(this);
                    this.listenToSession();
                }
                this.refreshProgress();
            } else {
                // A fresh start with setup already done asks the service whether locations exist;
                // the answer arrives as code 150 in handleLoginResult.
                this.startLoading("Loading location data...");
                this.session.requestHasLocations();
            }
        }

        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Returns without doing anything when NetworkUtils reports no network. Credentials are
     * committed before verification, so they are prefilled on the next visit even if verification
     * fails.
     */
    private void DoLogin() {
        // check connectivity
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }

        // save entered credentials

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editu = prefs.edit();
        EditText txtUsername = (EditText) findViewById(R.id.txtRMUsername);
        EditText txtPassword = (EditText) findViewById(R.id.txtRMPassword);
        editu.putString("username", txtUsername.getText().toString());
        editu.putString("password", txtPassword.getText().toString());
        editu.commit();

        // verify credentials
        this.startLoading("Verifying Rent Manager login...");
        // The request reads the text fields again rather than the saved preferences, so the values
        // match what was just stored.
        this.session.verifyRmCredentials(txtUsername.getText().toString(),
                txtPassword.getText().toString());

    }

    /**
     * Service callbacks may arrive off the UI thread, so the handling is posted with runOnUiThread
     * before any view or dialog is touched.
     */
    public void postLoginResult(final int code, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                system_login_rm.this.handleLoginResult(code, result);
            }
        });
    }

    /**
     * Code 0 shows result as a toast. Code 150 toggles the location views on whether
     * session.message contains "YES". Any other code is treated as the verification outcome: a
     * dbId of "*FAILED*" shows session.message, and any other dbId is stored and the screen
     * closes.
     */
    public void handleLoginResult(int code, String result) {
        this.busy = false;
        this.refreshProgress();

        if (code == 0) {
            ToastUtils.showToast(this, result);
        } else if (code == 150) {
            this.setLocationVisible(session.message.contains("YES"));
        } else {
            if (this.session.dbId.equals("*FAILED*"))
                ToastUtils.showToast(this, this.session.message);
            else {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor editLogin = prefs.edit();
                editLogin.putString("dbid", this.session.dbId);
                editLogin.putString("dbserver", this.session.dbServer);

                // The currently chosen "location" preference is copied into "locationDefault" in
                // the same commit as the database details.
                editLogin.putString("locationDefault",
                        prefs.getString("location", ""));

                editLogin.commit();
                DeviceRegistration registration = new DeviceRegistration(this);
                registration.registerToken();

                // RESULT_OK tells the calling activity that login completed, and finish then
                // closes this screen.
                setResult(RESULT_OK, new Intent());
                finish();

            }
        }
    }

    /**
     * Same hand-off to the UI thread as postLoginResult, for the error listener.
     */
    public void postLoginError(final int code, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                system_login_rm.this.handleLoginError(code, result);
            }
        });
    }

    /**
     * Errors only clear busy and show the text as a toast; the session field is left as it is.
     */
    public void handleLoginError(int code, String result) {
        this.busy = false;
        this.refreshProgress();
        ToastUtils.showToast(this, result);
    }

    /**
     * A username is required because it is passed to system_locations as the "username" extra. The
     * chosen location comes back under request 600.
     */
    public void GoToLocations(View view) {
        EditText txtUsername = (EditText) findViewById(R.id.txtRMUsername);
        String username = txtUsername.getText().toString();

        if (username.equals("")) {
            ToastUtils
                    .showToast(this,
                            "You must enter in a username before selecting a location.");
            return;
        }

        Intent serviceIntent = new Intent(this, system_locations.class);
        serviceIntent.putExtra("username", username);
        startActivityForResult(serviceIntent, 600);

    }

    /**
     * The username and password must both be non-empty, checked in that order. Any location other
     * than "Default" or empty asks for confirmation first, and a Yes there runs DoLogin. For
     * example, when txtLoc reads "Default", DoLogin runs straight away.
     */
    public void SaveSettings(View view) {
        EditText txtUsername = (EditText) findViewById(R.id.txtRMUsername);
        EditText txtPassword = (EditText) findViewById(R.id.txtRMPassword);
        TextView txtLoc = (TextView) findViewById(R.id.txtLoc);

        String sYear = txtUsername.getText().toString();
        String sPickup = txtPassword.getText().toString();
        String sLoc = txtLoc.getText().toString();

        if (sYear.equals("")) {
            ToastUtils
                    .showToast(this,
                            "You must enter in a username before connecting to RMCapture.");
            return;
        }

        else if (sPickup.equals("")) {
            ToastUtils
                    .showToast(this,
                            "You must enter in a password before connecting to RMCapture.");
            return;
        }

        if (!sLoc.equals("Default") && !sLoc.equals("")) {
            // Cleared here so that the shared confirmListener treats Yes as a login and not as a
            // reset.
            this.resetRequested = false;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(
                    "Setting a location now will prevent you from "
                            + "changing unless you reset your "
                            + "account information. Are you sure you want to continue?")
                    .setPositiveButton("Yes", confirmListener)
                    .setNegativeButton("No", confirmListener).show();
        } else {
            this.DoLogin();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 500:
                // A non-OK result from setup does nothing. An OK without a stored dbid reopens
                // setup, so the screen keeps asking until a dbid exists.
                if (resultCode == RESULT_OK) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    String ln = prefs.getString("dbid", "");
                    if (ln.equals(""))
                        startActivityForResult(
                                new Intent(this, system_login_ad.class), 500);
                    else {
                        // The empty message makes showProgress fall back to its default text.
                        this.startLoading("");
                        this.session.requestHasLocations();
                    }

                }
                break;
            case 600:
                if (resultCode == RESULT_OK) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    String ln = prefs.getString("locationDisp", "");
                    TextView txtLoc = (TextView) findViewById(R.id.txtLoc);
                    // An empty "locationDisp" is shown as "Default", the value SaveSettings treats
                    // as having no location.
                    if (ln.equals("")) {
                        txtLoc.setText("Default");
                    } else {
                        txtLoc.setText(ln);
                    }
                }
                break;
        }

    }

    /**
     * Marks the coming Yes as a reset before the dialog is built; both buttons share
     * confirmListener.
     */
    public void resetClick(View v) {
        this.resetRequested = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to clear all " +
                "account settings?");
        builder.setPositiveButton("Yes", confirmListener).setNegativeButton(
                "No",
                confirmListener);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Serves both the reset dialog and the location confirmation. Only the positive button acts,
     * choosing by resetRequested; the negative button closes the dialog without any other effect.
     */
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (resetRequested) { // reset account
                        resetAccount();
                    } else {
                        DoLogin();
                    }

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // No button clicked
                    break;
            }
        }
    };

    /**
     * Clears every key in the default preferences, including dbid, username and password, and then
     * reopens setup under request 500. apply writes the changes asynchronously.
     */
    private void resetAccount() {
        EditText txtUsername = (EditText) findViewById(R.id.txtRMUsername);
        EditText txtPassword = (EditText) findViewById(R.id.txtRMPassword);

        txtUsername.setText("");
        txtPassword.setText("");

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.edit().clear().apply();

        startActivityForResult(
                new Intent(this, system_login_ad.class), 500);
    }

    /**
     * INVISIBLE hides the label, value and button while keeping their layout space, so the form
     * does not shift when the location views are toggled.
     */
    public void setLocationVisible(Boolean p_bValue) {
        TextView lblLoc = (TextView) findViewById(R.id.lblLoc);
        TextView txtLoc = (TextView) findViewById(R.id.txtLoc);
        Button btnLoc = (Button) findViewById(R.id.btnLoc);

        if (p_bValue) {
            lblLoc.setVisibility(View.VISIBLE);
            txtLoc.setVisibility(View.VISIBLE);
            btnLoc.setVisibility(View.VISIBLE);
        } else {
            lblLoc.setVisibility(View.INVISIBLE);
            txtLoc.setVisibility(View.INVISIBLE);
            btnLoc.setVisibility(View.INVISIBLE);
        }

    }

}
