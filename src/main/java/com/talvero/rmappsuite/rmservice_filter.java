/*
 * Edits one issue filter and hands it back to the calling activity as result extras. onCreate
 * chooses the filter by the "filterID" value: a positive id loads it from IssueRepository, zero
 * builds it from the other intent extras, and a negative id starts a cleared one. The two text
 * fields write straight into the filter. Each lookup button runs an RmWebService request, and its
 * result opens a ComboSearchLauncher list; the chosen item comes back through onActivityResult
 * under the request code that handleResult picked. Save, delete and back all end in returnResult,
 * which copies the filter into the result intent and finishes.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.ResultListener;
import app.util.ToastUtils;

/***
 * 
 * Add filter
 * 
 */
public class rmservice_filter extends Activity 
{
	/**
	 * Id reported back to the caller as "id". A positive value means a stored row, 0 means a
	 * filter passed in through extras, and a negative value means a blank new one. saveFilter and
	 * deleteFilter overwrite it before returning.
	 */
	int filterId;
	/**
	 * Working copy that every view and picker result writes into. When the activity is recreated
	 * it stays null from onCreate until onRestoreInstanceState rebuilds it, which is why the text
	 * watchers check for null.
	 */
	IssueRepository.IssueFilter filter;
	IssueRepository filterStore;
	
    /**
     * Lookup request in progress. startLoad creates it, onRetainNonConfigurationInstance hands it
     * across a configuration change, and handleResult sets it to null once its adapter has been
     * read.
     */
    private RmWebService loader = null;
    private ProgressDialog progressDialog = null;
    /**
     * Whether the progress dialog should be up; refreshProgress makes the dialog match this flag.
     */
    private boolean loading = false;
    private String message = "";
    private boolean busy = false;
    /**
     * Which input is active: 1 to 6 for the lookup buttons in buttonPress, 10 or 11 while the
     * search or name text is changing, and 0 otherwise.
     */
    int displayMode = 0;

	@Override
	protected void onDestroy() 
	{
		// The dialog is created in onCreate, so it exists here. A showing dialog is closed so it
		// is not left on a window that is going away.
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public void onStop()
	{
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onStop();
	}
	
	@Override
	public void onPause()
	{
		
		super.onPause();
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
    	// A pending loader is detached from this instance and returned, so the next instance can
    	// take it back through getLastNonConfigurationInstance in onCreate. With no loader,
    	// nothing is kept.
    	if( loader != null )
    	{
    		loader.clearActivity();
    		return loader;
    	}
    	else
    		return null;
    }
    
   //options menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
	}

//***********************************************************************************************
//Data Loading
    private void startLoad( String progressMessage )
    {
		message = progressMessage;
		loader = new RmWebService( this, this);
		
		// Both listeners forward through postResult and postError, which run the handling on the
		// UI thread whichever thread the loader calls from.
		loader.setResultListener(new ResultListener()
				{
					@Override
					public void onResult( int resultCode, String retMessage )
					{
						postResult( resultCode, retMessage);
					}
				});
		
		loader.setErrorListener(new ResultListener()
		{
			@Override
			public void onResult( int resultCode, String errorMessage )
			{
				postError( resultCode, errorMessage);
			}
		});
		
		// Setting loading before refreshProgress is what makes the dialog appear.
		loading = true;
		refreshProgress();
    }
    
    //	helper function to figure out dialog state
    public void refreshProgress()
    {
    	// The dialog is changed only when its state differs from loading, so repeated calls do
    	// nothing extra.
    	if(loading)
    	{
    		if(!progressDialog.isShowing())
    			showProgress();
    	}
    	else
    	{
    		if(progressDialog.isShowing())
    			progressDialog.dismiss();
    	}
    }
    
