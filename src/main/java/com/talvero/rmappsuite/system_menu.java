/*
 * Drives the main menu: it opens each module and keeps the license and endpoint information
 * current. onCreate picks up any session kept across a configuration change, or starts loading
 * when a network is available, then runs checkLicense, updateLabels and updateUploadErrors.
 * checkLicense first checks for a stored username: without one it opens system_login_rm, and with
 * one it starts token registration and queues pending uploads, then asks a separate
 * SystemWebService for the license info. A license result refreshes the labels and starts an
 * IsLocal request, whose result sets the endpoint label. Returning from any child screen repeats
 * the license check, and onResume recounts failed uploads.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.data.rm.RmCallCode;
import app.inspection.model.Result;
import app.inspection.model.ScheduleEntry;
import app.tasks.ResultListener;
import app.util.AccessChecker;
import app.util.DateFormatter;
import app.util.EndpointPreferences;
import app.util.NetworkUtils;
import app.util.ToastUtils;

import java.util.List;

public class system_menu extends Activity {

    /**
     * Tracks the current session for retention. The license request in checkLicense uses its own
     * local SystemWebService, which is never stored here.
     */
    private SystemWebService session = null;
    /**
     * Records which module screen was opened, or why access was refused.
     */
    private DatabaseLog menuData;
    private ProgressDialog progressDialog = null;
    private boolean busy = false;
    private String message = "";

    @Override
    protected void onDestroy() {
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
     * Creates the session and wires its listeners before marking busy. Issuing a request on
     * this.session, as verifyRmoLogin does, is up to the caller.
     */
    private void startLoading(String p_sMessage) {
        this.message = p_sMessage;
        this.session = new SystemWebService(this, this);

        this.session.setListener(new ResultListener() {
            @Override
            public void onResult(int code, String result) {
                system_menu.this.postResult(code, result);
            }
        });

        this.session.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int code, String result) {
                system_menu.this.postError(code, result);
            }

        });
        this.busy = true;
        this.refreshProgress();
    }

    /**
     * The progress dialog follows busy: it is shown when busy is set and dismissed once a handler
     * clears it.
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

        // An empty message, as passed by onCreate, becomes "Loading rmAppSuite data...".
        this.message = this.message.equals("") ? "Loading rmAppSuite data..."
                : this.message;

        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.message);

        if (!this.progressDialog.isShowing() && !isFinishing())
            this.progressDialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUploadErrors();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_menu);
        this.progressDialog = new ProgressDialog(this);
        menuData = new DatabaseLog();

        Log.d("SYSTEM MENU", "Activity Init");

        this.session = (SystemWebService) getLastNonConfigurationInstance();
        if (this.session != null) {
            // A finished session is discarded. A running one is rebound to this instance while
            // busy keeps the dialog up.
            if (this.session.finished) {
                this.busy = false;
                this.session = null;
            } else {
                this.busy = true;
                this.session.setActivity(this);
            }
            this.refreshProgress();
        } else if (NetworkUtils.isNetworkAvailable(this, false)) {
            // Shows the default loading dialog; it is dismissed by whichever handleResult or
            // handleError runs next, for example after the license request started below.
            this.startLoading("");
        }

        this.checkLicense();
        this.updateLabels();
        updateUploadErrors();
        System.gc();
    }

    /**
     * The count and its button are hidden together with GONE when there are no failures. For
     * example, 3 failed uploads shows "3" and the button.
     */
    private void updateUploadErrors() {
        List<ScheduleEntry> entries = UploadRepository.getFailedUploads();
        TextView value = (TextView) findViewById(R.id.uploadErrorValue);
        value.setVisibility(entries.size() == 0 ? View.GONE : View.VISIBLE);
        value.setText(String.valueOf(entries.size()));
        findViewById(R.id.uploadErrorButton).setVisibility(entries.size() == 0 ? View.GONE : View.VISIBLE);
    }

    public void onErrorUploadClick(View view) {
        startActivity(new Intent(this, upload_status.class), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("SYSTEM MENU", "Returned to menu.");

        this.checkLicense();

        this.updateLabels();

        System.gc();

    }

    /**
     * The license request is sent only when a username is stored and a network is available. Its
     * callbacks go through the same postResult and postError as the tracked session.
     */
    private void checkLicense() {
        boolean checkLicense = this.checkStoredUsername();

        if (checkLicense) {
            // Get the RM License information IF we have internet.
            if (NetworkUtils.isNetworkAvailable(this, false)) {
                SystemWebService licenseSession = new SystemWebService(this, this);
                licenseSession.setListener(new ResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        system_menu.this.postResult(code, result);
                    }
                });

                licenseSession.setErrorListener(new ResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        system_menu.this.postError(code, result);
                    }

                });

                Log.d("SYSTEM MENU", "Getting License Info");
                licenseSession.requestLicenseInfo();
            }
        }
    }

    /**
     * Returns true only when a username is stored. With none, it opens the RM login under request
     * 600 and returns false. Token registration and upload scheduling both need checkPlayServices
     * and a network; checkPlayServices may show a dialog or finish this activity.
     */
    private boolean checkStoredUsername() {
        Log.d("SYSTEM MENU", "Checking Stored Username.");
        boolean bReturn = false;
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String ln = prefs.getString("username", "");

        if ("".equals(ln)) {
            startActivityForResult(new Intent(this, system_login_rm.class),
                    600);
        } else {
            // Register for a token when Play Services and network are available
            if (checkPlayServices() && NetworkUtils.isNetworkAvailable(this, false)) {
                menuData.log("Token Registration", "Try to get token");
                // Start IntentService to register this application.
                Intent intent = new Intent(this,
                        RegistrationIntentService.class);
                startService(intent);
                if (UploadRepository.hasPendingUploads()) {
                    UploadRepository.scheduleUploadJob();
                }
            }

            bReturn = true;
        }

        return bReturn;

    }

    public void postResult(final int code, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                system_menu.this.handleResult(code, result);
            }
        });
    }

    /**
     * Clears busy first so the dialog closes, whatever the code is. A GetLicenseInfo result
     * refreshes the labels and starts verifyRmoLogin, and then must return: verifyRmoLogin has
     * just assigned a new session, which the null assignment below would otherwise drop.
     */
    public void handleResult(int code, String result) {
        this.busy = false;
        this.refreshProgress();

        if (code == 0) {
            ToastUtils.showToast(this, result);
        } else {
            if (code == RmCallCode.GetLicenseInfo.getValue()) {
                this.updateLabels();
                this.verifyRmoLogin();
                return;
            } else if (code == RmCallCode.IsLocal.getValue()) {
                TextView lblEndPoint = (TextView) findViewById(R.id.lblEndPoint);
                // The IsLocal reply arrives as text, and DateFormatter.toBoolean turns it into the
                // flag that EndpointPreferences uses for the label.
                EndpointPreferences.showEndpointLabel(this, DateFormatter.toBoolean(result), lblEndPoint);
            }
        }

        // Reached for code 0, IsLocal and any other code, so a completed request no longer counts
        // as a retained session.
        this.session = null;

    }

    public void postError(final int code, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                system_menu.this.handleError(code, result);
            }
        });
    }

    public void handleError(int code, String result) {
        this.busy = false;
        this.refreshProgress();
        ToastUtils.showToast(this, result);
    }

    /**
     * Called only from the license branch of handleResult, so the IsLocal check always follows a
     * license update.
     */
    public void verifyRmoLogin() {
        this.startLoading("Verifying RMO login...");

        this.session.requestIsLocal();
    }

    public void gotoSettings(View v) {
        Log.d("SYSTEM MENU", "Jump to Settings");
        menuData.log("system menu", "Showing settings screen.");
        Intent i = new Intent(this, system_settings.class);

        // Each module is opened with its own request code, but onActivityResult ignores them all
        // and reacts the same way to any return.
        startActivityForResult(i, 100);
    }

    public void gotoRMCapture(View v) {
        // rmCapture and rmPayment need a network; rmInspection and rmService depend only on
        // AccessChecker.
        if (NetworkUtils.isNetworkAvailable(this, false)) {
            Log.d("SYSTEM MENU", "Jump to rmCapture");
            menuData.log("system menu", "Showing rmCapture screen.");
            Intent i = new Intent(this, rmcapture_main.class);
            startActivityForResult(i, 200);

        } else {
            this.showMessage(getResources().getString(R.string.no_internet_module, "rmCapture", "rmCapture"));
        }

    }

    public void gotoRMInspection(View v) {
        Log.d("SYSTEM MENU", "Jump to rmInspection");
        // When access is refused, the message returned by AccessChecker is both logged and shown.
        Result result = AccessChecker.checkMenuAccess(this, "rmInspection");
        if (result.success) {
            menuData.log("system menu", "Showing rmInspection screen.");
            Intent i = new Intent(this, rminspection_listing.class);
            startActivityForResult(i, 300);
        } else {
            menuData.log("system menu", result.message);
            this.showMessage(result.message);
        }
    }

    public void gotoRMService(View v) {
        Log.d("SYSTEM MENU", "Jump to rmService");

        Result result = AccessChecker.checkMenuAccess(this, "rmService");
        if (result.success) {
            menuData.log("system menu", "Showing rmService screen.");
            Intent i = new Intent(this, rmservice_listing.class);
            startActivityForResult(i, 400);
        } else {
            menuData.log("system menu", result.message);
            this.showMessage(result.message);
        }
    }

    public void gotoRMPayment(View v) {

        if (NetworkUtils.isNetworkAvailable(this, false)) {
            menuData.log("system menu", "Showing rmPayment screen.");
            Intent i = new Intent(this, rmpayment_listing.class);
            startActivityForResult(i, 500);
        } else {
            this.showMessage(getResources().getString(R.string.no_internet_module, "rmPayment", "rmPayment"));
        }
    }

    /**
     * Replaces the placeholders in the menu strings with labels held by the rmAppSuite application
     * object. For example, if getLabelSix returns "Units", "%units%" becomes "units".
     */
    private void updateLabels() {
        TextView lblrmPayment = (TextView) findViewById(R.id.lblrmPaymentText);
        TextView lblrmInspection = (TextView) findViewById(R.id.lblrmInspectionText);

        lblrmPayment.setText(getResources().getString(R.string.rmpayment_menu).replace("%Customers%", ((rmAppSuite) getApplicationContext()).getLabelFour()));
        lblrmInspection.setText(getResources().getString(R.string.rminspection_menu).replace("%units%", ((rmAppSuite) getApplicationContext()).getLabelSix().toLowerCase()));
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // 9000 is the request code passed to the Play Services error dialog. A resolvable error
        // only shows that dialog, while an unresolvable one finishes the menu; both return false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability
                .getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        9000).show();
            } else {
                Log.i("MainActivity",
                        "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the text centred in an AlertDialog with no buttons.
     */
    private void showMessage(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView tvAlertMsg = new TextView(this);
        tvAlertMsg.setText(message);
        tvAlertMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        alertDialogBuilder.setView(tvAlertMsg);
        alertDialogBuilder.show();
    }
}
