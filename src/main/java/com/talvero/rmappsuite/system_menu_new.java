/*
 * Shows a five-entry launcher list and opens each module screen for a result, checking access
 * flags kept in default shared preferences before opening the service, inspection and payment
 * screens. On a fresh start and on every return from a child screen, if the network is up,
 * startLoading creates a SystemWebService and requestLicenseInfo is called. The task's listeners
 * hop to the UI thread through postLoadResult and postLoadError, which clear the loading flag that
 * refreshProgress mirrors in a non-cancellable progress dialog. A running task is handed to the
 * next instance across configuration changes and reattached in onCreate. If no username is stored,
 * the login screen opens with request code 600.
 */
package com.talvero.rmappsuite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.tasks.ResultListener;
import app.util.NetworkUtils;
import app.util.ToastUtils;

public class system_menu_new extends ListActivity {
	/**
	 * The task in flight, or null. startLoading sets it; onLoadFinished clears it, and so does
	 * onCreate when a retained task has already finished.
	 */
	private SystemWebService authTask = null;
	/**
	 * Created in onCreate. refreshProgress, onStop and onDestroy call methods on it directly.
	 */
	private android.app.ProgressDialog progressDialog = null;
    /**
     * The wanted dialog state; refreshProgress brings the dialog in line with it.
     */
    private boolean loading = false;
    /**
     * Text for the next progress dialog. An empty value makes showProgress use its default text.
     */
    private String message = "";
    private boolean ready = true;
    private ArrayList<MenuItem2> menuItems;

    private MenuAdapter adapter;
    
    @Override
    protected void onDestroy()
    {
		// Dismissed before super.onDestroy so no dialog is still showing when the activity's
		// window goes away.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
        super.onDestroy();
        System.gc();
    }

	@Override
	public void onStop(){
		// Hiding the activity also closes the dialog; it only comes back on a later
		// refreshProgress call while loading is true.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		// Stays null when no task exists, so the next instance's onCreate takes its non-retained
		// branch.
		SystemWebService task = null;

		if (authTask != null) {
			// Clear the activity from the auth task (e.g. activity is no longer valid)
			authTask.clearActivity();
			task = authTask;
		}

		return task;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Returns true without adding any items, so the options menu is empty.
		return true;
	}

	/**
	 * Listeners are attached before the dialog is shown. The caller must then start the request
	 * itself, e.g. with requestLicenseInfo; startLoading("") leaves the default dialog text.
	 */
	private void startLoading(String txt){
		message = txt;
		authTask = new SystemWebService(this, this);
		listenToTask();
		loading = true;
		refreshProgress();
	}

	private void listenToTask(){
		// Both callbacks go through the post methods, which move the work onto the UI thread
		// before any view is touched.
		authTask.setListener(new ResultListener(){
			@Override
			public void onResult(int taskId, String result){
				postLoadResult(taskId, result);
			}
		});
		authTask.setErrorListener(new ResultListener(){
			@Override
			public void onResult(int taskId, String result){
				postLoadError(taskId, result);
			}
		});
	}