    public void showProgress()
    {
    	if( progressDialog == null )
    		progressDialog = new ProgressDialog(this);
    	
    	// An empty message falls back to the default text. Here startLoad always passes "Loading
    	// filter data...", so that text is what appears.
    	message = (message.equals("") ? "Loading rmAppSuite data..." : message);
    	progressDialog.setCanceledOnTouchOutside(false);
    	// The dialog cannot be cancelled by touch or back, so it closes only through
    	// refreshProgress or the stop and destroy handlers.
    	progressDialog.setCancelable(false);
    	progressDialog.setMessage(message);
    	
    	// Showing a dialog on an activity that is already finishing is skipped.
    	if(!progressDialog.isShowing() && !isFinishing())
    		progressDialog.show();
    }
    
/******************************************************************************
    lifecycle (create)
   ******************************************************************************/    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rmservice_filter);

		 // Created before anything else runs, because refreshProgress and the lifecycle handlers
		 // call isShowing on it without a null check.
		 progressDialog = new ProgressDialog(this);
			
		 EditText  txtinput;
		 
		 // The keyboard stays hidden when the form opens.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		 
		 filterStore = new IssueRepository();
		 
	    // On recreation only the id is read here. The filter itself is rebuilt later, in
	    // onRestoreInstanceState.
	    if(savedInstanceState != null)
	    {
	    	filterId = savedInstanceState.getInt("filterID");
	    }
	    else
	    {
			Bundle b = getIntent().getExtras();
			
			if(b != null)
				filterId = b.getInt("filterID");
			else
				finish();
			
			// For example, filterID 7 loads row 7 from the store, 0 copies the picker values sent
			// by the caller, and -1 starts a cleared filter.
			if(filterId > 0)
			{
				filter = filterStore.getFilterById(filterId);
				refreshViews();
			}
			else if(filterId == 0)
			{
				filter = new IssueRepository.IssueFilter();
				// rowId 0 marks the filter as not stored, so deleteFilter, which needs rowId above
				// 0, does nothing for it.
				filter.rowId = 0;
				filter.filterName  = b.getString("name");
				filter.searchText = b.getString("searchText");
				filter.propertyIds = b.getString("propertyIDs");
				filter.propertyNames = b.getString("propertyNames");
				filter.statusId = b.getInt("statusID");
				filter.statusName = b.getString("statusName");
				filter.categoryId = b.getInt("categoryID");
				filter.categoryName = b.getString("categoryName");
				filter.priorityId = b.getInt("priorityID");
				filter.priorityName = b.getString("priorityName");
				filter.vendorId = b.getInt("vendorID");
				filter.vendorName = b.getString("vendorName");
				filter.assignedToId = b.getInt("assignedID");
				filter.assignedToName = b.getString("assignedName");
				
				refreshViews();
			}
			else
			{
				filter = new IssueRepository.IssueFilter();
				// clearAll writes the default values and pushes them into the views.
				clearAll(null);
			}
	    }
	    
	    // The watchers are added after the initial refreshViews, so filling the fields above does
	    // not run them. Later setText calls, such as the one in onRestoreInstanceState, do run
	    // them.
	    txtinput = (EditText) findViewById(R.id.txtSearch);
		txtinput.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// displayMode is 10 only while a search edit is in progress, and goes back to 0
				// once the edit ends.
				displayMode = 0;
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				displayMode = 10;
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{			
				Log.d("txtSearch", s.toString());
				// Each change writes the whole field text into the filter, so the filter follows
				// what is typed.
				if( filter != null )
					filter.searchText = s.toString();
			}
		
		});

	    txtinput = (EditText) findViewById(R.id.txtName);
		txtinput.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				displayMode = 0;
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				displayMode = 11;
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{			
				Log.d("txtName", s.toString());
				if( filter != null )
					filter.filterName = s.toString();
			}
		
		});
	   	
		Button btnDelete = ( Button )findViewById(R.id.btnDelete);
		// Delete is offered only for a stored filter; deleteFilter checks rowId above 0 as well.
		if( filterId > 0 )
		{
			btnDelete.setVisibility(View.VISIBLE);
		}
		else
			btnDelete.setVisibility(View.GONE);
		
	    TextView lblProp = ( TextView )findViewById(R.id.lblProp);
	    if(lblProp != null)
	    	lblProp.setText(((rmAppSuite)getApplicationContext()).getLabelTwo());
	    
	    // A loader kept over a configuration change is taken back. If its data is already ready it
	    // is dropped; otherwise it is reattached with setActivity. loading stays false in both
	    // cases, so refreshProgress shows no dialog for it.
	    loader = (RmWebService) getLastNonConfigurationInstance();
		if( loader != null )
		{
			if(loader.dataReady)
			{
				loading = false;
				loader = null;
			}
			else
			{
				loading = false;
				loader.setActivity(this);
			}
			
			refreshProgress();
		}
    }
	
