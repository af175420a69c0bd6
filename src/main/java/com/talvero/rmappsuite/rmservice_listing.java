/*
 * Shows service issues from IssueRepository in two sections, unsaved changes first and then a
 * filtered, sorted main list, plus a map view that pins the issues' linked addresses. Server work
 * goes through an RmWebService created fresh by startLoading, and its result codes return through
 * onServiceResult to handleServiceResult on the UI thread. handleServiceResult either chains the
 * next request or calls reloadList, which rebuilds the lists from the local repository. The
 * filter, sort mode and offline flag are shared fields, kept in preferences and carried across
 * recreation in the instance state bundle. Map pins are geocoded on a HandlerThread, which posts
 * markers and progress steps back to the main looper.
 */
package com.talvero.rmappsuite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.talvero.rmappsuite.adapter.DetailPagerAdapter;
import com.talvero.rmappsuite.adapter.ServiceListAdapter;
import com.talvero.rmappsuite.listeners.AnimationEndHider;
import com.talvero.rmappsuite.callbacks.ResultCallback;
import com.talvero.rmappsuite.screens.service.search.ServiceHandler;

import app.common.PermissionRequestCode;
import app.common.PermissionState;
import app.data.issue.IssueCode;
import app.data.issue.OwnerType;
import app.inspection.model.IssueLink;
import model.MapPin;
import app.inspection.model.PropertyItem;
import app.inspection.model.Result;
import app.tasks.ResultListener;
import app.util.AccessChecker;
import app.util.NetworkUtils;
import app.util.PermissionHelper;
import app.util.ToastUtils;

