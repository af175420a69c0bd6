/*
 * Lists link targets of one kind (current or non-current customers, properties or units) and
 * returns the item the user taps. Each kind button sets listType, typeName and typeId, highlights
 * itself and calls runSearch, which starts a new RmWebService request using the search text; every
 * change to the search field starts another request. Results reach handleResult on the UI thread,
 * which shows the loader's linkAdapter as the list. The tapped row's map values, together with the
 * current type, go back to the caller as RESULT_OK extras.
 */
package com.talvero.rmappsuite;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.ResultListener;
import app.data.issue.OwnerType;
import app.util.ToastUtils;

import java.util.HashMap;

/**********************************************************
 * 
 * link management select form
 * 
 */


public class rmservice_links extends ListActivity
{		
    /**
     * The loader whose results are still wanted. runSearch replaces it on each search, and
     * handleResult clears it after reading the adapter.
     */
    private RmWebService loader = null;
    private ProgressDialog progressDialog = null;
    private boolean loading = false;
    private String message = "";
    /**
     * The kind sent to requestLinkItems: CURRCUST, NONCURRCUST, PROP or UNIT. It stays empty until
     * a kind is chosen, and runSearch sends nothing while it is empty.
     */
    private String listType = "";
    private String typeName = "";  
    /**
     * OwnerType value returned as TypeID; both customer kinds use Tenant.
     */
    private int typeId = OwnerType.NotSet.getValue();  
    /**
     * These are filled from the tapped row in onListItemClick just before returnResult sends them.
     */
    private String  accountName = "";
    private String accountId = "";
    private String propId = "";
    private String propName = "";
    private String propShortName = "";
    private String linkAddress = "";
    private boolean busy = false;
	 
	@Override
	protected void onDestroy() 
	{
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
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Only the chosen kind is saved. The returned fields are set right before the activity
    	// finishes.
    	outState.putString("listType", listType);
    	outState.putString("typeName", typeName);
    	outState.putInt("typeId", typeId);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
    	// A pending loader is detached and handed to the next instance, which picks it up in
    	// onCreate.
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
		// Registering through listenTo lets onCreate hook a retained loader up to the new instance
		// in the same way.
		listenTo( loader );
		
		loading = true;
		refreshProgress();
    }
    
    // A reattached loader is routed to this instance again; results of a loader that a newer
    // request replaced are dropped.
    private void listenTo( final RmWebService requestLoader )
    {
		requestLoader.setResultListener(new ResultListener()
				{
					@Override
					public void onResult( int resultCode, String retMessage )
					{
						if( requestLoader == loader )
							postResult( resultCode, retMessage);
					}
				});
		
		requestLoader.setErrorListener(new ResultListener()
		{
			@Override
			public void onResult( int resultCode, String errorMessage )
			{
				// Errors are not filtered by loader, so a replaced request can still show its
				// error toast.
				postError( resultCode, errorMessage);
			}
		});
    }
    
    //	helper function to figure out dialog state
    public void refreshProgress()
    {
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
    	
    	// runSearch passes "", so its dialog shows the default text.
    	message = (message.equals("") ? "Loading rmAppSuite data..." : message);
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setCancelable(false);
    	progressDialog.setMessage(message);
    	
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
		setContentView(R.layout.rmservice_links);

		progressDialog = new ProgressDialog(this);
		
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    TextView txtTitle = (TextView) findViewById(R.id.txtHeader);
	    txtTitle.setShadowLayer(1, 0.5f, 0.5f, Color.BLACK);

	    EditText  txtinput;
	    
	    txtinput = (EditText) findViewById(R.id.txtSearch);
	    txtinput.addTextChangedListener(new TextWatcher()
	    	{
	    		public void afterTextChanged(Editable s)
	    		{}
	    		
	    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
	    		{}
	    		
	    		public void onTextChanged(CharSequence s, int start, int before, int count)
	    		{			
	    			// Every text change starts a new request; the check in listenTo keeps only the
	    			// newest answer.
	    			runSearch();
	    		}
	    	
	    	});

	    // layout label injection
	    TextView label = (TextView) findViewById(R.id.btnCurrCust);
	    // Button captions are built from the application's labels, e.g. "Current " followed by
	    // label one.
	    label.setText("Current " + ((rmAppSuite)getApplicationContext()).getLabelOne());
	    label = (TextView) findViewById(R.id.btnOtherCust);
	    label.setText("Non-Current " + ((rmAppSuite)getApplicationContext()).getLabelOne());
	    label = (TextView) findViewById(R.id.btnProp);
	    label.setText(((rmAppSuite)getApplicationContext()).getLabelTwo());
	    label = (TextView) findViewById(R.id.btnUnit);
	    label.setText(((rmAppSuite)getApplicationContext()).getLabelThree());
	    
		// adapter for filter spinner
		
	    ArrayAdapter<String> arrayAdapter;
	    
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.ui_spinner_gray, ReportHeaders.inspectionColumns(this));
		
		Spinner spinner;
		spinner = (Spinner)findViewById(R.id.spnFilters);
		spinner.setAdapter(arrayAdapter);
		
