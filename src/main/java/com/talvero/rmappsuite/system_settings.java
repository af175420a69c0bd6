/*
 * Settings screen that loads saved credentials and preferences into its form, and lets the user
 * test or save those credentials, choose a location, back up and restore the SQLite database file
 * on external storage, clear inspection tables or deregister the push token. Server work runs
 * through a SystemWebService held in loader. Its success and error callbacks are moved onto the UI
 * thread by onLoginResult and onLoginFailure, then dispatched by result code in handleLoginResult.
 * The fields loading and progressDialog keep the progress spinner in step with the request.
 * pendingAction decides what the shared confirmation dialog does. The loader and an open dialog
 * both survive activity recreation.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tasks.ResultListener;
import app.inspection.model.SettingsRecord;
import app.util.NetworkUtils;
import app.util.DateFormatter;
import app.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnTouchListener only for the version label, where five taps reveal a hidden database
 * log list.
 */
public class system_settings extends ListActivity implements OnTouchListener {
	/**
	 * Request currently in flight, or null when none is running; it is handed to the next instance
	 * across configuration changes.
	 */
	private SystemWebService loader=null;
	/**
	 * Created in onCreate; onStop, onDestroy and updateProgress call isShowing on it and rely on
	 * that creation having happened.
	 */
	private ProgressDialog progressDialog = null;
    /**
     * True while a request is running; updateProgress shows or hides the dialog from this flag.
     */
    private boolean loading = false;
    /**
     * Progress text; showProgress swaps an empty value for a default loading message.
     */
    private String message="";
    /**
     * Counts taps on the version label and goes back to 0 once it reaches 5.
     */
    private int tapCount=0;
    /**
     * Read by confirmListener at click time, and saved and restored with the dialog across
     * recreation.
     */
    private int pendingAction=0; // 1 = reset credentials, 2 = clear cache
    
    @Override
    protected void onDestroy()
    {
    	// Dismissing before destruction keeps the dialog window from outliving its activity.
    	if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
    	super.onDestroy();
   	 
   		System.gc();
    }
    
