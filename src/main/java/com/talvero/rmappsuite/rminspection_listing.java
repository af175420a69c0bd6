/*
 * Shows a user's inspections as a sectioned list or as map pins, and keeps them in sync with a
 * remote inspection service. On first start it runs a chain of service calls (item statuses,
 * statuses, types, unassigned list, full list), each started from processServiceResult when the
 * step before it succeeds, and then reloads the list from the local InspectionDao. The filter,
 * sort mode and search text live in fields shared by the list build, the map pins and the
 * saved-state bundle. Every reload goes through loadFromDatabase, which shows the progress dialog
 * and rebuilds all adapters on the UI thread. Spinner selections, the filter editor and the add
 * dialog all feed back into that same reload.
 */
package com.talvero.rmappsuite;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import com.talvero.rmappsuite.adapter.InspectionListAdapter;
import app.common.PermissionRequestCode;
import app.common.PermissionState;
import app.data.inspection.InspectionCode;
import com.talvero.rmappsuite.callbacks.ResultCallback;
import app.tasks.ResultListener;
import app.inspection.model.UploadRecord;
import app.inspection.model.Result;
import com.talvero.rmappsuite.screens.inspection.search.InspectionHandler;
import app.util.AccessChecker;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.PermissionHelper;
import app.util.ToastUtils;