	/**
	 * Safe to call repeatedly: it only shows the dialog when loading and it is hidden, and only
	 * dismisses it when it is showing.
	 */
	public void refreshProgress(){
		if (loading){
			if (!progressDialog.isShowing()){
				showProgress();
			}
		} else {
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}

	public void showProgress(){
		if (progressDialog == null){
			progressDialog = new android.app.ProgressDialog(this);
		}

		// The default text is written back into message, so it stays in use until startLoading
		// sets new text.
		if (message.equals("")) {
			message = "Loading rmAppSuite data...";
		}

		progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
		progressDialog.setMessage(message);

		// Skipped while the activity is finishing, because a dialog cannot be shown for a window
		// that is being closed.
		if (!progressDialog.isShowing() && !this.isFinishing())
			progressDialog.show();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_menu_new);

		// Created before the retained-task branch below, because that branch calls
		// refreshProgress.
		progressDialog = new android.app.ProgressDialog(this);

		// Order matters: onListItemClick maps positions 0 to 4 onto these entries, so reordering
		// them means changing both places.
		menuItems = new ArrayList<MenuItem2>();
		MenuItem2 mInfo;
		
		mInfo = new MenuItem2();
		mInfo.iconResId = R.drawable.rmcaptureheader;
		mInfo.title = getResources().getString(R.string.rmcapture_menu);
		MenuItem2 mInfo2 = new MenuItem2();
		mInfo2.iconResId = R.drawable.serviceheader;
		mInfo2.title = getResources().getString(R.string.rmservice_menu);
		MenuItem2 mInfo3 = new MenuItem2();
		mInfo3.iconResId = R.drawable.inspection_header;
		mInfo3.title = getResources().getString(R.string.rminspection_menu);
		MenuItem2 mInfo4 = new MenuItem2();
		mInfo4.iconResId = R.drawable.payment_header;
		mInfo4.title = getResources().getString(R.string.rmpayment_menu);
		MenuItem2 mInfo5 = new MenuItem2();
		mInfo5.iconResId = R.drawable.settingsicon;
		mInfo5.title = "Change the system settings for rmAppSuite";


		menuItems.add(mInfo);
		menuItems.add(mInfo2);
		menuItems.add(mInfo3);
		menuItems.add(mInfo4);
		menuItems.add(mInfo5);

		adapter = new MenuAdapter(menuItems);
		setListAdapter(adapter);
		
		Log.d("SYSTEM MENU", "Activity Init");
		
		// Restore networking instance
		Object retain = getLastNonConfigurationInstance();
		// Cleared first so that only a retained task that is still running ends up as the current
		// task.
		authTask = null;
		if (retain != null){
			authTask = (SystemWebService)retain;

			// loading follows the task state, so refreshProgress keeps the dialog up while a
			// reattached task is still running.
			if (authTask.finished || authTask.getStatus() == AsyncTask.Status.FINISHED){
				loading = false;
				authTask = null;
			} else {
				loading = true;
				authTask.setActivity(this);
				listenToTask();
			}
			refreshProgress();
		} else if (savedInstanceState == null){
			if (NetworkUtils.isNetworkAvailable(this, false)) {
				startLoading("");
				Log.d("SYSTEM MENU", "Gettling License Info");
				// startLoading has just set authTask, so it is not null here.
				authTask.requestLicenseInfo();
			}
		}
		
		// Runs on every create, including restores and offline starts.
		checkStoredUsername();
		
		System.gc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        Log.d("SYSTEM MENU", "Returned to menu.");

		// Runs for every request code and ignores resultCode and data. Coming back from login
		// (600) or any module screen starts another license request.
		if (NetworkUtils.isNetworkAvailable(this, false)) {
			startLoading("");
			Log.d("SYSTEM MENU", "Gettling License Info");
			authTask.requestLicenseInfo();
		}
		
		checkStoredUsername();
		
		System.gc();
	}
	
	private void checkStoredUsername(){
		Log.d("SYSTEM MENU", "Checking Stored Username.");
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        String user = prefs.getString("username", "");
        // A missing key also yields "". If login returns without a username being stored,
        // onActivityResult calls this method again and the login screen reopens.
        if ("".equals(user)){
			// Jump to login
			
	        Intent j = new Intent(this, system_login_rm.class);
	        startActivityForResult(j, 600);
		}
	}

	public void postLoadResult(final int code, final String result){
        runOnUiThread(new Runnable(){
        	@Override
        	public void run(){
				onLoadFinished(code, result);
        	}
        });
	}
	
	/**
	 * Code 0 means the result is a message to show as a toast. Other codes only close the dialog.
	 */
	public void onLoadFinished(int code, String result){
		loading = false;
		refreshProgress();
		if (code == 0){
			ToastUtils.showToast(this, result);
		}
		// Cleared so onRetainNonConfigurationInstance does not hand a completed task to the next
		// instance.
		authTask = null;
	}
	
	public void postLoadError(final int code, final String result){
        runOnUiThread(new Runnable(){
        	@Override
        	public void run(){
				onLoadError(code, result);
        	}
        });
	}
	
