/*
 * Shows a list of either types or sub-items, depending on the "Mode" extra, and returns the tapped
 * row to the caller through setResult. An RmCaptureWebService loader fetches the rows; its
 * callbacks are moved onto the UI thread by notifyComplete/notifyError and then handled by
 * handleComplete/handleError. The loading flag, the progress dialog and the loader reference are
 * shared state: each change to loading is followed by updateProgress. During a configuration
 * change the loader is handed to the next instance through onRetainNonConfigurationInstance. A
 * sub-item choice is remembered in default shared preferences under a key for its type, and a
 * later type choice reads it back.
 */
package com.talvero.rmappsuite;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.tasks.ResultListener;
import app.util.ToastUtils;

import java.util.HashMap;

public class rmcapture_select extends ListActivity {

	/**
	 * Non-null only while a request is outstanding; it is set to null once a result or error is
	 * handled, or once a finished retained loader has been consumed.
	 */
	private RmCaptureWebService loader = null; 
	private ProgressDialog progressDialog = null;
	/**
	 * Drives updateProgress: true shows the dialog and false dismisses it.
	 */
	private boolean loading = false;
	/**
	 * An empty value makes showProgress fall back to its default text.
	 */
	private String message = "";
	
	private String typeName = "";
	private String typeId = "";
	/**
	 * Matched case-insensitively against "RMCaptureGetTypes" and "RMCaptureGetSubItems"; it
	 * decides both which request is sent and how a tapped row is returned.
	 */
	private String mode = "";
	
	@Override
	protected void onDestroy() {
		// The dialog is always created in onCreate, so it exists by the time the activity is torn
		// down.
		if (progressDialog.isShowing()) progressDialog.dismiss();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onStop(){
		if (progressDialog.isShowing()) progressDialog.dismiss();
		
		super.onStop();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance (){
		// A null return means no request is outstanding, so the next instance starts a fresh one
		// in onCreate.
		if (loader != null){
			// clear the activity reference before returning the loader class
			loader.clearActivity();
			return loader;
		} else {
			return null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	/**
	 * Creates a loader bound to this instance, routes its callbacks, marks loading and shows the
	 * dialog; the caller must still send the request itself.
	 */
	private void load(String message) {
		this.message = message;
		this.loader = new RmCaptureWebService(this, this);
		listenToLoader();
		
		loading = true;

		updateProgress();
	}

	/**
	 * Routes the loader's callbacks to this instance; a reattached loader is routed here again.
	 */
	private void listenToLoader() {
		this.loader.setListener(new ResultListener(){
			@Override
			public void onResult(int resultCode, String result) {
				rmcapture_select.this.notifyComplete(resultCode, result);
			}
		});
		
		this.loader.setErrorListener(new ResultListener(){
			@Override
			public void onResult(int resultCode, String result) {
				rmcapture_select.this.notifyError(resultCode, result);
			}
		});
	}

	/**
	 * Called after every change to loading so that the dialog's visibility follows the flag.
	 */
	public void updateProgress(){
    	if (loading){
    		if (!progressDialog.isShowing()) showProgress();
    	} else {
    		if (progressDialog.isShowing()) progressDialog.dismiss();
    	}
    }
	
    public void showProgress(){
		// Show the progress dialog
    	if (progressDialog == null) progressDialog = new ProgressDialog(this);
    	// The default text is stored back into message, so later calls keep showing the same text.
    	this.message = this.message.equals("") ? "Loading rmAppSuite data..." : this.message;
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setCancelable(false);
    	progressDialog.setMessage(this.message);
    	// The dialog is not shown once the activity is finishing, for example after onCreate has
    	// called finish().
    	if (!progressDialog.isShowing() && !isFinishing())
    		progressDialog.show();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rmcapture_select);
		
		// Created before any path that can reach updateProgress or the lifecycle callbacks that
		// dismiss it.
		progressDialog = new ProgressDialog(rmcapture_select.this);
		((TextView) findViewById(R.id.txtHeader)).setShadowLayer(1.0f, 0.5f, 0.5f, Color.BLACK);
		
		Intent callingIntent = getIntent();
		Bundle extras = callingIntent.getExtras();
		// Without extras, all three fields stay "" and no request is sent.
		if(extras != null){
			typeName = (String) extras.getString("TypeName");
			typeId = (String) extras.getString("TypeID");
			mode = (String) extras.getString("Mode");
		}
		
		// Sub-item mode needs a type ID, so without one the screen returns RESULT_OK with empty
		// ItemName and ItemID instead of loading.
		if (typeId.equalsIgnoreCase("") && mode.equalsIgnoreCase("RMCaptureGetSubItems")){	
			ToastUtils.showToast(this, "No Category Set.");
    		Intent newResult = new Intent();
			newResult.putExtra("ItemName", "");
			newResult.putExtra("ItemID", "");   		
    		setResult(RESULT_OK, newResult);
    		finish();
		} else {
			// This is the loader from the previous instance when the activity is being recreated
			// after a configuration change.
			this.loader = (RmCaptureWebService) getLastNonConfigurationInstance();
			if (this.loader != null){
				if (loader.finished ){
					// we have a complete before we even finish binding back to the activity
					// fake it and process through 
					this.loading = false;
					setListAdapter(this.loader.adapter);
					this.loader = null;
				} else {
				// Update the loader with the current activity, for binding with the gui
					this.loading = true;
					// Rebinding the activity and the listeners sends the pending result to this
					// instance rather than to the destroyed one.
					this.loader.setActivity(this);
					listenToLoader();
				}
				updateProgress(); // show/hide the progress dialog based on the current state
			} else {
				// set up the loader if not already 
				load(""); 	
				
				if(mode.equalsIgnoreCase("RMCaptureGetTypes")){
					loader.requestTypes();
				} else if (mode.equalsIgnoreCase("RMCaptureGetSubItems")){	
					loader.requestSubItems(typeId);
				}
			}
		}		
		System.gc();
	}

	/**
	 * The loader may call this from a background thread; the actual work is posted to the UI
	 * thread.
	 */
	public void notifyComplete(final int resultCode, final String result) {
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   rmcapture_select.this.handleComplete(resultCode, result);
	           }
	    });
	}
	
