/*
 * Lists the items of one type for the user to choose from, filtered by search text and by a
 * tenants-to-include value. Picking a row, or pressing Done, returns ItemName and ItemID as
 * RESULT_OK. Each search runs on an RmCaptureWebService whose callbacks reach the UI thread
 * through the post methods. A running loader is handed across configuration changes through
 * onRetainNonConfigurationInstance and is reattached in onCreate. If it has already finished, its
 * adapter is reused instead of searching again.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.TimeFrame;
import app.tasks.ResultListener;
import app.util.ToastUtils;

import java.util.HashMap;

public class rmcapture_items extends ListActivity {
	
	/**
	 * The current search, or null when idle; listenTo compares against it to ignore callbacks from
	 * replaced loaders.
	 */
	private RmCaptureWebService loader = null;
	private ProgressDialog progressDialog = null;
	private boolean loading = false;
	
	private String message = "";
    private String typeId = "";
    private String itemName = "";
    private String itemId = "";
    /**
     * Overwritten from the launch extras, where a missing key means Past+Current+Future.
     */
    private Integer tenantsToIncludeIdValue = 0;
	
	@Override
	protected void onDestroy() {
		if (progressDialog.isShowing()) progressDialog.dismiss();
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public void onStop() {
		if (progressDialog.isShowing()) progressDialog.dismiss();
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
    }
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		// The running loader is detached from this instance before being handed to the recreated
		// activity, which reattaches it in onCreate.
		if (this.loader != null){ 	    	
			this.loader.clearActivity();
			return this.loader;
	    } else{
	    	return null; 	
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}
	
	private void startLoader(String reason){
    	message = reason;
    	 	
    	loader = new RmCaptureWebService(this, this);
    	// Assigning loader first makes any older loader's callbacks fail the identity check in
    	// listenTo.
    	listenTo(loader);
    	
    	loading = true;
		updateProgress();		  
    }

	/**
	 * Routes the loader's callbacks to this instance; a reattached loader is routed here again.
	 * Results of a loader that a newer search replaced are dropped.
	 */
	private void listenTo(final RmCaptureWebService requestLoader){
    	requestLoader.setListener(new ResultListener() {
			@Override
			public void onResult(int requestCode, String errorData) {
				// Compared by reference, so a loader that has been replaced or cleared no longer
				// reaches the handlers.
				if (requestLoader == loader)
					postLoaderResult(requestCode, errorData);
			}
		});
    	requestLoader.setErrorListener(new ResultListener() {
			@Override
			public void onResult(int requestCode, String errorData) {
				if (requestLoader == loader)
					postLoaderError(requestCode, errorData);
			}
		});
	}
	
	/**
     * Makes the progress dialog display if any async task is still being processed.
     */
    public void updateProgress() {
    	if (loading) {
    		if (!progressDialog.isShowing())
    			showProgress();
    	} else {
    		if (progressDialog.isShowing())
    			progressDialog.dismiss();
    	}
    }
    
    /**
     * Shows the progress dialog.
     */
    public void showProgress() {
    	if (progressDialog == null) {
    		progressDialog = new ProgressDialog(this);
    	}
    	message = (message.equals("") ? "Loading rmAppSuite data..." : message);
    	progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		// Skips showing when the activity is finishing, where a newly shown dialog would outlive
		// its window.
		if (!progressDialog.isShowing() && !isFinishing())
			progressDialog.show();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rmcapture_items);
		progressDialog = new ProgressDialog(this);
		// Keeps the keyboard closed on entry so the initial list is visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setShadowLayer(1, .5f, .5f, Color.BLACK);
		
		// Get any passed values.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	this.typeId = extras.getString("TypeID");
	    	this.itemName = extras.getString("ItemName");
	    	this.itemId = extras.getString("ItemID");
            this.tenantsToIncludeIdValue = extras.getInt("TenantsToIncludeID", TimeFrame.Past.getValue() + TimeFrame.Current.getValue() + TimeFrame.Future.getValue());
        }
	    
	    // Without a type no search can run, so an empty item is returned at once; the caller's
	    // item button then shows blank.
	    if (this.typeId.equalsIgnoreCase("")) {
	    	// Check for missing category. If so show toast and go back to the previous activity. 
	    	ToastUtils.showToastWithDuration(this, getString(R.string.rmCapture_No_Category_Set), Toast.LENGTH_SHORT);
	    	Intent intent = new Intent();
			intent.putExtra("ItemName", "");
			intent.putExtra("ItemID", "");
			setResult(Activity.RESULT_OK, intent);
			finish();	
	    }
	    else {
			final EditText searchBox = (EditText) findViewById(R.id.txtSearch); 
			searchBox.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down is handled, so one Enter press starts one search and not two.
					if (event.getAction() == KeyEvent.ACTION_DOWN){
						switch (keyCode){
						case KeyEvent.KEYCODE_ENTER:
							doSearch(null);
							return true;					
						default:
							break;
						}
					}
					return false;
				}
			});
			// Set up so that the keyboard search button also performs the search function.
			searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
	      		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        		boolean handled = false;
	        		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            		doSearch(null);
	                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	            		handled = true;
                	}
              		return handled;
            	}
    		});
			// Non-null only when this instance was recreated while a search was retained.
			loader = (RmCaptureWebService)getLastNonConfigurationInstance();
				
			if (loader != null){
				// A finished loader's list is shown directly; an unfinished one is reattached and
				// keeps the dialog up until its callback arrives.
				if(loader.finished){
	    			loading = false;
	    			setListAdapter(loader.adapter);
	    			loader = null;
	    		} else {
    				loading = true;
	    			loader.setActivity(this);
	    			listenTo(loader);
	    		}
				updateProgress();
			} else {
				// The first launch searches with empty text to fill the initial list.
				doSearch(null);
			}
	    }
		System.gc();
	}
	
	/**
     * Triggers the loader result on the main UI thread.
     * @param requestCode
     * @param data
     */
    public void postLoaderResult(final int requestCode, final String data) {
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	onLoaderResult(requestCode, data);
		    }
		});
    }
    
    /**
     * Triggers the loader error on the main UI thread.
     * @param requestCode
     * @param data
     */
    public void postLoaderError(final int requestCode, final String data) {
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	onLoaderError(requestCode, data);
		    }
		});
    }
    
    /**
     * Called when a loader successfully returns data on the main UI thread.
     * @param requestCode
     * @param data
     */
    public void onLoaderResult(int requestCode, String data) {
    	loading = false;
		updateProgress();
		
		// Code 0 carries a message in data; any other code means loader.adapter holds the rows.
		if (requestCode == 0)
			ToastUtils.showToast(this, data);
		
		else {
			setListAdapter(loader.adapter);
		}
		
		// clear out the loader
		loader = null;
    }
    
	/**
     * Called when a loader returns an error on the main UI thread.
     * @param requestCode
     * @param data
     */
    public void onLoaderError(int requestCode, String data) {
    	loading = false;
		updateProgress();
		
		ToastUtils.showToast(this, data);
		
		// clear out the loader
		loader = null;
    }
	
	/**
     * Button click event
     * @param v
     */	
	public void doneClick(View v) {		
		returnSelectedItem();	
	}
	
	private void returnSelectedItem(){
		Intent intent = new Intent();
		// Done returns the item that was passed in, so the caller's selection stays unchanged.
		intent.putExtra("ItemName", this.itemName);
		intent.putExtra("ItemID", this.itemId);
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		
		// Rows are maps keyed by "itemname" and "itemid", the same keys read from type rows in
		// rmcapture_detail.
		@SuppressWarnings("unchecked")
		HashMap<String, String> item = (HashMap<String, String>)parent.getItemAtPosition(position);
		
		Intent intent = new Intent();
		intent.putExtra("ItemName", item.get("itemname"));
		intent.putExtra("ItemID", item.get("itemid"));
		setResult(Activity.RESULT_OK, intent);
		
		finish();				
	}
			
	public void doSearch(View v){
		// Each search starts a new loader with the current text, type and tenants value, so the
		// newest search decides the list.
		startLoader("");
		EditText search = (EditText) findViewById(R.id.txtSearch);
		loader.requestItems(this.typeId, search.getText().toString(), this.tenantsToIncludeIdValue);
	}
}