	/**
	 * Unlike onLoadFinished, this leaves authTask set.
	 */
	public void onLoadError(int code, String result){
		loading = false;
		refreshProgress();
		ToastUtils.showToast(this, result);
	}

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id){
        super.onListItemClick(list, view, position, id);

        // Positions follow the order in which onCreate adds menuItems.
        if (position == 0){
        	Log.d("SYSTEM MENU", "Jump to rmCapture");
            // rmCapture
	        Intent j = new Intent(this, rmcapture_main.class);
	        startActivityForResult(j, 200);
        }
        if (position == 1){
        	Log.d("SYSTEM MENU", "Jump to rmService");
        	// rmService


			String canContinue = "0";
			String errorMessage = "";

			if (NetworkUtils.isNetworkAvailable(this, false)) {

				errorMessage = "You do not have access to use rmService. Please contact your administrator";

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				canContinue = prefs.getString("rmService", "");

			} else {
				errorMessage = "Unable to get rmService license information. Please check your internet connection.";
				IssueRepository r = new IssueRepository();
				int dbCount = r.countIssues();
				if (dbCount > 0){
					canContinue = "1";
				}

			}

			if (canContinue.equals("1")) {
				Intent j = new Intent(this, rmservice_listing.class);
				startActivityForResult(j, 400);
			} else {

				showMessage(errorMessage);
			}
        }
        if (position == 2){
        	Log.d("SYSTEM MENU", "Jump to rmInspection");

			// Same rule as rmService, using the local inspection count when offline.
			String canContinue = "0";
			String errorMessage = "";

			if (NetworkUtils.isNetworkAvailable(this, false)){
			
				errorMessage = "You do not have access to use rmInspection. Please contact your administrator";
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				canContinue = prefs.getString("rmInspection", "");
			} else {
				errorMessage = "Unable to get rmInspection license information. Please check your internet connection.";
				InspectionDao r = new InspectionDao();
				int dbCount = r.countInspections();
				if (dbCount > 0){
					canContinue = "1";
				}
			}
			
			if (canContinue.equals("1")){
			
				Intent j = new Intent(this, rminspection_listing.class);
				startActivityForResult(j, 300);
			} else {
				showMessage(errorMessage);
			}
        }
        if (position == 3){
        	Log.d("SYSTEM MENU", "Jump to rmPayment");

			// Payment access depends only on the stored flag, whether or not the network is
			// available.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			String canContinue = prefs.getString("rmPayment", "");
			
			if (canContinue.equals("1")){
				Intent j = new Intent(this, rmpayment_listing.class);
				startActivityForResult(j, 500);
			} else {
				showMessage("You do not have access to use rmPayment. Please contact your administrator");
			}	
        }
        if (position == 4){
        	Log.d("SYSTEM MENU", "Jump to Settings");
        	// Settings
			Intent j = new Intent(this, system_settings.class);
	        startActivityForResult(j, 100);
        }
    }
    
    /**
     * The dialog has only the centred text and no buttons, so the user closes it with back or a
     * tap outside.
     */
    private void showMessage(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		TextView text = new TextView(this);
		text.setText(msg);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		
		builder.setView(text);
		builder.show();
		
	}

    /**
     * Cached on each inflated cell with setTag so recycled cells skip the findViewById lookups.
     */
    class MenuCellHolder {
    	TextView label;
    	ImageView icon;
    	int position;

    }
    
    public class MenuAdapter extends BaseAdapter {
    	
    	List<MenuItem2> items;
    	
    	public MenuAdapter(List<MenuItem2> i){
    		super();
    		items = i;
    	}
    	
    	@Override
    	public int getCount(){
    		return items.size();
    	}
    	
    	@Override
    	public Object getItem(int position){
    		// Returns the position instead of the MenuItem2.
    		return position;
    	}
    	
    	@Override
    	public long getItemId(int position){
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent){
    		View v = convertView;
    		// The new holder is only used for freshly inflated cells; recycled cells replace it
    		// with the one stored in their tag.
    		MenuCellHolder holder = new MenuCellHolder();
    		
			try {
				if (convertView != null){
					v = convertView;
					// Stored and fetched under the same resource-id key, as setTag(int, Object)
					// requires an app resource id.
					holder = (MenuCellHolder)v.getTag(R.layout.system_menu_cell);
				} else {
					LayoutInflater inflater = getLayoutInflater();
					v = inflater.inflate(R.layout.system_menu_cell, null);
					holder.label = (TextView)v.findViewById(R.id.txtDesc);
					holder.icon = (ImageView)v.findViewById(R.id.imgHeader);
					v.setTag(R.layout.system_menu_cell, holder);
				}
			
				MenuItem2 i = items.get(position);
				holder.label.setText(i.title);
				holder.icon.setImageResource(i.iconResId);

				holder.position = position;
			} catch (Exception ex){
				ToastUtils.showToast(system_menu_new.this, ex.toString());
			}
 			return v;
    	}
    }

	/**
	 * A plain title and icon pair, read only by getView.
	 */
	static class MenuItem2 {
		public String title;
		public int iconResId;
	}
}
