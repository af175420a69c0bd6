/*
 * Shows one service issue from IssueRepository and lets the user edit it across five views: the
 * details form, history notes, links, UDF rows and the PL lines under the tab labelled Parts &
 * Labor. Each go… method picks a view, stores detailMode and rebuilds the list by calling its
 * adapter's getView once per record, adding each row straight into a LinearLayout. Every edit is
 * written to the repository at once, and changes to the issue set contactType to 1 before
 * saveIssue. Lookups run through RmWebService: startLoading makes a fresh helper, the reply
 * reaches handleServiceReply on the UI thread, a picker opens with a request code, and
 * onActivityResult stores the chosen ID and text. goSave checks required values, queues an upload,
 * schedules a background job and closes with a reload flag.
 */
package com.talvero.rmappsuite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tasks.ResultListener;
import com.talvero.rmappsuite.adapter.HideItemArrayAdapter;
import app.common.PermissionRequestCode;
import app.common.PermissionState;
import app.common.RmType;
import app.common.TaskStatus;
import app.data.issue.ChangeType;
import app.data.issue.IssueCode;
import app.data.issue.OwnerType;
import app.inspection.model.InvoiceLine;
import app.inspection.model.IssueLink;
import app.inspection.model.PropertyItem;
import app.inspection.model.ScheduleEntry;
import services.UploadItemsInBackgroundService;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.PermissionHelper;
import app.util.ToastUtils;

public class rmservice_detail extends android.support.v4.app.FragmentActivity {

    /**
     * Local key of the issue. It selects the issue, its notes, links, UDFs and PL lines, and is
     * saved and restored as "systemID".
     */
    private int systemId;
    /**
     * Issue ID passed in a notification's extras. When it is above 0, onCreate fetches the issue
     * online, and handleServiceReply later finds it with getIssueByIssueId and replaces systemId
     * with its propertyId.
     */
    private int moduleId;
    /**
     * Note that the next category pick, image download or photo result is written to. Listeners
     * set it before starting the action, and onActivityResult or handleServiceReply read it when
     * the answer arrives, so it has to stay set until then.
     */
    private IssueRepository.HistoryNote selectedHistory;
    /**
     * PL line that the pickers with request codes 1000 to 1300 and the checkbox listener update;
     * each row listener sets it before its picker or lookup starts.
     */
    private InvoiceLine selectedItem;
    private IssueRepository dataStore;
    private PropertyItem currentIssue;
    private HistoryTouchListener histTouchListener;
    private LinkTouchListener linkTouchListener;
    /**
     * Scroll offsets of scrItems, captured in onPause or restored from saved state, and applied
     * again in onResume.
     */
    private Point scrollPosition = null;
    /**
     * Replaced by every startLoading call, so the lookupAdapter and fileData read in
     * handleServiceReply come from the most recent request.
     */
    private RmWebService serviceHelper = null;
    private ProgressDialog progressDialog = null;
    /**
     * loading and loadingMessage are the state that refreshLoadingState copies into the progress
     * dialog.
     */
    private boolean loading = false;
    private String loadingMessage = "";
    /**
     * True when the inflated layout has a btnHist. Without it, history is drawn into histDetails
     * beside the details form and the Details button opens it, instead of history being a tab of
     * its own.
     */
    private boolean hasHistTab = false;
    /**
     * True only while handleServiceReply writes server hours into txtHours, so the hours watcher
     * leaves the check-in button enabled for that change.
     */
    private boolean settingHours = false;
    private BitmapUtils imageHelper = null;
    /**
     * Current view code: 0 details, 1 history, 2 links, 3 PL, 4 UDF. setActiveTab numbers the last
     * two the other way round (3 UDF, 4 PL), so keep both in step when changing either.
     * goAddRecord and onRestoreInstanceState switch on this value.
     */
    private int detailMode = 0;
    /**
     * Where the next camera or gallery images go: 1 into selectedUdf, 2 into history notes. The
     * Add Photo listeners set it before the source dialog opens.
     */
    private int picMode = 0;
    /**
     * Text of the button tapped before a lookup; kept across recreation under "selectValue".
     */
    String selectedValue = "";

    /**
     * UDF that a date result, downloaded image or captured photo is written to; restored by rowId
     * after recreation.
     */
    private IssueRepository.IssueUdf selectedUdf;

    /**
     * Sent back as the "reload" extra. goSave sets it to 1, so every other way out returns 0.
     */
    private int reloadFlag = 0;
    /**
     * Swipe state shared by the link and history touch listeners. swipeOffset is start X minus
     * current X, positive when the finger moves left, and all three go back to 0 on ACTION_UP.
     */
    private int touchStartX = 0;
    private int touchEndX = 0;
    private int swipeOffset = 0;

    /**
     * Rebuilt from fresh repository lists on every visit to their view; case 700 in
     * onActivityResult reads linkAdapter's list to reject duplicate links.
     */
    HistoryAdapter histAdapter;
    LinkAdapter linkAdapter;
    UdfAdapter udfAdapter;
    PlAdapter plAdapter;

    /**
     * Set in populateIssueFields and used as the owner of the photo-source dialogs.
     */
    Context context;

    // region Lifecycle

    @Override
    protected void onDestroy() {
        // onStop and onDestroy both dismiss the dialog, since a dialog still showing when its
        // activity's window goes away is reported as a leaked window. progressDialog is made first
        // thing in onCreate, and these calls rely on that.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
        System.gc();
    }