	public void notifyError(final int resultCode, final String result) {
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   rmcapture_select.this.handleError(resultCode, result);
	           }
	    });
	}
	
	/**
	 * Result code 0 means result holds a message to toast; any other code means the loader's
	 * adapter holds the rows. Clearing loader afterwards makes a later rotation retain nothing.
	 */
	public void handleComplete(int resultCode, String result){
		this.loading = false;
	  	updateProgress();
	  	if(resultCode == 0){
	  		ToastUtils.showToast(this, result);	
	  	} else {	  	
	  		setListAdapter(this.loader.adapter);
	  	}
	  	loader = null;
	}
	
	public void handleError(int resultCode, String result){
		this.loading = false;
	  	updateProgress();
	  	ToastUtils.showToast(this, result);
	  	loader = null;
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		// Each row is a string map: in types mode it has typename, typeid, defaultitemname and
		// defaultitemid, and in sub-item mode it has subitemname and subitemid.
		HashMap<String, String> map = (HashMap<String, String>) l.getItemAtPosition(position);
		
		if(mode.equalsIgnoreCase("RMCaptureGetTypes")){
			SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(rmcapture_select.this);

			// These keys match the ones written in sub-item mode; for a type named "Labor" they
			// are "prefNameLabor" and "prefIDLabor", so the sub-item last picked for that type is
			// returned.
			String typeNameKey = "prefName" + map.get("typename");
			String typeIdKey = "prefID" + map.get("typename");
			String subItemName = defaultSharedPrefs.getString(typeNameKey, "");
			String subItemID = defaultSharedPrefs.getString(typeIdKey, "");			
				
			// If either remembered value is empty, both fall back to the row's defaults, so the
			// name and the ID always come from the same source.
			if (subItemName.equals("") || subItemID.equals("")) {
				subItemName = map.get("defaultitemname");
				subItemID = map.get("defaultitemid");
			}
			
			Intent newResult = new Intent();
			newResult.putExtra("TypeName", map.get("typename"));
			newResult.putExtra("TypeID", map.get("typeid"));
			newResult.putExtra("SubItemName", subItemName);
			newResult.putExtra("SubItemID", subItemID);			
			setResult(RESULT_OK, newResult);
			finish();
	
		} else if (mode.equalsIgnoreCase("RMCaptureGetSubItems")){
			SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(rmcapture_select.this);

			SharedPreferences.Editor prefEditor = defaultSharedPrefs.edit();
			String typeNameKey = "prefName" + typeName;
			String typeIdKey = "prefID" + typeName;
			prefEditor.putString(typeNameKey, map.get("subitemname"));
			prefEditor.putString(typeIdKey, map.get("subitemid"));
			// commit writes synchronously, so the value is stored before finish returns control to
			// the caller.
			prefEditor.commit();

			Intent newResult = new Intent();
			newResult.putExtra("SubItemName", map.get("subitemname"));
			newResult.putExtra("SubItemID", map.get("subitemid"));
			setResult(RESULT_OK, newResult);
			finish();
		}
	}
	
	/**
	 * Finishes without setting a result, so the caller receives RESULT_CANCELED unless a result
	 * was set earlier.
	 */
	public void doneClick(View v){
		close();
	}
	
	private void close(){
		finish();
	}
}