    @Override
    public void onStop()
    {
    	if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
    	
    	super.onStop();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the old activity before the loader moves to the new instance, which reattaches
		// itself in onCreate through setActivity and listenToLoader.
		if(loader!=null){
			loader.clearActivity();
		}
	
		return loader;
	}

	
	/**
	 * Confirmation dialog last built by clearCache or resetClick; onSaveInstanceState checks
	 * whether it is still showing.
	 */
	AlertDialog alertDialog;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        return true;
    }

    
    /**
     * Always replaces loader with a new service, wires its listeners and shows the dialog; callers
     * must issue their request on loader only after this call.
     */
    private void startLoading(String message){
    	this.message=message;
    	loader=new SystemWebService(system_settings.this, this);
		listenToLoader();
    	loading=true;
        updateProgress();
	}

	/**
	 * Success goes to onLoginResult and errors go to onLoginFailure. The anonymous listeners
	 * capture this activity, so a retained loader must be rewired after recreation.
	 */
	private void listenToLoader(){
		loader.setListener(new ResultListener() {
			
			@Override
			public void onResult(int d, String m) {
				onLoginResult(d,m);
			}
		});
		
		loader.setErrorListener(new ResultListener() {
			
			@Override
			public void onResult(int d, String m) {
				onLoginFailure(d, m);
				
			}
		});
	}
	
	/**
	 * Only changes the dialog when its visible state differs from loading.
	 */
	public void updateProgress() {
        if(loading){
            if(!progressDialog.isShowing()){

                showProgress();
            }
        }else{
            if(progressDialog.isShowing()){

                progressDialog.dismiss();
            }
        }
    }
	
	/**
	 * Creates the dialog lazily and makes it non-cancelable, so the user cannot dismiss it while a
	 * request runs. Showing is skipped while the activity is finishing.
	 */
	public void showProgress(){
        if(progressDialog == null){
        	progressDialog = new ProgressDialog(system_settings.this);
        }
        
        message=message.equals("")?"Loading rmAppSuite data...":message;
        
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);

        if(!progressDialog.isShowing() && !(isFinishing()))
            progressDialog.show();
    } 
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_settings);
        
        // Built before the restore and loader logic below, which may call updateProgress.
        progressDialog = new ProgressDialog(system_settings.this);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((TextView)findViewById(R.id.txtHeader)).setShadowLayer(1, .5f, .5f, Color.BLACK);
        
        EditText u= (EditText)findViewById(R.id.txtRMUsername);
        EditText p= (EditText)findViewById(R.id.txtRMPassword);
        TextView v=(TextView)findViewById(R.id.lblVersion);
        TextView d=(TextView)findViewById(R.id.lblDBID);
        
        SharedPreferences s=PreferenceManager.getDefaultSharedPreferences(system_settings.this);
        
        u.setText(s.getString("username", ""));
        p.setText(s.getString("password", ""));
        
        // The camera-roll option defaults to true when never saved. The box is checked before the
        // listener is attached, so this initial setChecked does not write the preference back.
        boolean checked=s.getBoolean("prefCameraRoll", true);
        CheckBox chkSaveImg=(CheckBox)findViewById(R.id.chkSaveImg);
        chkSaveImg.setChecked(checked);
        chkSaveImg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                	saveCameraRollPref();
            }
        });
        
        d.setText("DBID: "+s.getString("dbid", ""));
        
        // If the package lookup fails, the exception is swallowed and the label keeps its layout
        // text.
        try {
			PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			v.setText(getResources().getString(R.string.version, pInfo.versionName));
		} catch (NameNotFoundException e) {
			
		}
        
        // Reopens a confirmation that was open when state was saved: pendingAction 2 rebuilds the
        // clear-cache prompt and anything else rebuilds the reset prompt, with 1 as the default.
        // resetClick checks the network again and only shows a toast if offline.
        if(savedInstanceState!=null){
        	boolean alertShown=savedInstanceState.getBoolean("alertShown", false);
        	
        	if(alertShown){
	        	pendingAction=savedInstanceState.getInt("pendingAction", 1);
	        	if(pendingAction==2){
	        		clearCache(null);
	        	}else{
	        		resetClick(null);
	        	}
        	}
        }
        
        v.setOnTouchListener(this);
        
        
        // When online, a retained loader that has already finished is dropped. One still running
        // gets this activity and fresh listeners, and the dialog is reshown. With no retained
        // loader, a new locations request starts.
        if(NetworkUtils.isNetworkAvailable(system_settings.this, false)){
	        loader=(SystemWebService)getLastNonConfigurationInstance();
	        
	        if(loader!=null){
	        	if(loader.finished || loader.getStatus()==AsyncTask.Status.FINISHED){
	        		loading=false;
					loader=null;
					
	        	}else{
	        		loading=true;
					loader.setActivity(system_settings.this);
					listenToLoader();

	        	}
	        	
	        	updateProgress();
	        }else{//fresh load
	        	// The reply to this request reaches handleLoginResult, where code 150 drives the
	        	// location row.
	        	startLoading("Loading locations data...");
				loader.requestHasLocations();
	        }
		}

        
        System.gc();
    }
    
    /**
     * Counts only ACTION_UP on the version label. On the fifth tap the list gets a DatabaseLog
     * adapter, the log panel is shown and the count resets. Returning true consumes every touch
     * event sent here.
     */
    public boolean onTouch(View view, MotionEvent event) {
    	if(view==findViewById(R.id.lblVersion)){
	    	if(event.getAction()==MotionEvent.ACTION_UP){
	    		tapCount++;
	    	
		    	if(tapCount>=5){
		    		DatabaseLog log=new DatabaseLog();
		    		ListAdapter adapter=log.createAdapter(system_settings.this);
		    		
		    		setListAdapter(adapter);
		    		
		    		RelativeLayout l=(RelativeLayout)findViewById(R.id.layoutLog);
					l.setVisibility(View.VISIBLE);
					
		    		tapCount=0;
		    	}
	    	}
    	}
    	 
		return true;
	}
    
    /**
     * Chained from result code 150; startLoading replaces loader before the request is sent.
     */
    public void verifyRmoLogin(){
    	startLoading("Verifying RMO login...");
		loader.requestIsLocal();
    }
    
    public void hideLog(View v){
    	RelativeLayout l=(RelativeLayout)findViewById(R.id.layoutLog);
		l.setVisibility(View.GONE);
    }
    
    /**
     * pendingAction must be set before the dialog shows, because confirmListener reads it only
     * when a button is pressed.
     */
    public void clearCache(View v){
        pendingAction=2;

		AlertDialog.Builder builder = new AlertDialog.Builder(system_settings.this);
		builder.setMessage(getResources().getString(R.string.reset_credentials_prompt)).setPositiveButton("Yes", confirmListener)
		    .setNegativeButton("No", confirmListener);
		
		alertDialog=builder.create();
		
		alertDialog.show();
    }
    
    /**
     * Copies the live database file into a backup folder on external storage, named with epoch
     * seconds. For example, 1234567 ms gives 1234 and so database_copy1234.db.
     */
    public void dumpDatabase(View v){
    	try {
			File root = new File(Environment.getExternalStorageDirectory()
			    + "/rmAppSuiteDatabaseBackups");
			
			boolean result = true;

			if (!root.exists()) {
				
			    // mkdir creates only the last directory, so it fails if the parent path is
			    // missing.
			    result = root.mkdir();  // if result is false then also it is problem. 
			}
			
			if(result){
				DatabaseHelper database=new DatabaseHelper();
				
				// Opened only to learn the file path; the bytes are copied while this handle is
				// open.
				SQLiteDatabase d=database.getWritableDatabase();
				
				
				File newFile=new File(d.getPath());

				
				InputStream in = null;
				OutputStream out = null;
				try {
				in = new FileInputStream(newFile);
			    
			    
				String path=Environment.getExternalStorageDirectory()
					    + "/rmAppSuiteDatabaseBackups/database_copy"+(System.currentTimeMillis()/1000)+".db";
				
			    // Open the empty db as the output stream
			    out = new FileOutputStream(path);
			    

			    // Transfer bytes from the input file to the output file
			    byte[] buffer = new byte[1024];
			    int length;
			    // read returns -1 at end of file, and the loop also stops on a zero-length read.
			    while ((length = in.read(buffer)) > 0) {
			    	out.write(buffer, 0, length);
			    }

			    // Close the streams
			    out.flush();
			    // The finally block closes the streams again; a second close of these file streams
			    // has no effect.
			    out.close();
			    in.close();
			    
			    d.close();
			    
			    ToastUtils.showToast(system_settings.this, "Back up created in "+path);
				} finally {
					if (out != null) out.close();
					if (in != null) in.close();
					if (d.isOpen()) d.close();
				}
			}else{
				ToastUtils.showToast(system_settings.this, "Unable to create backup directory location.");
			}
			
			
		} catch (FileNotFoundException e) {
			// Any file error becomes a toast carrying the exception message.
			ToastUtils.showToast(this, e.getMessage());
		} catch (IOException e) {
			ToastUtils.showToast(this, e.getMessage());
		}
    }
    
    /**
     * Lists every file in the backup folder and opens a picker with request code 100. Each row
     * shows the file's last-modified time as itemname and carries its file name as itemid, which
     * comes back to onActivityResult.
     */
    public void restoreDatabase(View v){
    	String path=Environment.getExternalStorageDirectory()
			    + "/rmAppSuiteDatabaseBackups";
    	
    	File directory = new File(path);
        File[] files = directory.listFiles();
        
        // listFiles() returns null when the backup directory does not exist
        if(files == null || files.length == 0){
        	ToastUtils.showToast(system_settings.this, "There are no backups available on this device");
        }else{
        	List<HashMap<String, String>> dropDowns=new ArrayList<HashMap<String, String>>();
        	
            Integer i=0;
            for (i=0;i<files.length; i++){
               Log.d("Files", "FileName:" + files[i].getName());
               
               HashMap<String, String> dd=new HashMap<String, String>();
               Date dt=new Date(files[i].lastModified());
               
               dd.put("itemname", dt.toString());
               dd.put("itemid", files[i].getName());
               
               dropDowns.add(dd);
            }
            
            ComboSearchLauncher.launchWithList(system_settings.this, dropDowns, "Backups", 100);
        }
    }
    
    /**
     * Commits synchronously with the box's current state on every toggle.
     */
    public void saveCameraRollPref(){
    	SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(system_settings.this);
		
		SharedPreferences.Editor editor = settings.edit();
		
		CheckBox chkSaveImg=(CheckBox)findViewById(R.id.chkSaveImg);
		
		editor.putBoolean("prefCameraRoll", chkSaveImg.isChecked());
		editor.commit();
    }
    
    /**
     * Dismisses an open confirmation and records it with pendingAction, so onCreate can rebuild
     * the same prompt.
     */
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	
    	if(alertDialog!=null){
    		if(alertDialog.isShowing()){
    			alertDialog.dismiss();
    			
    			outState.putBoolean("alertShown", true);
    			outState.putInt("pendingAction", pendingAction);
    		}
    	}
    	
    	
    }
    
    /**
     * Requires both fields to be non-empty. A changed username first wipes every preference and
     * the non-default filters, then saves the credentials together with a new SettingsRecord's
     * values; otherwise only the credentials are written. Then returns RESULT_OK and finishes.
     */
    public void doneClick(View v){
    	String username=((EditText)findViewById(R.id.txtRMUsername)).getText().toString();
		String password=((EditText)findViewById(R.id.txtRMPassword)).getText().toString();
		
		if(username.equals("")){
			ToastUtils.showToast(system_settings.this, "You must have a Rent Manager username.");
		}else if(password.equals("")){
			ToastUtils.showToast(system_settings.this, "You must have a Rent Manager password.");
		}else{
			if(usernameChanged(username)){
				SettingsRecord records = new SettingsRecord();

				clearSettingsAndData();
				
				SaveSettings(username,password,records);
			}else{
				SaveSettings(username, password);
			}
			
	    	setResult(Activity.RESULT_OK, new Intent());
	    	finish(); 
		}
    	
    }


	/**
	 * Compared case-insensitively, so "Alice" against a stored "alice" is no change, while any
	 * username counts as changed when nothing is stored.
	 */
	private boolean usernameChanged(String username) {
		SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(system_settings.this);
		String originalUsername = settings.getString("username", "");

		return !originalUsername.equalsIgnoreCase(username);
	}

	/**
	 * Clears every key in the default preferences, including credentials, dbid and the camera-roll
	 * choice, then deletes the non-default filters.
	 */
	private void clearSettingsAndData() {
		SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(system_settings.this);
		settings.edit().clear().apply();

		IssueRepository.deleteNonDefaultFilters();
	}
    
    /**
     * Passing null skips the record block, so only username and password are written.
     */
    private void SaveSettings(String un, String pw){
    	SaveSettings(un, pw, null);
    }
    
    private void SaveSettings(String un, String pw, SettingsRecord records){
    	SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(system_settings.this);
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("username", un);
		editor.putString("password", pw);
		
		// Overwrites the version, dbid, location and URL override keys with the record's values.
		if(records!=null){
			editor.putString("RMVersion", records.getRmVersion());
			editor.putString("dbid", records.getDbid());
			editor.putString("location", records.getLocation());
			editor.putString("locationDisp", records.getLocationDisp());
			editor.putString("URLOverride", records.getUrlOverride());
			editor.putString("URLOverrideShortname", records.getUrlOverrideShortname());
		}
		
		
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// finishing right after is fine.
		editor.apply();
    }
    
    /**
     * Handles 100 (backup chosen) and 600 (location chosen); other request codes, such as 750 from
     * upload status, do nothing here.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(system_settings.this);
    	
    	switch(requestCode)
    	{
	    	case 100:
	    		if(resultCode==Activity.RESULT_OK)
				{
	    			try {
	    				DatabaseHelper database=new DatabaseHelper();
	    				
	    				// Opened and closed only to get the live database path.
	    				SQLiteDatabase d=database.getWritableDatabase();
	    				
	    				
						File backedUpFile=new File(d.getPath());
	    				
	    				d.close();
	
						// ValueID is the itemid chosen in the picker, which is the backup file
						// name.
						String id=      data.getStringExtra("ValueID");
	    				
	    				
	    				String src=Environment.getExternalStorageDirectory()+ "/rmAppSuiteDatabaseBackups/"+id;

	    				File newDatabaseLocation=new File(src);
	    				
	    				// The backup is opened before the live file is deleted, so a missing
	    				// backup throws FileNotFoundException while the current database is still
	    				// intact.
	    				FileChannel inputChannel = new FileInputStream(newDatabaseLocation).getChannel();
	    				
	    				backedUpFile.delete();
	  				  	FileChannel outputChannel = null;
	  				  	try
	  				  	{
	  				     outputChannel = new FileOutputStream(backedUpFile).getChannel();
	  				     inputChannel.transferTo(0, inputChannel.size(), outputChannel);
	  				  	}
	  				  	finally
	  				  	{
	  				     if (inputChannel != null) inputChannel.close();
	  				     if (outputChannel != null) outputChannel.close();
	  				  	}
	  				  	ToastUtils.showToast(system_settings.this, "Database successfully restored!");
						
					} catch (FileNotFoundException e) {
						ToastUtils.showToast(this, e.getMessage());
					} catch (IOException e) {
						ToastUtils.showToast(this, e.getMessage());
					}
				}
				
	    		break;
    	case 600:
    		if(resultCode==Activity.RESULT_OK){
    			// Shows the newly stored location display name, or "Default" when it is empty.
    			String locDispName=settings.getString("locationDisp", "");
    			
    			TextView txt=(TextView)findViewById(R.id.txtLoc);
    			
    			if(locDispName.equals("")){
    				txt.setText("Default");
    			}else{
    				txt.setText(locDispName);
    			}
    			
    		}
    			
    		break;
    	}
    }
    
    /**
     * Shared by both confirmation dialogs; the branch is chosen by pendingAction when a button is
     * pressed. Yes deregisters the token for 1 and clears inspection data for 2; No does nothing.
     */
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	if(pendingAction==1){
		        switch (which){
		        	case DialogInterface.BUTTON_POSITIVE:
		        		syncTokenOnServer();
		        	case DialogInterface.BUTTON_NEGATIVE:
		        }
	    	  }
	    	  if(pendingAction==2){
	    		  switch (which){
			        	case DialogInterface.BUTTON_POSITIVE:
			        		clearInspectionData();
			        	case DialogInterface.BUTTON_NEGATIVE:
			        		
			        }
	    	  }
	    }
	};

    /**
     * Needs a network connection; otherwise it only shows a toast and pendingAction stays
     * unchanged.
     */
    public void resetClick(View v){
        if(!NetworkUtils.isNetworkAvailable(system_settings.this, false)){
            ToastUtils.showToast(system_settings.this, getResources().getString(R.string.no_internet_reset_credentials));
        } else {

            pendingAction=1;

            AlertDialog.Builder builder = new AlertDialog.Builder(system_settings.this);
            builder.setMessage(getResources().getString(R.string.reset_credentials_prompt)).setPositiveButton("Yes", confirmListener)
                    .setNegativeButton("No", confirmListener);

            alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Request code 750 has no case in onActivityResult.
     */
    public void uploadStatusClick(View v) {
        Intent intent = new Intent(system_settings.this, upload_status.class);
        this.startActivityForResult(intent, 750);
    }

    /**
     * Sends the stored token and this device's UUID for deregistration. Replies use the same
     * handlers as login, so result code 120 clears the credentials and finishes. No progress
     * dialog is started here.
     */
    private void syncTokenOnServer() {
        TokenRegistrationWebService webService = new TokenRegistrationWebService(this);
        webService.context=system_settings.this;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty string when no token was ever stored.
        String token = sharedPreferences.getString("tokenOnServer", "");

        webService.setListener(new ResultListener() {
            @Override
            public void onResult(int d, String m) {
                onLoginResult(d, m);
            }
        });

        webService.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int d, String m) {
                onLoginFailure(d, m);
            }
        });

        webService.deregisterToken(token, new ServerRequest(this).getUuid());
    }

    /**
     * Clears the fields as well as the stored preferences, so the form matches the wiped settings
     * before returning RESULT_OK.
     */
    private void clearCredentialsAndFinish(){
        EditText u= (EditText)findViewById(R.id.txtRMUsername);
        EditText p= (EditText)findViewById(R.id.txtRMPassword);
        u.setText("");
        p.setText("");
        clearSettingsAndData();

        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
	
    /**
     * A null where clause deletes every row; the three tables themselves stay.
     */
    private void clearInspectionData(){
    	DatabaseHelper database=new DatabaseHelper();
		
		SQLiteDatabase d=database.getWritableDatabase();
		
		d.delete("INSPECTIONS", null, null);

		d.delete("ISSUES", null, null);
        d.delete("UPLOADS", null, null);

		d.close();
    }
    
    /**
     * Validates and saves exactly as doneClick does, but stays open and asks the server to verify.
     * The entered credentials are therefore stored even if verification later fails.
     */
    public void testClick(View v){
    	
    	if(!NetworkUtils.isNetworkAvailable(system_settings.this, false)){
    		ToastUtils.showToast(system_settings.this, getResources().getString(R.string.no_internet_credentials));
		}else{
			String u=((EditText)findViewById(R.id.txtRMUsername)).getText().toString();
			String p=((EditText)findViewById(R.id.txtRMPassword)).getText().toString();
			
			if(u.equals("")){
				ToastUtils.showToast(system_settings.this, "You must have a Rent Manager username.");
			}else if(p.equals("")){
				ToastUtils.showToast(system_settings.this, "You must have a Rent Manager password.");
			}else{
				
				if(usernameChanged(u)){
					SettingsRecord records = new SettingsRecord();

					clearSettingsAndData();

					SaveSettings(u,p,records);
				}else{
					SaveSettings(u, p);
				}
				
				startLoading("Verifying Rent Manager login...");
				
				loader.verifyRmCredentials(u, p);
				
						
			}
		}
			
    }
    
    /**
     * Callbacks may arrive off the UI thread, so the arguments are copied into finals and the
     * handling is posted to the UI thread.
     */
    public void onLoginResult(int d, String m){
    	final String message=m;
    	final int d2=d;
    	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				handleLoginResult(d2, message);
				
			}
		});
    	
    }
    
    /**
     * Always stops the spinner first, then branches on the result code; every path except 150 ends
     * with loader set to null.
     */
    public void handleLoginResult(int d, String m){
    	loading=false;
        updateProgress();
        
        if(d==0){//EXCEPTION
			ToastUtils.showToast(system_settings.this, m);
		}else if(d==150){
				// The location row is shown only when the loader's message contains "YES".
				updateLocationVisibility(loader.message.contains("YES"));			
				
				verifyRmoLogin();
				// Returning early keeps the new loader created by verifyRmoLogin from being
				// cleared below.
				return;
		}else if (d==120){
            clearCredentialsAndFinish();
        }else if (d==350){
	    			// Code 350 reveals the dump and restore buttons only when m converts to true.
	    			if(DateFormatter.toBoolean(m)){
	    				findViewById(R.id.btnDumpDatabase).setVisibility(View.VISIBLE);
	    				findViewById(R.id.btnRestoreDatababse).setVisibility(View.VISIBLE);
	    			}
		}else{
    		// Any other code checks dbId: "*FAILED*" shows the server message and keeps the screen
    		// open; otherwise the screen reports success and closes with RESULT_OK.
    		if (loader.dbId.equals("*FAILED*")){
    			ToastUtils.showToast(system_settings.this, loader.message);
    		}else{
    			ToastUtils.showToast(system_settings.this, "Login Successful");

				setResult(Activity.RESULT_OK, new Intent());
		    	finish(); 
    		}
    	}
        
        loader=null;
    }
    
    public void onLoginFailure(int d, String m){
    	final String message=m;
    	final int d2=d;
    	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				handleLoginFailure(d2, message);
				
			}
		});
    	
    }
    
    /**
     * Stops the spinner and shows the error text, but leaves loader set.
     */
    public void handleLoginFailure(int d, String m){
    	loading=false;
        updateProgress();
        
        ToastUtils.showToast(system_settings.this, m);
    }
    
    
    /**
     * Needs both a network connection and a non-empty username, which is passed to the locations
     * screen; its result returns with code 600.
     */
    public void GoToLocations(View v){
    	String u= ((EditText)findViewById(R.id.txtRMUsername)).getText().toString();
    	
    	if(NetworkUtils.isNetworkAvailable(system_settings.this, false)){
	    	if(u.equals("")){
	    		ToastUtils.showToast(system_settings.this, "You must enter in a username before selecting a location.");
	    	}else{
				Intent intent = new Intent(system_settings.this, system_locations.class);
				intent.putExtra("username", u);
				startActivityForResult(intent,600);
	    	}
		}else{
			ToastUtils.showToast(system_settings.this, getResources().getString(R.string.no_internet_locations));
		}
    }
    
    /**
     * Fills the location text from the stored display name, or "Default", before showing the row.
     * INVISIBLE hides the row but keeps its layout space.
     */
    public void updateLocationVisibility(Boolean visible){
    	TextView lblLoc=(TextView)findViewById(R.id.lblLoc);
    	TextView txtLoc=(TextView)findViewById(R.id.txtLoc);
    	Button btnLoc=(Button)findViewById(R.id.btnLoc);
    	
    	if(visible){
    		SharedPreferences s=PreferenceManager.getDefaultSharedPreferences(system_settings.this);
    		String locDispName=s.getString("locationDisp", "");
			
    		if(locDispName.equals("")){
    			txtLoc.setText("Default");
    		}else{
    			txtLoc.setText(locDispName);
    		}
    		
    		lblLoc.setVisibility(View.VISIBLE);
    		txtLoc.setVisibility(View.VISIBLE);
    		btnLoc.setVisibility(View.VISIBLE);
    	}else{
    		lblLoc.setVisibility(View.INVISIBLE);
    		txtLoc.setVisibility(View.INVISIBLE);
    		btnLoc.setVisibility(View.INVISIBLE);
    	}
    	
    }
    
}
