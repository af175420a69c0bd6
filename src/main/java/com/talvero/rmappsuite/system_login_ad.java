/*
 * Reads the account name and password, shows a progress dialog that cannot be cancelled, and asks
 * SystemWebService to verify them. Both its result callback and its error callback are posted to
 * the UI thread and end in handleLoginResult. That method dismisses the dialog. It then either
 * toasts the failure or saves dbid and dbserver to the default shared preferences and finishes
 * with RESULT_OK.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import app.tasks.ResultListener;
import app.util.ToastUtils;

/**
 * Company account login. Verifies the account with the back end and stores the database id and
 * server that the user login needs; its callers continue only on RESULT_OK with "dbid" set.
 */
public class system_login_ad extends Activity {

    /**
     * A new instance replaces this on every Login call, and handleLoginResult reads dbId, dbServer
     * and message from whichever instance was set last.
     */
    private SystemWebService session = null;
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_login_ad);
        this.progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onDestroy() {
        // A dialog that is still showing is dismissed here so it does not outlive the activity's
        // window.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled: the user login cannot go on without a company account.
    }

    public void Login(View view) {
        String user = ((EditText) findViewById(R.id.txtADUsername)).getText().toString();
        String pass = ((EditText) findViewById(R.id.txtADPassword)).getText().toString();

        // Empty fields are refused before any request is made. Input made only of spaces is not
        // empty and passes this check.
        if (user.equals("") || pass.equals("")) {
            ToastUtils.showToast(this, "You must enter the account name and password.");
            return;
        }

        this.session = new SystemWebService(this, this);
        this.session.setListener(new ResultListener() {
            @Override
            public void onResult(final int code, final String result) {
                // Posted to the UI thread because handleLoginResult dismisses the dialog and shows
                // toasts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        system_login_ad.this.handleLoginResult(code, result);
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
                        // Every error is turned into code 0, whatever code arrived, so
                        // handleLoginResult shows result as toast text and does not read the
                        // session.
                        system_login_ad.this.handleLoginResult(0, result);
                    }
                });
            }
        });

        // The dialog cannot be cancelled, so the user cannot dismiss it while a verification is
        // still pending.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Verifying account login...");
        this.progressDialog.show();
        this.session.verifyAdCredentials(user, pass);
    }

    public void handleLoginResult(int code, String result) {
        this.progressDialog.dismiss();

        // Code 0 marks the error path. Any other code is a reply, and its dbId is then checked for
        // the failure marker.
        if (code == 0) {
            ToastUtils.showToast(this, result);
        } else if (this.session.dbId.equals("*FAILED*")) {
            ToastUtils.showToast(this, this.session.message);
        } else {
            // commit writes synchronously, so dbid and dbserver are stored before the caller sees
            // RESULT_OK.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putString("dbid", this.session.dbId);
            edit.putString("dbserver", this.session.dbServer);
            edit.commit();

            setResult(RESULT_OK);
            finish();
        }
    }
}