//preserve state
	@Override
    protected void onSaveInstanceState( Bundle outBundle ) 
	{
	    super.onSaveInstanceState( outBundle );
	    // The keys match the extras read in onCreate's filterID 0 branch, plus closed, IsDefault
	    // and displayMode.
	    outBundle.putInt("filterID", filterId);
	    outBundle.putString("name", filter.filterName);
	    outBundle.putString("searchText", filter.searchText);
	    outBundle.putInt("assignedID", filter.assignedToId);
	    outBundle.putString("assignedName", filter.assignedToName);
	    outBundle.putInt("categoryID", filter.categoryId);
	    outBundle.putString("categoryName", filter.categoryName);
	    outBundle.putInt("closed", filter.closed);
	    outBundle.putInt("priorityID", filter.priorityId);
	    outBundle.putString("priorityName", filter.priorityName);
	    outBundle.putString("propertyIDs", filter.propertyIds);
	    outBundle.putString("propertyNames", filter.propertyNames);
	    outBundle.putInt("statusID", filter.statusId);
	    outBundle.putString("statusName",  filter.statusName);
	    outBundle.putInt("vendorID", filter.vendorId);
	    outBundle.putString("vendorName", filter.vendorName);
	    outBundle.putBoolean("IsDefault", filter.isDefault);
	    outBundle.putInt("displayMode", displayMode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inBundle)
	{
		super.onRestoreInstanceState(inBundle);
		filterId = inBundle.getInt("filterID");
		filter = new IssueRepository.IssueFilter();
		// Resets every field and the views before overwriting from the bundle. rowId is not saved;
		// a stored filter takes it back from filterId, otherwise it keeps the new object's value.
		clearAll(null);
		if(filterId > 0)
			filter.rowId = filterId;
		filter.filterName  = inBundle.getString("name");
		filter.searchText = inBundle.getString("searchText");
		filter.assignedToId = inBundle.getInt("assignedID");
		filter.assignedToName = inBundle.getString("assignedName");
		filter.categoryId = inBundle.getInt("categoryID");
		filter.categoryName = inBundle.getString("categoryName");
		filter.closed = inBundle.getInt("closed");
		filter.priorityId = inBundle.getInt("priorityID");
		filter.priorityName = inBundle.getString("priorityName");
		filter.propertyIds = inBundle.getString("propertyIDs");
		filter.propertyNames = inBundle.getString("propertyNames");
		filter.statusId = inBundle.getInt("statusID");
		filter.statusName = inBundle.getString("statusName");
		filter.vendorId = inBundle.getInt("vendorID");
		filter.vendorName = inBundle.getString("vendorName");
		filter.isDefault = inBundle.getBoolean("IsDefault");
		
		refreshViews();

		// refreshViews runs the text watchers, which set displayMode to 10 or 11 and then 0. That
		// is why the saved displayMode is read back only after it.
		displayMode = inBundle.getInt("displayMode");
	}

	public void goProp(View v)
	{
		Intent intent = new Intent(this, system_propertyselect.class);
		// The current propertyIds are sent as selectedIDs. Request code 200 routes the picker's
		// answer to the property case in onActivityResult.
		intent.putExtra("selectedIDs", filter.propertyIds);
		startActivityForResult(intent,200);
	}		
	
	@Override
	protected void onActivityResult(int reqCode, int retCode, Intent retIntent)
	{
		super.onActivityResult( reqCode, retCode, retIntent);
	
		Log.d("FILTER", "Got back from prop form");
		
		// A cancelled picker leaves the filter unchanged. Each case stores the picked ID and Value
		// and shows the name on its button; an absent ID reads as 0.
		if(retCode == RESULT_OK)
		{
			// Codes 300 to 700 are the ones handleResult passes to ComboSearchLauncher. Code 800,
			// used for projects, has no case here, so a project pick changes nothing.
			switch(reqCode)
			{
				case 200:
					filter.propertyIds = retIntent.getStringExtra("propids");
					filter.propertyNames = retIntent.getStringExtra("propnames");
			    	Button btnProp = (Button)findViewById(R.id.btnProp);
			    	btnProp.setText(filter.propertyNames);
					break;
				case 300:
					filter.statusId = retIntent.getIntExtra("ID", 0);
					filter.statusName = retIntent.getStringExtra("Value");
			    	Button btnStatus = (Button)findViewById(R.id.btnStatus);
			    	btnStatus.setText(filter.statusName);
					break;
				case 400:
					filter.categoryId = retIntent.getIntExtra("ID", 0);
					filter.categoryName = retIntent.getStringExtra("Value");
			    	Button btnCategory = (Button)findViewById(R.id.btnCategory);
			    	btnCategory.setText(filter.categoryName);
					break;
				case 500:
					filter.assignedToId = retIntent.getIntExtra("ID", 0);
					filter.assignedToName = retIntent.getStringExtra("Value");
			    	Button btnAssigned = (Button)findViewById(R.id.btnAssigned);
			    	btnAssigned.setText(filter.assignedToName);
					break;
				case 600:
					filter.priorityId = retIntent.getIntExtra("ID", 0);
					filter.priorityName = retIntent.getStringExtra("Value");
			    	Button btnPriority = (Button)findViewById(R.id.btnPriority);
			    	btnPriority.setText(filter.priorityName);
					break;
				case 700:
					filter.vendorId = retIntent.getIntExtra("ID", 0);
					filter.vendorName = retIntent.getStringExtra("Value");
			    	Button btnVendor = (Button)findViewById(R.id.btnVendor);
			    	btnVendor.setText(filter.vendorName);
					break;
			}
		}
		
		System.gc();
		
	}

	public void goBack(View v)
	{
		// Back also reports RESULT_OK, with rowId 0 and an empty name; the "id" extra still
		// carries filterId.
		filter.rowId = 0;
		filter.filterName = "";
		returnResult();
	}
	
	private void returnResult()
	{
		// finish with extras
		
		Intent intent = new Intent();
		
		// rowId is not sent. The caller gets filterId, which saveFilter and deleteFilter set
		// before calling here.
		intent.putExtra("id", filterId);
		intent.putExtra("name", filter.filterName);
		intent.putExtra("searchText", filter.searchText);
		intent.putExtra("propertyIDs", filter.propertyIds);
		intent.putExtra("propertyNames", filter.propertyNames);
		intent.putExtra("statusID", filter.statusId);
		intent.putExtra("statusName",  filter.statusName);
		intent.putExtra("assignedID", filter.assignedToId);
		intent.putExtra("assignedName", filter.assignedToName);
		intent.putExtra("categoryID", filter.categoryId);
		intent.putExtra("categoryName", filter.categoryName);
		intent.putExtra("closed", filter.closed);
		intent.putExtra("priorityID", filter.priorityId);
		intent.putExtra("priorityName", filter.priorityName);
		intent.putExtra("vendorID", filter.vendorId);
		intent.putExtra("vendorName", filter.vendorName);
		intent.putExtra("IsDefault", filter.isDefault);
		
        // Every path out reports RESULT_OK, so the caller can tell save, delete and back apart
        // only by the extras.
        setResult(RESULT_OK, intent);
        finish();

	}
	
	public void clearAll(View v)
	{
		filter.filterName = "";
		filter.searchText = "";
		// IDs are set to -1 and names to empty; deleteFilter writes the same values.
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
		filter.isDefault = false;
		// Pushing the cleared values into the views also runs the text watchers, which write the
		// empty strings back into the filter.
		refreshViews();
	}
	
	public void refreshViews()
	{
		EditText t;
		
		// Copies the filter into the two text fields and six buttons; only names are shown, never
		// ids.
		t = (EditText)findViewById(R.id.txtName);
		t.setText(filter.filterName);

		t = (EditText)findViewById(R.id.txtSearch);
		t.setText(filter.searchText);

		Button b;

    	b = (Button)findViewById(R.id.btnProp);
    	b.setText(filter.propertyNames);

    	b = (Button)findViewById(R.id.btnCategory);
    	b.setText(filter.categoryName);

    	b = (Button)findViewById(R.id.btnStatus);
    	b.setText(filter.statusName);

    	b = (Button)findViewById(R.id.btnPriority);
    	b.setText(filter.priorityName);

    	b = (Button)findViewById(R.id.btnAssigned);
    	b.setText(filter.assignedToName);

    	b = (Button)findViewById(R.id.btnVendor);
    	b.setText(filter.vendorName);
       
	}

	public void saveFilter(View v)
	{
		// The store returns the row id as a long, and it is cast to int. For example, 42 becomes
		// filterId 42, while a value above Integer.MAX_VALUE would wrap around.
		long saveResult = filterStore.saveFilter(filter);
		filterId = (int)saveResult;
		returnResult();
	}
	
	public void deleteFilter(View v)
	{
		// Only a stored filter (rowId above 0) is removed. Otherwise the button does nothing and
		// the activity stays open.
		if((filter != null) && (filter.rowId > 0))
		{

			filterStore.deleteFilter(filter.rowId);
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
			filter.rowId = -1;
			filter.isDefault = false;
			// After removal every field is reset and filterId becomes -1, so the caller receives
			// id -1 and an empty name.
			filterId = -1;
			
			returnResult();
		}
	}

	public void buttonPress(View v)
	{
		busy = false;

		// The loader is started before the button is matched, so each request below has one to
		// call. v is compared by identity with each button; only the matching one sets displayMode
		// and sends its request with "1".
		startLoad("Loading filter data...");
		
		if( v == findViewById(R.id.btnCategory) )
		{
			displayMode  = 1;
			loader.requestCategories("1");
		}
		
		if(v == findViewById(R.id.btnStatus))
		{
			displayMode = 2;
			loader.requestIssueStatuses("1");
		}
		
		if(v == findViewById(R.id.btnPriority))
		{
			displayMode = 3;
			loader.requestLevels("1");
		}
		
		if(v == findViewById(R.id.btnProject))
		{
			displayMode = 4;
			loader.requestProjects("1");
		}

		if(v == findViewById(R.id.btnAssigned))
		{
			displayMode = 5;
			loader.requestUsers("1");
		}
		
		if(v == findViewById(R.id.btnVendor))
		{
			displayMode = 6;
			loader.requestVendors("1");
		}			
		
	}

    public void postError( final int errorCode, final String error )
    {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showError(errorCode, error);
			}
		});
    }
    
    public void showError(int errorCode, String error )
    {
    	loading = false;	//this doesn't actually do anything if there's no progress dialog shown
    	
    	refreshProgress();
    	// Errors only close the dialog and show a toast; the filter and views are left as they
    	// are.
    	ToastUtils.showToast(this, error);
    }
 	
 	
    public void postResult( final int resultCode, final String retMessage )
    {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				handleResult( resultCode, retMessage);
			}
		});
    }
    
    public void handleResult(int resultCode, String retMessage)
    {
    	loading = false;	//this doesn't actually do anything if there's no progress dialog shown
    	
    	refreshProgress();
    	
    	// Result 0 carries a message to show. Any other code names the lookup type and picks the
    	// list title and the request code for onActivityResult. For example, 134 opens Vendors
    	// with code 700, which then sets vendorId and vendorName. An unlisted nonzero code returns
    	// the filter to the caller.
    	if(resultCode == 0)
    	{
    		showToast( retMessage );
    	}
    	else
    	{
			Spinner spinner = ( Spinner ) findViewById(R.id.spnStatus);
			spinner.setOnItemSelectedListener(null);

	    	if( resultCode == 134 )	//show vendor select activity
	    	{
	    		ComboSearchLauncher.launchWithAdapter( this, loader.lookupAdapter, "Vendors", 700 );
	    	}
	    	else if( resultCode == 132 )
	    	{
	    		ComboSearchLauncher.launchWithAdapter( this, loader.lookupAdapter, "Projects", 800 );
	    	}
	    	else if( resultCode == 133 )
	    	{
	    		ComboSearchLauncher.launchWithAdapter( this, loader.lookupAdapter, "Assigned To User", 500 );
	    	}
	    	else if( resultCode == 120 )
	    	{
	    		ComboSearchLauncher.launchWithAdapter( this, loader.lookupAdapter, "Priorities", 600 );
	    	}
	    	else if( resultCode == 130 )
	    	{
	    		ComboSearchLauncher.launchWithAdapter( this, loader.lookupAdapter, "Categories", 400 );
	    	}
	    	else if( resultCode == 110 )
	    	{
	    		ComboSearchLauncher.launchWithAdapter( this, loader.lookupAdapter, "Statuses", 300 );
	    	}
	    	else
	    	{
	    		returnResult();
	    	}
    	}
    	
    	// Cleared only after launchWithAdapter has read lookupAdapter; buttonPress creates a new
    	// loader for the next lookup.
    	loader = null;
    }
    
    public void showToast(final String message)
    {
    	// Posted to the UI thread so this can be called from any thread.
    	runOnUiThread( new Runnable()
    	{
			public void run()
			{
				Toast.makeText(rmservice_filter.this, message, Toast.LENGTH_SHORT).show();
			}
		});
    	
    }


    
}
