/*
 * Shows a searchable, sortable list of payment records fetched through PaymentService, and opens
 * rmpayment_detail for a tapped row. Most user actions (choosing a saved filter, cancelling it,
 * picking properties, toggling tenant time frames or prospects, changing the sort) rewrite fields
 * of the shared filter or SharedPreferences and then call loadPayments. loadPayments builds an XML
 * search string and hands it to a new PaymentService. The service reports back through success and
 * error listeners that switch to the UI thread, clear the busy and refreshing flags and install a
 * new PaymentListAdapter. On a configuration change the running service is passed to the next
 * instance and reattached, while the filter, the sort and the loaded list travel through the
 * saved-state bundle.
 */
package com.talvero.rmappsuite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.inspection.model.Result;
import com.talvero.rmappsuite.screens.payment.search.PaymentHandler;
import app.common.TimeFrame;
import app.data.payment.PaymentCode;
import app.tasks.ResultListener;
import app.util.AccessChecker;
import app.util.NetworkUtils;
import app.util.ToastUtils;

/**
 * Implements OnRefreshListener so the swipe gesture on swipe_refresh_layout calls onRefresh.
 */
public class rmpayment_listing extends ListActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Assigned in setupControls; onCreate, refreshFilterViews and getView all cast it to
	 * rmAppSuite, so it must be set before any of them runs.
	 */
	Context context;
	/**
	 * Current search criteria: filterId -1 means no filter, 0 a custom unsaved one, and a positive
	 * value a saved filter from filterStore. Built in onCreate on a fresh start, or in
	 * onRestoreInstanceState when a bundle exists.
	 */
	PaymentFilterStore.PaymentFilter filter;
	PaymentFilterStore filterStore;
	KeyValueSpinnerAdapter filterAdapter;
	PaymentListAdapter listAdapter;
	/**
	 * Last list returned by the service; it is parcelled into the saved state so a recreated
	 * screen can show it without fetching again.
	 */
	private ArrayList<PaymentFilterStore.PaymentParcel> displayList;
	private ItemTouchListener touchListener;
	private PaymentHandler handler;
	/**
	 * Request in flight or last completed; set to null after an error, or when a retained instance
	 * had already received its response.
	 */
	private PaymentService paymentService = null;

	private ProgressDialog progressDialog = null;
	/**
	 * True while a load started by anything other than a swipe is running; updateProgress shows or
	 * hides the modal dialog from it.
	 */
	private boolean busy = false;
	/**
	 * True during a swipe-triggered load; loadPayments uses it to keep busy false, since the swipe
	 * indicator already shows progress.
	 */
	private boolean refreshing = false;
	private String progressMessage = "";

	/**
	 * Both flags let the first onItemSelected after a new adapter is set be ignored, because a
	 * Spinner reports its initial selection without any user choice.
	 */
	boolean sortInitialized = false;
	boolean filterSpinnerReady = false;
	/**
	 * sortMode is the key sent to the service, and sortDesc the label shown on btnSort and used to
	 * preselect the sort spinner.
	 */
	String sortMode = "";
	String sortDesc = "";
	boolean updatingFilter = false;
	boolean doJump = false;

	// Touch scroll detection
	private int startX = 0;
	/**
	 * offsetX is startX minus lastX. These fields are shared by all rows and are zeroed on
	 * ACTION_UP.
	 */
	private int lastX = 0;
	private int offsetX = 0;

	@Override
	protected void onDestroy() {
		// Dismissed so no dialog stays attached to a window that is going away.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Message 1 is the pending search-box delay; removing it keeps it from firing after the
		// screen stops.
		handler.removeMessages(1);
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onStop() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		handler.removeMessages(1);
		super.onStop();
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The service is detached from this instance and returned, so onCreate of the next
		// instance can fetch it with getLastNonConfigurationInstance.
		if (paymentService != null) {
			paymentService.detachActivity();
			return paymentService;
		} else {
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void loadPayments(final String message) {
		progressMessage = message;

		// Each load makes a new service and wires both listeners. The request itself is sent by
		// loadPayments() after this returns, so the listeners are in place first.
		paymentService = new PaymentService(this, this);
		paymentService.setSuccessListener(new ResultListener() {
			@Override
			public void onResult(int code, String message) {
				onPaymentListResult(code, message);
			}
		});
		paymentService.setErrorListener(new ResultListener() {
			@Override
			public void onResult(int code, String message) {
				onPaymentListError(code, message);
			}
		});

		// Only a load not started by a swipe turns on the modal dialog.
		busy = !refreshing;
		updateProgress();
	}

	public void updateProgress() {
		if (busy) {
			if (!progressDialog.isShowing()) {
				showProgress();
			}
		} else {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}

	public void showProgress() {

		// onCreate already makes a dialog; this covers a call made before that.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}

		// An empty message falls back to the default loading text.
		progressMessage = (progressMessage.equals("") ? "Loading rmAppSuite data..." : progressMessage);

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(progressMessage);

		// isFinishing guards against showing a dialog on an activity that is closing.
		if (!progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler and dialog are made before the access check, so onStop and onDestroy can use
		// them even when the screen finishes at once.
		handler = new PaymentHandler(this);

		setContentView(R.layout.rmpayment_listing);

		progressDialog = new ProgressDialog(this);
		Result access = AccessChecker.checkMenuAccess(this,  "rmPayment");
		// Without menu access the user sees the message, the screen finishes, and nothing below
		// runs.
		if (!access.success) {
			ToastUtils.showToast(this, access.message);
			finish();		
		} else {
			// Prevent soft keyboard from showing up at startup
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			filterStore = new PaymentFilterStore();
			sortInitialized = false;
			filterSpinnerReady = false;
			// setupControls, called below, overwrites this with the stored sort mode, whose
			// default is "name".
			sortMode = "accno";
	
			// Show location on TextView
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String locId = mPrefs.getString("location", "");
			String locName = mPrefs.getString("locationDisp", "");
			TextView txtLoc = (TextView) findViewById(R.id.txtLoc);
			// An empty stored location hides the label instead of showing a blank name.
			if (locId.equals("")) {
				txtLoc.setVisibility(View.GONE);
			} else {
				txtLoc.setText("Current Location - " + locName);
				txtLoc.setVisibility(View.VISIBLE);
			}
	
			Log.d("rmPayment Listing", "Init Controls");
			// Must run before the fresh-start branch below, because it assigns context, which that
			// branch casts to reach the application labels.
			setupControls();
			if (savedInstanceState != null) {
				// Reattach to a retained service if there is one
				paymentService = (PaymentService) getLastNonConfigurationInstance();
				if (paymentService != null) {
					// If the retained service already has its response, it is dropped and no
					// reload happens here. Otherwise the new activity is attached to receive the
					// pending result. In both cases busy is cleared so no dialog is shown.
					if (paymentService.responseReceived) {
						busy = false;
						paymentService = null;
					} else {
						busy = false;
						paymentService.attachActivity(this);
					}
					updateProgress();
				}
	
			} else {
				// Read the saved property selection
				String setPropertyIds = mPrefs.getString("PaymentPropIDs", "");
				String setPropertyNames = mPrefs.getString("PaymentPropNames", "");
				// An empty id list means every property is selected, so the label becomes "All"
				// plus the application's fifth label.
				setPropertyNames = setPropertyIds.equalsIgnoreCase("") ? "All " + ((rmAppSuite) context
						.getApplicationContext()).getLabelFive() : setPropertyNames;
	
				// Start with a cleared filter
				filter = new PaymentFilterStore.PaymentFilter();
				clearFilter();
				filter.propertyIds = setPropertyIds;
				filter.propertyNames = setPropertyNames;
				// -1 marks the filter as none, so refreshFilterViews hides the edit and cancel
				// buttons.
				filter.filterId = -1;
	
				// always run an initial load on create
				refreshFilterViews();
				// The fresh-start branch always loads once; a recreated screen relies on the
				// retained service or the restored displayList instead.
				loadPayments();
			}
	
			// Set up listener on search text box
			Log.d("rmPayment Listing", "Init Listener");
			final EditText edittext = (EditText) findViewById(R.id.txtSearch);
			edittext.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// timer event
					handler.removeMessages(1);
					// Each keystroke cancels the pending message 1 and posts a new one. For
					// example, typing at 200 ms intervals keeps pushing it back, and it is
					// delivered only 600 ms after the last key.
					handler.sendEmptyMessageDelayed(1, 600);
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
	
			SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
			srl.setOnRefreshListener(this);
			// Posted so setRefreshing(false) runs after the layout is attached and any restored
			// refresh state is cleared.
			srl.post(new Runnable() {
				@Override
			    public void run() {
			        resetRefresh();
			    }
			});
	
			System.gc();
		}
	}
	
    @Override
    public void onRefresh() {
    	// Set before loading so loadPayments(String) keeps busy false and no modal dialog covers
    	// the swipe indicator.
    	refreshing = true;
    	loadPayments();
    }

    private void resetRefresh() {
    	SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    	srl.setRefreshing(false);    	
    }

    // Save list and filter state so the screen can be restored
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys written here must match those read in onRestoreInstanceState.
		outState.putString("sortMode", sortMode);
		outState.putString("sortDesc", sortDesc);
		outState.putString("filterSearch", filter.searchText);
		outState.putInt("filterID", filter.filterId);
		outState.putString("filterName", filter.name);
		outState.putString("PaymentPropIDs", filter.propertyIds);
		outState.putString("PaymentPropNames", filter.propertyNames);
		outState.putString("filterEQ", filter.amountEqual);
		outState.putString("filterGT", filter.amountGreater);
		outState.putString("filterLT", filter.amountLess);
		outState.putBoolean("doJump", doJump);
		outState.putParcelableArrayList("displayList", displayList);
		super.onSaveInstanceState(outState);
	}

	// Restore list and filter state
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, and supplies the filter that onCreate skipped creating when a
		// bundle was present.
		super.onRestoreInstanceState(savedInstanceState);
		sortMode = savedInstanceState.getString("sortMode");
		sortDesc = savedInstanceState.getString("sortDesc");
		filter = new PaymentFilterStore.PaymentFilter();
		filter.filterId = savedInstanceState.getInt("filterID");
		filter.name = savedInstanceState.getString("filterName");
		filter.searchText = savedInstanceState.getString("filterSearch");
		filter.propertyIds = savedInstanceState.getString("PaymentPropIDs");
		filter.propertyNames = savedInstanceState.getString("PaymentPropNames");
		filter.amountEqual = savedInstanceState.getString("filterEQ");
		filter.amountGreater = savedInstanceState.getString("filterGT");
		filter.amountLess = savedInstanceState.getString("filterLT");
		// When the list is present, a new adapter is built straight from the parcelled rows, so no
		// network call is needed.
		if (savedInstanceState.containsKey("displayList")) {
			displayList = savedInstanceState.getParcelableArrayList("displayList");
			listAdapter = new PaymentListAdapter(displayList);
			setListAdapter(listAdapter);
		}
		doJump = savedInstanceState.getBoolean("doJump");
		// Calling setText on txtSearch from here fires the TextWatcher, which schedules a delayed
		// message 1.
		refreshFilterViews();
	}

	private void loadPayments() {
		// When offline, no service is made; the swipe indicator and the refreshing flag are reset
		// so a later swipe can start again.
		if (NetworkUtils.isNetworkAvailable(rmpayment_listing.this, true)) {
			loadPayments("");
			// loadPayments("") must run first, because it creates the service that this line uses.
			paymentService.requestPaymentList(buildSearchXml(), sortMode);
		} else {
			resetRefresh();
			refreshing = false;
		}
	}

	private void setupControls() {
		Log.d("rmPayment Listing", "Setup Controls");
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored sort values win over the defaults set in onCreate; with none stored the sort is
		// "name" with label "Name".
		sortMode = mPrefs.getString("rmpayment_sortmode", "name");
		sortDesc = mPrefs.getString("rmpayment_sortdesc", "Name");
		((Button) findViewById(R.id.btnSort)).setText("Sort: " + sortDesc);

		context = this;
		touchListener = new ItemTouchListener();
        // Load sort spinner
		ArrayAdapter listAdapter = new ArrayAdapter<>(this, R.layout.ui_spinner_gray, ReportHeaders.inspectionColumns(this));
		Spinner spinner = (Spinner) findViewById(R.id.spnSort);
		spinner.setAdapter(listAdapter);

        // Load filter spinner
		Spinner filtSpinner = (Spinner) findViewById(R.id.spnFilters);
		// The hidden filter spinner gets the real list only when goToFilter runs.
		filtSpinner.setAdapter(listAdapter);

		// tenant checks
		restoreTenantChecks();
		
		// tenants to view label
		TextView lblTenantsToView = (TextView) findViewById(R.id.lblTenantsToView);
		// The null check allows a layout without this label.
		if (lblTenantsToView != null)
			lblTenantsToView.setText(getString(R.string.rmcapture_tenants_to_view, ((rmAppSuite) getApplicationContext()).getLabelFour()));
	}
	
	private void restoreTenantChecks() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With nothing stored, the past, current and future flags are all OR-ed together, so all
		// three boxes start checked.
		int includeTenants = mPrefs.getInt("rmpayment_tenantsToInclude", TimeFrame.Past.getValue() | TimeFrame.Current.getValue() | TimeFrame.Future.getValue());
		boolean includeProspects = mPrefs.getBoolean("rmpayment_includeProspects", false);
		// Each flag is tested with a bit mask; boxes whose flag is absent are left unchanged.
		if ((TimeFrame.Past.getValue() & includeTenants) == TimeFrame.Past.getValue())
			((CheckBox) findViewById(R.id.chkTenantPast)).setChecked(true);
		if ((TimeFrame.Current.getValue() & includeTenants) == TimeFrame.Current.getValue())
			((CheckBox) findViewById(R.id.chkTenantCurrent)).setChecked(true);
		if ((TimeFrame.Future.getValue() & includeTenants) == TimeFrame.Future.getValue())
			((CheckBox) findViewById(R.id.chkTenantFuture)).setChecked(true);
		((CheckBox) findViewById(R.id.chkIncludeProspects)).setChecked(includeProspects);
	}

	private void onItemTouchDown(final ViewHolder holder, final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void onItemTouchUp(final ViewHolder holder, final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// offsetX must lie strictly between -15 and 15. For example, a down at x=100 and a
				// last move at x=110 gives -10 and opens detail, while x=130 gives -30 and does
				// nothing.
				if (offsetX < 15 && offsetX > -15) {
					// little horizontal movement, treat as a tap
					Log.d("JUMP", "ID " + holder.accountId);
					Intent myIntent = new Intent(context, rmpayment_detail.class);
					// accountID carries the payment id and displayAccountID the lease id; the
					// remaining extras are copied from the row's visible text.
					myIntent.putExtra("accountID", holder.accountId);
					myIntent.putExtra("displayAccountID", holder.displayAccountId);
					myIntent.putExtra("accountName", holder.accountName.getText().toString());
					myIntent.putExtra("stopPay", holder.stopPay.getText().toString());
					myIntent.putExtra("balance", holder.balance.getText().toString());
					myIntent.putExtra("prop", holder.property.getText().toString());
					myIntent.putExtra("unit", holder.unit.getText().toString());
					myIntent.putExtra("phone", holder.phone.getText().toString());
					myIntent.putExtra("hasEpay", holder.hasEpay.getText().toString());
					// Request 200 lets onActivityResult reload the list after the detail screen
					// closes.
					startActivityForResult(myIntent, 200);
				}
			}
		});
	}

	// Property selection
	public void goProp(View view) {
		// Prep an intent for the view
		Intent myIntent = new Intent(this, system_propertyselect.class);
		// The current ids are passed in so the selection screen can preselect them; the result
		// comes back as request 300.
		myIntent.putExtra("selectedIDs", filter.propertyIds);

		// Open property selection
		startActivityForResult(myIntent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results change the filter; among cancelled results, only those from the
		// detail screen (200) are checked.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Every field is replaced from the editor's extras. Missing amount or name extras
				// become null, and filterId falls back to -1 if "id" is absent.
				case 100: // Filter completed
					filter.amountEqual = data.getStringExtra("amtEQ");
					filter.amountGreater = data.getStringExtra("amtGT");
					filter.amountLess = data.getStringExtra("amtLT");
					filter.name = data.getStringExtra("name");
					filter.searchText = data.getStringExtra("searchText");
					filter.propertyIds = data.getStringExtra("propertyIDs");
					filter.propertyNames = data.getStringExtra("propertyNames");
					filter.filterId = data.getIntExtra("id", -1);
					refreshFilterViews();
					loadPayments();
					break;
				case 200: // detail screen finished OK
					loadPayments();
					break;
				// An empty "propids" means all properties were picked, so the name is built
				// locally instead of taken from "propnames".
				case 300: { // Property selection
					Log.d("FILTER", "Got back from prop form");
					// Get the returned properties
					filter.propertyIds = data.getStringExtra("propids");
					if (filter.propertyIds.equalsIgnoreCase("")) {
						// All were picked
						filter.propertyNames = "All " + ((rmAppSuite) context.getApplicationContext()).getLabelFive();
					} else {
						// A subset were picked
						filter.propertyNames = data.getStringExtra("propnames");
					}
		
					// Update button text
					Button btnProp = (Button) findViewById(R.id.btnProp);
					btnProp.setText(filter.propertyNames);
		
					// refresh list
					loadPayments();
					break;
				}
			}
		} else if (requestCode == 200) {
			// Check for change from detail
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The detail screen can ask for a reload without returning OK by setting this
			// preference.
			boolean forceRefresh = mPrefs.getBoolean("PaymentRefreshMain", false);

			if (forceRefresh) {
				// Reset refresh message
				SharedPreferences.Editor editor = mPrefs.edit();
				// The flag is cleared before reloading, so each request to refresh causes exactly
				// one reload.
				editor.putBoolean("PaymentRefreshMain", false);
				editor.commit();
				loadPayments();
			}
		}
		System.gc();
	}

	private void refreshFilterViews() {
		// updatingFilter stays true while the views are rewritten, including the txtSearch update
		// below.
		updatingFilter = true;
		Button btnFilter = (Button) findViewById(R.id.btnFilter);
		Button btnEdit = (Button) findViewById(R.id.btnEdit);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
		// -1 hides the edit and cancel buttons; 0 and positive ids show them, labelled "Custom" or
		// with the saved filter's name.
		if (filter.filterId == -1) {
			btnEdit.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnFilter.setText("Filter: None");
		} else if (filter.filterId == 0) {
			btnFilter.setText("Filter: Custom");
			btnEdit.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		} else if (filter.filterId > 0) {
			btnFilter.setText("Filter: " + filter.name);
			btnEdit.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		}
		txtSearch.setText(filter.searchText);

		// Property
		if (filter.propertyIds != null) {
			if (filter.propertyIds.equalsIgnoreCase("")) {
				filter.propertyNames = "All " + ((rmAppSuite) context.getApplicationContext()).getLabelFive();
			}
		} else {
			filter.propertyIds = "";
			filter.propertyNames = "All " + ((rmAppSuite) context.getApplicationContext()).getLabelFive();
		}
		Button btnProp = (Button) findViewById(R.id.btnProp);
		btnProp.setText(filter.propertyNames);

		updatingFilter = false;
	}

	public void goToFilter(View view) {
        // Rebuilds the saved-filter list each time, so filters added in the editor appear the next
        // time it opens.
        Spinner spinner = (Spinner) findViewById(R.id.spnFilters);
        List<PaymentFilterStore.PaymentFilter> myFilters = filterStore.getAll();
        filterSpinnerReady = false;

        LinkedHashMap<Integer,String> map = new LinkedHashMap<Integer,String>();
        // Key -10 is a blank first row, shown when the current filter is not one of the saved
        // ones. onFilterSelected ignores it because its key is negative.
        map.put(-10, "");
        int currentSelection = 0;
        for(int i=0; i<myFilters.size(); i++) {
        	map.put(myFilters.get(i).filterId, myFilters.get(i).name);        
        	// When the current filter is saved, the blank row is dropped, so index i in the map
        	// matches index i in myFilters. For example, with saved ids 5 and 8 and the current id
        	// 8, the map is {5, 8, 0} and the selection is 1.
        	if (myFilters.get(i).filterId == filter.filterId && filter.filterId > 0) {
        		map.remove(-10);
        		currentSelection = i;
        	}
        }
        // Key 0 is added last, so "Create New Filter" is always the bottom row and opens the
        // editor.
        map.put(0, "Create New Filter");
        filterAdapter = new KeyValueSpinnerAdapter(this, map);

        spinner.setAdapter(filterAdapter);
        // The old listener is removed before setSelection. Because filterSpinnerReady is false,
        // the first callback from the new adapter only arms the flag.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(currentSelection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				onFilterSelected(filterAdapter.keyAt(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        // Opens the dropdown at once, so the button acts as the spinner's trigger.
        spinner.performClick();
	}
	
	public void onFilterSelected(int selection) {
		// The first call after goToFilter only sets the flag. Later calls act: 0 opens a blank
		// editor, a positive key loads that saved filter, and -10 does nothing.
		if (filterSpinnerReady) {
			if (selection == 0){
				// Create new
				Intent myIntent = new Intent(this, rmpayment_filter.class);
				myIntent.putExtra("filterID", selection);
				myIntent.putExtra("name", filter.name);
				myIntent.putExtra("searchText", filter.searchText);
				myIntent.putExtra("amtEQ", filter.amountEqual);
				myIntent.putExtra("amtGT", filter.amountGreater);
				myIntent.putExtra("amtLT", filter.amountLess);
				startActivityForResult(myIntent, 100);
			} else if (selection > 0) {
				// The filter object is replaced with the one from filterStore, so its property ids
				// replace the ones chosen before.
				filter = filterStore.getById(selection);
				refreshFilterViews();
				loadPayments();
			}
		} else {
			filterSpinnerReady = true;
		}
	}

	public void goEditFilter(View view) {
		Intent myIntent = new Intent(this, rmpayment_filter.class);
		// Unlike the create-new path, this passes the current filter id and property selection, so
		// the editor can update the existing filter.
		myIntent.putExtra("filterID", filter.filterId);
		myIntent.putExtra("name", filter.name);
		myIntent.putExtra("searchText", filter.searchText);
		myIntent.putExtra("propertyIDs", filter.propertyIds);
		myIntent.putExtra("propertyNames", filter.propertyNames);
		myIntent.putExtra("amtEQ", filter.amountEqual);
		myIntent.putExtra("amtGT", filter.amountGreater);
		myIntent.putExtra("amtLT", filter.amountLess);
		startActivityForResult(myIntent, 100);
	}

	public void goCancelFilter(View view) {
		// clearFilter keeps the property selection; only the filter id, name, search text and
		// amounts are reset.
		clearFilter();
		refreshFilterViews();
		loadPayments();
	}

	private void clearFilter() {
		// -1 is the "no filter" id that refreshFilterViews checks for.
		filter.filterId = -1;
		filter.name = "";
		filter.searchText = "";
		filter.amountEqual = "";
		filter.amountGreater = "";
		filter.amountLess = "";
	}

	public void tenantsToIncludeClicked(View view) {
		// The sum is compared with NotSet. When it matches, the stored flags are put back on the
		// boxes, and nothing is saved or reloaded.
		int checkedVal = readTenantFlags();
		if (checkedVal == TimeFrame.NotSet.getValue()) {
			// must pick at least one
			new AlertDialog.Builder(this).setMessage(getString(R.string.rmPayment_must_include_tenants)).setPositiveButton(getString(R.string.OK), null).show();
			restoreTenantChecks();
		} else {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = mPrefs.edit();
			// Saved before reloading, because restoreTenantChecks reads this value if the user
			// later clears every box.
			editor.putInt("rmpayment_tenantsToInclude", checkedVal);
			editor.commit();
			loadPayments();
		}
	}
	
	public void includeProspectsClicked(View view) {
		boolean checkVal = ((CheckBox) findViewById(R.id.chkIncludeProspects)).isChecked();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("rmpayment_includeProspects", checkVal);
		editor.commit();
		loadPayments();
	}


	/**
	 * Builds the request by string concatenation. A null value from xmlText appears as the text
	 * "null" inside its element.
	 */
	private String buildSearchXml() {
		String xml = "<SearchXML>";
		// Ampersands are removed before encoding, so "A&B" is sent as "AB", while "<" and ">" are
		// escaped by htmlEncode.
		xml += "<searchText>" + xmlText(filter.searchText.replace("&", "")) + "</searchText>";
		xml += "<amtEQ>" + xmlText(filter.amountEqual) + "</amtEQ>";
		xml += "<amtGT>" + xmlText(filter.amountGreater) + "</amtGT>";
		xml += "<amtLT>" + xmlText(filter.amountLess) + "</amtLT>";
		// Property ids are inserted without encoding.
		xml += "<Property>" + filter.propertyIds + "</Property>";
		// The flags are read live from the checkboxes, not from the stored preference.
		xml += "<TenantsToInclude>" + readTenantFlags().toString() + "</TenantsToInclude>";
		xml += "<IncludeProspects>" + Boolean.toString(((CheckBox) findViewById(R.id.chkIncludeProspects)).isChecked()) + "</IncludeProspects>";
		xml += "</SearchXML>";
		return xml;
	}

	/**
	 * Null passes through unchanged; any other value goes through TextUtils.htmlEncode.
	 */
	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	private Integer readTenantFlags() {
		// Each checked box adds its TimeFrame value; with no box checked the result is 0.
		Integer val = 0;
		boolean past = ((CheckBox) findViewById(R.id.chkTenantPast)).isChecked();
		boolean current = ((CheckBox) findViewById(R.id.chkTenantCurrent)).isChecked();
		boolean future = ((CheckBox) findViewById(R.id.chkTenantFuture)).isChecked();
		
		if (past)
			val += TimeFrame.Past.getValue();
		if (current)
			val += TimeFrame.Current.getValue();
		if (future)
			val += TimeFrame.Future.getValue();
		
		return val;
	}

	public void goSort(View view) {
        Spinner spinner = (Spinner) findViewById(R.id.spnSort);
        ArrayAdapter listAdapter = new ArrayAdapter<>(this, R.layout.ui_spinner_gray, ReportHeaders.accountColumns(this));
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Reset before setting a new adapter, so the selection callback that setting it causes is
        // ignored by onSortSelected.
        sortInitialized = false;
        spinner.setAdapter(listAdapter);
        spinner.setOnItemSelectedListener(null);
        if (!sortDesc.equals("") && sortDesc != null) {
        	spinner.setSelection(listAdapter.getPosition(sortDesc));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				onSortSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        spinner.performClick();
	}

	public void onSortSelected(int index) {
		// The first callback only sets sortInitialized, and only later selections change the sort.
		// goSort resets the flag each time it sets a new adapter.
		if (sortInitialized) {
			// Position 1 maps to balance, 2 to prop, 3 to unit and 4 to name. Position 0, or any
			// other index, falls back to accno.
			if (index == 1) {
				sortMode = "balance";
			} else if (index == 2) {
				sortMode = "prop";
			} else if (index == 3) {
				sortMode = "unit";
			} else if (index == 4) {
				sortMode = "name";
			} else {
				sortMode = "accno";
			}
			// The label is read from the same column list goSort loaded, so its position matches
			// index.
			sortDesc = ReportHeaders.accountColumns(this)[index].toString();
			
			// Persist
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("rmpayment_sortmode", sortMode);
			editor.putString("rmpayment_sortdesc", sortDesc);
			// Stored under the keys setupControls reads, so the choice survives the next launch.
			editor.commit();

			Button btnSort = (Button) findViewById(R.id.btnSort);
			btnSort.setText("Sort: " + sortDesc);

			loadPayments();
		} else {
			sortInitialized = true;
		}
	}

	@Override
	public void onBackPressed() {
		// The base call finishes the activity; finishScreen then also drops filterStore.
		super.onBackPressed();
		finishScreen();
	}

	public void goBack(View v) {
		finishScreen();
	}

	private void finishScreen() {
		// filterStore is dropped before finish, so any later use of it on this instance finds
		// null.
		filterStore = null;
		finish();
	}

	public void onPaymentListResult(final int code, final String message) {
		// runOnUiThread runs at once when already on the UI thread and otherwise posts, so the
		// listener may be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				handlePaymentList(code, message);
			}
		});
	}
	
	public void handlePaymentList(int code, String message) {
		busy = false;
		updateProgress();

		// Code 0 carries only a message to toast. The list is left as it was, although the current
		// adapter is set again below.
		if (code == 0) {
			ToastUtils.showToast(rmpayment_listing.this, message);
		} else {
			// Only a GetPaymentList result from a live service replaces the list; a null payment
			// list gives an adapter with zero rows.
			if (code == PaymentCode.GetPaymentList.getValue() && paymentService != null) {
				if (paymentService.payments != null) {
					displayList = paymentService.payments;
				} else {
					displayList = null;
				}
				// Initialize the adapter once data has been loaded
				listAdapter = new PaymentListAdapter(displayList);
				SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
				srl.setRefreshing(false);
				refreshing = false;
			}
		}
		// Runs for every result, so the list view always shows whichever adapter the field holds
		// now.
		setListAdapter(listAdapter);
	}

	public void onPaymentListError(final int code, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				showPaymentListError(code, message);
			}
		});
	}
	
	public void showPaymentListError(int code, String message) {
		// All progress indicators are cleared, and the service is dropped, so a retained-instance
		// handoff returns null.
		busy = false;
		updateProgress();
		ToastUtils.showToast(rmpayment_listing.this, message);
		resetRefresh();
		refreshing = false;
		paymentService = null;
	}

	// Applies the search box text to the filter and reloads the list
	public void onSearchSubmitted() {
		// Copies the box text into the filter before loading, so buildSearchXml sends what is on
		// screen.
		EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
		filter.searchText = txtSearch.getText().toString();
		loadPayments();
	}

	/**
	 * Stored on each row under the cell layout id, so recycled rows reuse the looked-up views
	 * instead of calling findViewById again.
	 */
	class ViewHolder {
		TextView accountName;
		TextView accountNumber;
		TextView property;
		TextView unit;
		TextView balance;
		TextView phone;
		TextView stopPay;
		TextView hasEpay;
		RelativeLayout layoutTop;
		TextView lblProp;
		TextView lblUnit;
		/**
		 * accountId holds the payment id and displayAccountId the lease id, as set in getView and
		 * sent to the detail screen.
		 */
		int accountId;
		int displayAccountId;

		int position;
	}

	class ItemTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			try {
				// Each row carries two tags: the ViewHolder under the layout id, and its position
				// as the plain tag set at the end of getView.
				ViewHolder holder = (ViewHolder) v.getTag(R.layout.rmpayment_listing_cell);
				int motionEvent = e.getAction();
				// Any failure in the casts or handlers is caught and shown as a toast, instead of
				// escaping the touch dispatch.
				int position = (Integer) v.getTag();
				switch (motionEvent) {
					case MotionEvent.ACTION_DOWN:
						// record start for later compare with finish point
						startX = (int) e.getX();
						Log.d("action", "ACTION_DOWN - " + offsetX);
						onItemTouchDown(holder, position);
						break;
					case MotionEvent.ACTION_UP:
						// opens the detail screen if the touch was a tap
						Log.d("action", "ACTION_UP - " + offsetX);
						onItemTouchUp(holder, position);
						// reset offset and starting points
						startX = 0;
						lastX = 0;
						offsetX = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						// track horizontal drag distance
						lastX = (int) e.getX();
						offsetX = startX - lastX;
						break;
				}
			} catch (Exception ex) {
				ToastUtils.showToast(rmpayment_listing.this, "TOUCH " + ex.toString());
			}
			// Returning true consumes ACTION_DOWN, which is what makes the row receive the later
			// MOVE and UP events.
			return true; // allow more MotionEvent calls
		}
	}

	/**
	 * Holds the list reference it is given; a null list is allowed and counts as zero rows.
	 */
	public class PaymentListAdapter extends BaseAdapter {
		List<PaymentFilterStore.PaymentParcel> items;

		public PaymentListAdapter(List<PaymentFilterStore.PaymentParcel> objects) {
			items = objects;
		}

		@Override
		public int getCount() {
			// A null list gives 0; otherwise the size is returned directly.
			int count = 0;
			if (items != null) {
				return items.size();
			} else {
				count = 0;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row data; rows are read from items inside
			// getView instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is made for every call, but for a recycled row it is replaced by the
			// one stored on that row.
			ViewHolder holder = new ViewHolder();
			View row = convertView;

			try {
				if (row != null) {
					// Recycled rows keep the holder tagged when they were inflated, so only new
					// rows look up their views.
					holder = (ViewHolder) row.getTag(R.layout.rmpayment_listing_cell);
				} else {
					row = getLayoutInflater().inflate(R.layout.rmpayment_listing_cell, null);

					holder.accountName = (TextView) row.findViewById(R.id.txtAccount);
					holder.balance = (TextView) row.findViewById(R.id.txtAmount);
					holder.property = (TextView) row.findViewById(R.id.txtProp);
					holder.unit = (TextView) row.findViewById(R.id.txtUnit);
					holder.accountNumber = (TextView) row.findViewById(R.id.txtAccNum);
					holder.phone = (TextView) row.findViewById(R.id.txtPhone);
					holder.layoutTop = (RelativeLayout) row.findViewById(R.id.layoutTop);
					holder.stopPay = (TextView) row.findViewById(R.id.txtStopPay);
					holder.hasEpay = (TextView) row.findViewById(R.id.txtHasEpay);
					holder.lblProp = (TextView) row.findViewById(R.id.lblProp);
					holder.lblUnit = (TextView) row.findViewById(R.id.lblUnit);

					row.setTag(R.layout.rmpayment_listing_cell, holder);
				}
				
				// Payment fields go into cells by position: reference to accountName, paymentDate
				// to balance, method to property, notes to unit, payer to phone, ownerName to
				// stopPay and checkNumber to hasEpay.
				PaymentFilterStore.PaymentParcel item = items.get(position);
				holder.accountName.setText(item.reference);
				holder.balance.setText(item.paymentDate);
				holder.property.setText(item.method);
				holder.unit.setText(item.notes);
				// The lease id is shown when it is positive, otherwise the payment id. For
				// example, leaseId 0 and paymentId 42 show "42".
				String accNumText = Integer.toString(item.leaseId > 0 ? item.leaseId : item.paymentId);
				holder.accountNumber.setText(accNumText);
				holder.phone.setText(item.payer);
				holder.accountId = item.paymentId;
				holder.displayAccountId = item.leaseId;
				holder.stopPay.setText(item.ownerName);
				holder.hasEpay.setText(item.checkNumber);
				holder.lblProp.setText(((rmAppSuite) context.getApplicationContext()).getLabelTwo() + ": ");
				holder.lblUnit.setText(((rmAppSuite) context.getApplicationContext()).getLabelThree() + ": ");

				// An ownerName of "1" tints the row and sets 5-pixel top and bottom margins. Any
				// other value resets the background to transparent, because recycled rows keep the
				// tint from earlier use.
				if (item.ownerName.equalsIgnoreCase("1")) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 5, 0, 5);
					if (holder.layoutTop != null) {
						holder.layoutTop.setBackgroundColor(Color.parseColor("#DD7777"));
						holder.layoutTop.setLayoutParams(params);
					}
				} else {
					holder.layoutTop.setBackgroundColor(Color.TRANSPARENT);
				}
				holder.position = position;

			} catch (Exception ex) {
				ToastUtils.showToast(rmpayment_listing.this, ex.toString());
			}

			// Set outside the try, so every returned row has a current position tag and the shared
			// touch listener, even after a failure above.
			row.setTag(Integer.valueOf(position));
			row.setOnTouchListener(touchListener);

			return row;
		}
	}

}