import intent_services.rmServicePreloadItems;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class rmservice_listing extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, ResultCallback {
    /**
     * Web service for the request in progress. startLoading replaces it, handleServiceResult
     * clears it, and onCreate may pick up one retained through a configuration change.
     */
    private RmWebService webService = null;
    private ProgressDialog progressDialog = null;
    /**
     * True while a blocking load should show the progress dialog; updateProgressDialog shows or
     * dismisses the dialog to match this flag.
     */
    public boolean loading = false;
    /**
     * Text for the progress dialog; an empty value makes showProgressDialog fall back to its
     * default loading text.
     */
    private String loadingMessage = "";
    /**
     * Set while a swipe-to-refresh request runs, so startLoading skips the modal dialog and the
     * swipe spinner shows progress instead; showMessage and the result handlers clear it.
     */
    private boolean refreshing = false;

    IssueRepository issueRepository;
    IssueRepository.IssueFilter filter;
    /**
     * Guards for the sort and filter spinners. Each is reset to false when its spinner is rebuilt,
     * and the first selection callback only sets it to true, so the callback fired for the initial
     * selection is not taken as a user choice.
     */
    boolean sortReady = false;
    boolean filterReady = false;
    /**
     * Sort key passed to the repository queries (ISSUEID, DUEDATE and so on) and its label from
     * the sort string array; both live in preferences and in the instance state.
     */
    String sortMode = "";
    String sortDesc = "";
    /**
     * True when the list has been cached for offline use (preference rmServiceOfflineMode equal to
     * 1); while set, refresh and filter actions fall back to local data.
     */
    boolean offline;
    /**
     * True only while updateFilterButtons runs; refreshLists returns at once while it is set, so
     * the lists are not rebuilt from a half-updated filter.
     */
    boolean updatingFilter = false;
    /**
     * Whether the map is showing in place of the list; saved in the instance state and checked by
     * reloadList to redraw pins.
     */
    private boolean mapVisible;

    private GoogleMap googleMap;
    /**
     * Background thread whose looper runs mapHandler. setupMap starts it and onDestroy quits it,
     * so geocoding for pins stays off the main thread.
     */
    private HandlerThread mapThread = new HandlerThread("mapHandlerThread");
    private Handler mapHandler;

    ServiceListAdapter issuesAdapter, unsavedAdapter;
    /**
     * Results of the last refreshLists: issues matching the filter, and issues with unsaved
     * changes. The map code and the offline size check read them, so they stay null until a list
     * load has run.
     */
    private List<PropertyItem> issues, unsavedIssues;
    private SectionedListAdapter sectionedAdapter;
    KeyValueSpinnerAdapter filterAdapter;

    /**
     * Both are set to this activity in setupControls and are used by the listeners and adapters
     * built later.
     */
    Context context;
    Activity activity;

    private ServiceHandler serviceHandler;

    /**
     * Dismisses a showing dialog before the window goes away, stops the map thread's looper, and
     * drops any pending delayed search message.
     */
    @Override
    protected void onDestroy(){
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        mapThread.quit();
        serviceHandler.removeMessages(1);
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onStop(){
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // Removing message 1 here and in onPause means a search scheduled by the text watcher is
        // not delivered once the screen leaves the foreground.
        serviceHandler.removeMessages(1);
        super.onStop();
    }

    @Override
    public void onPause(){
        super.onPause();
        serviceHandler.removeMessages(1);
    }

    @Override   
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Creates a new RmWebService for each request and wires its callbacks: results go to
     * onServiceResult and errors to postMessage, and both hop to the UI thread. Callers must call
     * this before using webService, since it replaces the field.
     */
    private void startLoading(String message){
        loadingMessage = message;

        webService = new RmWebService(this, this);

        webService.setResultListener(new ResultListener() {
            @Override
            public void onResult(int resultCode, String messageText) {
                onServiceResult(resultCode, messageText);
            }
        });

        webService.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int resultCode, String messageText) {
                postMessage(messageText);
            }
        });

        // loading is the opposite of refreshing, so a swipe refresh never opens the modal dialog.
        loading = !refreshing;
        updateProgressDialog();
    }

    /**
     * Brings the dialog in line with loading: shows it when loading and not yet showing, dismisses
     * it otherwise. Calling it twice in a row changes nothing.
     */
    public void updateProgressDialog(){
        if (loading) {
            if (!progressDialog.isShowing())
                showProgressDialog();
        }else{
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    public void showProgressDialog(){
        // Guard for a null dialog; onCreate normally creates it before anything can call this.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(rmservice_listing.this);

        loadingMessage = loadingMessage.equals("") ? "Loading rmAppSuite data..." : loadingMessage;

        // Neither touch nor back can cancel it, so the user waits until the load finishes or
        // fails.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(loadingMessage);

        // The isFinishing check keeps a dialog from being shown over an activity that is closing.
        if (!progressDialog.isShowing() && !isFinishing())
            progressDialog.show();
    }

    /** Called when the activity is first created. */
    @Override   
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen. A fresh start also sets up the filter and loads issues, while a
        // recreation leaves that to onRestoreInstanceState.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rmservice_listing);
        // The dialog and the service handler are created before the access check. onStop and
        // onDestroy use both of them, and they still run after the early finish below.
        progressDialog = new ProgressDialog(this);

        serviceHandler = new ServiceHandler(this);

        // When the menu access check fails, the message is toasted and the activity finishes
        // without building the list or the map.
        Result r = AccessChecker.checkMenuAccess(this, "rmService");
        if (!r.success){
            ToastUtils.showToast(this, r.message);
            finish();
            return;
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the search field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        issueRepository = new IssueRepository();
        sortReady = false;
        filterReady = false;
        Log.d("rmService Listing", "Init Controls");
        setupControls();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored location code decides whether the location label shows at all; the label text
        // itself uses the separate display value.
        String loc = prefs.getString("location", "");
        String locDisp = prefs.getString("locationDisp", "");
        TextView txtLoc = (TextView) findViewById(R.id.txtLoc);
        if (loc.equals("")) {
            txtLoc.setVisibility(View.GONE);
        }else{
            txtLoc.setText(getResources().getString(R.string.label_current_location, locDisp));
            txtLoc.setVisibility(View.VISIBLE);
        }

        // Offline mode is stored as a long, with 1 meaning on. updateOfflineVisibility may then
        // force it off when offline lists are not allowed, so the switch below shows the final
        // value.
        offline = prefs.getLong("rmServiceOfflineMode", 0) == 1;

        updateOfflineVisibility(prefs);

        ((Switch) findViewById(R.id.swMakeAvailableOffline)).setChecked(offline);

        // The last-sync row only shows in offline mode, where the cached data's age is displayed.
        if (offline)
            updateLastSyncText(prefs);
        else
            findViewById(R.id.llLastSync).setVisibility(View.GONE);

        // Only a fresh start builds the filter and loads issues. After recreation,
        // onRestoreInstanceState rebuilds the filter from the bundle and refreshes from the local
        // repository instead.
        if (savedInstanceState == null){
            Button btnFilter = ((Button)findViewById(R.id.btnFilter));
            Resources res = getResources();
            btnFilter.setText(res.getString(R.string.label_filter, res.getString(R.string.label_my_issues)));
            ((Button)findViewById(R.id.btnEdit)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.btnCancel)).setVisibility(View.VISIBLE);

            filter = new IssueRepository.IssueFilter();
            // resetFilter sets every field to its empty value (-1 ids, empty text), so a filter
            // with no saved values starts in the same state as no filter.
            resetFilter();

            // Reads the stored filter id, defaulting to the repository's default filter. Example:
            // a stored -1, as goCancelFilter writes, becomes 1 and is saved back, so the screen
            // opens on saved filter 1. A stored 0 means a custom filter whose fields come from
            // preferences through loadFilterPrefs.
            int defaultFilter = prefs.getInt("rmServiceFilterID",
                issueRepository.getDefaultFilter().rowId);

            if (defaultFilter < 0) {
                defaultFilter = 1;
                rmAppSuite.getSettings().edit().putInt("rmServiceFilterID", defaultFilter).apply();
            }

            if (defaultFilter > 0)
                filter = issueRepository.getFilterById(defaultFilter);
            else if (defaultFilter == 0) {
                loadFilterPrefs(defaultFilter);
            }

            updateFilterButtons();

            // loadIssues either starts the server request chain or rebuilds the list from local
            // data.
            loadIssues();
        }

        Log.d("rmService Listing", "Init Listener");
        EditText txtSearch = ((EditText)findViewById(R.id.txtSearch));
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Each keystroke cancels the pending message 1 and schedules a new one 600 ms
                // later, so the handler receives it only after typing pauses. Typing four letters
                // quickly yields one message, not four.
                serviceHandler.removeMessages(1);
                serviceHandler.sendEmptyMessageDelayed(1, 600L);
            }
        });

        SwipeRefreshLayout swip = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swip.setOnRefreshListener(this);
        // Posted so it runs after layout and makes sure the swipe spinner starts stopped.
        swip.post(new Runnable(){
            @Override
            public void run() {
                stopRefresh();
            }
        });

        // A web service retained across a configuration change comes back here. A finished one
        // (dataReady) is dropped, and an unfinished one is re-attached so its result reaches this
        // new instance. Both cases leave loading false and hide the dialog.
        webService = (RmWebService)getLastCustomNonConfigurationInstance();

        if (webService != null) {
            if (webService.dataReady){
                loading = false;
                webService = null;
            }else{
                loading = false;
                webService.setActivity(this);
            }

            updateProgressDialog();
        }

        // setupMap runs on every creation, recreation included, so the map fragment and the pin
        // thread are always prepared.
        setupMap();

        System.gc();
    }

    /**
     * Shows the make-available-offline row only when the setting allowToMakeListsAvailableOffline
     * is "1" (case ignored). Otherwise it also switches offline mode off and stores 0, so a list
     * cached earlier is no longer treated as offline.
     */
    private void updateOfflineVisibility(SharedPreferences prefs){
        boolean isVisible = prefs
                .getString("allowToMakeListsAvailableOffline", "0")
                .equalsIgnoreCase("1");

        findViewById(R.id.llRowMakeAvailableOffline).setVisibility(isVisible ?
                View.VISIBLE
                :
                View.GONE
        );

        if (!isVisible){
            offline = false;
            prefs.edit().putLong("rmServiceOfflineMode", 0).apply();
        }
    }

    /**
     * Turns the stored sync time into whole hours, parsed with the same pattern
     * handleServiceResult writes. Example: a sync 150 minutes ago gives 9,000,000 ms, then 150
     * minutes, then 2, shown as "2 hours"; 61 minutes gives "1 hour"; 59 minutes gives 0, shown as
     * "Less than hour".
     */
    private void updateLastSyncText(SharedPreferences prefs){
        String lastSyncText;

        try {
            String lastSync = prefs
                    .getString("rmServiceLastSync", "");

            findViewById(R.id.llLastSync).setVisibility(View.VISIBLE);
            Date dtSync = (new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa")).parse(lastSync);
            Date now = new Date();

            long diff = (now.getTime() - dtSync.getTime()) / 1000 / 60 / 60; //hours
            lastSyncText = diff > 0 ?
                    getString(R.string.rmservice_last_sync_value, String.valueOf(diff) + " hour" + (diff > 1 ? "s" : ""))
                    :
                    getString(R.string.rmservice_last_sync_value, "Less than hour")
            ;
        } catch (ParseException e) {
            // An empty or unreadable stored time fails to parse and shows "Error"; the wider catch
            // shows "Error" for any other failure as well.
            lastSyncText = getString(R.string.rmservice_last_sync_value, "Error");
        } catch (Exception e){
            lastSyncText = getString(R.string.rmservice_last_sync_value, "Error");
        }

        TextView view = (TextView)findViewById(R.id.tvLastSync);

        if (view != null)
            view.setText(lastSyncText);
    }

    /**
     * Swipe-to-refresh handler. Offline or without network, it explains why in a toast, stops the
     * spinner and rebuilds from local data. Otherwise it sets refreshing before startLoading, so
     * no modal dialog appears, and requests the cached list with the filter as a searchText query.
     */
    @Override
    public void onRefresh(){
        if (offline ||
                !NetworkUtils.isNetworkAvailable(getApplicationContext(), false)
        ){
            if (offline)
                ToastUtils.showToastWithDuration(this, getResources().getString(R.string.offline_refresh_rmservice), Toast.LENGTH_LONG);
            else
                ToastUtils.showToastWithDuration(this, getResources().getString(R.string.no_internet_refresh_rmservice), Toast.LENGTH_LONG);

            stopRefresh();
            reloadList();
        }else {
            refreshing = true;
            startLoading("");
            webService.requestCachedIssueList(buildSearchXml(true));
        }
    }

    /**
     * Called from the result, error and offline paths, so the swipe spinner stops however the
     * refresh ends.
     */
    private void stopRefresh(){
        SwipeRefreshLayout swip = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swip.setRefreshing(false);
    }

    /**
     * Saves the sort choice, every filter field and whether the map is showing, because onCreate
     * skips filter setup on recreation. These keys must match the ones read in
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("sortMode", sortMode);
        savedInstanceState.putString("sortDesc", sortDesc);

        savedInstanceState.putString("filterSearch", filter.searchText);
        savedInstanceState.putInt("filterID", filter.rowId);
        savedInstanceState.putString("filterName", filter.filterName);
        savedInstanceState.putString("filterPropIDs", filter.propertyIds);
        savedInstanceState.putString("filterPropNames", filter.propertyNames);
        savedInstanceState.putInt("filterStatusID", filter.statusId);
        savedInstanceState.putString("filterStatusName", filter.statusName);
        savedInstanceState.putInt("filterAssignedID", filter.assignedToId);
        savedInstanceState.putString("filterAssignedName", filter.assignedToName);
        savedInstanceState.putInt("filterCategoryID", filter.categoryId);
        savedInstanceState.putString("filterCategoryName", filter.categoryName);
        savedInstanceState.putInt("filterClosed", filter.closed);
        savedInstanceState.putInt("filterPriorityID", filter.priorityId);
        savedInstanceState.putString("filterPriorityName", filter.priorityName);
        savedInstanceState.putInt("filterVendorID", filter.vendorId);
        savedInstanceState.putString("filterVendorName", filter.vendorName);
        savedInstanceState.putBoolean("filterIsDefault", filter.isDefault);
        savedInstanceState.putBoolean("isMapVisible", mapVisible);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the filter field by field from the bundle, then refreshes the buttons and lists
     * from the local repository without a server call. The map reopens only if it was visible and
     * the network is up; offline, it shows a toast and falls back to the list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        sortMode = savedInstanceState.getString("sortMode");
        sortDesc = savedInstanceState.getString("sortDesc");

        filter = new IssueRepository.IssueFilter();
        filter.rowId = savedInstanceState.getInt("filterID");
        filter.filterName = savedInstanceState.getString("filterName");
        filter.searchText = savedInstanceState.getString("filterSearch");
        filter.propertyIds = savedInstanceState.getString("filterPropIDs");
        filter.propertyNames = savedInstanceState.getString("filterPropNames");
        filter.statusId = savedInstanceState.getInt("filterStatusID");
        filter.statusName = savedInstanceState.getString("filterStatusName");
        filter.assignedToId = savedInstanceState.getInt("filterAssignedID");
        filter.assignedToName = savedInstanceState.getString("filterAssignedName");
        filter.categoryId = savedInstanceState.getInt("filterCategoryID");
        filter.categoryName = savedInstanceState.getString("filterCategoryName");
        filter.closed = savedInstanceState.getInt("filterClosed");
        filter.priorityId = savedInstanceState.getInt("filterPriorityID");
        filter.priorityName = savedInstanceState.getString("filterPriorityName");
        filter.vendorId = savedInstanceState.getInt("filterVendorID");
        filter.vendorName = savedInstanceState.getString("filterVendorName");
        filter.isDefault = savedInstanceState.getBoolean("filterIsDefault");
        mapVisible = savedInstanceState.getBoolean("isMapVisible");

        updateFilterButtons();
        refreshLists();

        if (mapVisible) {
            if (NetworkUtils.isNetworkAvailable(activity, false))
                checkLocationPermission();
            else {
                ToastUtils.showToastWithDuration(this, getResources().getString(R.string.error_loading_map_offline), Toast.LENGTH_LONG);
                hideMap();
            }
        }else{
            hideMap();
        }
    }

    /**
     * Online and not offline, it starts the request chain with the default UDFs, and their result
     * in handleServiceResult then requests the cached issue list. Otherwise it only rebuilds from
     * local data.
     */
    private void loadIssues(){
        if (!offline && NetworkUtils.isNetworkAvailable(this, false)) {
            startLoading("");
            webService.requestDefaultUdfs();
        }else{
            reloadList();
        }
    }

    /**
     * Restores the sort mode and its label from preferences, defaulting to ISSUEID with "Issue
     * ID". The add button shows only when the setting serviceAdd is "1"; INVISIBLE rather than
     * GONE keeps its space in the layout.
     */
    private void setupControls() {
        Log.d("rmService Listing", "Setup Controls");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        sortMode = prefs.getString("rmservice_sortmode", "ISSUEID");
        sortDesc = prefs.getString("rmservice_sortdesc", "Issue ID");

        ((Button)findViewById(R.id.btnSort)).setText(getResources().getString(R.string.label_sort, sortDesc));

        if (prefs.getString("serviceAdd", "0").equalsIgnoreCase("1"))
            findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.btnAdd).setVisibility(View.INVISIBLE);

        context = this;
        activity = this;
    }

    /**
     * Offline switch handler. Turning it on is undone at once when there is no network or when the
     * loaded list has more than 200 issues (201 is refused, 200 goes on); otherwise a Yes/No
     * prompt decides. Turning it off stores 0, hides the sync row and re-enables the filter
     * button.
     */
    public void onClick_swMakeAvailableOffline(View v){
        boolean ch = ((Switch) findViewById(R.id.swMakeAvailableOffline)).isChecked();

        if (ch){
            if (!NetworkUtils.isNetworkAvailable(this, false)) {
                ((Switch)findViewById(R.id.swMakeAvailableOffline)).setChecked(false);
                ToastUtils.showToastWithDuration(this, getString(R.string.no_internet), Toast.LENGTH_LONG);
            }else if (issues != null && issues.size() > 200){
                ((Switch)findViewById(R.id.swMakeAvailableOffline)).setChecked(false);
                new AlertDialog.Builder(context)
                        .setMessage(getResources().getString(R.string.rmService_list_too_large))
                        .setPositiveButton("OK", null)
                        .show();
            }else {
                new AlertDialog.Builder(context)
                        .setMessage(getResources().getString(R.string.turnOnOfflineModePrompt))
                        .setPositiveButton("Yes", offlineDialogListener)
                        .setNegativeButton("No", offlineDialogListener)
                        .show();
            }
        } else {
            rmAppSuite.getSettings().edit().putLong("rmServiceOfflineMode", 0).apply();
            offline = false;
            findViewById(R.id.llLastSync).setVisibility(View.GONE);
            updateFilterButtons();
        }
    }

    /**
     * Yes downloads the full list with the filter sent as a Search query. Offline mode turns on
     * only when the GetFullList result arrives. No, or no network at that moment, turns the switch
     * back off.
     */
    DialogInterface.OnClickListener offlineDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if (NetworkUtils.isNetworkAvailable(rmAppSuite.getAppContext(), false)) {
                        startLoading("Loading cache issue data...");
                        webService.requestFullIssueList(buildSearchXml(false));
                    }else {
                        ((Switch)findViewById(R.id.swMakeAvailableOffline)).setChecked(false);
                        ToastUtils.showToastWithDuration(rmAppSuite.getAppContext(), getString(R.string.no_internet), Toast.LENGTH_LONG);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    ((Switch)findViewById(R.id.swMakeAvailableOffline)).setChecked(false);
                    break;
            }
        }
    };

    /**
     * Only RESULT_OK results are handled. Request 100 comes from the filter screen and request 200
     * from the issue detail screen.
     */
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)     
    {     
        super.onActivityResult(requestCode, resultCode, data);     
        if (resultCode == Activity.RESULT_OK){     
            switch(requestCode){     
                case 100:
                    // Copies the edited filter from the result extras; a missing id extra becomes
                    // -1, the same empty value resetFilter uses.
                    filter.rowId = data.getIntExtra("id", -1);
                    filter.filterName = data.getStringExtra("name");
                    filter.searchText = data.getStringExtra("searchText");
                    filter.assignedToId = data.getIntExtra("assignedID", -1);
                    filter.assignedToName = data.getStringExtra("assignedName");
                    filter.categoryId = data.getIntExtra("categoryID", -1);
                    filter.categoryName = data.getStringExtra("categoryName");
                    filter.closed = data.getIntExtra("closed", 0);
                    filter.priorityId = data.getIntExtra("priorityID", -1);
                    filter.priorityName = data.getStringExtra("priorityName");
                    filter.propertyIds = data.getStringExtra("propertyIDs");
                    filter.propertyNames = data.getStringExtra("propertyNames");
                    filter.statusId = data.getIntExtra("statusID", -1);
                    filter.statusName = data.getStringExtra("statusName");
                    filter.vendorId = data.getIntExtra("vendorID", -1);
                    filter.vendorName = data.getStringExtra("vendorName");
                    filter.isDefault = data.getBooleanExtra("IsDefault", false);

                    // A saved filter (id above 0) is stored by id only and reloaded from the
                    // repository later. A custom or empty filter (0 or -1) stores all its fields
                    // so loadFilterPrefs can rebuild it.
                    if (filter.rowId > 0)
                        rmAppSuite.getSettings().edit().putInt("rmServiceFilterID", filter.rowId).apply();
                    else
                        saveFilterPrefs(filter.rowId);

                    updateFilterButtons();

                    // With network, the filtered list is fetched again; without it, the local list
                    // is rebuilt with the new filter.
                    if (NetworkUtils.isNetworkAvailable(this, false)) {
                        startLoading("Loading cache issue data...");
                        webService.requestCachedIssueList(buildSearchXml(true));
                    }else{
                        reloadList();
                    }

                    break;

                case 200:
                    // The detail screen asks for a server reload by returning reload = 1. If it
                    // does not, or the device is offline or has no network, only the local list is
                    // rebuilt.
                    boolean reload = (data.getIntExtra("reload", 0) == 1);
                    if (reload && NetworkUtils.isNetworkAvailable(this, false) && !offline){
                        startLoading("Loading issue data...");
                        webService.requestCachedIssueList(buildSearchXml(true));
                    }else{
                        reloadList();
                    }

                    break;
                default:
                    break;
            }
        }
        System.gc();
    }

    /**
     * Writes the filter's ids and names under rmServiceFilter* keys and commits them in a single
     * apply call.
     */
    private void saveFilterPrefs(int id){
        SharedPreferences.Editor editor = rmAppSuite.getSettings().edit();

        editor.putInt("rmServiceFilterID", id);
        editor.putString("rmServiceFilterName", filter.filterName);
        editor.putString("rmServiceFilterSearchText", filter.searchText);
        editor.putString("rmServiceFilterPropertyIDs", filter.propertyIds);
        editor.putString("rmServiceFilterPropertyNames", filter.propertyNames);
        editor.putInt("rmServiceFilterStatusID", filter.statusId);
        editor.putString("rmServiceFilterStatusName", filter.statusName);
        editor.putInt("rmServiceFilterCategoryID", filter.categoryId);
        editor.putString("rmServiceFilterCategoryName", filter.categoryName);
        editor.putInt("rmServiceFilterPriorityID", filter.priorityId);
        editor.putString("rmServiceFilterPriorityName", filter.priorityName);
        editor.putInt("rmServiceFilterVendorID", filter.vendorId);
        editor.putString("rmServiceFilterVendorName", filter.vendorName);
        editor.putInt("rmServiceFilterAssignedID", filter.assignedToId);
        editor.putString("rmServiceFilterAssignedName", filter.assignedToName);
        editor.apply();
    }

    /**
     * Rebuilds the custom filter from the keys saveFilterPrefs writes; missing ids read as 0 and
     * missing text as empty.
     */
    private void loadFilterPrefs(int id){
        SharedPreferences prefs = rmAppSuite.getSettings();

        filter.rowId = id;
        filter.filterName = prefs.getString("rmServiceFilterName", "");
        filter.searchText = prefs.getString("rmServiceFilterSearchText", "");
        filter.propertyIds = prefs.getString("rmServiceFilterPropertyIDs", "");
        filter.propertyNames = prefs.getString("rmServiceFilterPropertyNames", "");
        filter.statusId = prefs.getInt("rmServiceFilterStatusID", 0);
        filter.statusName = prefs.getString("rmServiceFilterStatusName", "");
        filter.categoryId = prefs.getInt("rmServiceFilterCategoryID", 0);
        filter.categoryName = prefs.getString("rmServiceFilterCategoryName", "");
        filter.priorityId = prefs.getInt("rmServiceFilterPriorityID", 0);
        filter.priorityName = prefs.getString("rmServiceFilterPriorityName", "");
        filter.vendorId = prefs.getInt("rmServiceFilterVendorID", 0);
        filter.vendorName = prefs.getString("rmServiceFilterVendorName", "");
        filter.assignedToId = prefs.getInt("rmServiceFilterAssignedID", 0);
        filter.assignedToName = prefs.getString("rmServiceFilterAssignedName", "");
    }

    /**
     * Sets the filter button text and the edit and cancel buttons from the current state. Offline
     * disables filtering, -1 means no filter, 0 a custom filter, and above 0 a saved filter shown
     * by its name.
     */
    private void updateFilterButtons(){
        updatingFilter = true;

        Button btnFilger = ((Button)findViewById(R.id.btnFilter));
        Button btnEdit = ((Button)findViewById(R.id.btnEdit));
        Button btnCancel = ((Button)findViewById(R.id.btnCancel));
        EditText txtSearch = ((EditText)findViewById(R.id.txtSearch));

        Resources res = getResources();
        btnFilger.setEnabled(true);
        if (offline) {
            btnEdit.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnFilger.setText(res.getString(R.string.label_filter, res.getString(R.string.label_cache_for_offline)));
            btnFilger.setEnabled(false);
        }else if (filter.rowId == -1) {
            btnEdit.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnFilger.setText(res.getString(R.string.label_filter, res.getString(R.string.label_none)));
        }else if (filter.rowId == 0) {
            btnFilger.setText(res.getString(R.string.label_filter, res.getString(R.string.label_custom)));
            btnEdit.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }else if (filter.rowId > 0) {
            btnFilger.setText(res.getString(R.string.label_filter, filter.filterName));
            btnEdit.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        }

        // Setting the search text fires the text watcher, which schedules a delayed search
        // message; updatingFilter is held true around this method.
        txtSearch.setText(filter.searchText);
        updatingFilter = false;
    }

    /**
     * Builds the filter spinner and opens it. Keys are -1 for no filter, 0 to create a new one,
     * each saved filter's row id, and -2 for the current custom filter. The selected index counts
     * the two fixed entries first, so the saved filter at list index 1 sits at spinner index 3.
     */
    public void goToFilter(View v){
        if (offline) {
            ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
        }else if (!NetworkUtils.isNetworkAvailable(activity, false)){
            ToastUtils.showToastWithDuration(this, getString(R.string.no_internet_filter_rmservice), Toast.LENGTH_LONG);
        }else {
            Spinner spinner = (Spinner) findViewById(R.id.spnFilters);
            int selectedIndex = 0;

            List<IssueRepository.IssueFilter> filters = issueRepository.getFilters();

            filterReady = false;

            LinkedHashMap<Integer, String> filterNames = new LinkedHashMap<>();
            filterNames.put(-1, "<No Filter>");
            filterNames.put(0, "Create New Filter");

            for (int i = 0; i < filters.size(); i++) {
                filterNames.put(filters.get(i).rowId, filters.get(i).filterName);
                if (filters.get(i).rowId == filter.rowId && filter.rowId > 0)
                    selectedIndex = i + 2;
            }

            // A custom filter adds a "<Custom Filter>" entry at the end and selects it, so the
            // spinner shows the current state.
            if (filter.rowId == 0) {
                filterNames.put(-2, "<Custom Filter>");
                selectedIndex = filterNames.size() - 1;
            }

            filterAdapter = new KeyValueSpinnerAdapter(this, filterNames);

            spinner.setAdapter(filterAdapter);

            // The listener is detached while the selection is set, and filterReady is false, so
            // the first callback after the rebuild is ignored and only a real pick reaches
            // onFilterSelected.
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(selectedIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    onFilterSelected(filterAdapter.keyAt(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // performClick opens the spinner's drop-down right away, so one tap on the filter
            // button shows the choices.
            spinner.performClick();
        }
    }

    /**
     * Receives the adapter key, not the list index. 0 clears the filter and opens the editor for a
     * new one. A positive key loads that saved filter, stores its id, then fetches or reloads. -1
     * clears the filter through goCancelFilter.
     */
    public void onFilterSelected(int position){
        if (filterReady) {
            if (position == 0){
                resetFilter();
                openFilterScreen(position);
            } else if (position == -2) {
                // -2 is the "<Custom Filter>" entry, which opens the editor with the current
                // custom values. Position 0 above resets first, so the editor starts empty for a
                // new filter. The editor reads the values passed only for filterID 0.
                openFilterScreen(0);
            } else if (position > 0) {
                filter = issueRepository.getFilterById(position);
                updateFilterButtons();
                rmAppSuite.getSettings().edit().putInt("rmServiceFilterID", filter.rowId).apply();

                if (NetworkUtils.isNetworkAvailable(this, false)) {
                    startLoading("Loading cache issue data...");
                    webService.requestCachedIssueList(buildSearchXml(true));
                } else
                    reloadList();
            } else if (position == -1) {
                goCancelFilter(null);
            }
        }else
            filterReady = true;
    }

    /**
     * Passes every filter field to the editor under the given id; the result comes back through
     * onActivityResult with request code 100.
     */
    private void openFilterScreen(int position){
        Intent myIntent = new Intent(this, rmservice_filter.class);

        myIntent.putExtra("filterID", position);
        myIntent.putExtra("name", filter.filterName);
        myIntent.putExtra("searchText", filter.searchText);
        myIntent.putExtra("propertyIDs", filter.propertyIds);
        myIntent.putExtra("propertyNames", filter.propertyNames);
        myIntent.putExtra("statusID", filter.statusId);
        myIntent.putExtra("statusName", filter.statusName);
        myIntent.putExtra("categoryID", filter.categoryId);
        myIntent.putExtra("categoryName", filter.categoryName);
        myIntent.putExtra("priorityID", filter.priorityId);
        myIntent.putExtra("priorityName", filter.priorityName);
        myIntent.putExtra("vendorID", filter.vendorId);
        myIntent.putExtra("vendorName", filter.vendorName);
        myIntent.putExtra("assignedID", filter.assignedToId);
        myIntent.putExtra("assignedName", filter.assignedToName);

        startActivityForResult(myIntent, 100);
    }

    /**
     * Opens the editor for the current saved or custom filter. A default filter gets a toast
     * instead. The offline and network checks match the other filter actions.
     */
    public void goEditFilter(View v){
        if (offline) {
            ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
        }else if (!NetworkUtils.isNetworkAvailable(activity, false)){
            ToastUtils.showToastWithDuration(this, getString(R.string.no_internet_filter_rmservice), Toast.LENGTH_LONG);
        }else {
            if (filter.isDefault) {
                ToastUtils.showToastWithDuration(this, getString(R.string.default_filter_rmservice), Toast.LENGTH_LONG);
            } else {
                Intent myIntent = new Intent(this, rmservice_filter.class);

                myIntent.putExtra("filterID", filter.rowId);
                myIntent.putExtra("name", filter.filterName);
                myIntent.putExtra("searchText", filter.searchText);
                myIntent.putExtra("propertyIDs", filter.propertyIds);
                myIntent.putExtra("propertyNames", filter.propertyNames);
                myIntent.putExtra("statusID", filter.statusId);
                myIntent.putExtra("statusName", filter.statusName);
                myIntent.putExtra("categoryID", filter.categoryId);
                myIntent.putExtra("categoryName", filter.categoryName);
                myIntent.putExtra("priorityID", filter.priorityId);
                myIntent.putExtra("priorityName", filter.priorityName);
                myIntent.putExtra("vendorID", filter.vendorId);
                myIntent.putExtra("vendorName", filter.vendorName);
                myIntent.putExtra("assignedID", filter.assignedToId);
                myIntent.putExtra("assignedName", filter.assignedToName);

                startActivityForResult(myIntent, 100);
            }
        }
    }

    /**
     * Clears the filter, stores its id -1 as the saved choice, then fetches or reloads. The
     * spinner is reset with its listener removed, so this does not call onFilterSelected again.
     */
    public void goCancelFilter(View v){
        if (offline) {
            ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
        }else if (!NetworkUtils.isNetworkAvailable(activity, false)){
            ToastUtils.showToastWithDuration(this, getString(R.string.no_internet_filter_rmservice), Toast.LENGTH_LONG);
        }else {
            resetFilter();

            Spinner spinner = (Spinner) findViewById(R.id.spnFilters);
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(0);

            rmAppSuite.getSettings().edit().putInt("rmServiceFilterID", filter.rowId).apply();

            updateFilterButtons();
            if (NetworkUtils.isNetworkAvailable(this, false)) {
                startLoading("Loading cache issue data...");
                webService.requestCachedIssueList(buildSearchXml(true));
            } else
                reloadList();
        }
    }

    /**
     * Empty filter state: every id is -1, which buildSearchXml sends without a value, every name
     * and the search text are empty, and closed is 0.
     */
    private void resetFilter(){
        filter.rowId = -1;
        filter.filterName = "";
        filter.searchText = "";
        filter.assignedToId = -1;
        filter.assignedToName = "";
        filter.categoryId = -1;
        filter.categoryName = "";
        filter.closed = 0;
        filter.priorityId = -1;
        filter.priorityName = "";
        filter.propertyIds = "";
        filter.propertyNames = "";
        filter.statusId = -1;
        filter.statusName = "";
        filter.vendorId = -1;
        filter.vendorName = "";
    }

    /**
     * Builds the query sent with list requests. text = true puts the search text in searchText, as
     * used with the cached list; false uses Search, as used with the full offline download. Ids
     * below 0 carry no value: statusId 3 gives <Status>3</Status>, while -1 sends no status.
     */
    private String buildSearchXml(boolean text){
        String status = filter.statusId >= 0 ? Integer.toString(filter.statusId) : "";
        String cat = filter.categoryId >= 0 ? Integer.toString(filter.categoryId) : "";
        String assigned = filter.assignedToId >= 0 ? Integer.toString(filter.assignedToId) : "";
        String priority = filter.priorityId >= 0 ? Integer.toString(filter.priorityId) : "";
        String vendor = filter.vendorId >= 0 ? Integer.toString(filter.vendorId) : "";

        String result = text ? "<SearchXML>" + String.format("<searchText>%1s</searchText>", escapeXml(filter.searchText))
                :
                "<SearchXML>" + String.format("<Search>%1s</Search>", escapeXml(filter.searchText));

        result += String.format("<Status>%1s</Status>", status);
        result += String.format("<Category>%1s</Category>", cat);
        result += String.format("<Assigned>%1s</Assigned>", assigned);
        result += String.format("<Priority>%1s</Priority>", priority);
        result += String.format("<Vendor>%1s</Vendor>", vendor);
        result += String.format("<Property>%1s</Property>", filter.propertyIds);

        result += "</SearchXML>";

        return result;
    }

    /**
     * HTML-encodes the search text so markup characters cannot break the query: a<b&c becomes
     * a&lt;b&amp;c. Null is returned as null.
     */
    private static String escapeXml(String value){
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Saves a placeholder issue locally before opening the detail screen, so that screen gets a
     * real row id as systemID. Fields without a value get "<Unassigned>", empty text or 0. Because
     * number is 0, removeIssue will not ask the server for this issue.
     */
    public void goAddNew(View v){
        Intent myIntent = new Intent(this, rmservice_detail.class);

        // The start date uses a fixed US-locale 24-hour pattern. The photo field below uses a
        // 12-hour pattern in the default locale.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Date today = new Date();

        PropertyItem itm = new PropertyItem();
        itm.building = "<Unassigned>";
        itm.floor = 0;
        itm.region = "<Unassigned>";
        itm.unitCount = 0;
        itm.year = 0;
        itm.street = "";
        itm.city = "";
        itm.rentAmount = 0;
        itm.contactType = 1;
        itm.number = 0;
        itm.firstName = "";
        itm.code = "";
        itm.displayName = "New Issue";
        itm.startDate = formater.format(today);
        itm.endDate = "<Unassigned>";
        itm.rooms = 0;
        itm.notes = "<Unassigned>";
        itm.status = 0;
        itm.email = "";
        itm.phone = "<Unassigned>";
        itm.phoneCount = 0;
        itm.postCode = "<Unassigned>";
        itm.ownerCount = 0;
        itm.country = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        itm.photo = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date());

        // saveIssue returns the new row id as a long; it is narrowed to int for the UDF rows and
        // the intent.
        long saveResult = IssueRepository.saveIssue(itm);

        // Gives the new issue its own copy of each default UDF, with its default value, linked
        // through the new id.
        for (IssueRepository.DefaultUdf udf : issueRepository.getDefaultUdfs()){
            IssueRepository.IssueUdf issueUdf = new IssueRepository.IssueUdf();
            issueUdf.issueId = (int)saveResult;
            issueUdf.udfId = udf.udfId;
            issueUdf.isRequired = udf.isRequired;
            issueUdf.comboList = udf.comboList;
            issueUdf.decimals = udf.decimals;
            issueUdf.name = udf.name;
            issueUdf.order = udf.order;
            issueUdf.type = udf.type;
            issueUdf.value = udf.value;

            long udfResult = IssueRepository.saveIssueUdf(issueUdf);
            Log.d("SAVED ISSUE UDF", "ID: " + udfResult);
        }

        myIntent.putExtra("systemID", (int)saveResult);

        // Request code 200 brings the detail screen's reload flag back to onActivityResult.
        startActivityForResult(myIntent, 200);
    }

    /**
     * Rebuilds the sort spinner from the sort string array, preselects the current label and opens
     * it. sortReady is cleared so the first callback after the rebuild is ignored.
     */
    public void goSort(View v){
        Spinner spnSort = (Spinner)findViewById(R.id.spnSort);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( 
        this, R.array.rmservice_sort_array,  
        R.layout.ui_spinner_gray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortReady = false;
        spnSort.setAdapter(adapter);

        spnSort.setOnItemSelectedListener(null);
        if (!sortDesc.equals("") && sortDesc != null) {
            spnSort.setSelection(adapter.getPosition(sortDesc));
        }
        spnSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
             public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) { 
                  onSortSelected(pos);
             }  
             
             public void onNothingSelected(AdapterView<?> arg0) {
             }
        });

        spnSort.performClick();
    }

    /**
     * Maps the spinner index to a sort key: 1 DUEDATE, 2 OPENEDDATE, 3 NAME, 4 STATUS, 5 PRIORITY,
     * 6 ASSIGNEDTO, and 0 or any other index ISSUEID. The order of rmservice_sort_array must match
     * this mapping, since the label is read at the same index.
     */
    public void onSortSelected(int pos){
        if (sortReady) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (pos == 1)
                sortMode = "DUEDATE";
            else if (pos == 2)
                sortMode = "OPENEDDATE";
            else if (pos == 3)
                sortMode = "NAME";
            else if (pos == 4)
                sortMode = "STATUS";
            else if (pos == 5)
                sortMode = "PRIORITY";
            else if (pos == 6)
                sortMode = "ASSIGNEDTO";
            else
                sortMode = "ISSUEID";

            // Only a change from the stored mode is saved and reloaded. Example: with NAME stored,
            // picking index 3 again does nothing.
            String sm = prefs.getString("rmservice_sortmode", "ISSUEID");

            if (!sortMode.equalsIgnoreCase(sm)) {

                String[] sortDescs = getResources().getStringArray(R.array.rmservice_sort_array);

                sortDesc = sortDescs[pos];

                SharedPreferences.Editor prefEditor = prefs.edit();

                prefEditor.putString("rmservice_sortmode", sortMode);
                prefEditor.putString("rmservice_sortdesc", sortDesc);
                prefEditor.apply();

                Button btnSort = ((Button) findViewById(R.id.btnSort));

                btnSort.setText(getResources().getString(R.string.label_sort, sortDesc));

                // Sorting happens in the repository query, so a local reload applies it without
                // any server call.
                reloadList();
            }
        }else{
            sortReady = true;
        }
    }

    /**
     * Error path from the web service. It hops to the UI thread because showMessage touches views
     * and the dialog.
     */
    public void postMessage(String messageText){
        final String msg = messageText;

        runOnUiThread(new Runnable() {
            public void run() {
                showMessage(msg);
            }
        });
    }

    /**
     * Ends any load: stops the swipe spinner, clears both flags, hides the dialog and shows the
     * text in a toast.
     */
    public void showMessage(String messageText){
        stopRefresh();
        refreshing = false;
        loading = false;
        updateProgressDialog();
        ToastUtils.showToast(this, messageText);
    }

    /**
     * Result path from the web service. The work is posted to the UI thread, where
     * handleServiceResult updates views and starts activities.
     */
    public void onServiceResult(int code, final String message){
        runOnUiThread(new Runnable() {
            public void run() {
                handleServiceResult(code, message);
            }
        });
    }

    /**
     * Dispatches on the result code. 0 carries a message to show. GetDefaultUDF continues the
     * startup chain with the cached list. GetFullList turns on offline mode and records the sync
     * time. GetPartialIssues and GetIssue reload the list, and GetPartialIssues also starts the
     * preload service. UpdatePartialIssue opens the detail screen for the issue id in message.
     */
    public void handleServiceResult(int code, final String message){
        // The dialog is hidden first for every code; a request chained below opens it again
        // through startLoading.
        loading = false;
        updateProgressDialog();

        if (code == 0){
            ToastUtils.showToast(this, message);
        }else if (code == IssueCode.GetDefaultUDF.getValue()){
            startLoading("Loading issue data...");

            webService.requestCachedIssueList(buildSearchXml(true));
        }else if (code == IssueCode.GetFullList.getValue()){
            // Offline mode is stored only after the full list has arrived, so a failed download
            // leaves it off.
            SharedPreferences prefs = rmAppSuite.getSettings();
            prefs.edit().putLong("rmServiceOfflineMode", 1).apply();
            offline = true;

            // Uses the same pattern updateLastSyncText parses, so the two must change together.
            // The label shows "Now" rather than a count of hours.
            String timeStamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa").format(new Date());
            prefs.edit().putString("rmServiceLastSync", timeStamp).apply();

            findViewById(R.id.llLastSync).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvLastSync)).setText(getString(R.string.rmservice_last_sync_value, "Now"));

            stopRefresh();
            refreshing = false;
            updateFilterButtons(); //will disable the filter button
            reloadList();

            startPreloadService();

        }else if (code == IssueCode.GetPartialIssues.getValue()){
            stopRefresh();
            reloadList();
            refreshing = false;
            startPreloadService();
        }else if (code == IssueCode.GetIssue.getValue()){
            stopRefresh();
            refreshing = false;
            reloadList();
        }else if (code == IssueCode.UpdatePartialIssue.getValue()){
            // message holds the issue id in decimal, such as "42"; text that is not a number
            // throws NumberFormatException here.
            PropertyItem itm = IssueRepository.getIssueById(Integer.parseInt(message));

            if (itm != null) {
                Intent myIntent = new Intent(context, rmservice_detail.class);

                myIntent.putExtra("systemID", itm.propertyId);

                startActivityForResult(myIntent, 200);
            }else{
                // When the issue is no longer in the repository, a dialog says so and its OK
                // button rebuilds the list.
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.issueNotFound))
                        .setPositiveButton("OK", issueNotFoundListener)
                        .show();
            }
        }

        webService = null;
    }

    DialogInterface.OnClickListener issueNotFoundListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    reloadList();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Started after the full or partial lists arrive, once the list has been rebuilt.
     */
    private void startPreloadService(){
        startService(new Intent(this, rmServicePreloadItems.class));
    }

    /**
     * Rebuilds both sections from the local repository into a new sectioned adapter and sets it on
     * the list. The unsaved section comes first and ignores the filter. Example: 2 unsaved and 15
     * matching issues give the headers "Issues with Unsaved Changes - 2" and "Issues - 15".
     */
    private void refreshLists(){
        if (updatingFilter) return;

        IssueRepository i = new IssueRepository();
        sectionedAdapter = new SectionedListAdapter(this);

        loadSection(i, 1, sortMode, unsavedIssues, "Issues with Unsaved Changes",
            unsavedAdapter, getResources().getString(R.string.error_loading_unsaved_issues));
        loadSection(i, 0, sortMode, issues, "Issues",
                issuesAdapter, getResources().getString(R.string.error_loading_issues));

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(sectionedAdapter);
    }

    /**
     * Loads one section into the fields chosen by modifiedOnly: 1 for unsaved issues, any other
     * value for the main list. An empty result adds no header but still replaces the stored list
     * and adapter. On any failure the error is toasted and the previous list and adapter stay.
     */
    private void loadSection(IssueRepository repo, int modifiedOnly, String sorting,
                             List<PropertyItem> itemsList, String sectionHeader,
                             ServiceListAdapter adapter, String errorMessage){
        try {
            List<PropertyItem> items = repo.getModifiedIssuesFiltered(modifiedOnly, sorting, modifiedOnly > 0 ? null : filter);
            // The adapter gets this activity as its ResultCallback, so removal requests from a row
            // come back through onResult.
            ServiceListAdapter theAdapter = new ServiceListAdapter(context, activity, items, true, this);

            if (items.size() > 0)
                sectionedAdapter.addSection(sectionHeader + " - " + items.size(), theAdapter);

            if (modifiedOnly == 1){
                unsavedIssues = items;
                unsavedAdapter = theAdapter;
            }else{
                issues = items;
                issuesAdapter = theAdapter;
            }
        }catch (Exception e){
            ToastUtils.showToast(this, errorMessage);
        }
    }

    /**
     * Requests the map asynchronously (onMapReady sets googleMap later) and keeps its view hidden
     * until showMapView. It then starts the pin thread; getLooper blocks until that thread has a
     * looper, so mapHandler is bound before any pin work is posted.
     */
    private void setupMap() {
        try {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            supportMapFragment.getMapAsync(this);
            View mapLayout = supportMapFragment.getView();

            if (mapLayout != null)
                mapLayout.setVisibility(View.INVISIBLE);

        }catch (Exception e){
            Log.d("MAP LOAD", e.toString());
        }

        mapThread.start();
        Looper mapLooper = mapThread.getLooper();

        // Messages: 1 adds the MapPin in obj as a marker, 2 fades out the progress bar, 3 fades it
        // out and toasts a pin error, 4 advances the progress by one. Each is forwarded to the
        // main looper because map and view calls must run on the main thread.
        mapHandler = new Handler(mapLooper){
            @Override
            public void handleMessage(Message msg){
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                switch (msg.what){
                    case 1: //add marker
                        final MapPin pin = (MapPin)msg.obj;
                        handler.post(new Runnable() { //add pin
                            @Override
                            public void run() {
                                addMarker(pin);
                            }
                        });
                        break;
                    case 2: //fade out progress
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                animateMapProgress();
                            }
                        });
                        break;
                    case 3: //error
                        handler.post(new Runnable() { //error
                            @Override
                            public void run() {
                                animateMapProgress();
                                ToastUtils.showToast(context, getResources().getString(R.string.error_placing_pins));
                            }
                        });
                        break;
                    case 4: //add pin increment
                        handler.post(new Runnable() { //add pin increment
                            @Override
                            public void run() {
                                incrementMapProgress();
                            }
                        });
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The marker listener is set before the location layer is enabled, so marker taps work even
     * when that call throws.
     */
    @Override
    public void onMapReady(GoogleMap gMap){
        try {
            googleMap = gMap;
            // Without location permission this throws SecurityException, which is logged.
            googleMap.setOnMarkerClickListener(this);
            googleMap.setMyLocationEnabled(true);
        }catch (SecurityException e){
            Log.d("MAP LOAD", e.toString());
        }
    }

    /**
     * Toggles between list and map. Opening the map needs network and then goes through the
     * location permission check, which decides whether to center on the user.
     */
    public void goMap(View v){
        if (mapVisible) {
            try {
                hideMap();
            }catch (Exception e){
                ToastUtils.showToast(this, getResources().getString(R.string.error_closing_map));
            }
        }else{
            if (NetworkUtils.isNetworkAvailable(activity, false)){
                checkLocationPermission();
            }else {
                ToastUtils.showToastWithDuration(this, getResources().getString(R.string.error_loading_map_offline), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * When the helper must ask the user, the answer arrives later in onRequestPermissionsResult.
     * Otherwise the map opens now, centered on the user only when permission is already granted; a
     * denial still opens the map.
     */
    private void checkLocationPermission(){
        PermissionState permissionState = PermissionHelper.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                PermissionRequestCode.REQUEST_FINE_LOCATION
        );

        if (permissionState != PermissionState.ASK_FOR_PERMISSION)
            showMapView(permissionState == PermissionState.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults){
        // requestCode is used as an index into PermissionRequestCode.values(), so the code sent
        // with the request must be that enum's ordinal. An empty grant array counts as denied.
        switch (PermissionRequestCode.values()[requestCode]) {
            case REQUEST_FINE_LOCATION:
                showMapView(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                );
                break;
        }
    }

    /**
     * Downloads the full list again, as turning on offline mode does, and the GetFullList result
     * records a new sync time. Without network it shows a toast and falls back to the list view.
     */
    public void goSync(View v){
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext(), false)) {
            ToastUtils.showToastWithDuration(this, getResources().getString(R.string.no_internet_refresh_rmservice), Toast.LENGTH_LONG);
            hideMap();
        }else{
            startLoading("Loading cache issue data...");
            webService.requestFullIssueList(buildSearchXml(false));
        }
    }

    /**
     * Swaps the list for the map, hides the offline row and draws pins. mapVisible is set only
     * after drawing starts without an exception; on failure the error is logged and the flag keeps
     * its old value.
     */
    private void showMapView(boolean centerOnUser) {
        try {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            ListView list = (ListView) findViewById(android.R.id.list);
            TextView empty = (TextView) findViewById(android.R.id.empty);
            Button btnMap = ((Button) findViewById(R.id.btnMap));

            btnMap.setText(getResources().getString(R.string.label_list));
            View mapLayout = supportMapFragment.getView();

            if (mapLayout != null)
                mapLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.llRowMakeAvailableOffline).setVisibility(View.GONE);

            list.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);

            drawMapMarkers(centerOnUser);
            mapVisible = true;
        } catch (Exception e) {
            Log.d("MAP LOAD", e.toString());
        }
    }

    /**
     * Shows the list, or the empty view when the adapter has no rows; before any list load,
     * neither shows. The offline row comes back through updateOfflineVisibility, which can also
     * switch offline mode off.
     */
    private void hideMap(){
        mapVisible = false;
        findViewById(R.id.layoutMapDetail).setVisibility(View.GONE);

        ListView list = (ListView)findViewById(android.R.id.list);
        TextView empty = (TextView)findViewById(android.R.id.empty);
        Button btnMap = ((Button)findViewById(R.id.btnMap));
        updateOfflineVisibility(PreferenceManager.getDefaultSharedPreferences(this));

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        btnMap.setText(getResources().getString(R.string.label_map));

        if (sectionedAdapter != null) {
            if (sectionedAdapter.getCount() == 0) {
                empty.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
            }
        }

        View mapLayout = supportMapFragment.getView();
        if (mapLayout != null)
            mapLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Centers on the user at zoom 12 when asked and a location fix exists, clears old markers and
     * the detail panel, then geocodes and pins on the map thread. Both issue lists must already be
     * loaded, because the progress setup and the loop read them.
     */
    private void drawMapMarkers(boolean centerOnUser){
        if  (centerOnUser && googleMap != null) //move camera to user location
        {
            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                Log.d("MAP LOAD", e.toString());
            }

            Location myLocation = googleMap.getMyLocation();
            if (myLocation != null) {
                LatLng myLatLng = new LatLng(myLocation.getLatitude(),
                        myLocation.getLongitude());

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 12));
            }
        }

        if (googleMap != null)
            googleMap.clear();

        View detail = findViewById(R.id.layoutMapDetail);

        if (detail.getVisibility() == View.VISIBLE) {
            detail.setVisibility(View.GONE);
        }

        //add pins to map in separate thread
        if (googleMap != null){
            initMapProgress();

            mapHandler.post(new Runnable(){
                @Override
                public void run(){
                    try {
                        // Progress advances once per issue, not once per pin, so it reaches the
                        // maximum set by initMapProgress: 3 unsaved plus 12 issues give 15 steps,
                        // however many links each has.
                        for (PropertyItem item : unsavedIssues) {
                            for (IssueLink address : issueRepository.getIssueLinks(item.propertyId, false)) {
                                addPinIfSubEntity(address);
                            }
                            mapHandler.sendEmptyMessage(4);
                        }
                        for (PropertyItem item : issues) {
                            for (IssueLink address : issueRepository.getIssueLinks(item.propertyId, false)) {
                                addPinIfSubEntity(address);
                            }
                            mapHandler.sendEmptyMessage(4);
                        }
                        //clear the progress
                        mapHandler.sendEmptyMessage(2);
                    }catch (Exception e){
                        //some error occurred
                        mapHandler.sendEmptyMessage(3);
                    }
                }
            });
        }
    }

    /**
     * Only links whose type is SubEntity get a pin; other link types are skipped.
     */
    private void addPinIfSubEntity(IssueLink address) {
        if (address.linkTypeId == OwnerType.SubEntity.getValue()) {
            addPin(address);
        }
    }

    /**
     * Runs on the map thread. A latitude or longitude of 0 counts as missing, so the address is
     * geocoded to its first match and the coordinates are saved back, letting later draws skip the
     * lookup. If the geocoder finds nothing, get(0) throws and the catch skips this pin.
     */
    public void addPin(IssueLink address){
        try {
            Message msg = new Message();

            boolean hasCoords = (address.latitude != 0 && address.longitude != 0);

            if (!hasCoords) {
                Geocoder gc = new Geocoder(this);
                List<Address> addrList = new ArrayList<>();

                addrList.addAll(gc.getFromLocationName(address.linkAddress, 1));
                Address loc = addrList.get(0);
                address.latitude = loc.getLatitude();
                address.longitude = loc.getLongitude();

                issueRepository.saveIssueLink(address);
            }

            MapPin pin = new MapPin(address.latitude, address.longitude, address.linkAddress);
            msg.obj = pin;
            msg.what = 1;

            mapHandler.sendMessage(msg);
        }catch (Exception e){
            //could not get/save address coordinates
        }
    }

    /**
     * Rebuilds the lists and, when the map is open, redraws it through the permission check.
     * Without network it shows a toast and closes the map.
     */
    private void reloadList(){
        refreshLists();

        if (mapVisible){
            if (NetworkUtils.isNetworkAvailable(activity, false))
                checkLocationPermission();
            else {
                ToastUtils.showToastWithDuration(this, getResources().getString(R.string.error_loading_map_offline), Toast.LENGTH_LONG);
                hideMap();
            }
        }
    }

    /**
     * Toggles the detail pager for the issues near the tapped pin, matched with the current filter
     * and sort. Returning true consumes the tap, so the map skips its default marker behavior and
     * the info window is shown or hidden here instead.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        RelativeLayout detail = ((RelativeLayout) findViewById(R.id.layoutMapDetail));

        LatLng pos = marker.getPosition();

        List<Integer> ids = issueRepository.getIssueIdsNearLocation(pos.latitude, pos.longitude, filter, sortMode);

        if (!marker.isInfoWindowShown())
        {
            ViewPager pager = (ViewPager)findViewById(R.id.pager);
            DetailPagerAdapter pagerAdapter;

            pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager(), ids);
            pager.setAdapter(pagerAdapter);

            detail.setVisibility(View.VISIBLE);

            marker.showInfoWindow();
        } else {
            detail.setVisibility(View.GONE);
            marker.hideInfoWindow();
        }

        return true;
    }

    /**
     * Runs on the main thread through message 1. googleMap is already set, because pins are only
     * drawn when it is not null.
     */
    private void addMarker(MapPin pin){
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(pin.getLatitude(), pin.getLongitude()));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinw));
        markerOptions.title(pin.getTitle());
        googleMap.addMarker(markerOptions);
    }

    /**
     * Copies the search box text into the filter and rebuilds from local data only; no server
     * request is made.
     */
    public void applySearch(){
        EditText textSearch = (EditText) findViewById(R.id.txtSearch);
        filter.searchText = textSearch.getText().toString();

        reloadList();
    }

    private void incrementMapProgress(){
        ((ProgressBar) findViewById(R.id.mapProgressBar)).incrementProgressBy(1);
    }

    /**
     * Fades the progress bar and its label from full to zero opacity over 2 seconds, each with its
     * own AnimationEndHider as the listener.
     */
    private void animateMapProgress(){
        ProgressBar mapProgress = ((ProgressBar) findViewById(R.id.mapProgressBar));
        TextView mapProgressText = ((TextView) findViewById(R.id.mapProgressBarText));
        AnimationEndHider mapProgressEnd = new AnimationEndHider(mapProgress);
        AnimationEndHider mapProgressTextEnd = new AnimationEndHider(mapProgressText);

        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(2000);
        alpha.setAnimationListener(mapProgressEnd);

        AlphaAnimation alpha1 = new AlphaAnimation(1, 0);
        alpha1.setDuration(2000);
        alpha1.setAnimationListener(mapProgressTextEnd);

        ((ProgressBar) findViewById(R.id.mapProgressBar)).startAnimation(alpha);
        ((TextView) findViewById(R.id.mapProgressBarText)).startAnimation(alpha1);
    }

    /**
     * Resets the bar to 0 with one step per issue across both lists; both lists must be non-null
     * here.
     */
    private void initMapProgress(){
        ProgressBar prog = ((ProgressBar) findViewById(R.id.mapProgressBar));

        prog.setVisibility(View.VISIBLE);
        prog.setProgress(0);
        prog.setMax(unsavedIssues.size() + issues.size());

        ((TextView) findViewById(R.id.mapProgressBarText)).setVisibility(View.VISIBLE);
    }

    /**
     * After the default back handling, finishScreen drops the repository and web service
     * references.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishScreen();
    }

    public void goBack(View v){
        finishScreen();
    }

    private void finishScreen(){
        issueRepository = null;
        webService = null;
        finish();
    }

    /**
     * Callback from the list adapters. Only a PropertyItem result is acted on, by removing that
     * issue; other results are ignored.
     */
    @Override
    public void onResult(Object result) {
        if (result instanceof  PropertyItem){
            PropertyItem itm = (PropertyItem)result;
            removeIssue(itm.propertyId, itm.number);
        }
    }

    /**
     * Deletes the local copy first. When online, not offline and the issue has a server number
     * above 0, it is fetched again and the GetIssue result reloads the list. A new local issue
     * with number 0 is only removed, and the list is rebuilt.
     */
    public void removeIssue(int propertyId, int number){
       IssueRepository.deleteIssue(propertyId, number);

        if (NetworkUtils.isNetworkAvailable(this, false) && !offline && number > 0) {
            startLoading("Loading issue data...");
            webService.requestIssue(number);
        }else {
            reloadList();
        }
    }
}