	    loader = (RmWebService) getLastNonConfigurationInstance();
		// The saved kind is read first. With no retained loader, goCurrCust below still replaces
		// it with current customers.
		if( savedInstanceState != null && savedInstanceState.getString("listType") != null )
		{
			listType = savedInstanceState.getString("listType");
			typeName = savedInstanceState.getString("typeName");
			typeId = savedInstanceState.getInt("typeId", OwnerType.NotSet.getValue());
		}
		if( loader != null )
		{
			// A finished loader's list is shown at once and the loader is dropped. A running one
			// is reattached and listened to with loading set to true, so the dialog returns until
			// it answers.
			if(loader.dataReady || loader.getStatus() == AsyncTask.Status.FINISHED)
			{
				loading = false;
				if(loader.linkAdapter != null)
					setListAdapter(loader.linkAdapter);
				else
					setListAdapter(null);
				
				loader = null;
			}
			else
			{
				loading = true;
				loader.setActivity(this);
				listenTo( loader );
			}
			
			refreshProgress();
		}
		else	// start with current customers
		{
			goCurrCust(null);
		}
    }

	public void goBack(View v)
	{
		finish();
	}

	private void returnResult()
	{
		// finish with extras
		
		Intent intent = new Intent();
		// Account and property fields come from the tapped row, and type fields from the active
		// kind. Keys missing from the row arrive as null.
		intent.putExtra("AccountID", accountId );
		intent.putExtra("AccountName", accountName );
		
		intent.putExtra("TypeID", typeId);
		intent.putExtra("TypeName", typeName );
		
		intent.putExtra("PropID", propId);
		intent.putExtra("PropName", propName);
		intent.putExtra("PropShortname", propShortName);
		intent.putExtra("LinkAddress", linkAddress);
		
        setResult(RESULT_OK, intent);
        finish();
	}

	private void highlightButton( int active)
	{
	    Button btn1 = (Button) findViewById(R.id.btnUnit);
	    Button btn2 = (Button) findViewById(R.id.btnProp);
	    Button btn3 = (Button) findViewById(R.id.btnCurrCust);
	    Button btn4 = (Button) findViewById(R.id.btnOtherCust);

	    // All four buttons are reset to gray, then one turns orange: 3 is unit, 2 is property, 1
	    // is non-current customers, and any other value, including 0, is current customers.
	    btn1.setBackgroundResource(R.drawable.ui_button_gray);
	    btn2.setBackgroundResource(R.drawable.ui_button_gray);
	    btn4.setBackgroundResource(R.drawable.ui_button_gray);
	    btn3.setBackgroundResource(R.drawable.ui_button_gray);
	    
	    if( active ==  3)
	    	btn1.setBackgroundResource(R.drawable.ui_button_orange);
	    else if( active == 2)
	    	btn2.setBackgroundResource(R.drawable.ui_button_orange);
	    else if( active == 1)
	    	btn4.setBackgroundResource(R.drawable.ui_button_orange);
	    else
	    	btn3.setBackgroundResource(R.drawable.ui_button_orange);
	    
	}

	public void goCurrCust(View v)
	{
		highlightButton( 0 );
		listType = "CURRCUST";
		typeName = ((rmAppSuite)getApplicationContext()).getLabelOne() ;
		typeId = OwnerType.Tenant.getValue();
		runSearch();
	}

	public void goNonCurrCust(View v)
	{
		highlightButton( 1 );
		listType = "NONCURRCUST"; 
		typeName = ((rmAppSuite)getApplicationContext()).getLabelOne() ;
		typeId = OwnerType.Tenant.getValue();
		runSearch();
	}

	public void goProp(View v)
	{
		highlightButton( 2 );
		listType = "PROP";
		typeName = ((rmAppSuite)getApplicationContext()).getLabelTwo() ;
		typeId = OwnerType.Entity.getValue();
		runSearch();
	}

	public void goUnit(View v)
	{
		highlightButton( 3 );
		listType = "UNIT";
		typeName = ((rmAppSuite)getApplicationContext()).getLabelThree() ;
		typeId = OwnerType.SubEntity.getValue();
		runSearch();
	}

	private void runSearch()
	{
		// run search

		if( listType.equalsIgnoreCase("") || (listType == null) )
			return;

		// A fresh loader replaces the old one before the request goes out, and that replacement is
		// what lets listenTo ignore older loaders. An empty listType returns earlier, so no
		// request is sent before a kind is chosen.
		startLoad("");
		EditText txt = ( EditText ) findViewById(R.id.txtSearch);
		loader.requestLinkItems( listType, txt.getText().toString());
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
    	ToastUtils.showToast(this, error );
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
    	
    	// Result 0 carries a message to show and leaves the current list unchanged.
    	if(resultCode == 0)
    	{
    		showToast( retMessage );
    	}
    	else
    	{
    		// Reads the adapter of the most recently started loader, which is the one that answered.
    		// After loader is set to null, a later callback leaves the list as it is.
    		if(loader != null)
    		{
    			if(loader.linkAdapter != null)
	            	setListAdapter(loader.linkAdapter);
	            else
	            	setListAdapter(null);
    		}
    	}
    	
    	loader = null;
    }
    
    public void showToast(final String message)
    {
    	runOnUiThread( new Runnable()
    	{
			public void run()
			{
				Toast.makeText(rmservice_links.this, message, Toast.LENGTH_SHORT).show();
			}
		});
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
	  super.onListItemClick(l, v, position, id);
	  
	  // Each row is a HashMap of strings. itemname, itemid, propid, propname, data2 and address
	  // become the returned fields, with data2 sent as PropShortname.
	  HashMap<String, String> m = (HashMap<String, String>)l.getItemAtPosition(position);
	  
	  accountName = m.get("itemname");
	  accountId = m.get("itemid");
	  propId = m.get("propid");
	  propName = m.get("propname");
	  propShortName = m.get("data2");
	  linkAddress = m.get("address");
	  returnResult();
	}
    
}