import intent_services.rmInspectionPreloadItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class rminspection_listing extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, ResultCallback {
	/**
	 * Request codes for startActivityForResult: FILTER_REFRESH for the filter editor,
	 * DETAIL_REFRESH for the detail screen. onActivityResult sends codes 301 to 305 to the add
	 * dialog's pickers, so these two must stay outside that range.
	 */
	final private int FILTER_REFRESH = 100;
	final private int DETAIL_REFRESH = 200;
	
	private GoogleMap googleMap;
	/**
	 * Replaced by createWebService for every step of the load chain. In onCreate it may instead be
	 * carried over from the previous activity instance.
	 */
	private InspectionWebService inspectionService = null;
	
	InspectionListAdapter unsavedAdapter;
	InspectionListAdapter unassignedAdapter;
	InspectionListAdapter assignedAdapter;
	InspectionListAdapter mapAdapter;
	
	InspectionDao inspectionRepository;
	
	/**
	 * Filled only from the service's GetUnassigned result, never from the repository, so it is
	 * carried through the saved-state bundle. It stays null until the first server load or
	 * restore, which is why buildAdapters and addMapMarkers check it for null.
	 */
	private ArrayList<UploadRecord> unassignedInspections;
	/**
	 * Re-read from the repository by every buildAdapters call, using the current sortMode and
	 * filter.
	 */
	private List<UploadRecord> unsavedInspections;
	private List<UploadRecord> assignedInspections;
	
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the dialog visibility that updateProgressDialog should apply. It is also saved across
	 * recreation so a still-running load can keep its dialog.
	 */
	private boolean showDialog = false;
	/**
	 * True while a swipe refresh is running. createWebService and updateProgressMessage then leave
	 * showDialog false, because the swipe spinner already shows progress.
	 */
	private boolean refreshing = false;
	private String progressMessage = "";
	/**
	 * Cleared just before a spinner gets a new adapter, so that the selection callback Android
	 * fires on setup is dropped and only a real user choice is applied.
	 */
	boolean sortReady = false;
	boolean filterReady = false;
	/**
	 * Ensures getMapAsync is requested only once per activity instance.
	 */
	boolean mapReady = false;
	
	/**
	 * Key that the repository and setSortComparator sort by, for example "PROPNAME"; sortDesc is
	 * the matching column label shown on the sort button.
	 */
	String sortMode = "";
	String sortDesc = "";
	
	/**
	 * The filter id encodes its kind: -1 means no filter, 0 means a custom unsaved filter, and a
	 * value above 0 is a saved filter from the repository.
	 */
	InspectionDao.InspectionFilter filter;
	
	//State data
	boolean filterUpdating = false;
	
	//Permissions
	private boolean locationGranted = false;
	/**
	 * True while the map is shown instead of the list; goMap reads it to toggle between the two.
	 */
	boolean mapMode = false;

	Context appContext;
	Activity activity;
	KeyValueSpinnerAdapter filterSpinnerAdapter;
	Comparator sortComparator;

	/**
	 * Holds up to three sections (unsaved, unassigned, assigned) and is rebuilt on every reload.
	 * showList reads its count to choose between the list and the empty text.
	 */
	private SectionedListAdapter sectionAdapter;
	private InspectionHandler searchHandler;
	private AddInspectionDialog addDialog;

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away, so it does not leak. Removing
		// message 1 drops any pending debounced search, so it does not reach the handler after the
		// screen closes.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		searchHandler.removeMessages(1);
		super.onDestroy();
	
		System.gc();
	}
	
	@Override
	public void onStop(){
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		searchHandler.removeMessages(1);
		super.onStop();
	}
    
    @Override 
    public void onPause(){
    	super.onPause();
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Each service step gets a fresh InspectionWebService whose success and error listeners route
	 * back into onServiceResult and onServiceError. Callers must call a request method on
	 * inspectionService right after this, because the dialog is already shown by then.
	 */
	private void createWebService(String display){
		progressMessage = display;
		inspectionService = new InspectionWebService(this, this);
		inspectionService.context = this;
		inspectionService.setListener(new ResultListener(){
    		public void onResult(int resultCode, String message){
    			onServiceResult(resultCode, message);
    		}
    	});
		inspectionService.setErrorListener(new ResultListener(){
    		public void onResult(int resultCode, String message){
    			onServiceError(resultCode, message);
    		}
    	});
		Log.d("Dialog display", "Set true from CreateWebService");
		// During a swipe refresh no modal dialog is shown. Otherwise the dialog is raised with the
		// given message, or the default message when none is given.
		showDialog = refreshing ? false : true;
		updateProgressDialog();
	}
	
	/**
	 * Applies showDialog to the dialog: it shows only when not already showing and dismisses only
	 * when showing, so repeated calls are harmless.
	 */
	public void updateProgressDialog(){
		if(showDialog)
		{
			if(!progressDialog.isShowing()){
				Log.d("Dialog display", "SHOW");
				showProgressDialog();
			}
		}
		else{
			Log.d("Dialog display", "HIDE " + progressDialog.isShowing());
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
	
	public void showProgressDialog() {
        if (progressDialog == null)
        	progressDialog = new ProgressDialog(this);
        // An empty message falls back to a default, so the dialog never opens blank.
        progressMessage = (progressMessage.equals("") ? "Loading rmAppSuite data..." : progressMessage);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(progressMessage);
        // Showing a dialog on a finishing activity would fail, so the show is skipped in that
        // case.
        if(!progressDialog.isShowing() && !isFinishing())
        	progressDialog.show();
    }
	
	/**
	 * Each mode compares one String field with compareTo, which gives case-sensitive natural
	 * order. Any unmatched mode, including "" and "INSPECTIONDATE", falls to the description
	 * comparator. The match ignores case, so "accnoname" sorts by comment.
	 */
	private void setSortComparator(String sortMode){
		if(sortMode.equalsIgnoreCase("UNITNAME")){
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.serverId.compareTo(o2.serverId);
				} 
			};
		}else if(sortMode.equalsIgnoreCase("PROPNAME")){
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.createdAt.compareTo(o2.createdAt);
				} 
			};
		}else if(sortMode.equalsIgnoreCase("ACCNONAME")){
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.comment.compareTo(o2.comment);
				} 
			};
		}else if(sortMode.equalsIgnoreCase("INSPECTIONSTATUS")){
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.notes.compareTo(o2.notes);
				} 
			};
		}else if(sortMode.equalsIgnoreCase("INSPECTIONTYPE")){
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.signature.compareTo(o2.signature);
				} 
			};
		}else if(sortMode.equalsIgnoreCase("INSPECTIONNAME")){
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.address.compareTo(o2.address);
				} 
			};
		}else{//Date
			sortComparator = new Comparator(){
				public int compare(Object obj1, Object obj2) {
					UploadRecord o1 = (UploadRecord)obj1;
					UploadRecord o2 = (UploadRecord)obj2;
					return o1.description.compareTo(o2.description);
				} 
			};
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Result result;
		
		super.onCreate(savedInstanceState);
		searchHandler = new InspectionHandler(this);
		setContentView(R.layout.rminspection_listing);
		progressDialog = new ProgressDialog(this);
		
		// If the menu access check fails, the user sees the reason and the activity finishes; none
		// of the setup below runs.
		result = AccessChecker.checkMenuAccess(this, "rmInspection");
		if(!result.success){
			ToastUtils.showToast(this, result.message);
			this.finish();
		}else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			Log.d("rmInspection Listing", "Init Activity");
			inspectionRepository = new InspectionDao();
			sortReady = false;
			filterReady = false;
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			String currentLoc = sharedPref.getString("location", "");
			String currentLocText = sharedPref.getString("locationDisp", "");
			TextView txtLoc = (TextView)this.findViewById(R.id.txtLoc);
			// The location line is hidden when no location preference is stored; otherwise it
			// shows the stored display text.
			if(currentLoc.equals("")){
				txtLoc.setVisibility(View.GONE);
			}else{
				txtLoc.setText("Current Location - " + currentLocText);
				txtLoc.setVisibility(View.VISIBLE);
			}
			
			// Starts with the fallback (description) comparator. It is rebuilt from sortMode only
			// when server data arrives or the sort changes.
			setSortComparator("");
			// Only a fresh start builds an empty filter and starts loading. On recreation,
			// onRestoreInstanceState, which runs after onCreate, rebuilds the filter and reloads.
			if(savedInstanceState == null){
				((Button)this.findViewById(R.id.btnEdit)).setVisibility(View.GONE);
		        ((Button)this.findViewById(R.id.btnCancel)).setVisibility(View.GONE);
		        ((Button)this.findViewById(R.id.btnFilter)).setText("Filter: None");
		        filter = new InspectionDao.InspectionFilter();
		        resetFilter();
		        updateFilterButtons();
		        initialLoad();
			}
			Log.d("rmInspection Listing", "Init Map");
			final SupportMapFragment map = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
	        // The list is shown first; the map fragment stays invisible until goMap switches to
	        // it.
	        map.getView().setVisibility(View.INVISIBLE);
	        
	        Log.d("rmInspection Listing", "Init Controls");
	        setupControls();
	        
	        Log.d("rmInspection Listing", "Init Listener");
			EditText searchView = (EditText)this.findViewById(R.id.txtSearch);
			searchView.addTextChangedListener(new TextWatcher() {
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		        public void onTextChanged(CharSequence s, int start, int before, int count) {}
 
		        // Debounces typing: each change cancels the pending message 1 and schedules a new
		        // one, so searchHandler only receives it after 600 ms without further edits.
		        public void afterTextChanged(Editable s) {		           
		        	searchHandler.removeMessages(1);
			        searchHandler.sendEmptyMessageDelayed(1, 600);
		        }
		    });
			
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
			swipeRefreshLayout.setOnRefreshListener(this);
			// Posted so that it runs after the layout pass, ensuring the swipe spinner starts
			// hidden.
			swipeRefreshLayout.post(new Runnable() {
			    @Override public void run() {
			    	hideRefresh();
			    }
			});
			
			// A service object kept from the previous instance across a configuration change, or
			// null. A finished one is dropped. A running one is pointed at this activity so its
			// results arrive here, with the dialog kept hidden.
			inspectionService = (InspectionWebService)getLastCustomNonConfigurationInstance();
	        if(inspectionService != null){
	        	if(inspectionService.finished){
	        		showDialog = false;
	        		inspectionService = null;
	        	}else{
	        		showDialog = false;
	        		inspectionService.setActivity(this);
	        	}
	        	updateProgressDialog();
	        }
	        System.gc();
		}
	}
	
	@Override
	public void onRefresh() {
		// When offline, the refresh only rereads local data. When online, it starts the service
		// chain at the unassigned step, skipping the statuses and types steps of the initial load.
		boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
		if(isConnected){
			refreshing = true;
			createWebService("");
			inspectionService.requestUnassigned("");
		}else{
			hideRefresh();
			loadFromDatabase();
		}
	}
	
	private void hideRefresh(){
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setRefreshing(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("sortMode", sortMode);
		state.putString("sortDesc", sortDesc);
		state.putBoolean("mapMode", mapMode);
		state.putString("filterSearch", filter.searchText);
		state.putInt("filterID", filter.id);
		state.putString("filterName", filter.filterName);
		state.putString("filterPropIDs", filter.propertyIds);
		state.putString("filterPropNames", filter.propertyNames);
		state.putInt("filterStatusID", filter.statusId);
		state.putString("filterStatusName", filter.statusName);
		state.putInt("filterTypeID", filter.typeId);
		state.putString("filterTypeName", filter.typeName);
		state.putParcelableArrayList("unassignedDataList", unassignedInspections);
		state.putBoolean("showDialog", showDialog);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		sortMode = savedInstanceState.getString("sortMode");
		sortDesc = savedInstanceState.getString("sortDesc");
        mapMode = savedInstanceState.getBoolean("mapMode");
        filter = new InspectionDao.InspectionFilter();
        filter.id = savedInstanceState.getInt("filterID");
        filter.filterName = savedInstanceState.getString("filterName");
        filter.searchText = savedInstanceState.getString("filterSearch");
        filter.propertyIds = savedInstanceState.getString("filterPropIDs");
        filter.propertyNames = savedInstanceState.getString("filterPropNames");
        filter.statusId = savedInstanceState.getInt("filterStatusID");
        filter.statusName = savedInstanceState.getString("filterStatusName");
        filter.typeId = savedInstanceState.getInt("filterTypeID");
        filter.typeName = savedInstanceState.getString("filterTypeName");
        // The dialog is restored only when a service was reattached in onCreate, which ran first.
        // Otherwise no load would ever dismiss it.
        showDialog = savedInstanceState.getBoolean("showDialog") && inspectionService != null;
        if(savedInstanceState.containsKey("unassignedDataList"))
        	unassignedInspections = savedInstanceState.getParcelableArrayList("unassignedDataList");
        
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        updateFilterButtons();
        updateProgressDialog();
        // When a load is still running on a reattached service, the database is not read here.
        if(!showDialog){
        	Log.d("INSPECTION RESTORE", "LOADING DB");
        	loadFromDatabase();
    	}
        
    	Log.d("INSPECTION RESTORE", "LOADING LIST / MAP");
        // mapMode is cleared first because goMap toggles: with mapMode still true it would switch
        // to the list instead.
        if(mapMode){
        	mapMode = false;
        	goMap(null);
        }
	}
	
	/**
	 * Online, it starts the full chain at item statuses; processServiceResult then walks through
	 * statuses, types, unassigned and the full list. Offline, only local data is shown.
	 */
	private void initialLoad(){
		boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
		if(isConnected){
			createWebService("");
			inspectionService.requestItemStatuses();
		}else{
			loadFromDatabase();
		}
	}
	
	private void setupControls(){
		Log.d("rmInspection Listing", "Setup Controls");
		setupMapFragment();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The sort defaults to inspection date when no preference is stored.
		sortMode = sharedPref.getString("rminspection_sortmode", "INSPECTIONDATE");
		sortDesc = sharedPref.getString("rminspection_sortdesc", "Inspection Date");
		Button btnSort = (Button)this.findViewById(R.id.btnSort);
    	btnSort.setText("Sort: " + sortDesc);
    	
    	// Both spinners start with the column list. goToFilter later replaces the filter spinner's
    	// adapter with saved filters.
    	ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(this, R.layout.ui_spinner_gray, ReportHeaders.inspectionColumns(this));
    	Spinner spnSort = (Spinner)this.findViewById(R.id.spnSort);
    	spnSort.setAdapter(spnAdapter);
    	
    	Spinner spnFilters = (Spinner)this.findViewById(R.id.spnFilters);
    	spnFilters.setAdapter(spnAdapter);
    	
    	// Only the stored permission values "1" and "5" show the add button; any other value,
    	// including the default "0", hides it.
    	String perm = sharedPref.getString("inspectionappedit", "0");
    	boolean showAdd = perm.equalsIgnoreCase("1") || perm.equalsIgnoreCase("5") ? true : false;
    	if(showAdd)
    		findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
    	else
    		findViewById(R.id.btnAdd).setVisibility(View.INVISIBLE);
    	// Kept for the inspection adapters built in buildAdapters and onMarkerClick.
    	appContext = this;
    	activity = this;
	}
	
	/**
	 * On return, DETAIL_REFRESH makes onActivityResult reload the list.
	 */
	private void openDetail(int id){
        Intent i = new Intent(appContext, rminspection_detail.class);
        Log.d("JUMP", "ID " + String.valueOf(id));
        i.putExtra("systemID", id);
        startActivityForResult(i, DETAIL_REFRESH);
    }
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	   super.onActivityResult(requestCode, resultCode, data);  
	      
	   if (resultCode == RESULT_OK ) {
		   // Results are handled only when RESULT_OK. Codes 301 to 305 belong to the add dialog's
		   // pickers and go to the dialog that goAdd last created.
		   if(requestCode >= 301 && requestCode <= 305){
			   addDialog.handlePickerResult(requestCode, resultCode, data);
		   }else{
			   switch(requestCode)  
			   {  
				  case FILTER_REFRESH:  
					 // Missing extras fall back to an id of -1 (no filter) and to 0 for status and
					 // type, which filterInspections treats as unset.
					 filter.id = data.getIntExtra("id", -1);
					 filter.filterName = data.getStringExtra("name");
					 filter.searchText = data.getStringExtra("searchText");
					 filter.propertyIds = data.getStringExtra("propertyIDs");
					 filter.propertyNames = data.getStringExtra("propertyNames");
					 filter.statusId = data.getIntExtra("statusID", 0);
					 filter.statusName = data.getStringExtra("statusName");
					 filter.typeId = data.getIntExtra("typeID", 0);
					 filter.typeName = data.getStringExtra("typeName");
					 updateFilterButtons();
					 loadFromDatabase();
				 break;
				 case (DETAIL_REFRESH) :  
					 loadFromDatabase();
				 break;
				 default: 
			   }
		   }
	   }  
	   System.gc();
	}
	
	private void updateFilterButtons(){
		// Setting the search box text below fires its watcher, and loadFromDatabase ignores calls
		// while this flag is set.
		filterUpdating = true;
		Button btnFilter = (Button)findViewById(R.id.btnFilter);
		Button btnEdit = (Button)findViewById(R.id.btnEdit);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		EditText txtSearch = (EditText)findViewById(R.id.txtSearch);
		// Ids other than -1, 0 or positive leave the buttons as they were.
		if(filter.id == -1){
			btnEdit.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnFilter.setText("Filter: None");
		}else if(filter.id == 0){
			btnFilter.setText("Filter: Custom");
			btnEdit.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		}else if(filter.id > 0){
			btnFilter.setText("Filter: " + filter.filterName);
			btnEdit.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		}
		txtSearch.setText(filter.searchText);
		filterUpdating = false;
	}
	
	public void goToFilter(View view){
		boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
		if(!isConnected){
			ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
		}else{
			Spinner spn = (Spinner)this.findViewById(R.id.spnFilters);
			List<InspectionDao.InspectionFilter> filterList = inspectionRepository.getFilters();
			// With no saved filters there is nothing to choose from, so the editor opens directly
			// for a new custom filter.
			if(filterList.size() == 0){
				Intent i = new Intent(this, rminspection_filter.class);
		        i.putExtra("filterID", 0);
		        i.putExtra("name", filter.filterName);
		        i.putExtra("searchText", filter.searchText);
		        i.putExtra("propertyIDs", filter.propertyIds);
		        i.putExtra("propertyNames", filter.propertyNames);
		        i.putExtra("statusID", filter.statusId);
		        i.putExtra("statusName", filter.statusName);
		        i.putExtra("typeID", filter.typeId);
		        i.putExtra("typeName", filter.typeName);
		        startActivityForResult(i, FILTER_REFRESH );
			}else{
				LinkedHashMap<Integer, String> filterData = new LinkedHashMap<Integer, String>();
				// A blank entry with key -10 goes first so the spinner can show "no saved filter
				// selected". It is removed when the current filter matches a saved one.
				filterData.put(-10, "");
				int selectedItem = 0;
				for(int i=0; i<filterList.size(); i++){
	    			
	    			filterData.put(filterList.get(i).id, filterList.get(i).filterName);
	    			Log.d("Filter System ID", filterList.get(i).filterName + ": " + filterList.get(i).id + "   " + filter.id);
	    			// Because the placeholder is removed on a match, list index i equals spinner
	    			// position. Example: saved ids 4 and 7 with current id 7 give keys {4, 7, 0}
	    			// and selection 1. With id -1, the keys are {-10, 4, 7, 0} and selection 0,
	    			// the blank entry.
	    			if(filterList.get(i).id == filter.id && filter.id > 0){
	    				filterData.remove(-10);
	    				selectedItem = i;
	    			}
	    		}
	    		// "Create New Filter" always comes last, with key 0, which applyFilterSelection
	    		// treats as opening the editor.
	    		filterData.put(0, "Create New Filter");
	
				filterSpinnerAdapter = new KeyValueSpinnerAdapter(this, filterData);
				filterReady = false;
				spn.setAdapter(filterSpinnerAdapter);
				// The listener is removed before setSelection so the preset position does not
				// reach the previous listener.
				spn.setOnItemSelectedListener(null);
				spn.setSelection(selectedItem);
				spn.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			        	// Passes the map key, not the spinner position, so applyFilterSelection
			        	// receives a filter id (or -10, or 0).
			        	applyFilterSelection(filterSpinnerAdapter.keyAt(pos));
			        }
			        public void onNothingSelected(AdapterView<?> parent) {}
			    });
				// Opens the dropdown at once, so tapping the filter button goes straight to the
				// choice.
				spn.performClick();
			}
		}
	}
	
	public void applyFilterSelection(int pos){
		boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
		if(!isConnected){
			ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
		}else{
			// filterReady is cleared each time the filter spinner gets its adapter, so the selection
			// event that follows is skipped.
			if(filterReady){
				// Key 0 opens the editor for a new filter, and a positive key loads that saved
				// filter. The placeholder key -10 matches neither branch, so choosing it does
				// nothing.
				if(pos == 0){
					Intent i = new Intent(this, rminspection_filter.class);
			        i.putExtra("filterID", pos);
			        i.putExtra("name", filter.filterName);
			        i.putExtra("searchText", filter.searchText);
			        i.putExtra("propertyIDs", filter.propertyIds);
			        i.putExtra("propertyNames", filter.propertyNames);
			        i.putExtra("statusID", filter.statusId);
			        i.putExtra("statusName", filter.statusName);
			        i.putExtra("typeID", filter.typeId);
			        i.putExtra("typeName", filter.typeName);
			        startActivityForResult(i, FILTER_REFRESH );
				}else if(pos > 0){
					filter = inspectionRepository.getFilter(pos);
					updateFilterButtons();
					loadFromDatabase();
				}
			}else{
				// the first selection event is ignored
				filterReady = true;
			}
		}
	}
	
	/**
	 * Passes the current filter id, so the editor opens on the saved filter, or with id 0 on the
	 * custom one.
	 */
	public void goEditFilter(View view){
		boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
		if(!isConnected){
			ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
		}else{
			Intent i = new Intent(this, rminspection_filter.class);
	        i.putExtra("filterID", filter.id);
	        i.putExtra("name", filter.filterName);
	        i.putExtra("searchText", filter.searchText);
	        i.putExtra("propertyIDs", filter.propertyIds);
	        i.putExtra("propertyNames", filter.propertyNames);
	        i.putExtra("statusID", filter.statusId);
	        i.putExtra("statusName", filter.statusName);
	        i.putExtra("typeID", filter.typeId);
	        i.putExtra("typeName", filter.typeName);
	        startActivityForResult(i, FILTER_REFRESH );
		}
    }
	
	/**
	 * Clearing works only online, like the other filter actions; it resets to no filter and
	 * reloads.
	 */
	public void goCancelFilter(View view){
		boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
		if(!isConnected){
			ToastUtils.showToastWithDuration(this, getString(R.string.offline_filter_rmservice), Toast.LENGTH_LONG);
		}else{
			resetFilter();
			updateFilterButtons();
			loadFromDatabase();
		}
	}
	
	/**
	 * Puts every field back to the "no filter" state that updateFilterButtons and
	 * filterInspections check: id -1, empty strings and zero ids.
	 */
	private void resetFilter(){
		filter.id = -1;
		filter.searchText = "";
		filter.filterName = "";
        filter.searchText = "";
        filter.propertyIds = "";
        filter.propertyNames = "";
        filter.statusId = 0;
        filter.statusName = "";
        filter.typeId = 0;
        filter.typeName = "";
	}
    
    /**
     * Toggles between views. Switching to the map needs a network connection and asks for fine
     * location first. When the helper must ask the user, the method returns and
     * onRequestPermissionsResult opens the map later.
     */
    public void goMap(View view){
		if(mapMode){
			showList();
		}else if(NetworkUtils.isNetworkAvailable(getApplicationContext(), false)){
    		PermissionState state = PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionRequestCode.REQUEST_FINE_LOCATION);
			if (state == PermissionState.ASK_FOR_PERMISSION) {
				return;
			}
			showMap(state == PermissionState.PERMISSION_GRANTED);
		}else{
			ToastUtils.showToastWithDuration(getApplicationContext(), this.getResources().getString(R.string.error_loading_map_offline), Toast.LENGTH_LONG);
		}
    }
    
    /**
     * The map is shown even without location permission; the permission only decides whether the
     * camera jumps to the user's position.
     */
    private void showMap(boolean permissionGranted){
    	mapMode = true;
		locationGranted = permissionGranted;
		try{
			SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
			ListView lstInspections = (ListView)findViewById(R.id.lstInspections);
			TextView txtEmpty = (TextView)findViewById(R.id.txtEmpty);
			Button btnMap = (Button)findViewById(R.id.btnMap);
			btnMap.setText("List");
			mapFragment.getView().setVisibility(View.VISIBLE);
			lstInspections.setVisibility(View.INVISIBLE);
			txtEmpty.setVisibility(View.INVISIBLE);
			addMapMarkers(locationGranted);
		}catch(Exception ex){
			Log.d("MAP LOAD", ex.toString());
		}
    }
    
    @Override
    public void onMapReady(GoogleMap gmap){
    	// Stores the map for addMapMarkers. setMyLocationEnabled throws SecurityException without
    	// location permission; that is caught, so the listener set before it still holds.
    	googleMap = gmap;
    	try{
	    	googleMap.setOnMarkerClickListener(this);
	    	googleMap.setMyLocationEnabled(true);
    	}catch (SecurityException e){
    		Log.d("MAP LOAD", e.toString());
		}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// The request code is used as an index into PermissionRequestCode.values(), so it is read
    	// as that enum's ordinal.
    	PermissionRequestCode permissionRequestCode = PermissionRequestCode.values()[requestCode];
    	switch (permissionRequestCode) {
    		case REQUEST_FINE_LOCATION:
    			// An empty result array, as with a cancelled request, counts as denied.
    			boolean hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    			showMap(hasPermission);
            	break;
    	}
    }
    
    private void setupMapFragment(){
    	// getMapAsync runs once; its result arrives in onMapReady, which sets googleMap.
    	if(!mapReady){
    		try{
		    	SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		    	mapFragment.getMapAsync(this);
		    	mapReady = true;
    		}catch (Exception e) {
    			Log.d("MAP LOAD", e.toString());
			}
    	}
    }

    private void addMapMarkers(boolean showLocation) {
		// The camera moves to the user's last known position at zoom 12 only when permission was
		// granted, the map is ready and a fix exists.
		if(showLocation == true && googleMap != null){
	    	Location location = googleMap.getMyLocation();
		    if(location != null){
		    	LatLng locPoint = new LatLng(location.getLatitude(), location.getLongitude());
		    	googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locPoint, 12));
		    }
    	}
		if(googleMap != null){
			// The map is cleared first so that repeated calls from showMap do not stack duplicate
			// pins.
			googleMap.clear();
    		for(UploadRecord inspection : unsavedInspections){
    			placePin(inspection);
    		}
    	}
    	// Unassigned pins are added only once the server list exists.
    	if(googleMap != null && unassignedInspections != null){
    		for(UploadRecord inspection : unassignedInspections){
    			placePin(inspection);
    		}
    	}
    	if(googleMap != null){
    		for(UploadRecord inspection : assignedInspections){
    			placePin(inspection);
    		}
    	}
	}
    
    /**
     * The map detail panel is closed. Whether the list or the empty text appears depends on the
     * section count; if no adapter was built yet, neither is made visible.
     */
    private void showList() {
    	mapMode = false;
    	try{
	    	RelativeLayout layoutMapDetail = (RelativeLayout)findViewById(R.id.layoutMapDetail);
	    	layoutMapDetail.setVisibility(View.GONE);
	    	ListView lstInspections = (ListView)findViewById(R.id.lstInspections);
			TextView txtEmpty = (TextView)findViewById(R.id.txtEmpty);
			Button btnMap = (Button)findViewById(R.id.btnMap);
	    	SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
	    	btnMap.setText("Map");
	    	
	    	if(sectionAdapter != null){
				if(sectionAdapter.getCount() == 0)
					txtEmpty.setVisibility(View.VISIBLE);
				else
					lstInspections.setVisibility(View.VISIBLE);
			}
			
	    	mapFragment.getView().setVisibility(View.INVISIBLE);
    	}catch(Exception ex){
    		ToastUtils.showToast(this, ex.toString());
    	}
    	// Returning to the list also closes any open progress dialog.
    	showDialog = false;
    	updateProgressDialog();
    }
    
    /**
     * Coordinates come from token (latitude) and checksum (longitude) through
     * DateFormatter.parseDouble.
     */
    public void placePin(UploadRecord item){
    	Double lat = DateFormatter.parseDouble(item.token);
  	  	Double lon = DateFormatter.parseDouble(item.checksum);
  	  	String transLink;
  	  	try{
  	  		// When both coordinates are 0.0, the location is geocoded instead, from the owner
  	  		// phone, name, email and address joined into one query string that asks for at most
  	  		// one match.
  	  		if(lat.equals(0.0) && lon.equals(0.0)){
  	  		  transLink = (item.ownerPhone + ", " + item.ownerName + ", " + item.ownerEmail + " " + item.ownerAddress);
  	  		  Geocoder coder = new Geocoder(this);
  	  			List<Address> address = coder.getFromLocationName(transLink, 1);
	  		  if (address == null) {
		  		return;
		  	  }
		  	  // An empty geocoder result makes get(0) throw inside the try; the exception is
		  	  // logged and no marker is added for that item.
		  	  Address location = address.get(0);
		  	  lat = location.getLatitude();
		  	  lon = location.getLongitude();
		  	  // Geocoded coordinates are written back with six decimals, so a later placePin on
		  	  // the same object skips the geocoder.
		  	  item.token = String.format("%.6f", lat);
		  	  item.checksum = String.format("%.6f", lon);
		  	  // The geocoded item is written to the DAO only when lastErrorCode is above 0.
		  	  if(item.lastErrorCode > 0){
		  		 InspectionDao.saveInspection(item);
		  	  }
  	  		}
	      // The marker title is ownerPhone; onMarkerClick shows it in the panel header.
	      googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinw))
	                  .title(item.ownerPhone));
	  	}catch(Exception ex){
	  	  		Log.d("PUT PIN ON MAP", ex.toString());
	  	}
    }
    
    @Override
    public boolean onMarkerClick(Marker marker){
    	Log.w("Click", "test");
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutMapDetail);
		// A second tap on a marker whose info window is open closes the panel. Otherwise the panel
		// lists the inspections the repository returns for the marker's exact coordinates, using
		// the current sort and filter.
		if(!marker.isInfoWindowShown()){
			TextView txtHeader = (TextView)findViewById(R.id.txtMapHeader);
			txtHeader.setText("Inspections For: " + marker.getTitle());
			ListView lstMap = (ListView)findViewById(R.id.lstMap);
			List<UploadRecord> inspections = inspectionRepository.searchInspections(0, sortMode, filter, marker.getPosition().latitude, marker.getPosition().longitude);
			mapAdapter = new InspectionListAdapter(appContext, activity, inspections, this);
			lstMap.setAdapter(mapAdapter);
			layout.setVisibility(View.VISIBLE);
			marker.showInfoWindow();
		}else{
			layout.setVisibility(View.GONE);
			marker.hideInfoWindow();
		}
		// Returning true consumes the click, so the map's default marker handling does not run;
		// the info window is toggled by hand above.
		return true;
    }
    
    public void goSort(View view){
    	Spinner spn = (Spinner)this.findViewById(R.id.spnSort);
    	
    	ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(this, R.layout.ui_spinner_gray, ReportHeaders.inspectionColumns(this));
    	spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortReady = false;
		spn.setAdapter(spnAdapter);
		spn.setOnItemSelectedListener(null);
		// Preselects the current sort label so the open dropdown shows the active choice.
		if(!sortDesc.equals("") && sortDesc != null)
			spn.setSelection(spnAdapter.getPosition(sortDesc));
		spn.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	applySortSelection(pos);
	        }
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
		// Opens the dropdown at once; the selection event fired by setting the adapter is dropped
		// by applySortSelection through sortReady.
		spn.performClick();
    }
    
    /**
     * Maps the spinner position to a sort key; position 0 and any unmatched position mean date.
     * Example: position 3 gives "ACCNONAME", whose comparator sorts by comment.
     */
    public void applySortSelection(int pos){
    	if(sortReady){
    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			if(pos == 1)
				sortMode = "PROPNAME";
			else if(pos == 2)
				sortMode = "UNITNAME";
			else if(pos == 3)
				sortMode = "ACCNONAME";
			else if(pos == 4)
				sortMode = "INSPECTIONSTATUS";
			else if(pos == 5)
				sortMode = "INSPECTIONTYPE";
			else if(pos == 6)
				sortMode = "INSPECTIONNAME";
			else
				sortMode = "INSPECTIONDATE";

			// Nothing happens when the chosen mode equals the stored one. Before the first save,
			// the comparison uses "INSPECTIONID", so any first choice counts as a change.
			if(!sortMode.equalsIgnoreCase(sharedPref.getString("rminspection_sortmode", "INSPECTIONID"))){
				// The label comes from the same column array the spinner shows, so pos indexes it
				// directly.
				sortDesc = ReportHeaders.inspectionColumns(this)[pos].toString();
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("rminspection_sortmode", sortMode);
				editor.putString("rminspection_sortdesc", sortDesc);
				editor.commit();
				Button btnSort = (Button)this.findViewById(R.id.btnSort);
				btnSort.setText("Sort: " + sortDesc);
				setSortComparator(sortMode);
				
				// The in-memory lists are sorted first. loadFromDatabase then rereads unsaved and
				// assigned with the new sortMode, while the unassigned section keeps this
				// comparator's order.
				if(unassignedInspections != null && unassignedInspections.size() > 0)
					Collections.sort(unassignedInspections, sortComparator);
				if(unsavedInspections != null && unsavedInspections.size() > 0)
					Collections.sort(unsavedInspections, sortComparator);
		        if(assignedInspections != null && assignedInspections.size() > 0)
		        	Collections.sort(assignedInspections, sortComparator);
				loadFromDatabase();
			}
    	}else{
    		// the first selection event is ignored
    		sortReady = true;
    	}
    }
    
    /**
     * runOnUiThread runs the handler directly when already on the UI thread and posts it
     * otherwise, so the views are touched only from the UI thread.
     */
    public void onServiceError(final int requestCode, final String errorMessage) {
    	runOnUiThread(new Runnable() { 
  			  public void run(){
  				showServiceError(requestCode, errorMessage);
  			  }
  		});
    }
    
    /**
     * Any service error ends both progress indicators and shows the message. The chain stops
     * there, because no further request is made.
     */
    public void showServiceError(int requestCode, String errorMessage){
    	refreshing = false;
    	hideRefresh();
    	showDialog = false;
		updateProgressDialog();
		ToastUtils.showToast(this, errorMessage);
    }

	public void onServiceResult(final int requestCode, final String errorMessage){
		runOnUiThread(new Runnable() { 
			  public void run(){
					processServiceResult(requestCode, errorMessage);
			  }
		});
	}

    /**
     * Drives the load chain: each success code starts the next request on a new service, ending at
     * GetFullList, or at GetInspection when opening an inspection. Both end by rereading the
     * database.
     */
    public void processServiceResult(int requestCode, String errorMessage){
    	
    	Log.d("PROCESS SERVICE", errorMessage);
    	// Code 0 ends loading like an error: both progress indicators stop and the message is
    	// shown.
    	if(requestCode == 0){
			refreshing = false;
			hideRefresh();
			showDialog = false;
			updateProgressDialog();
			ToastUtils.showToast(this, errorMessage);
		}else if(requestCode == InspectionCode.GetItemStatuses.getValue()){
			createWebService("");
			inspectionService.requestStatuses();
		}else if(requestCode == InspectionCode.GetStatuses.getValue()){
			createWebService("");
			inspectionService.requestTypes();
		}else if(requestCode == InspectionCode.GetTypes.getValue()){
			createWebService("");
			inspectionService.requestUnassigned("");
		}else if(requestCode == InspectionCode.GetUnassigned.getValue()){
			// The list is read from the service before createWebService replaces that service for
			// the next step.
			unassignedInspections = inspectionService.inspections;
			setSortComparator(sortMode);
			Collections.sort(unassignedInspections, sortComparator);
			// The full-list step is slower, so the dialog gets a more specific message.
			createWebService("Loading inspection data...");
			inspectionService.requestFullList();
		}else if(requestCode == InspectionCode.GetFullList.getValue() || requestCode == InspectionCode.GetInspection.getValue()){
			showDialog = false;
			updateProgressDialog();
			loadFromDatabase();
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
			swipeRefreshLayout.setRefreshing(false);
			refreshing = false;
			// After the list is current, the preload service is started.
			startPreloadService();
		}else if(requestCode == InspectionCode.ClaimInspection.getValue()){
			// After a claim, the unassigned list is cleared and fetched again, so the claimed
			// inspection leaves that section.
			unassignedInspections.clear();
			createWebService("");
			inspectionService.requestUnassigned("");
		}
    }
    
    private void startPreloadService(){
    	Intent intent = new Intent(this, rmInspectionPreloadItems.class);
		startService(intent);
    }
		
    /**
     * The background thread does no work itself: loadInBackground posts buildAdapters to the UI
     * thread, because it creates adapters and sets the ListView. onPostExecute then closes the
     * dialog.
     */
    private class LoadDataTask extends AsyncTask<String, Void, String> {
		
		protected void onPreExecute() {
			
		}
	
		protected String doInBackground(String... strings) {
			return loadInBackground(strings);
		}
	
		protected void onPostExecute(String string) {
			onLoadFinished(string);
		}
	
		protected void onProgressUpdate(Void... values) {
			onLoadProgress(values);
		}
	
		protected String loadInBackground(final String... strings) {
			runOnUiThread(new Runnable() { 
	  			  public void run(){
	  				buildAdapters();
	  			  }
	  		});
			return "Executed";
		}
	
		protected void onLoadFinished(String string) {
			showDialog = false;
			updateProgressDialog();
		}
	
		protected void onLoadProgress(Void... values) {
			
		}
    }
    
    /**
     * The dialog is shown directly here rather than through showProgressDialog, so the "Loading
     * list..." message always replaces the current one. The call is ignored while
     * updateFilterButtons is rewriting the search box.
     */
    private void loadFromDatabase(){
    	if(!filterUpdating){
	    	progressMessage = "Loading list...";
	    	Log.d("Dialog display", "Set true from LoadFromDatabase");
			showDialog = true;
	    	if (progressDialog == null)
	        	progressDialog = new ProgressDialog(this);
	        progressMessage = (progressMessage.equals("") ? "Loading rmAppSuite data..." : progressMessage);
	        progressDialog.setCanceledOnTouchOutside(false);
	        progressDialog.setCancelable(false);
	        progressDialog.setMessage(progressMessage);
	        if(!progressDialog.isShowing())
	        	progressDialog.show();
	    	new LoadDataTask().execute("");
    	}
	}
    
	/**
	 * Sections are added in a fixed order: unsaved changes, unassigned, then assigned. An empty
	 * section is left out, and each header carries its row count.
	 */
	private void buildAdapters(){
		try {
			sectionAdapter = new SectionedListAdapter(this);
			// Repository flag 1 selects local inspections with unsaved changes and flag 0 selects
			// assigned ones. Both use 0.0 coordinates, which leaves out the position match that
			// onMarkerClick uses.
			unsavedInspections = inspectionRepository.searchInspections(1, sortMode, filter, 0.0, 0.0);
			unsavedAdapter = new InspectionListAdapter(appContext, activity, unsavedInspections, this);
			if(unsavedInspections.size() > 0)
				sectionAdapter.addSection("Inspections with Unsaved Changes - " + unsavedInspections.size(), unsavedAdapter);
        	
        	if(unassignedInspections != null){
        		// Unassigned rows are filtered in memory, because they are never stored by the
        		// repository.
        		ArrayList<UploadRecord> filteredUnassigned = filterInspections(unassignedInspections, filter);
	        	if(filteredUnassigned.size() > 0){
	        		unassignedAdapter = new InspectionListAdapter(appContext, activity, filteredUnassigned, this);
		        	if(unassignedInspections.size() > 0)
		        		sectionAdapter.addSection("Unassigned Inspections - " + filteredUnassigned.size(), unassignedAdapter);
	        	}
        	}
        	
        	assignedInspections = inspectionRepository.searchInspections(0, sortMode, filter, 0.0, 0.0);
        	assignedAdapter = new InspectionListAdapter(appContext, activity, assignedInspections, this);
        	if(assignedInspections.size() > 0)
        		sectionAdapter.addSection("Inspections assigned to user - " + assignedInspections.size(), assignedAdapter);
			
			ListView listView = (ListView)findViewById(R.id.lstInspections);
			// Any exception while building is shown as a toast, and the previous adapter stays on
			// the list.
			listView.setAdapter(sectionAdapter);
		} catch (Exception e) {
			ToastUtils.showToast(this, e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The filter criteria are combined as a union: each set criterion adds the listings it
	 * matches, and a listing passes unfiltered only when no criterion is set. Example: search
	 * "oak" with statusId 3 keeps listings containing "oak" plus every listing with status 3. A
	 * null filter returns the input list itself.
	 */
	private ArrayList<UploadRecord> filterInspections(ArrayList<UploadRecord> listings, InspectionDao.InspectionFilter inspectionFilter){
		ArrayList<UploadRecord> filteredListings = new ArrayList<UploadRecord>();
		boolean addToList = true;
		if(inspectionFilter != null){
			for(UploadRecord listing : listings){
				addToList = true;
				// The text matches case-insensitively as a substring of any of six fields; the
				// else-if chain stops after the first field that matches, so a listing is added
				// once.
				if(!inspectionFilter.searchText.equalsIgnoreCase("")){
					if(listing.createdAt.toLowerCase().contains(inspectionFilter.searchText.toLowerCase()) ){
						filteredListings.add(listing);
					}else if(listing.serverId.toLowerCase().contains(inspectionFilter.searchText.toLowerCase()) ){
						filteredListings.add(listing);
					}else if(listing.ownerName.toLowerCase().contains(inspectionFilter.searchText.toLowerCase()) ){
						filteredListings.add(listing);
					}else if(listing.ownerPhone.toLowerCase().contains(inspectionFilter.searchText.toLowerCase()) ){
						filteredListings.add(listing);
					}else if(listing.comment.toLowerCase().contains(inspectionFilter.searchText.toLowerCase()) ){
						filteredListings.add(listing);
					}else if(listing.address.toLowerCase().contains(inspectionFilter.searchText.toLowerCase()) ){
						filteredListings.add(listing);
					}
					// Any set criterion cancels the pass-through add, whether or not this listing
					// matched it.
					addToList = false;
				}
				
				if(inspectionFilter.statusId > 0){
					// The contains check keeps a listing that already matched an earlier criterion
					// from being added twice.
					if(listing.status == inspectionFilter.statusId && !filteredListings.contains(listing)){
						filteredListings.add(listing);
					}
					addToList = false;
				}
				if(inspectionFilter.typeId > 0){
					if(listing.retryCount == inspectionFilter.typeId && !filteredListings.contains(listing)){
						filteredListings.add(listing);
					}
					addToList = false;
				}
				if(!inspectionFilter.propertyIds.equalsIgnoreCase("")){
					// The sequence number is looked up as a substring of the stored propertyIds
					// string, not as a parsed list.
					if(inspectionFilter.propertyIds.contains(Integer.toString(listing.sequence)) && !filteredListings.contains(listing)){
						filteredListings.add(listing);
					}
					addToList = false;
				}
				
				if(addToList)
					filteredListings.add(listing);
			}
			return filteredListings;
		}
		return listings;
	}
        
    /**
     * Adding requires a connection. Once saved, the list reloads and the new record opens in the
     * detail screen by its local id.
     */
    public void goAdd(View view){
    	boolean isConnected = NetworkUtils.isNetworkAvailable(this, false);
    	if(isConnected){
	        addDialog = new AddInspectionDialog(this);
	        addDialog.setListener(new AddInspectionDialog.InspectionSavedListener() {
				
				@Override
				public void onSaved(int localId) {
					loadFromDatabase();
					openDetail(localId);
				}
			});
	        addDialog.show();
    	}else{
    		ToastUtils.showToastWithDuration(this, getString(R.string.rmInspection_Add_Offline_Error), Toast.LENGTH_LONG);
    	}
    }

    public void goBack(View view){
    	closeScreen();
    } 
    
    /**
     * Drops the repository and service references before finishing.
     */
    private void closeScreen(){
    	inspectionRepository = null;
    	inspectionService = null;
    	finish();
    }
    
    /**
     * Copies the search box into the filter and reloads; the other filter fields are left
     * unchanged.
     */
    public void applySearchText(){
    	EditText txtSearch = (EditText)findViewById(R.id.txtSearch);
    	filter.searchText = txtSearch.getText().toString();
		loadFromDatabase();
	}

	/**
	 * Updates the dialog text while a service runs, with the same rule as createWebService: hidden
	 * during a swipe refresh.
	 */
	public void updateProgressMessage(String message) {
		progressMessage = message;
		showDialog = refreshing ? false : true;
		updateProgressDialog();
	}

	@Override
	public void onResult(Object object) {
		if(object instanceof UploadRecord){
			UploadRecord item = (UploadRecord)object;
			openInspection(item);
		}
	}

	/**
	 * A category above 0 is passed to requestInspection as the server id. The local row is deleted
	 * in both branches. Online, the record is fetched again and the GetInspection result reloads
	 * the list; otherwise the list reloads at once.
	 */
	public void openInspection(UploadRecord inspection){
		boolean getInspection = inspection.category > 0 ? true : false;
		inspectionRepository.deleteInspection(inspection.localId);
		if(getInspection && NetworkUtils.isNetworkAvailable(this, false)){
			createWebService("Loading inspection data...");
			inspectionService.requestInspection(inspection.category);
		}else{
			showDialog = false;
			updateProgressDialog();
			loadFromDatabase();
		}
	}
}