    @Override
    public void onStop() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The offsets are kept in scrollPosition so onResume can move the list back when the
        // activity returns to the front.
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrItems);

        int x = scrollView.getScrollX();
        int y = scrollView.getScrollY();

        scrollPosition = new Point(x, y);
    }

    // endregion

    // region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Nothing is inflated into the menu; returning true only tells the framework to display
        // it, so the options menu stays empty.
        return true;
    }
    // endregion

    // region Loading State

    private void startLoading(String message) {
        // Every call replaces serviceHelper with a new RmWebService, so callers must issue their
        // request on serviceHelper right after this call, as every caller in this file does.
        loadingMessage = message;
        serviceHelper = new RmWebService(this, this);

        // Both listeners hand off to methods that wrap the work in runOnUiThread, so the handlers
        // touch views only on the UI thread whatever thread calls back.
        serviceHelper.setResultListener(new ResultListener() {
            @Override
            public void onResult(int errorCode, String message) {
                onServiceResult(errorCode, message);
            }
        });
        serviceHelper.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int errorCode, String message) {
                onServiceFailure(errorCode, message);
            }
        });

        // Setting loading before refreshLoadingState makes it show the dialog with loadingMessage;
        // an empty message gets the default text in showLoadingDialog.
        loading = true;
        refreshLoadingState();
    }

    /**
     * Brings the dialog in line with the loading flag: while loading it updates the message and
     * shows the dialog if hidden, otherwise it dismisses it. Callers change loading first and then
     * call this.
     */
    public void refreshLoadingState() {
        if (loading) {
            progressDialog.setMessage(this.loadingMessage);

            if (!progressDialog.isShowing()) {
                showLoadingDialog();
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void showLoadingDialog() {
        // The null check covers a call made before onCreate creates the dialog; otherwise the same
        // instance is reused.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        // An empty message, which startLoading("") passes for lookups, becomes the default loading
        // text. It is stored back into the field, so later refreshes keep it.
        loadingMessage = loadingMessage.equals("") ? "Loading rmAppSuite data..." : loadingMessage;

        // Neither the back key nor an outside tap can close the dialog. It goes away only when
        // loading becomes false and refreshLoadingState runs, which showServiceError always does
        // and handleServiceReply does for codes below 900.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.loadingMessage);

        // Skipping show while the activity is finishing avoids attaching a dialog to a window that
        // is going away.
        if (!progressDialog.isShowing() && !isFinishing())
            progressDialog.show();
    }

    // endregion

    // region Activity State

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rmservice_detail);

        // Made before anything else because onStop, onDestroy and refreshLoadingState call it
        // without a null check.
        progressDialog = new ProgressDialog(this);

        // The keyboard stays hidden when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dataStore = new IssueRepository();
        imageHelper = new BitmapUtils();

        // Only the layout variant with a history tab contains btnHist, and its presence sets
        // hasHistTab for the whole activity.
        if ((Button) findViewById(R.id.btnHist) != null) {
            hasHistTab = true;
        }

        // After recreation the issue key comes from saved state; onRestoreInstanceState, which
        // runs after onCreate, restores the rest and reopens the saved view.
        if (savedInstanceState != null) {
            systemId = savedInstanceState.getInt("systemID");
        } else {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // A launch from a notification carries ModuleID and NotificationID. The
                // notification is cancelled, the issue is requested online and onCreate returns
                // early; the view is filled only when the GetIssue reply reaches
                // handleServiceReply.
                moduleId = extras.getInt("ModuleID", 0);

                if (moduleId > 0) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(extras.getInt("NotificationID", 0));

                    startLoading("Getting Issue Data...");
                    serviceHelper.requestIssue(moduleId);

                    return;
                } else {
                    systemId = extras.getInt("systemID");
                }
            } else {
                // finish() only marks the activity to close; onCreate keeps running, so the
                // systemId check and the repository lookup below still execute.
                finish();
            }

            // A key below 1 is not a local issue key, so the activity closes.
            if (systemId < 1) {
                finish();
            }
        }

        currentIssue = IssueRepository.getIssueById(systemId);

        if (currentIssue == null) {
            finish();
        } else {
            // A helper kept across a configuration change is taken back here. If its data is ready
            // it is dropped; otherwise it is pointed at this new activity so its reply lands here.
            // In both cases loading is cleared, and on this path loadIssueView is not called.
            serviceHelper = (RmWebService) getLastCustomNonConfigurationInstance();

            if (serviceHelper != null) {
                if (serviceHelper.dataReady) {
                    loading = false;
                    serviceHelper = null;
                } else {
                    loading = false;
                    serviceHelper.setActivity(this);
                }

                refreshLoadingState();
            } else {
                loadIssueView();
            }
        }

        System.gc();
    }

    /**
     * Fills the form, then opens the first view: the details tab when there is a history tab, or
     * the history list beside the form when there isn't.
     */
    private void loadIssueView() {
        populateIssueFields();

        if (hasHistTab) {
            goDetails(null);
        } else {
            goDetailHist(null);
        }
    }

    /**
     * Index 0 details, 1 history, 2 links, 3 UDF, 4 PL. All buttons go gray and one turns orange;
     * when the layout has no btnHist, index 1 falls through to highlighting the details button.
     */
    private void setActiveTab(int selectedIndex) {
        Button histButton = (Button) findViewById(R.id.btnHist);
        Button linkButton = (Button) findViewById(R.id.btnLinks);
        Button udfButton = (Button) findViewById(R.id.btnUDF);
        Button plButton = (Button) findViewById(R.id.btnPL);
        Button detailsButton = (Button) findViewById(R.id.btnDetail);

        detailsButton.setBackgroundResource(R.drawable.ui_button_gray);
        if (histButton != null) {
            histButton.setBackgroundResource(R.drawable.ui_button_gray);
        }
        linkButton.setBackgroundResource(R.drawable.ui_button_gray);
        udfButton.setBackgroundResource(R.drawable.ui_button_gray);
        plButton.setBackgroundResource(R.drawable.ui_button_gray);

        if (selectedIndex == 4) {
            plButton.setBackgroundResource(R.drawable.ui_button_orange);
        } else if (selectedIndex == 3) {
            udfButton.setBackgroundResource(R.drawable.ui_button_orange);
        } else if (selectedIndex == 2) {
            linkButton.setBackgroundResource(R.drawable.ui_button_orange);
        } else if (selectedIndex == 1 && histButton != null) {
            histButton.setBackgroundResource(R.drawable.ui_button_orange);
        } else {
            detailsButton.setBackgroundResource(R.drawable.ui_button_orange);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Selections are saved as rowIds, with 0 for none, because the objects themselves are
        // looked up again in the repository on restore.
        savedState.putInt("systemID", systemId);
        savedState.putInt("detailMode", detailMode);
        savedState.putString("selectValue", selectedValue);
        savedState.putInt("picMode", picMode);
        savedState.putInt("activeUDF", selectedUdf != null ? selectedUdf.rowId : 0);
        savedState.putInt("activeHist", selectedHistory != null ? selectedHistory.rowId : 0);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrItems);

        // x and y of scrItems, read back into scrollPosition by onRestoreInstanceState.
        int[] position = new int[]{(scrollView.getScrollX()), (scrollView.getScrollY())};
        savedState.putIntArray("previousScrollViewItemsPosition", position);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrItems);
        LinearLayout itemContainer = (LinearLayout) findViewById(R.id.layoutItems);

        // Scrolling is applied only when the list is showing and already has rows, so there is
        // content to move to.
        if (scrollView.getVisibility() == View.VISIBLE && itemContainer.getChildCount() > 0 && scrollPosition != null) {
            scrollView.scrollTo(scrollPosition.x, scrollPosition.y);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Runs after onCreate, so the issue is already loaded and a first view already drawn; this
        // replaces that view with the saved one.
        systemId = savedState.getInt("systemID");
        detailMode = savedState.getInt("detailMode");
        selectedValue = savedState.getString("selectValue");
        picMode = savedState.getInt("picMode");

        // onSaveInstanceState always writes this array, so both entries are present here.
        int[] position = savedState.getIntArray("previousScrollViewItemsPosition");
        scrollPosition = new Point(position[0], position[1]);

        int activeUdfId = savedState.getInt("activeUDF");
        int activeHistId = savedState.getInt("activeHist");

        // 0 means nothing was selected, so no lookup is done.
        if (activeUdfId > 0) {
            selectedUdf = dataStore.getIssueUdfById(activeUdfId);
        }
        if (activeHistId > 0) {
            selectedHistory = dataStore.getHistoryNoteById(activeHistId);
        }

        // Mode 0 makes no call and keeps whatever onCreate drew. Note the mapping: 4 opens UDF and
        // 3 opens PL.
        if (detailMode == 4) {
            goDetailUDF(null);
        }
        if (detailMode == 3) {
            goDetailPL(null);
        }
        if (detailMode == 2) {
            goDetailLinks(null);
        }
        if (detailMode == 1) {
            goDetailHist(null);
        }
    }

    // endregion

    // region Details Tab

    private void populateIssueFields() {
        // Binds the issue to the form, applies the check-in and signature rules, then attaches
        // listeners that write each edit back to currentIssue. The listeners are added after the
        // values are set, so filling the form doesn't mark the issue dirty.
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

        TextView txtHours = (TextView) findViewById(R.id.txtHours);
        TextView txtDesc = (TextView) findViewById(R.id.txtDescr);
        TextView txtResolution = (TextView) findViewById(R.id.txtResolution);

        CheckBox chkClosed = (CheckBox) findViewById(R.id.chkClosed);

        Button btnOpened = (Button) findViewById(R.id.btnOpened);
        Button btnDue = (Button) findViewById(R.id.btnDue);
        Button btnCategory = (Button) findViewById(R.id.btnCategory);
        Button btnStatus = (Button) findViewById(R.id.btnStatus);
        Button btnProject = (Button) findViewById(R.id.btnProject);
        Button btnPriority = (Button) findViewById(R.id.btnPriority);
        Button btnAssigned = (Button) findViewById(R.id.btnAssigned);
        Button btnVendor = (Button) findViewById(R.id.btnVendor);

        Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
        Button btnDetail = (Button) findViewById(R.id.btnDetail);

        ImageView sigCust = (ImageView) findViewById(R.id.sigCust);

        TextView lblCreatedDate = (TextView) findViewById(R.id.txtCreatedDate);

        TextView lblServiceManagerDetailIsAllowedToEnter = (TextView) findViewById(R.id.lblServiceManagerDetailIsAllowedToEnter);
        TextView lblServiceManagerDetailIsAllowedToEnterValue = (TextView) findViewById(R.id.lblServiceManagerDetailIsAllowedToEnterValue);

        TextView lblServiceManagerDetailIsSignatureOnFile = (TextView) findViewById(R.id.lblSignatureOnFile);
        TextView lblServiceManagerDetailIsSignatureOnFileValue = (TextView) findViewById(R.id.lblSignatureOnFileValue);

        TextView lblServiceManagerDetailHasPets = (TextView) findViewById(R.id.lblPets);
        TextView lblServiceManagerDetailHasPetsValue = (TextView) findViewById(R.id.lblPetsValue);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // RMVersion is stored as text with a default of "11"; only a value of 12 keeps the
        // check-in controls.
        int rmVersion = DateFormatter.toInt(prefs.getString("RMVersion", "11"));

        // With version 12 there are three cases: an issue numbered 0 gets a disabled gray button;
        // an archived issue counts as checked in, so the button offers Check Out in red and hours
        // are locked; otherwise the button stays as laid out.
        if (rmVersion != 12) {
            hideCheckInControls();
        } else if (currentIssue.number == 0) {
            btnCheckIn.setEnabled(false);
            btnCheckIn.setTextColor(Color.GRAY);
        } else if (currentIssue.archived) {
            btnCheckIn.setText("Check Out");
            btnCheckIn.setBackgroundResource(R.drawable.ui_button_red);
            if (txtHours != null) {
                txtHours.setEnabled(false);
            }
        }

        // Form mapping: title displayName, hours rentAmount, description street, resolution email,
        // opened startDate, due city, category region, status phone, project notes, priority
        // endDate, assigned building, vendor postCode. The pickers and watchers write back to
        // these same fields.
        txtTitle.setText(currentIssue.displayName);

        txtHours.setText(Double.toString(currentIssue.rentAmount));
        txtDesc.setText(currentIssue.street);
        txtResolution.setText(currentIssue.email);

        btnOpened.setText(DateFormatter.formatDateTime(currentIssue.startDate));
        btnDue.setText(DateFormatter.formatDate(currentIssue.city));
        btnCategory.setText(currentIssue.region);
        btnStatus.setText(currentIssue.phone);
        btnProject.setText(currentIssue.notes);
        btnPriority.setText(currentIssue.endDate);
        btnAssigned.setText(currentIssue.building);
        btnVendor.setText(currentIssue.postCode);

        //Has Pets
        if (Boolean.valueOf(DateFormatter.toBoolean(prefs.getString("serviceManagerDetailShowHasPets", "false"))) && rmVersion != 11) {
            lblServiceManagerDetailHasPets.setVisibility(View.VISIBLE);
            lblServiceManagerDetailHasPetsValue.setVisibility(View.VISIBLE);
            lblServiceManagerDetailHasPetsValue.setText(currentIssue.isLocked ? "Y" : "N");
        } else {
            lblServiceManagerDetailHasPets.setVisibility(View.INVISIBLE);
            lblServiceManagerDetailHasPetsValue.setVisibility(View.INVISIBLE);
        }

        if (Boolean.valueOf(DateFormatter.toBoolean(prefs.getString("serviceManagerDetailShowIsAllowedToEnter", "false"))) && rmVersion != 11) {
            lblServiceManagerDetailIsAllowedToEnter.setVisibility(View.VISIBLE);
            lblServiceManagerDetailIsAllowedToEnterValue.setVisibility(View.VISIBLE);
            lblServiceManagerDetailIsAllowedToEnterValue.setText(currentIssue.hasPhotos ? "Y" : "N");
        } else {
            lblServiceManagerDetailIsAllowedToEnter.setVisibility(View.INVISIBLE);
            lblServiceManagerDetailIsAllowedToEnterValue.setVisibility(View.INVISIBLE);
        }

        if (Boolean.valueOf(DateFormatter.toBoolean(prefs.getString("serviceManagerDetailShowIsSignatureOnFile", "false"))) && rmVersion != 11) {
            lblServiceManagerDetailIsSignatureOnFile.setVisibility(View.VISIBLE);
            lblServiceManagerDetailIsSignatureOnFileValue.setVisibility(View.VISIBLE);
            lblServiceManagerDetailIsSignatureOnFileValue.setText(currentIssue.isActive ? "Y" : "N");
        } else {
            lblServiceManagerDetailIsSignatureOnFile.setVisibility(View.INVISIBLE);
            lblServiceManagerDetailIsSignatureOnFileValue.setVisibility(View.INVISIBLE);
        }

        // When sortOrder is above 0 the capture button, the clear button and the image are hidden
        // and lblSigOnFile stays; otherwise that label is removed and any stored signature bytes
        // are decoded into sigCust.
        if (currentIssue.sortOrder > 0) {
            Button btnClearSig = (Button) findViewById(R.id.btnClearSigCust);
            Button btnSigCust = (Button) findViewById(R.id.btnCustSign);
            ImageView img = (ImageView) findViewById(R.id.sigCust);

            btnClearSig.setVisibility(View.INVISIBLE);
            btnSigCust.setVisibility(View.INVISIBLE);
            img.setVisibility(View.GONE);
        } else {
            TextView lblSigOnFile = (TextView) findViewById(R.id.lblSigOnFile);
            lblSigOnFile.setVisibility(View.GONE);

            // Null or zero-length bytes leave the image empty.
            if (currentIssue.signature != null && currentIssue.signature.length > 0) {
                ImageView img = (ImageView) findViewById(R.id.sigCust);
                img.setImageBitmap(BitmapFactory.decodeByteArray(currentIssue.signature, 0, currentIssue.signature.length));
            }
        }

        // In the layout without a history tab, the Details button opens the history list next to
        // the form instead of the details view.
        if (!hasHistTab) {
            btnDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goDetailHist(v);
                }
            });
        }

        // Shown as photo, then " by ", then country.
        lblCreatedDate.setText(currentIssue.photo + " by " + currentIssue.country);
        // Hours are limited to 9 digits and 4 decimal places; see DecimalInputFilter for how those
        // limits are reached.
        txtHours.setFilters(new InputFilter[] { new rmservice_detail.DecimalInputFilter(9, 4) });

        TextView lblIssueID = (TextView) findViewById(R.id.lblIssueID);

        // Number 0 is the same value that disables check-in above; such an issue is labelled
        // "<new>".
        if (currentIssue.number == 0) {
            lblIssueID.setText("<new>");
        } else {
            lblIssueID.setText(Integer.toString(currentIssue.number));
        }

        // year 1 means checked. The listener writes 1 or 0 back only when it differs from year, so
        // setting the same state saves nothing.
        chkClosed.setChecked(currentIssue.year == 1);
        chkClosed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((isChecked ? 1 : 0) != currentIssue.year) {
                    currentIssue.year = isChecked ? 1 : 0;
                    markIssueDirty();
                }
            }
        });

        txtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comparison skips the write when the text equals the stored value, so setting
                // the same text again doesn't save.
                if (!s.toString().equals(currentIssue.displayName)) {
                    currentIssue.displayName = s.toString();
                    markIssueDirty();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtHours.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(Double.toString(currentIssue.rentAmount))) {
                    currentIssue.rentAmount = DateFormatter.toDouble(s.toString());
                    markIssueDirty();

                    if (!settingHours) {
                        Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
                        btnCheckIn.setEnabled(false);
                        btnCheckIn.setTextColor(Color.GRAY);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(currentIssue.street)) {
                    currentIssue.street = s.toString();
                    markIssueDirty();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtResolution.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(currentIssue.email)) {
                    currentIssue.email = s.toString();
                    markIssueDirty();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Created here, before any view builds rows, because every history and link row attaches
        // these shared touch listeners.
        context = this;
        histTouchListener = new HistoryTouchListener();
        linkTouchListener = new LinkTouchListener();
    }

    /**
     * btnCheckIn is used without a null check; the other controls may be absent from the layout
     * and are null-checked.
     */
    public void hideCheckInControls() {
        Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
        TextView lblCheckIn = (TextView) findViewById(R.id.lblCheckIn);
        Button btnClearSigCust = (Button) findViewById(R.id.btnClearSigCust);
        TextView lblSignature = (TextView) findViewById(R.id.lblSignature);
        Button btnCustSign = (Button) findViewById(R.id.btnCustSign);
        ImageView sigCust = (ImageView) findViewById(R.id.sigCust);

        btnCheckIn.setVisibility(View.GONE);
        if (lblCheckIn != null) {
            lblCheckIn.setVisibility(View.GONE);
        }
        if (btnClearSigCust != null) {
            btnClearSigCust.setVisibility(View.GONE);
        }
        if (lblSignature != null) {
            lblSignature.setVisibility(View.GONE);
        }
        if (btnCustSign != null) {
            btnCustSign.setVisibility(View.GONE);
        }
        if (sigCust != null) {
            sigCust.setVisibility(View.GONE);
        }
    }

    /**
     * The captured bitmap is compressed to JPEG at quality 100 and stored as
     * currentIssue.signature, saved through markIssueDirty, and then shown.
     */
    public void signCustomer(View view) {
        SignatureDialog dialog = new SignatureDialog(this);

        dialog.setListener(new SignatureDialog.SignatureListener() {
            @Override
            public void onSignatureCaptured(Bitmap bitmap) {
                ImageView img = (ImageView) findViewById(R.id.sigCust);

                ByteArrayOutputStream byteArrayout = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayout);
                byte[] byteImage = byteArrayout.toByteArray();
                currentIssue.signature = byteImage;

                markIssueDirty();
                img.setImageBitmap(bitmap);
            }
        });
        dialog.show();
    }

    /**
     * Clears both the image and the stored bytes, then saves the issue.
     */
    public void clearSigCust(View view) {
        ImageView img = (ImageView) findViewById(R.id.sigCust);
        img.setImageBitmap(null);

        currentIssue.signature = null;
        markIssueDirty();
    }

    /**
     * Shared click handler for the lookup buttons. It opens the loading dialog first, then asks
     * for the list that matches the button; the reply code in handleServiceReply opens the picker
     * whose result onActivityResult stores. Projects, users and vendors need a network, so offline
     * the dialog is closed and a toast shown instead.
     */
    public void buttonPress(View view) {
        startLoading("");

        if (view == findViewById(R.id.btnCategory)) {
            serviceHelper.requestCategories("0");
        } else if (view == findViewById(R.id.btnStatus)) {
            serviceHelper.requestIssueStatuses("0");
        } else if (view == findViewById(R.id.btnPriority)) {
            serviceHelper.requestLevels("0");
        } else if (view == findViewById(R.id.btnProject)) {
            if (NetworkUtils.isNetworkAvailable(this, false)) {
                serviceHelper.requestProjects("0");
            } else {
                loading = false;
                refreshLoadingState();

                ToastUtils.showToast(this, "Cannot get project information while offline.");
            }
        } else if (view == findViewById(R.id.btnAssigned)) {
            if (NetworkUtils.isNetworkAvailable(this, false)) {
                serviceHelper.requestUsers("0");
            } else {
                loading = false;
                refreshLoadingState();

                ToastUtils.showToast(this, "Cannot get user information while offline.");
            }
        } else if (view == findViewById(R.id.btnVendor)) {
            if (NetworkUtils.isNetworkAvailable(this, false)) {
                serviceHelper.requestVendors("0");
            } else {
                loading = false;
                refreshLoadingState();

                ToastUtils.showToast(this, "Cannot get vendor information while offline.");
            }
        }
    }

    /**
     * contactType 1 flags the issue as changed locally and the whole issue is saved; check-out is
     * the only place in this activity that sets it back to 0.
     */
    public void markIssueDirty() {
        currentIssue.contactType = 1;
        IssueRepository.saveIssue(currentIssue);
    }

    // endregion

    // region Tab Init

    public void goDetails(View view) {
        // Shows the details form and hides the list parts: header, empty labels, Add button,
        // totals and scrItems. Views missing from a layout variant are null-checked.
        setActiveTab(0);
        detailMode = 0;

        RelativeLayout layoutHeader = (RelativeLayout) findViewById(R.id.layoutHeader);
        layoutHeader.setVisibility(View.GONE);

        TextView txtEmpty = (TextView) findViewById(R.id.txtEmpty);
        txtEmpty.setVisibility(View.GONE);

        TextView txtHistEmpty = (TextView) findViewById(R.id.txtHistEmpty);
        if (txtHistEmpty != null) {
            txtHistEmpty.setVisibility(View.GONE);
        }

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setVisibility(View.GONE);

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.PLTotals);
        totalLayout.setVisibility(View.GONE);

        GridLayout grdDetails = (GridLayout) findViewById(R.id.grdDetails);
        if (grdDetails != null) {
            grdDetails.setVisibility(View.VISIBLE);
        }

        NestedScrollView scrollReview = (NestedScrollView) findViewById(R.id.scrollReview);
        if (scrollReview != null) {
            scrollReview.setVisibility(View.VISIBLE);
        }

        ScrollView scrItems = (ScrollView) findViewById(R.id.scrItems);
        if (scrItems != null) {
            scrItems.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the history notes. With a history tab they go into layoutItems inside scrItems under
     * the "History / Notes" header; without one the header is made invisible, histDetails is
     * shown, and notes go into layoutHistItems with txtHistEmpty as the empty label.
     */
    public void goDetailHist(View view) {
        setActiveTab(1);
        detailMode = 1;

        RelativeLayout histLayout = (RelativeLayout) findViewById(R.id.layoutHeader);

        ScrollView scrItems = (ScrollView) findViewById(R.id.scrItems);
        if (scrItems != null) {
            scrItems.setVisibility(View.GONE);
        }

        if (hasHistTab) {
            NestedScrollView scrollReview = (NestedScrollView) findViewById(R.id.scrollReview);
            if (scrollReview != null) {
                scrollReview.setVisibility(View.GONE);
            }

            TextView groupLabel = (TextView) findViewById(R.id.txtGroupLabel);
            groupLabel.setText("History / Notes");

            histLayout.setVisibility(View.VISIBLE);

            GridLayout grid = (GridLayout) findViewById(R.id.grdDetails);
            if (grid != null) {
                grid.setVisibility(View.GONE);
            }
        } else {
            histLayout.setVisibility(View.INVISIBLE);

            RelativeLayout histDetails = (RelativeLayout) findViewById(R.id.histDetails);
            histDetails.setVisibility(View.VISIBLE);

            TextView txtEmpty = (TextView) findViewById(R.id.txtEmpty);
            txtEmpty.setVisibility(View.GONE);
        }

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setText("Add Note");
        btnAdd.setVisibility(View.VISIBLE);

        // Notes are read fresh for systemId on every visit, so any save made before this call
        // shows up.
        List<IssueRepository.HistoryNote> notes = dataStore.getHistoryNotes(systemId);
        histAdapter = new HistoryAdapter(notes);

        if (hasHistTab) {
            if (scrItems != null) {
                scrItems.setVisibility(View.VISIBLE);
            }
        } else {
            NestedScrollView scrollReview = (NestedScrollView) findViewById(R.id.scrollReview);
            if (scrollReview != null) {
                scrollReview.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout histlayout = (LinearLayout) findViewById(R.id.layoutHistItems);
        if (histlayout != null) {
            histlayout.setVisibility(View.VISIBLE);
            histlayout.removeAllViews();
        }

        LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.layoutItems);
        if (layoutContainer != null) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutContainer.removeAllViews();
        }

        // Rows come from getView with a null convertView, so each is newly inflated with its own
        // holder and listeners and added straight into the LinearLayout, without a ListView.
        int size = histAdapter.getCount();

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.PLTotals);
        totalLayout.setVisibility(View.GONE);

        // With no notes the matching empty label is shown and the method returns before adding
        // rows.
        if (size <= 0) {
            if (hasHistTab) {
                findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.txtHistEmpty).setVisibility(View.VISIBLE);
            }

            return;
        } else {
            if (hasHistTab) {
                findViewById(R.id.txtEmpty).setVisibility(View.GONE);
            } else {
                findViewById(R.id.txtHistEmpty).setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < size; i++) {
            View v = histAdapter.getView(i, null, null);

            if (hasHistTab) {
                layoutContainer.addView(v);
            } else {
                histlayout.addView(v);
            }
        }
    }

    /**
     * Draws links like history with a tab: header "Links", an Add Link button and rows in
     * layoutItems. Without a history tab, histDetails is hidden instead of scrollReview.
     */
    public void goDetailLinks(View view) {
        setActiveTab(2);
        detailMode = 2;

        if (hasHistTab) {
            NestedScrollView scrollReview = (NestedScrollView) findViewById(R.id.scrollReview);
            scrollReview.setVisibility(View.GONE);
        } else {
            RelativeLayout histDetails = (RelativeLayout) findViewById(R.id.histDetails);
            histDetails.setVisibility(View.INVISIBLE);
        }

        TextView groupLabel = (TextView) findViewById(R.id.txtGroupLabel);
        groupLabel.setText("Links");

        RelativeLayout histLayout = (RelativeLayout) findViewById(R.id.layoutHeader);
        histLayout.setVisibility(View.VISIBLE);

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setText("Add Link");
        btnAdd.setVisibility(View.VISIBLE);

        List<IssueLink> links = dataStore.getIssueLinks(systemId, false);
        linkAdapter = new LinkAdapter(links);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrItems);
        scrollView.setVisibility(View.VISIBLE);

        LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.layoutItems);
        layoutContainer.setVisibility(View.VISIBLE);
        layoutContainer.removeAllViews();
        int size = linkAdapter.getCount();

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.PLTotals);
        totalLayout.setVisibility(View.GONE);

        if (size <= 0) {
            findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.txtEmpty).setVisibility(View.GONE);
        }

        for (int i = 0; i < size; i++) {
            View v = linkAdapter.getView(i, null, null);
            layoutContainer.addView(v);
        }
    }

    /**
     * detailMode becomes 4 while the tab index is 3; onRestoreInstanceState maps 4 back here. UDFs
     * have no Add button.
     */
    public void goDetailUDF(View view) {
        setActiveTab(3);
        detailMode = 4;

        if (hasHistTab) {
            NestedScrollView scrollReview = (NestedScrollView) findViewById(R.id.scrollReview);
            scrollReview.setVisibility(View.GONE);
        } else {
            RelativeLayout histDetails = (RelativeLayout) findViewById(R.id.histDetails);
            histDetails.setVisibility(View.INVISIBLE);
        }

        TextView groupLabel = (TextView) findViewById(R.id.txtGroupLabel);
        groupLabel.setText("User Defined Fields");

        RelativeLayout histLayout = (RelativeLayout) findViewById(R.id.layoutHeader);
        histLayout.setVisibility(View.VISIBLE);

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setVisibility(View.GONE);

        List<IssueRepository.IssueUdf> items = dataStore.getIssueUdfs(systemId);
        udfAdapter = new UdfAdapter(this, items);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrItems);
        scrollView.setVisibility(View.VISIBLE);

        LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.layoutItems);
        layoutContainer.setVisibility(View.VISIBLE);
        layoutContainer.removeAllViews();
        int size = udfAdapter.getCount();

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.PLTotals);
        totalLayout.setVisibility(View.GONE);

        if (size <= 0) {
            findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.txtEmpty).setVisibility(View.GONE);
        }

        for (int i = 0; i < size; i++) {
            View v = udfAdapter.getView(i, null, null);
            layoutContainer.addView(v);
        }
    }

    /**
     * detailMode 3 with tab index 4. This is the only view that shows the totals row; each row's
     * getView calls updateTotals, so with no rows the totals are not recalculated here.
     */
    public void goDetailPL(View view) {
        setActiveTab(4);
        detailMode = 3;

        if (hasHistTab) {
            NestedScrollView scrollReview = (NestedScrollView) findViewById(R.id.scrollReview);
            scrollReview.setVisibility(View.GONE);
        } else {
            RelativeLayout histDetails = (RelativeLayout) findViewById(R.id.histDetails);
            histDetails.setVisibility(View.INVISIBLE);
        }

        TextView groupLabel = (TextView) findViewById(R.id.txtGroupLabel);
        groupLabel.setText("Parts & Labor");

        RelativeLayout histLayout = (RelativeLayout) findViewById(R.id.layoutHeader);
        histLayout.setVisibility(View.VISIBLE);

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setText("Add Parts/Labor");
        btnAdd.setVisibility(View.VISIBLE);

        List<InvoiceLine> items = dataStore.getPartsLabor(systemId, false);
        plAdapter = new PlAdapter(items);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrItems);
        scrollView.setVisibility(View.VISIBLE);

        LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.layoutItems);
        layoutContainer.setVisibility(View.VISIBLE);
        layoutContainer.removeAllViews();
        int size = plAdapter.getCount();

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.PLTotals);
        totalLayout.setVisibility(View.VISIBLE);

        if (size <= 0) {
            findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.txtEmpty).setVisibility(View.GONE);
        }

        for (int i = 0; i < size; i++) {
            View v = plAdapter.getView(i, null, null);
            layoutContainer.addView(v);
        }
    }

    /**
     * Acts on the current view: history adds a note and redraws, links open the link picker with
     * request code 700, and PL adds a blank line and redraws. The details and UDF views hide the
     * Add button, and modes 0 and 4 do nothing here.
     */
    public void goAddRecord(View view) {
        if (detailMode == 1) {// history
            // Any exception while creating the note is shown in an alert instead of ending the
            // activity.
            try {
                createHistoryEntry();
                goDetailHist(view);
            } catch (Exception e) {
                showAlert("Unable to add history record. " + e.toString());
            }
        } else if (detailMode == 2) {// links
            // Adding a link needs a network; offline the dialog is closed in case one is showing
            // and a toast is shown.
            if (NetworkUtils.isNetworkAvailable(this, false)) {
                Intent intent = new Intent(this, rmservice_links.class);
                startActivityForResult(intent, 700);
            } else {
                loading = false;
                refreshLoadingState();

                ToastUtils.showToast(this, "Cannot add links while offline.");
            }
        } else if (detailMode == 3) {// parts & labor
            // A new PL line starts at zero or empty. count ties it to the issue's propertyId, and
            // sequence 0 marks it as made here, which the row's remove button deletes outright
            // instead of flagging.
            InvoiceLine line = new InvoiceLine();
            line.count = currentIssue.propertyId;
            line.sequence = 0;
            line.price = 0.0;
            line.title = "";
            line.description = "";
            line.quantity = 0;
            line.total = 0.0;
            line.code = "";
            line.type = 0;
            line.discount = 0.0;
            line.days = 0;
            line.label = "";

            // pre-fill the vendor from the issue
            if (currentIssue.ownerCount > 0) {
                // ownerCount and postCode are the ID and text stored by the vendor picker under
                // request code 750, so the line copies the issue's vendor, or 0 and "" when none
                // is set.
                line.level = currentIssue.ownerCount;
                line.reference = currentIssue.postCode;
            } else {
                line.level = 0;
                line.reference = "";
            }

            // pre-fill unit and property from the linked unit
            List<IssueLink> links = dataStore.getIssueLinks(systemId, false);
            // Each link whose type is "Unit", ignoring case, fills the line's unit (days, label)
            // and property (type, code); with several such links the last one wins. The label is
            // accountName when propShortName has text, otherwise name.
            for (IssueLink link : links) {
                if (link.linkType.equalsIgnoreCase("Unit")) {
                    line.days = link.accountId;

                    if (link.propShortName != null && !link.propShortName.equalsIgnoreCase("")) {
                        line.label = link.accountName;
                    } else {
                        line.label = link.name;
                    }

                    line.type = link.propId;
                    line.code = link.propName;
                }
            }

            // The save result is only logged; the redraw below reloads all lines from the
            // repository.
            Log.d("Service", "SAVING PL: " + dataStore.savePartsLabor(line));

            goDetailPL(view);
        }
    }

    /**
     * Builds and saves an empty note for the current user. The date uses "MM/dd/yyyy hh:mm a" in
     * Locale.US, a 12-hour time with an AM or PM marker; the user ID and name come from
     * preferences, with 0 and "" when unset.
     */
    private IssueRepository.HistoryNote createHistoryEntry() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
        Date d = new Date();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int userId = DateFormatter.toInt(prefs.getString("userid", "0"));
        String userName = prefs.getString("username", "");

        // issueId takes the issue's local propertyId. fileName "" means no image, which the adapter
        // shows as Add Photo.
        IssueRepository.HistoryNote histNote = new IssueRepository.HistoryNote();
        histNote.issueId = currentIssue.propertyId;
        histNote.histId = 0;
        histNote.categoryName = "";
        histNote.categoryId = 0;
        histNote.fileName = "";
        histNote.fileUpdated = "0";
        histNote.noteDate = sdf.format(d);
        histNote.regarding = "";
        histNote.userId = userId;
        histNote.userName = userName;
        histNote.fileData = null;

        // The ID returned by saveHistoryNote becomes rowId, cast to int, so callers get the note
        // with its new rowId; onActivityResult passes it straight to saveHistImage.
        long histId = IssueRepository.saveHistoryNote(histNote);

        Log.d("Service", "SAVING HIST: " + histId + " - " + histNote.regarding);
        histNote.rowId = (int) histId;

        return histNote;
    }

    // endregion

    // region activity handlers

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> listPath;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Request codes handled: 100 camera, 350 gallery, 300 status, 400 category, 500 user, 600
        // priority, 700 link, 750 vendor, 800 project, 900 note category, 1000 PL property, 1100
        // PL unit, 1200 PL vendor, 1300 PL item. Only RESULT_OK changes anything, so a cancelled
        // picker is ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    refreshLoadingState();

                    // prefCameraRoll, true by default, keeps the source files; when false each
                    // file is deleted right after it is loaded.
                    boolean retain = prefs.getBoolean("prefCameraRoll", true);

                    listPath = data.getStringArrayListExtra("image_paths");

                    int col = 0;
                    for (String mediaPath : listPath) {
                        // Each image is loaded through imageHelper with 1632 for both size
                        // arguments, then re-encoded as JPEG at quality 90 before being stored.
                        Bitmap bm = imageHelper.loadOrientedBitmap(mediaPath, 1632, 1632);

                        if (!retain) {
                            File image = new File(mediaPath);
                            image.delete();
                        }

                        ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputstream);

                        // The first image goes to the chosen target: selectedUdf in mode 1 or
                        // selectedHistory in mode 2. Every later image in mode 2 gets a new note
                        // of its own, while in mode 1 it overwrites the same UDF. For example,
                        // three photos in mode 2 fill the selected note and add two notes; in mode
                        // 1 the UDF keeps only the third.
                        if (col == 0) {// first select
                            if (picMode == 1 && selectedUdf != null) {// udf
                                saveUdfImage(byteArrayOutputstream);
                            } else if (picMode == 2 && selectedHistory != null) {
                                saveHistImage(byteArrayOutputstream, selectedHistory);
                            }
                        } else {
                            if (picMode == 2) {
                                IssueRepository.HistoryNote rec = createHistoryEntry();
                                saveHistImage(byteArrayOutputstream, rec);
                            } else if (picMode == 1) {
                                saveUdfImage(byteArrayOutputstream);
                            }
                        }

                        col++;
                    }

                    // Redraws the view that owns the target so the new images show.
                    if (picMode == 1) {
                        goDetailUDF(null);
                    } else if (picMode == 2) {
                        goDetailHist(null);
                    }
                }

                break;
            case 300:
                if (resultCode == RESULT_OK) {
                    // Status picker: the ID goes to phoneCount and the text to phone, and the
                    // button shows the text at once.
                    Button btnStatus = (Button) findViewById(R.id.btnStatus);
                    btnStatus.setText(data.getStringExtra("Value"));

                    currentIssue.phoneCount = data.getIntExtra("ID", 0);
                    currentIssue.phone = data.getStringExtra("Value");

                    markIssueDirty();
                }
                break;
            case 350:
                if (resultCode == RESULT_OK) {
                    boolean retain = prefs.getBoolean("prefCameraRoll", true);

                    // The gallery returns a String array under "SelectedImages"; the handling
                    // after that matches the camera case.
                    String[] selectedImages = data.getStringArrayExtra("SelectedImages");

                    int col = 0;
                    for (int i = 0; i < selectedImages.length; i++) {
                        Bitmap bm = imageHelper.loadOrientedBitmap(selectedImages[i], 1632, 1632);

                        if (!retain) {
                            File image = new File(selectedImages[i]);
                            image.delete();
                        }

                        ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();

                        bm.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputstream);

                        // Same first-image and later-image rules as in the camera case.
                        if (col == 0) {
                            // first select
                            if (picMode == 1 && selectedUdf != null) {
                                // udf
                                saveUdfImage(byteArrayOutputstream);
                            } else if (picMode == 2 && selectedHistory != null) {
                                saveHistImage(byteArrayOutputstream, selectedHistory);
                            }
                        } else {
                            if (picMode == 2) {
                                IssueRepository.HistoryNote rec = createHistoryEntry();
                                saveHistImage(byteArrayOutputstream, rec);
                            } else if (picMode == 1) {
                                saveUdfImage(byteArrayOutputstream);
                            }
                        }

                        col++;
                    }

                    if (picMode == 1) {
                        goDetailUDF(null);
                    } else if (picMode == 2) {
                        goDetailHist(null);
                    }
                }
                break;
            // Category picker. The ID goes to unitCount and the text to region.
            case 400:
                if (resultCode == RESULT_OK) {
                    Button btnCategory = (Button) findViewById(R.id.btnCategory);
                    btnCategory.setText(data.getStringExtra("Value"));

                    currentIssue.unitCount = data.getIntExtra("ID", 0);
                    currentIssue.region = data.getStringExtra("Value");

                    markIssueDirty();
                }
                break;
            // User picker for the assigned button. The ID goes to floor and the text to
            // building.
            case 500:
                if (resultCode == RESULT_OK) {
                    Button btnAssigned = (Button) findViewById(R.id.btnAssigned);
                    btnAssigned.setText(data.getStringExtra("Value"));

                    currentIssue.floor = data.getIntExtra("ID", 0);
                    currentIssue.building = data.getStringExtra("Value");

                    markIssueDirty();
                }
                break;
            // Priority picker. The ID goes to rooms and the text to endDate.
            case 600:
                if (resultCode == RESULT_OK) {
                    Button btnPriority = (Button) findViewById(R.id.btnPriority);
                    btnPriority.setText(data.getStringExtra("Value"));

                    currentIssue.rooms = data.getIntExtra("ID", 0);
                    currentIssue.endDate = data.getStringExtra("Value");

                    markIssueDirty();
                }
                break;
            case 700: // links add
                if (resultCode == RESULT_OK) {
                    // Builds the new link from the picker's extras. linkId 0 and a linkOrder one
                    // past the current count place it at the end.
                    IssueLink link = new IssueLink();

                    link.issueId = currentIssue.propertyId;
                    link.linkId = 0;
                    link.accountId = DateFormatter.toInt(data.getStringExtra("AccountID"));
                    link.accountName = data.getStringExtra("AccountName");
                    link.linkTypeId = DateFormatter.toInt(Integer.valueOf(data.getIntExtra("TypeID", 0)));
                    link.linkType = data.getStringExtra("TypeName");
                    link.propId = DateFormatter.toInt(data.getStringExtra("PropID"));
                    link.propName = data.getStringExtra("PropName");
                    link.propShortName = data.getStringExtra("PropShortname");
                    link.linkAddress = data.getStringExtra("LinkAddress");

                    if (linkAdapter != null) {
                        link.linkOrder = linkAdapter.getCount() + 1;
                    } else {
                        link.linkOrder = 1;
                    }

                    boolean add = true;

                    // A link with the same type ID and account ID as one already listed is refused
                    // with a toast. This reads linkAdapter's list; goAddRecord offers Add Link
                    // only in the links view, which builds that list.
                    for (IssueLink item : linkAdapter.links) {
                        if (item.linkTypeId == link.linkTypeId && item.accountId == link.accountId) {
                            add = false;
                            break;
                        }
                    }

                    if (add) {
                        Log.d("Service", "SAVING LINK: " + dataStore.saveIssueLink(link));

                        // Automatic items come only on RMVersion "12" and only for links of type 1
                        // or SubEntity. A Tenant link with serviceAutoCust "1" requests kind "1",
                        // and a SubEntity link with serviceAutoUnit "1" requests kind "2";
                        // linkCounter starts from this link's order, and the GetAutoLinkItems
                        // reply redraws the links.
                        if ((link.linkTypeId == OwnerType.SubEntity.getValue() || link.linkTypeId == 1)
                                && prefs.getString("RMVersion", "11").equalsIgnoreCase("12")) {
                            String autoTenants = prefs.getString("serviceAutoCust", "0");
                            String autoUnits = prefs.getString("serviceAutoUnit", "0");

                            if (link.linkTypeId == OwnerType.Tenant.getValue() && autoTenants.equalsIgnoreCase("1")) {
                                // add tenant items
                                startLoading("");
                                serviceHelper.linkCounter = link.linkOrder;
                                serviceHelper.requestAutoLinkItems("1", Integer.toString(link.accountId), currentIssue.propertyId);
                            }

                            if (link.linkTypeId == OwnerType.SubEntity.getValue() && autoUnits.equalsIgnoreCase("1")) {
                                // add unit items
                                startLoading("");
                                serviceHelper.linkCounter = link.linkOrder;
                                serviceHelper.requestAutoLinkItems("2", Integer.toString(link.accountId), currentIssue.propertyId);
                            }
                        }

                        // The view is redrawn now with the saved link; if an automatic request was
                        // sent, its reply redraws it again.
                        goDetailLinks(null);
                    } else {
                        ToastUtils.showToastWithDuration(this, "Unable to add a link for: " + link.accountName + ". A link already exists for this type.", Toast.LENGTH_LONG);
                    }
                }
                break;
            case 750:
                if (resultCode == RESULT_OK) {
                    // Vendor picker: the ID goes to ownerCount and the text to postCode, the same
                    // fields new PL lines copy their vendor from.
                    Button btnVendor = (Button) findViewById(R.id.btnVendor);
                    btnVendor.setText(data.getStringExtra("Value"));

                    currentIssue.ownerCount = data.getIntExtra("ID", 0);
                    currentIssue.postCode = data.getStringExtra("Value");

                    markIssueDirty();
                }
                break;
            // Project picker. The ID goes to status and the text to notes.
            case 800:
                if (resultCode == RESULT_OK) {
                    Button btnProject = (Button) findViewById(R.id.btnProject);
                    btnProject.setText(data.getStringExtra("Value"));

                    currentIssue.status = data.getIntExtra("ID", 0);
                    currentIssue.notes = data.getStringExtra("Value");

                    markIssueDirty();
                }
                break;
            case 900:
                if (resultCode == RESULT_OK) {
                    // Note category result, written to the note chosen before the lookup and saved
                    // on its own, without marking the issue dirty.
                    selectedHistory.categoryId = data.getIntExtra("ID", 0);
                    selectedHistory.categoryName = data.getStringExtra("Value");

                    IssueRepository.saveHistoryNote(selectedHistory);

                    goDetailHist(null);
                }
                break;
            case 1000:
                if (resultCode == RESULT_OK) {
                    // Only a different property is stored, and it also clears the unit (days and
                    // label), because units are requested per property through requestUnits(type).
                    // Picking the same property saves nothing.
                    if (selectedItem.type != data.getIntExtra("ID", 0)) {
                        // property changed, clear out unit
                        selectedItem.type = data.getIntExtra("ID", 0);
                        selectedItem.code = data.getStringExtra("Value");
                        selectedItem.days = 0;
                        selectedItem.label = "";

                        dataStore.savePartsLabor(selectedItem);
                        goDetailPL(null);
                    }
                }
                break;
            case 1100:
                if (resultCode == RESULT_OK) {
                    // Unit result for the selected line, saved and redrawn.
                    selectedItem.days = data.getIntExtra("ID", 0);
                    selectedItem.label = data.getStringExtra("Value");

                    dataStore.savePartsLabor(selectedItem);
                    goDetailPL(null);
                }
                break;
            case 1200:
                if (resultCode == RESULT_OK) {
                    // PL vendor result for the selected line, saved and redrawn.
                    selectedItem.level = data.getIntExtra("ID", 0);
                    selectedItem.reference = data.getStringExtra("Value");

                    dataStore.savePartsLabor(selectedItem);
                    goDetailPL(null);
                }
                break;
            case 1300:
                if (resultCode == RESULT_OK) {
                    // The picked ID selects a PlItem. quantity keeps that ID and description the
                    // picked name; discount, the multiplier every total uses, resets to 1.0; price
                    // takes the item's cost, total its price and title its description. For an
                    // item of cost 10 and price 15 the row shows 10.00 and 15.00 and a row total
                    // of 15. goSave requires quantity of at least 1 on every line.
                    int itemId = data.getIntExtra("ID", 0);
                    IssueRepository.PlItem item = dataStore.getPlItemByItemId(itemId);

                    selectedItem.quantity = data.getIntExtra("ID", 0);
                    selectedItem.description = data.getStringExtra("Value");
                    selectedItem.discount = 1.0;
                    selectedItem.price = item.cost;
                    selectedItem.total = item.price;
                    selectedItem.title = item.description;

                    dataStore.savePartsLabor(selectedItem);
                    goDetailPL(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * value "NEW" is neither "" nor "-1", so the UDF row treats an image as present and shows the
     * stored bytes.
     */
    private void saveUdfImage(ByteArrayOutputStream byteArrayOutputstream) {
        selectedUdf.fileData = byteArrayOutputstream.toByteArray();
        selectedUdf.value = "NEW";

        IssueRepository.saveIssueUdf(selectedUdf);
    }

    /**
     * fileName "NEW" is neither "" nor "-1", so the row shows the stored bytes. fileUpdated "1"
     * matches; clearing sets it back to "0".
     */
    private void saveHistImage(ByteArrayOutputStream byteArrayOutputstream, IssueRepository.HistoryNote note) {
        note.fileData = byteArrayOutputstream.toByteArray();
        note.fileName = "NEW";
        note.fileUpdated = "1";
        IssueRepository.saveHistoryNote(note);
    }

    // endregion

    // region image view dialog
    public void showImage(final HistRowHolder holder) {
        // The bitmap comes from the row's ImageView drawable, which getView decoded from the
        // note's stored bytes; the dialog is shown before the image is handed to it.
        ImageViewDialog dialog = new ImageViewDialog(this);

        dialog.setListener(new ImageViewDialog.ImageViewListener() {
        });
        dialog.show();
        dialog.showImage(((BitmapDrawable) holder.imageView.getDrawable()).getBitmap());
    }

    /**
     * Same as showImage, for a UDF row.
     */
    public void showUdfImage(final UdfRowHolder holder) {
        ImageViewDialog dialog = new ImageViewDialog(this);

        dialog.setListener(new ImageViewDialog.ImageViewListener() {
        });
        dialog.show();
        dialog.showImage(((BitmapDrawable) holder.imageView.getDrawable()).getBitmap());
    }

    /**
     * Callers pass the note's rowId; the history list is redrawn from the repository afterwards.
     */
    private void deleteHistRecord(int histIndex) {
        dataStore.deleteHistoryNote(histIndex);

        goDetailHist(null);
    }

    // endregion

    // region history

    class HistRowHolder {
        /**
         * Views of one history row, stored on the row under the history layout ID; position and
         * isOpen are the row's own state when it is bound.
         */
        Button categoryButton;
        Button dateButton;
        Button imageButton;
        EditText notesField;
        TextView userLabel;
        ImageView imageView;
        Button clearImageButton;
        Spinner dataSpinner;
        Button delete;
        int position;

        boolean isOpen;
    }

    private void openGallery() {
        // Opens the image picker; its selection comes back under request code 350.
        Intent intent = new Intent(this, system_imageselect.class);
        startActivityForResult(intent, 350);
    }

    public class HistoryAdapter extends BaseAdapter {
        private List<IssueRepository.HistoryNote> records;

        public HistoryAdapter(List<IssueRepository.HistoryNote> items) {
            // Keeps the list passed in, so edits made through rows change the same note objects
            // the activity holds.
            records = items;
        }

        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            // getItem and getItemId both return the position; this activity uses only getCount and
            // getView.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one note. The row keeps two tags: the holder under the layout ID, and the position
         * as the plain tag that HistoryTouchListener reads. The delete button carries its own
         * position tag, read when it is tapped.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final HistRowHolder holder;
            View v = convertView;

            try {
                if (v != null) {
                    // Reuse path; every call in this file passes null, so rows are inflated below.
                    holder = (HistRowHolder) v.getTag(R.layout.rmservice_cell_histnote);
                } else {
                    holder = new HistRowHolder();
                    v = getLayoutInflater().inflate(R.layout.rmservice_cell_histnote, null);
                    holder.categoryButton = (Button) v.findViewById(R.id.btnCategory);
                    holder.notesField = (EditText) v.findViewById(R.id.txtNotes);
                    holder.dateButton = (Button) v.findViewById(R.id.btnDate);
                    holder.userLabel = (TextView) v.findViewById(R.id.lblUsername);
                    holder.imageButton = (Button) v.findViewById(R.id.btnImage);
                    holder.imageView = (ImageView) v.findViewById(R.id.imgImage);
                    holder.clearImageButton = (Button) v.findViewById(R.id.btnImgClear);
                    holder.dataSpinner = (Spinner) v.findViewById(R.id.spnData);
                    holder.delete = (Button) v.findViewById(R.id.btnDelete);
                    holder.isOpen = false;
                    // The position comes from the button's tag, which every bind sets further
                    // down, so the button deletes the row's current record.
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            int i = (Integer) view.getTag();

                            IssueRepository.HistoryNote histRecord = records.get(i);
                            deleteHistRecord(histRecord.rowId);
                        }
                    });

                    v.setTag(R.layout.rmservice_cell_histnote, holder);
                }

                // A position out of range throws here, and the catch below turns that into a
                // toast.
                final IssueRepository.HistoryNote record = records.get(position);

                holder.categoryButton.setId(position);
                holder.notesField.setText(record.regarding);
                holder.userLabel.setText(record.userName);
                holder.dateButton.setText(record.noteDate);

                // The watcher is added after setText, so filling the field doesn't save the note.
                holder.notesField.addTextChangedListener(new HistRegardingWatcher(record));

                holder.categoryButton.setText(record.categoryName);
                holder.categoryButton.setOnClickListener(new HistCategoryClickListener(record));

                // fileName "" or "-1" means no image, so Add Photo is offered. Any other fileName
                // without bytes means an image exists but isn't loaded, so Load Image is offered.
                // With bytes, the image is shown.
                if (record.fileName.equals("") || record.fileName.equals("-1")) {
                    holder.imageButton.setText("Add Photo");
                    holder.imageButton.setOnClickListener(new HistAddPhotoListener(record));
                    holder.imageButton.setVisibility(View.VISIBLE);

                    holder.imageView.setVisibility(View.GONE);
                    holder.clearImageButton.setVisibility(View.GONE);
                } else {
                    if (record.fileData == null) {
                        holder.imageButton.setText("Load Image");
                        holder.imageButton.setVisibility(View.VISIBLE);
                        holder.imageButton.setOnClickListener(new HistLoadImageListener(record));

                        holder.imageView.setVisibility(View.GONE);
                        holder.clearImageButton.setVisibility(View.GONE);
                    } else {
                        holder.imageButton.setVisibility(View.GONE);

                        Bitmap bm = BitmapFactory.decodeByteArray(record.fileData, 0, record.fileData.length);
                        holder.imageView.setImageBitmap(bm);

                        System.gc();

                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.clearImageButton.setVisibility(View.VISIBLE);
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                showImage(holder);
                            }
                        });
                    }
                }

                holder.dateButton.setOnClickListener(new HistDateClickListener(record));
                holder.clearImageButton.setOnClickListener(new HistClearImageListener(record));

                holder.position = position;

                v.setTag(position);
                v.setOnTouchListener(histTouchListener);

                holder.delete.setTag(position);

                // isOpen is false for a new holder, so the delete button starts hidden until a
                // swipe shows it.
                if (holder.isOpen) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                }

                return v;
            } catch (Exception e) {
                ToastUtils.showToast(rmservice_detail.this, e.toString());
                return v;
            }
        }
    }

    public class HistLoadImageListener implements View.OnClickListener {
        private IssueRepository.HistoryNote record;

        public HistLoadImageListener(IssueRepository.HistoryNote record) {
            this.record = record;
        }

        /**
         * Marks the note as the download target; the GetHistImageData reply copies
         * serviceHelper.fileData into it and saves it.
         */
        public void onClick(View v) {
            selectedHistory = record;

            startLoading("");
            serviceHelper.downloadHistImage(record.fileName);
        }
    }

    public class HistCategoryClickListener implements View.OnClickListener {
        private IssueRepository.HistoryNote record;

        public HistCategoryClickListener(IssueRepository.HistoryNote record) {
            this.record = record;
        }

        public void onClick(View v) {
            // The category lookup needs a network. selectedHistory is set before the request
            // because the picker result under code 900 writes to it.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
                selectedValue = ((Button) v).getText().toString();
                selectedHistory = record;

                startLoading("");
                serviceHelper.requestHistCategories("1");
            } else {
                loading = false;
                refreshLoadingState();

                ToastUtils.showToast(rmservice_detail.this, "Cannot get history categories information while offline.");
            }
        }
    }

    public class HistClearImageListener implements View.OnClickListener {
        private IssueRepository.HistoryNote record;

        public HistClearImageListener(IssueRepository.HistoryNote record) {
            this.record = record;
        }

        public void onClick(View v) {
            // Back to the no-image state: null bytes, fileName "" and fileUpdated "0".
            record.fileData = null;
            record.fileName = "";
            record.fileUpdated = "0";
            IssueRepository.saveHistoryNote(record);
            goDetailHist(null);
        }
    }

    public class HistDateClickListener implements View.OnClickListener {
        private IssueRepository.HistoryNote record;

        public HistDateClickListener(IssueRepository.HistoryNote record) {
            this.record = record;
        }

        public void onClick(View v) {
            // Date and time picker without a clear button, seeded with the note's date; the result
            // text is stored as given and the list redrawn.
            final DateTimePickerDialog dateDialog = new DateTimePickerDialog(rmservice_detail.this);
            dateDialog.hideClear = true;
            dateDialog.hideTime = false;
            dateDialog.value = record.noteDate;

            dateDialog.setListener(new DateTimePickerDialog.OnResultListener() {
                @Override
                public void onResult(String result) {
                    record.noteDate = result;
                    IssueRepository.saveHistoryNote(record);
                    goDetailHist(null);
                }
            });
            dateDialog.show();
        }
    }

    public class HistAddPhotoListener implements View.OnClickListener {
        private IssueRepository.HistoryNote record;

        public HistAddPhotoListener(IssueRepository.HistoryNote record) {
            this.record = record;
        }

        public void onClick(View v) {
            // picMode 2 and selectedHistory tell onActivityResult to put the first image into this
            // note. All three buttons share photoSourceListener, which tells them apart by which
            // button was pressed.
            picMode = 2;
            selectedHistory = record;

            new AlertDialog.Builder(context)
                    .setMessage("Please select photo source")
                    .setPositiveButton("Take Picture", photoSourceListener)
                    .setNeutralButton("Gallery", photoSourceListener)
                    .setNegativeButton("Cancel", photoSourceListener)
                    .show();
        }
    }

    public class HistRegardingWatcher implements TextWatcher {
        private IssueRepository.HistoryNote record;

        private HistRegardingWatcher(IssueRepository.HistoryNote record) {
            this.record = record;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Only a real change is saved; it saves the note and also marks the issue dirty.
         */
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(record.regarding)) {
                record.regarding = s.toString();
                IssueRepository.saveHistoryNote(record);

                markIssueDirty();
            }
        }
    }

    // endregion

    // region Link

    class LinkRowHolder {
        /**
         * Views of one link row, stored on the row under the link layout ID.
         */
        TextView nameLabel;
        TextView phoneLabel;
        TextView typeLabel;
        TextView addressLabel;
        View colorView;
        Button deleteButton;
        int position;

        boolean isOpen;
    }

    public class LinkAdapter extends BaseAdapter {
        private List<IssueLink> links;

        public LinkAdapter(List<IssueLink> items) {
            links = items;
        }

        public int getCount() {
            return links.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on every call; the reuse path replaces it with the one stored
            // on the view.
            LinkRowHolder holder = new LinkRowHolder();
            View v = convertView;

            try {
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.rmservice_cell_link, null);

                    holder.colorView = v.findViewById(R.id.viewColor);
                    holder.nameLabel = (TextView) v.findViewById(R.id.lblLinkName);
                    holder.phoneLabel = (TextView) v.findViewById(R.id.lblLinkPhoneNumber);
                    holder.addressLabel = (TextView) v.findViewById(R.id.lblLinkAddress);
                    holder.typeLabel = (TextView) v.findViewById(R.id.lblLinkType);
                    holder.deleteButton = (Button) v.findViewById(R.id.btnDelete);
                    holder.isOpen = false;
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The link is flagged with ChangeType.Delete under "ISSUELINKS"
                            // instead of being removed, and the list is redrawn.
                            int index = (Integer) view.getTag();
                            IssueLink link = links.get(index);

                            dataStore.updateSaveStatus(link.rowId, ChangeType.Delete, "ISSUELINKS");

                            goDetailLinks(null);
                        }
                    });

                    v.setTag(R.layout.rmservice_cell_link, holder);
                } else {
                    holder = (LinkRowHolder) v.getTag(R.layout.rmservice_cell_link);
                }

                IssueLink record = links.get(position);
                holder.nameLabel.setId(position);

                String s = record.linkType;

                // Type IDs 3, 1 and 2 each get their own colour for the bar and the type label.
                // Type 1 shows the phone number when there is one, type 2 puts propShortName
                // before the account name when set, and type 3 shows only the name. Other type IDs
                // set neither name nor colour.
                if (record.linkTypeId == 3) {
                    holder.colorView.setBackgroundColor(0xFF84002C);
                    holder.typeLabel.setTextColor(0xFF84002C);
                    holder.nameLabel.setText(record.accountName);
                    holder.phoneLabel.setText("");
                } else if (record.linkTypeId == 1) {
                    holder.colorView.setBackgroundColor(0xFF03176C);
                    holder.typeLabel.setTextColor(0xFF03176C);

                    if (record.phoneNumber != null && record.phoneNumber.length() > 0) {
                        holder.nameLabel.setText(record.accountName);
                        holder.phoneLabel.setText(record.phoneNumber);
                    } else {
                        holder.nameLabel.setText(record.accountName);
                        holder.phoneLabel.setText("");
                    }
                } else if (record.linkTypeId == 2) {
                    holder.colorView.setBackgroundColor(0xFF10832C);
                    holder.typeLabel.setTextColor(0xFF10832C);

                    holder.phoneLabel.setText("");

                    if (record.propShortName != null && !record.propShortName.equalsIgnoreCase("")) {
                        holder.nameLabel.setText(record.propShortName + " - " + record.accountName);
                    } else {
                        holder.nameLabel.setText(record.accountName);
                    }
                }

                // An address of exactly ", ," is shown blank; the record's field is changed in
                // memory only and not saved.
                if (record.linkAddress != null && record.linkAddress.equalsIgnoreCase(", ,")) {
                    record.linkAddress = "";
                }

                if (record.linkAddress != null) {
                    holder.addressLabel.setText(record.linkAddress);
                } else {
                    holder.addressLabel.setText("");
                }

                if (record.linkType != null) {
                    holder.typeLabel.setText(record.linkType);
                } else {
                    holder.typeLabel.setText("");
                }

                holder.position = position;
            } catch (Exception e) {
                ToastUtils.showToast(rmservice_detail.this, e.toString());
            }

            // These run outside the try, so the position tag and touch listener are set even when
            // binding failed part way.
            v.setTag(position);
            v.setOnTouchListener(linkTouchListener);

            holder.deleteButton.setTag(position);

            // isOpen is false for a new holder, so the delete button starts hidden until a swipe
            // reveals it.
            if (holder.isOpen) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }

            return v;
        }
    }

    // endregion

    // region User Defined Fields

    class UdfRowHolder {
        TextView label;
        Button optionButton;
        Spinner spinner;
        EditText textField;
        EditText numberField;
        ImageView imageView;
        CheckBox checkBox;
        Button clearButton;
        int position;
    }

    public class UdfAdapter extends BaseAdapter {
        private List<IssueRepository.IssueUdf> fields;
        /**
         * This context is used for HideItemArrayAdapter, while the plain list type uses the
         * application context.
         */
        Context context;

        public UdfAdapter(Context context, List<IssueRepository.IssueUdf> items) {
            fields = items;
            this.context = context;
        }

        public int getCount() {
            return fields.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one UDF by type: 0 text, 1 list, 2 list with a blank first entry, 3 date, 4
         * number, 5 and 7 image. Unlike the other adapters the holder is the plain tag, and no
         * touch listener is attached.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final UdfRowHolder holder;
            View v = convertView;

            try {
                if (v == null) {
                    holder = new UdfRowHolder();

                    v = getLayoutInflater().inflate(R.layout.rmservice_cell_udf, null);
                    holder.label = (TextView) v.findViewById(R.id.lblUDF);
                    holder.optionButton = (Button) v.findViewById(R.id.btnUDF);
                    holder.spinner = (Spinner) v.findViewById(R.id.spnUDF);
                    holder.textField = (EditText) v.findViewById(R.id.txtUDF);
                    holder.numberField = (EditText) v.findViewById(R.id.txtNumUDF);
                    holder.imageView = (ImageView) v.findViewById(R.id.imgUDF);
                    holder.checkBox = (CheckBox) v.findViewById(R.id.chkUDF);
                    holder.clearButton = (Button) v.findViewById(R.id.btnCloseImg);

                    v.setTag(holder);
                } else {
                    holder = (UdfRowHolder) v.getTag();
                }

                final IssueRepository.IssueUdf field = fields.get(position);

                int type = field.type;
                holder.label.setId(position);
                // Required fields get a "* " prefix in front of the name.
                holder.label.setText((field.isRequired == 1 ? "* " : "") + field.name);

                // Every control starts hidden; the branch for the type turns on one, and all are
                // applied together after the branches, so any other type leaves every control
                // hidden.
                int optionVisible = View.GONE;
                int spinnerVisible = View.GONE;
                int textVisible = View.GONE;
                int numVisible = View.GONE;

                int imageVisible = View.GONE;

                if (type == 0) {// text
                    // The watcher is added after setText, so filling the field saves nothing.
                    holder.textField.setText(field.value);

                    holder.textField.addTextChangedListener(new UdfTextWatcher(field));
                    textVisible = View.VISIBLE;

                } else if (type == 1) {// combo
                    // Options are split on "|", so "Red|Blue" gives two entries. A stored value is
                    // selected by its position among them.
                    String[] options = field.comboList.split("\\|");

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, options);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    holder.spinner.setAdapter(adapter);

                    if (field.value != null && !field.value.equals("")) {
                        int index = adapter.getPosition(field.value);
                        holder.spinner.setSelection(index);
                    }

                    // The listener is attached in a runnable posted to the spinner, after the
                    // setSelection above, rather than straight away. Each selection then stores
                    // the chosen text, saves the UDF and marks the issue dirty.
                    holder.spinner.post(new Runnable() {
                        public void run() {
                            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    String item = (String) adapter.getItem(position);
                                    field.value = item;

                                    IssueRepository.saveIssueUdf(field);

                                    markIssueDirty();
                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    });
                    spinnerVisible = View.VISIBLE;
                } else if (type == 2) { // combo with a blank first option
                    // A leading "|" puts an empty string at index 0, so "A|B" becomes "", "A",
                    // "B". That index 0 is passed to HideItemArrayAdapter. The field's comboList
                    // itself is left as it is.
                    String[] options = ("|" + field.comboList).split("\\|");

                    final HideItemArrayAdapter adapter = new HideItemArrayAdapter(this.context, android.R.layout.simple_spinner_item, options, 0);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    holder.spinner.setAdapter(adapter);

                    if (field.value != null && !field.value.equals("")) {
                        int index = adapter.getPosition(field.value);
                        holder.spinner.setSelection(index);
                    }

                    holder.spinner.setPrompt("Select Value:");

                    holder.spinner.post(new Runnable() {
                        public void run() {
                            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    String item = (String) adapter.getItem(position);
                                    field.value = item;

                                    IssueRepository.saveIssueUdf(field);

                                    markIssueDirty();
                                }

                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    });
                    spinnerVisible = View.VISIBLE;
                } else if (type == 3) { // date
                    // The stored date is shown in the format detectDateFormat finds for it;
                    // tapping opens the picker in UdfFieldClickListener.
                    holder.optionButton.setText(DateFormatter.formatDateString(field.value, DateFormatter.detectDateFormat(field.value)));
                    holder.optionButton.setOnClickListener(new UdfFieldClickListener(field));

                    optionVisible = View.VISIBLE;
                } else if (type == 4) { // number
                    // The field's decimals set the filter: with 0 the existing text must be digits
                    // only, otherwise up to that many decimal places, always with 9 as the length.
                    int decimals = field.decimals;
                    holder.numberField.setFilters(new InputFilter[]{new rmservice_detail.DecimalInputFilter(9, decimals)});
                    holder.numberField.setText(field.value);

                    holder.numberField.addTextChangedListener(new UdfTextWatcher(field));
                    numVisible = View.VISIBLE;
                } else if (type == 5 || type == 7) { // image
                    // Clearing resets the bytes and sets value to "", which the checks below read
                    // as no image, then redraws the UDF view.
                    holder.clearButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            field.fileData = null;
                            field.value = "";

                            IssueRepository.saveIssueUdf(field);

                            goDetailUDF(null);
                        }
                    });

                    // value "" or "-1" means no image and offers Add Photo. Any other value
                    // without bytes means an image is known but not loaded and offers Load Image,
                    // which downloads by that value. With bytes the image is decoded, and tapping
                    // it opens the viewer.
                    if (field.value.equals("") || field.value.equals("-1")) {// no image set
                        holder.optionButton.setText("Add Photo");
                        holder.optionButton.setOnClickListener(new UdfFieldClickListener(field));
                        optionVisible = View.VISIBLE;
                        holder.optionButton.setVisibility(View.VISIBLE);
                    } else {// image set expecting file load
                        if (field.fileData == null) {
                            holder.optionButton.setText("Load Image");
                            holder.optionButton.setOnClickListener(new UdfFieldClickListener(field));
                            optionVisible = View.VISIBLE;
                        } else {
                            Bitmap bm = BitmapFactory.decodeByteArray(field.fileData, 0, field.fileData.length);
                            holder.imageView.setImageBitmap(bm);

                            holder.imageView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    showUdfImage(holder);
                                }
                            });

                            System.gc();

                            imageVisible = View.VISIBLE;
                        }
                    }
                }

                holder.optionButton.setVisibility(optionVisible);
                holder.spinner.setVisibility(spinnerVisible);
                holder.textField.setVisibility(textVisible);
                holder.numberField.setVisibility(numVisible);
                // The checkbox is hidden for every type.
                holder.checkBox.setVisibility(View.GONE);

                holder.imageView.setVisibility(imageVisible);
                // The clear button is shown only together with a loaded image.
                holder.clearButton.setVisibility(imageVisible);

                holder.position = position;

                return v;
            } catch (Exception e) {
                // On failure the message is toasted and the row returned as far as it got.
                ToastUtils.showToast(rmservice_detail.this, e.toString());
                return v;
            }
        }
    }

    public class UdfFieldClickListener implements View.OnClickListener {
        private IssueRepository.IssueUdf field;

        public UdfFieldClickListener(IssueRepository.IssueUdf field) {
            this.field = field;
        }

        public void onClick(View v) {
            // Set first because the date result, the photo flow and the download reply all write
            // to selectedUdf; for other types the click does nothing more.
            selectedUdf = field;

            if (field.type == 3) {// date
                // Date only, with no clear button; the result text is stored as given, saved,
                // marks the issue dirty and redraws the view.
                final DateTimePickerDialog dateDialog = new DateTimePickerDialog(rmservice_detail.this);
                dateDialog.hideClear = true;
                dateDialog.hideTime = true;
                dateDialog.value = field.value;

                dateDialog.setListener(new DateTimePickerDialog.OnResultListener() {
                    @Override
                    public void onResult(String result) {
                        field.value = result;
                        IssueRepository.saveIssueUdf(field);

                        markIssueDirty();
                        goDetailUDF(null);
                    }
                });
                dateDialog.show();
            } else if ((field.type == 5 || field.type == 7)) {
                // With no image yet, picMode 1 is set and the source dialog opens; otherwise the
                // image is downloaded with value as its key, and the GetUDFImageData reply saves
                // the bytes.
                if (field.value.equals("") || field.value.equals("-1")) {// no image set
                    picMode = 1;

                    new AlertDialog.Builder(context)
                            .setMessage("Please select photo source")
                            .setPositiveButton("Take Picture", photoSourceListener)
                            .setNeutralButton("Gallery", photoSourceListener)
                            .setNegativeButton("Cancel", photoSourceListener)
                            .show();
                } else {
                    startLoading("Loading image...");
                    serviceHelper.downloadUdfImage(field.value);
                }
            }
        }
    }

    public class UdfTextWatcher implements TextWatcher {
        private IssueRepository.IssueUdf field;

        private UdfTextWatcher(IssueRepository.IssueUdf field) {
            this.field = field;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Shared by text and number fields; it saves and marks the issue dirty only on a real
         * change.
         */
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(field.value)) {
                field.value = s.toString();
                IssueRepository.saveIssueUdf(field);

                markIssueDirty();
            }
        }
    }

    // endregion

    // region PL

    class PlRowHolder {
        /**
         * Views of one PL row, stored on the row under the PL layout ID.
         */
        Button propButton;
        Button unitButton;
        Button vendorButton;
        Button itemButton;
        EditText notesField;
        EditText qtyField;
        EditText costField;
        EditText priceField;
        TextView totalLabel;
        TextView propLabel;
        TextView unitLabel;
        CheckBox purchaseOrderBox;
        CheckBox invoiceTenantBox;
        CheckBox vendorBillBox;
        CheckBox ownerBillBox;
        Button closeImageButton;

        int position;
        boolean isOpen;
    }

    public class PlAdapter extends BaseAdapter {
        private List<InvoiceLine> items;

        public PlAdapter(List<InvoiceLine> items) {
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Binds one PL line. Field map: property button code, unit button label, vendor button
            // reference, item button description, notes title, quantity field discount, cost field
            // price, price field total.
            PlRowHolder holder = new PlRowHolder();
            View v = convertView;

            try {
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.rmservice_cell_pl, null);
                    holder.propButton = (Button) v.findViewById(R.id.btnProp);
                    holder.unitButton = (Button) v.findViewById(R.id.btnUnit);
                    holder.vendorButton = (Button) v.findViewById(R.id.btnVendor);
                    holder.itemButton = (Button) v.findViewById(R.id.btnItem);
                    holder.notesField = (EditText) v.findViewById(R.id.txtNotes);
                    holder.qtyField = (EditText) v.findViewById(R.id.txtQty);
                    holder.costField = (EditText) v.findViewById(R.id.txtCost);
                    holder.priceField = (EditText) v.findViewById(R.id.txtPrice);
                    holder.propLabel = (TextView) v.findViewById(R.id.lblProp);
                    holder.unitLabel = (TextView) v.findViewById(R.id.lblUnit);
                    holder.purchaseOrderBox = (CheckBox) v.findViewById(R.id.purchaseOrder);
                    holder.invoiceTenantBox = (CheckBox) v.findViewById(R.id.invoiceTenant);
                    holder.vendorBillBox = (CheckBox) v.findViewById(R.id.vendorBill);
                    holder.ownerBillBox = (CheckBox) v.findViewById(R.id.ownerBill);
                    holder.totalLabel = (TextView) v.findViewById(R.id.lblTotalAmt);
                    holder.closeImageButton = (Button) v.findViewById(R.id.btnCloseImg);

                    // Remove button: a line with sequence 0, as goAddRecord creates, is deleted
                    // outright; any other is flagged ChangeType.Delete under "ISSUEPARTSLABOR".
                    // The issue is then marked dirty, the view redrawn and the totals recomputed.
                    holder.closeImageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            int i = (Integer) view.getTag();
                            InvoiceLine item = items.get(i);

                            if (item.sequence == 0) {
                                dataStore.deletePartsLabor(item.id);
                            } else {
                                dataStore.updateSaveStatus(item.id, ChangeType.Delete, "ISSUEPARTSLABOR");
                            }

                            markIssueDirty();
                            goDetailPL(null);

                            updateTotals();
                        }
                    });

                    v.setTag(R.layout.rmservice_cell_pl, holder);
                } else {
                    holder = (PlRowHolder) v.getTag(R.layout.rmservice_cell_pl);
                }

                // Property and unit captions come from the application object, cast to rmAppSuite.
                holder.propLabel.setText(((rmAppSuite) rmservice_detail.this.getApplicationContext()).getLabelTwo());
                holder.unitLabel.setText(((rmAppSuite) rmservice_detail.this.getApplicationContext()).getLabelThree());

                final InvoiceLine item = items.get(position);

                holder.propButton.setId(position);
                holder.propButton.setText(item.code);

                holder.unitButton.setText(item.label);
                holder.vendorButton.setText(item.reference);
                holder.itemButton.setText(item.description);

                // Each check box shows one flag (enabled, visible, required, archived) and is
                // disabled when its paired value (width, height, offsetX, offsetY) is above 0.
                holder.purchaseOrderBox.setChecked(item.enabled);
                holder.purchaseOrderBox.setEnabled(item.width > 0 ? false : true);
                holder.invoiceTenantBox.setChecked(item.visible);
                holder.invoiceTenantBox.setEnabled(item.height > 0 ? false : true);
                holder.vendorBillBox.setChecked(item.required);
                holder.vendorBillBox.setEnabled(item.offsetX > 0 ? false : true);
                holder.ownerBillBox.setChecked(item.archived);
                holder.ownerBillBox.setEnabled(item.offsetY > 0 ? false : true);
                holder.notesField.setText(item.title);

                // A line with sequence 0 shows an empty field instead of a zero. Otherwise
                // quantity uses up to 4 decimals without trailing zeros, so 1.5 gives "1.5" and
                // 2.0 gives "2", while cost and price use two decimals, so 10 gives "10.00". Both
                // follow the default locale's separators.
                if (item.sequence == 0 && item.discount == 0) {
                    holder.qtyField.setText("");
                } else {
                    NumberFormat format = NumberFormat.getInstance();
                    format.setMinimumFractionDigits(0);
                    format.setMaximumFractionDigits(4);
                    String output = format.format(item.discount);
                    holder.qtyField.setText(output);
                }

                if (item.sequence == 0 && item.price == 0) {
                    holder.costField.setText("");
                } else {
                    holder.costField.setText(String.format("%.2f", item.price));
                }

                if (item.sequence == 0 && item.total == 0) {
                    holder.priceField.setText("");
                } else {
                    holder.priceField.setText(String.format("%.2f", item.total));
                }

                // Filters are set after the text, so they judge only later edits: quantity to 4
                // decimals, cost and price to 2, all to 9 digits.
                holder.qtyField.setFilters(new InputFilter[]{new rmservice_detail.DecimalInputFilter(9, 4)});
                holder.costField.setFilters(new InputFilter[]{new rmservice_detail.DecimalInputFilter(9, 2)});
                holder.priceField.setFilters(new InputFilter[]{new rmservice_detail.DecimalInputFilter(9, 2)});

                // Row total is the price-field value times quantity, so 15.00 and 2 give 30.00,
                // formatted as currency in the default locale.
                double total = item.total * item.discount;

                NumberFormat formatter = NumberFormat.getCurrencyInstance();

                holder.totalLabel.setText(formatter.format(total));

                // Watchers are attached after the text is set, so binding doesn't save the line.
                holder.notesField.addTextChangedListener(new PlNotesWatcher(item));
                holder.qtyField.addTextChangedListener(new PlQtyWatcher(item, holder));
                holder.costField.addTextChangedListener(new PlCostWatcher(item));
                holder.priceField.addTextChangedListener(new PlPriceWatcher(item, holder));

                holder.propButton.setOnClickListener(new PlPropClickListener(item));
                holder.unitButton.setOnClickListener(new PlUnitClickListener(item));
                holder.vendorButton.setOnClickListener(new PlVendorClickListener(item));
                holder.itemButton.setOnClickListener(new PlItemClickListener(item));

                holder.purchaseOrderBox.setOnClickListener(new PlCheckListener(item));
                holder.invoiceTenantBox.setOnClickListener(new PlCheckListener(item));
                holder.vendorBillBox.setOnClickListener(new PlCheckListener(item));
                holder.ownerBillBox.setOnClickListener(new PlCheckListener(item));

                holder.position = position;

                // updateTotals re-reads every line from the repository, and runs once for each
                // bound row.
                updateTotals();
            } catch (Exception e) {
                ToastUtils.showToast(rmservice_detail.this, e.toString());
            }

            v.setTag(position);
            holder.closeImageButton.setTag(position);

            // The remove button is set visible in both branches, so it shows on every row.
            if (holder.isOpen) {
                holder.closeImageButton.setVisibility(View.VISIBLE);
            } else {
                holder.closeImageButton.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }

    public class PlItemClickListener implements View.OnClickListener {
        private InvoiceLine item;

        public PlItemClickListener(InvoiceLine item) {
            this.item = item;
        }

        public void onClick(View v) {
            // Picker entries keep insertion order, with a blank entry under key -10 first, then
            // each PlItem's ID and name. The result returns under request code 1300.
            LinkedHashMap<Integer, String> keyValue = new LinkedHashMap<>();
            keyValue.put(-10, "");

            selectedItem = item;

            List<IssueRepository.PlItem> items = IssueRepository.getPlItems();

            for (IssueRepository.PlItem i : items) {
                keyValue.put(i.itemId, i.name);
            }

            ComboSearchLauncher.launchWithAdapter(rmservice_detail.this, new KeyValueSpinnerAdapter(rmAppSuite.getAppContext(), keyValue), "P&L Items", 1300);
        }
    }

    private class PlCheckListener implements View.OnClickListener {
        private InvoiceLine item;

        public PlCheckListener(InvoiceLine item) {
            this.item = item;
        }

        public void onClick(View v) {
            // The box's view ID picks which flag takes the new state; the issue is flagged and
            // saved the same way markIssueDirty does, then the line is saved.
            boolean checked = ((CheckBox) v).isChecked();

            selectedItem = item;

            switch (v.getId()) {
                case R.id.invoiceTenant:
                    selectedItem.visible = checked;
                    break;
                case R.id.ownerBill:
                    selectedItem.archived = checked;
                    break;
                case R.id.purchaseOrder:
                    selectedItem.enabled = checked;
                    break;
                case R.id.vendorBill:
                    selectedItem.required = checked;
                    break;
                default:
                    break;
            }

            currentIssue.contactType = 1;
            IssueRepository.saveIssue(currentIssue);
            dataStore.savePartsLabor(selectedItem);
        }
    }

    public class PlPropClickListener implements View.OnClickListener {
        private InvoiceLine item;

        public PlPropClickListener(InvoiceLine item) {
            this.item = item;
        }

        public void onClick(View v) {
            // Requests the property list; the GetProperties reply opens the picker under code
            // 1000.
            selectedValue = ((Button) v).getText().toString();
            selectedItem = item;

            startLoading("");
            serviceHelper.requestProperties();
        }
    }

    public class PlUnitClickListener implements View.OnClickListener {
        private InvoiceLine item;

        public PlUnitClickListener(InvoiceLine item) {
            this.item = item;
        }

        public void onClick(View v) {
            // A line whose type is below 1 has no property yet, and units are requested for that
            // property, so the tap is refused with a toast.
            if (item.type < 1) {
                ToastUtils.showToast(rmservice_detail.this, "You must first select a property before selecting a unit.");
                return;
            }

            selectedValue = ((Button) v).getText().toString();
            selectedItem = item;

            startLoading("");
            serviceHelper.requestUnits(item.type);
        }
    }

    public class PlVendorClickListener implements View.OnClickListener {
        private InvoiceLine item;

        public PlVendorClickListener(InvoiceLine item) {
            this.item = item;
        }

        public void onClick(View v) {
            // The GetVendorsPL reply opens the picker under code 1200.
            selectedValue = ((Button) v).getText().toString();
            selectedItem = item;

            startLoading("");
            serviceHelper.requestPLVendors("0");
        }
    }

    public class PlPriceWatcher implements TextWatcher {
        private PlRowHolder row;

        private InvoiceLine item;

        private PlPriceWatcher(InvoiceLine item, PlRowHolder row) {
            this.item = item;
            this.row = row;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(Double.toString(item.total))) {
                item.total = DateFormatter.toDouble(s.toString());
                dataStore.savePartsLabor(item);
                markIssueDirty();

                double total = item.total * item.discount;
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                row.totalLabel.setText(formatter.format(total));

                updateTotals();
            }
        }
    }

    public class PlCostWatcher implements TextWatcher {
        private InvoiceLine item;

        private PlCostWatcher(InvoiceLine item) {
            this.item = item;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Cost changes only the cost total; the row's total label uses the price field, so it is
         * not touched here.
         */
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(Double.toString(item.price))) {
                item.price = DateFormatter.toDouble(s.toString());
                dataStore.savePartsLabor(item);
                markIssueDirty();
                updateTotals();
            }
        }
    }

    public class PlQtyWatcher implements TextWatcher {
        private PlRowHolder row;
        private InvoiceLine item;

        private PlQtyWatcher(InvoiceLine item, PlRowHolder row) {
            this.item = item;
            this.row = row;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * The quantity field is stored in discount, the multiplier used by every total; a quantity
         * of 3 and a price of 5 give a row total of 15.
         */
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(Double.toString(item.discount))) {
                double qty = DateFormatter.toDouble(s.toString());
                item.discount = qty;
                dataStore.savePartsLabor(item);
                markIssueDirty();

                double total = item.total * item.discount;
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                row.totalLabel.setText(formatter.format(total));

                updateTotals();
            }
        }
    }

    public class PlNotesWatcher implements TextWatcher {
        private InvoiceLine item;

        private PlNotesWatcher(InvoiceLine item) {
            this.item = item;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(item.title)) {
                item.title = s.toString();
                dataStore.savePartsLabor(item);
                markIssueDirty();
            }
        }
    }

    // endregion

    private void showAlert(String message) {
        // The alert holds only the centred text and has no buttons; it closes with the back key,
        // since an AlertDialog is cancelable by default.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textview = new TextView(this);
        textview.setText(message);
        textview.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(textview);
        builder.show();
    }

    public class DecimalInputFilter implements InputFilter {
        Pattern pattern;

        /**
         * Builds the pattern that a field's existing text must match. For length 9 and 4 decimals
         * it is [0-9]{0,8}+((\.[0-9]{0,3})?)||(\.)?, meaning up to 8 digits with an optional point
         * and up to 3 decimals, or empty, or a lone point. With 0 decimals it is up to 8 digits.
         */
        public DecimalInputFilter(int length, int decimals) {
            if (decimals == 0) {
                pattern = Pattern.compile("[0-9]{0," + (length - 1) + "}?");
            } else {
                pattern = Pattern.compile("[0-9]{0,"+(length-1)+"}+((\\.[0-9]{0,"+(decimals-1)+"})?)||(\\.)?");
            }
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The pattern is tested on dest, the text before the change, not on the incoming
            // characters. A change is allowed while the old text still fits, so the limits are
            // reached one step late: for (9, 4), typing at the end, "12.345" fits and can become
            // "12.3456", which no longer fits, so the next insertion is blocked. That gives 9
            // digits and 4 decimals.
            Matcher matcher=pattern.matcher(dest);
            // Returning "" drops inserted text and null keeps it. A deletion's replacement is
            // already empty, so returning "" still lets it through and a full value can always be
            // shortened.
            if(!matcher.matches())
                return "";
            return null;
        }
    }

    /**
     * Handles the photo-source dialog. Gallery needs read-storage permission and the camera needs
     * camera and write-storage permission. When the helper answers ASK_FOR_PERMISSION, the
     * prompt's answer goes to onRequestPermissionsResult, which opens the picker; any state other
     * than granted does nothing here, and Cancel does nothing.
     */
    DialogInterface.OnClickListener photoSourceListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            PermissionState statusReady;
            switch (whichButton) {
                case DialogInterface.BUTTON_NEUTRAL:
                    statusReady = PermissionHelper.requestPermissions(rmservice_detail.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionRequestCode.REQUEST_READ_EXTERNAL);

                    if (statusReady != PermissionState.ASK_FOR_PERMISSION) {
                        if (statusReady == PermissionState.PERMISSION_GRANTED) {
                            openGallery();
                        }
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    statusReady = PermissionHelper.requestPermissions(rmservice_detail.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionRequestCode.REQUEST_CAMERA);

                    if (statusReady != PermissionState.ASK_FOR_PERMISSION) {
                        if (statusReady == PermissionState.PERMISSION_GRANTED) {
                            openCamera();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the holder from the layout-ID tag and the position from the plain tag set in getView.
     * ACTION_DOWN records X, ACTION_MOVE updates swipeOffset and resizes the delete button,
     * ACTION_UP settles it and resets the shared state. Returning true consumes every touch on the
     * row.
     */
    class LinkTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            try {
                LinkRowHolder holder = (LinkRowHolder) view.getTag(R.layout.rmservice_cell_link);

                int action = event.getAction();
                int index = (int) (Integer) view.getTag();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = (int) event.getX();

                        Log.d("action", "ACTION_DOWN - ");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("action", "ACTION_UP - " + (touchStartX - touchEndX));

                        setLinkDeleteVisible(holder, index);

                        touchStartX = 0;
                        touchEndX = 0;
                        swipeOffset = 0;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A press at X 400 and a move to 280 give an offset of 120.
                        touchEndX = (int) event.getX();
                        swipeOffset = touchStartX - touchEndX;
                        updateLinkSwipe(holder, index);

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ToastUtils.showToast(rmservice_detail.this, "TOUCH " + e.toString());
            }

            return true;

        }
    }

    /**
     * Final state on release: an offset below 100 hides the button at width 0, and 100 or more
     * shows it at width 150. Called from the touch listener, which already runs on the UI thread,
     * so runOnUiThread runs the code at once.
     */
    private void setLinkDeleteVisible(final LinkRowHolder holder, int index) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (swipeOffset < 100) {
                    holder.deleteButton.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    holder.deleteButton.setLayoutParams(params);
                } else if (swipeOffset >= 100) {
                    holder.deleteButton.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT);
                    holder.deleteButton.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * While moving: over 100 shows the button at width 150; from 1 to 99 the width follows the
     * offset, so 60 gives 60; below -50, a swipe right of more than 50, hides it. Exactly 100, or
     * -50 to 0, changes nothing.
     */
    private void updateLinkSwipe(final LinkRowHolder holder, int index) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (swipeOffset > 100) {
                        holder.deleteButton.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT);
                        holder.deleteButton.setLayoutParams(params);
                    }

                    if (swipeOffset < 100 && swipeOffset > 0) {
                        holder.deleteButton.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swipeOffset * 1, LinearLayout.LayoutParams.MATCH_PARENT);
                        holder.deleteButton.setLayoutParams(params);
                    }

                    if (swipeOffset < -50) {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(rmservice_detail.this, "CALC " + e.toString());
                }
            }
        });
    }

    /**
     * Same as setLinkDeleteVisible, for a history row's delete button.
     */
    private void setHistDeleteVisible(final HistRowHolder holder, int index) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (swipeOffset < 100) {
                    holder.delete.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    holder.delete.setLayoutParams(params);
                } else {
                    holder.delete.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT);
                    holder.delete.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Same thresholds as updateLinkSwipe, for a history row.
     */
    private void updateHistSwipe(final HistRowHolder holder, int index) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (swipeOffset > 100) {
                        holder.delete.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT);
                        holder.delete.setLayoutParams(params);
                    }

                    if (swipeOffset < 100 && swipeOffset > 0) {
                        holder.delete.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swipeOffset * 1, LinearLayout.LayoutParams.MATCH_PARENT);
                        holder.delete.setLayoutParams(params);
                    }

                    if (swipeOffset < -50) {
                        holder.delete.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(rmservice_detail.this, "CALC " + e.toString());
                }
            }
        });
    }

    /**
     * Same gesture handling as LinkTouchListener, for history rows whose holder sits under the
     * history layout ID.
     */
    class HistoryTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            try {
                HistRowHolder holder = (HistRowHolder) view.getTag(R.layout.rmservice_cell_histnote);

                int action = event.getAction();
                int index = (int) (Integer) view.getTag();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = (int) event.getX();

                        Log.d("action", "ACTION_DOWN - ");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("action", "ACTION_UP - " + (touchStartX - touchEndX));

                        setHistDeleteVisible(holder, index);

                        touchStartX = 0;
                        touchEndX = 0;
                        swipeOffset = 0;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchEndX = (int) event.getX();
                        swipeOffset = touchStartX - touchEndX;
                        updateHistSwipe(holder, index);

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ToastUtils.showToast(rmservice_detail.this, "TOUCH " + e.toString());
            }

            return true;

        }
    }

    /**
     * Sums every line of the issue from the repository: the price total is the sum of total times
     * discount and the cost total the sum of price times discount. Lines (price 15, cost 10,
     * quantity 2) and (price 5, cost 3, quantity 1) give 35.00 and 23.00, in the default locale's
     * currency format.
     */
    private void updateTotals() {
        List<InvoiceLine> items = dataStore.getPartsLabor(systemId, false);

        double totalCost = 0;
        double totalPrice = 0;

        for (InvoiceLine item : items) {
            double amt = item.total * item.discount;

            totalPrice = totalPrice + amt;

            double itemCost = (double) item.price;
            double totalCombo = itemCost * item.discount;
            totalCost = totalCost + totalCombo;
        }

        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        TextView txtPLCost = (TextView) findViewById(R.id.txtCostTotal);
        txtPLCost.setText(formatter.format(totalCost));

        TextView txtPLTotal = (TextView) findViewById(R.id.txtTotal);
        txtPLTotal.setText(formatter.format(totalPrice));
    }

    /**
     * Checks run in order and the first failure shows an alert and stops: the name must have text;
     * description and resolution must be non-null but may be empty; every required UDF needs a
     * value; every PL line needs quantity of at least 1, which the item picker sets.
     */
    public void goSave(View view) {
        if (currentIssue.displayName == null || currentIssue.displayName.equalsIgnoreCase("")) {
            showAlert("Name value is not set");
        } else if (currentIssue.street == null) {
            showAlert("Description value is not set");
        } else if (currentIssue.email == null) {
            showAlert("Resolution value is not set");
        } else {
            List<IssueRepository.IssueUdf> udfs = dataStore.getIssueUdfs(systemId);
            for (IssueRepository.IssueUdf udf : udfs) {
                if (udf.isRequired == 1) {
                    if (udf.value == null || udf.value.equalsIgnoreCase("")) {
                        showAlert("Required UDF " + udf.name + " is missing a value. Please set a value before saving.");
                        return;
                    }
                }
            }

            for (InvoiceLine line : dataStore.getPartsLabor(systemId, false)) {
                if (line.quantity < 1) {
                    showAlert("Parts and Labor information must have an item for each record.");
                    return;
                }
            }

            // The issue is queued first; the job below is scheduled only when UploadRepository
            // reports no upload in progress.
            queueIssueUpload();

            if (!UploadRepository.hasInProgressUploads()) {
                ComponentName serviceName = new ComponentName(this, UploadItemsInBackgroundService.class);
                // Job ID 0 with any network type. Scheduling a job whose ID is already scheduled
                // replaces the pending one, so repeated saves keep a single job.
                JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            }

            // Offline the issue is still queued; the toast only tells the user it will go up
            // later.
            if (!NetworkUtils.isNetworkAvailable(this, false)) {
                ToastUtils.showToastWithDuration(this, "No internet detected. Service Issue will be uploaded when device gets back on line.", Toast.LENGTH_LONG);
            }

            // 1 tells the calling list to reload, through the result returnToList sets.
            reloadFlag = 1;

            returnToList();
        }
    }

    private void queueIssueUpload() {
        // One upload entry per issue: an entry not yet Done is reset to New with name cleared; a
        // missing or Done entry is replaced by a new one with total set to propertyId, schedule
        // rmService, email "Issue #" plus the number, so number 42 gives "Issue #42", and phone
        // the issue name.
        ScheduleEntry task = UploadRepository.findUpload(currentIssue.propertyId, RmType.rmService);

        if (task == null || task.address == TaskStatus.Done) {
            task = new ScheduleEntry();
            task.total = currentIssue.propertyId;
            task.address = TaskStatus.New;
            task.schedule = RmType.rmService;
            task.email = "Issue #" + currentIssue.number;
            task.phone = currentIssue.displayName;
        } else {
            task.address = TaskStatus.New;
            task.name = "";
        }

        UploadRepository.saveUpload(task);
    }

    public void fetchIssueStatus() {
        // Uses its own helper, not serviceHelper, with only a result listener; the GetIssueHours
        // reply writes message into the hours field.
        RmWebService service = new RmWebService(this, this);
        service.setResultListener(new ResultListener() {
            @Override
            public void onResult(int errorCode, String message) {
                onServiceResult(errorCode, message);
            }
        });
        service.requestIssueHours(Integer.valueOf(currentIssue.number));
    }

    public void onServiceFailure(final int errorCode, final String message) {
        // Moves the failure onto the UI thread before touching the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                showServiceError(errorCode, message);
            }
        });
    }

    /**
     * Closes the dialog and shows the message as a toast.
     */
    public void showServiceError(int errorCode, String message) {
        loading = false;
        refreshLoadingState();

        ToastUtils.showToast(this, message);
    }

    public void onServiceResult(final int errorCode, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                handleServiceReply(errorCode, message);
            }
        });
    }

    public void handleServiceReply(int errorCode, String message) {
        // Codes below 900 close the dialog, while codes of 900 or more leave it as it is. Code 0
        // carries an error message, shown in an alert, and stops here.
        if (errorCode < 900) {
            loading = false;
            refreshLoadingState();
        }

        if (errorCode == 0) {// error
            showAlert(message);
            return;
        }

        // Lookup replies open ComboSearchLauncher with the helper's lookupAdapter, a title and the
        // request code onActivityResult handles for that field; GetVendors, for example, opens the
        // vendor picker under 750.
        if (errorCode == IssueCode.GetVendors.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "Vendors", 750);
        } else if (errorCode == IssueCode.GetProjects.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "Projects", 800);
        } else if (errorCode == IssueCode.GetUsers.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "Users", 500);
        } else if (errorCode == IssueCode.GetPriorities.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "Priorities", 600);
        } else if (errorCode == IssueCode.GetCategories.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "Categories", 400);
        } else if (errorCode == IssueCode.GetStatuses.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "Statuses", 300);
        } else if (errorCode == IssueCode.GetHistCategories.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "History Categories", 900);
        } else if (errorCode == IssueCode.GetProperties.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "P&L Properties", 1000);
        } else if (errorCode == IssueCode.GetUnits.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "P&L Units", 1100);
        } else if (errorCode == IssueCode.GetVendorsPL.getValue()) {
            ComboSearchLauncher.launchWithAdapter(this, serviceHelper.lookupAdapter, "P&L Vendors", 1200);
        } else if (errorCode == IssueCode.GetHistImageData.getValue()) {
            // selectedHistory and selectedUdf were set by the listener that started the download.
            selectedHistory.fileData = serviceHelper.fileData;
            IssueRepository.saveHistoryNote(selectedHistory);
            goDetailHist(null);
        } else if (errorCode == IssueCode.GetUDFImageData.getValue()) {
            selectedUdf.fileData = serviceHelper.fileData;
            IssueRepository.saveIssueUdf(selectedUdf);
            goDetailUDF(null);
        } else if (errorCode == IssueCode.GetAutoLinkItems.getValue()) {
            goDetailLinks(null);
        } else if (errorCode == IssueCode.TechCheckIn.getValue()) {
            // Check-in: archived true counts as checked in and contactType 1 marks the change; the
            // button becomes a red Check Out and the hours field is locked.
            currentIssue.archived = true;
            currentIssue.contactType = 1;
            IssueRepository.updateIssueCheckedIn(currentIssue);

            Button checkInButton = (Button) findViewById(R.id.btnCheckIn);
            if (checkInButton != null) {
                checkInButton.setText("Check Out");
                checkInButton.setBackgroundResource(R.drawable.ui_button_red);
            }

            EditText hours = (EditText) findViewById(R.id.txtHours);
            if (hours != null) {
                hours.setEnabled(false);
            }
        } else if (errorCode == IssueCode.TechCheckOut.getValue()) {
            // Check-out: archived and contactType go back to false and 0, the button returns to a
            // gray Check In, hours become editable, and fetchIssueStatus asks the server for the
            // issue's hours.
            currentIssue.archived = false;
            currentIssue.contactType = 0;
            IssueRepository.updateIssueCheckedIn(currentIssue);

            Button checkInButton = (Button) findViewById(R.id.btnCheckIn);
            if (checkInButton != null) {
                checkInButton.setText("Check In");
                checkInButton.setBackgroundResource(R.drawable.ui_button_gray);
            }

            EditText hours = (EditText) findViewById(R.id.txtHours);
            if (hours != null) {
                hours.setEnabled(true);
            }

            fetchIssueStatus();
        } else if (errorCode == IssueCode.GetIssueHours.getValue()) {
            EditText hours = (EditText) findViewById(R.id.txtHours);
            if (hours != null) {
                // settingHours is true only around this setText, so the hours watcher saves the
                // value but leaves the check-in button enabled.
                settingHours = true;
                hours.setText(message);
                settingHours = false;
            }
        } else if (errorCode == IssueCode.GetIssue.getValue()) {
            // Ends the notification path from onCreate: the issue fetched by moduleId is found
            // locally, systemId takes its propertyId and the view is filled; if it isn't found the
            // activity closes.
            currentIssue = IssueRepository.getIssueByIssueId(moduleId);

            if (currentIssue == null) {
                finish();
            } else {
                this.systemId = currentIssue.propertyId;
                loadIssueView();
            }
        } else {
            // Any code not listed above is reported in a toast.
            ToastUtils.showToast(this, "Unknown return ID: " + errorCode);
        }
    }

    public void goOpened(View view) {
        // Opened date: a picker with time and no clear button. The result is parsed with
        // "MM/dd/yyyy hh:mm a", saved with contactType 1 as markIssueDirty does, and shown on the
        // button as the picker returned it.
        final DateTimePickerDialog dateDialog = new DateTimePickerDialog(this);
        dateDialog.hideClear = true;
        dateDialog.hideTime = false;
        dateDialog.value = DateFormatter.formatDateTime(currentIssue.startDate);

        dateDialog.setListener(new DateTimePickerDialog.OnResultListener() {
            @Override
            public void onResult(String result) {
                currentIssue.startDate = DateFormatter.parseDateTime(result, "MM/dd/yyyy hh:mm a");
                currentIssue.contactType = 1;

                IssueRepository.saveIssue(currentIssue);

                Button btnOpened = (Button) findViewById(R.id.btnOpened);
                btnOpened.setText(result);
            }
        });
        dateDialog.show();
    }

    public void goCheckInCheckOut(View view) {
        // When the helper has to ask, the answer arrives in onRequestPermissionsResult, which
        // calls performCheckInOut; otherwise it runs now, using location only if granted.
        PermissionState statusReady = PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionRequestCode.REQUEST_FINE_LOCATION);

        if (statusReady != PermissionState.ASK_FOR_PERMISSION) {
            performCheckInOut(statusReady == PermissionState.PERMISSION_GRANTED);
        }

    }

    public void performCheckInOut(boolean fineLocationGranted) {
        // Coordinates stay 0 and 0 when permission is denied, when GPS is declined, or when no
        // location is found.
        double lat = 0;
        double lng = 0;

        // The call goes to the server, so it is refused offline.
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showToast(this, "Cannot get use Check In/Out feature while offline.");
            return;
        }

        if (fineLocationGranted) {
            // With permission but GPS off, the user is asked to enable it and this call ends;
            // answering No runs it again without location.
            if (!GpsUtils.isGpsEnabled(this)) {
                promptGpsSettings();
                return;
            }

            Location location = LocationHelper.getBestLocation(this);
            if (location != null) {
                lng = location.getLongitude();
                lat = location.getLatitude();
            }
        }

        startLoading("Tech Time Check In/Out");

        // archived true means checked in, so the same button checks out.
        if (currentIssue.archived) { // is checked in
            serviceHelper.techCheckOut(Integer.valueOf(currentIssue.number), lat, lng);
        } else {
            serviceHelper.techCheckIn(Integer.valueOf(currentIssue.number), lat, lng);
        }
    }

    private void openCamera() {
        // Only devices reporting a camera open RMCameraActivity, whose result comes back under
        // request code 100.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent intent = new Intent(this, RMCameraActivity.class);
            startActivityForResult(intent, 100);
        } else {
            Log.i("camera", "This device has no camera!");
            ToastUtils.showToast(this, "This device does not have camera capabilities.");
        }
    }

    private void promptGpsSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes opens the location settings and does not retry; the user taps check-in again
        // afterwards.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        performCheckInOut(false);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // region Request Permission Handler
    @Override
    public void onRequestPermissionsResult(int requestId, String permissions[], int[] grantResults) {
        // requestId is used as an index into PermissionRequestCode.values(), so the code passed
        // when asking must be that constant's ordinal.
        PermissionRequestCode permissionRequest = PermissionRequestCode.values()[requestId];

        switch (permissionRequest) {
            case REQUEST_FINE_LOCATION:
                // An empty result counts as denied, and the check-in still runs without location.
                performCheckInOut(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                break;
            case REQUEST_CAMERA:
                // The camera opens only if every requested permission was granted; an empty result
                // does nothing.
                if (grantResults.length > 0) {
                    boolean permissionState = true;

                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionState = false;
                        }
                    }

                    if (permissionState) {
                        openCamera();
                    } else {
                        ToastUtils.showToastWithDuration(this, "Unable to take photo without necessary permissions. Please go to your device settings and enable the permissions for rmAppSuite.", Toast.LENGTH_LONG);
                    }
                }
                break;
            case REQUEST_READ_EXTERNAL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    ToastUtils.showToastWithDuration(this, "Unable to view the gallery without necessary permissions. Please go to your device settings and enable the permissions for rmAppSuite.", Toast.LENGTH_LONG);
                }
                break;
            default:
                break;
        }
    }
    // endregion

    public void goDueDate(View view) {
        // Due date: date only, with a clear button. The result is parsed with "MM/dd/yyyy", saved
        // with contactType 1 and shown on the button as returned.
        DateTimePickerDialog dateDialog = new DateTimePickerDialog(this);
        dateDialog.hideClear = false;
        dateDialog.hideTime = true;
        dateDialog.value = DateFormatter.formatDate(currentIssue.city);

        dateDialog.setListener(new DateTimePickerDialog.OnResultListener() {
            @Override
            public void onResult(String result) {
                currentIssue.city = DateFormatter.parseDate(result, "MM/dd/yyyy");
                currentIssue.contactType = 1;

                IssueRepository.saveIssue(currentIssue);

                Button btnDue = (Button) findViewById(R.id.btnDue);
                btnDue.setText(result);
            }
        });
        dateDialog.show();
    }

    @Override
    public void onBackPressed() {
        // returnToList sets the result and calls finish before super.onBackPressed, so the reload
        // flag is already in the result.
        returnToList();
        super.onBackPressed();
    }

    public void goBack(View view) {
        returnToList();
    }

    private void returnToList() {
        Intent returnIntent = new Intent();
        // reload is 1 only after goSave, otherwise 0, and the result code is always RESULT_OK.
        returnIntent.putExtra("reload", reloadFlag);
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }
}
