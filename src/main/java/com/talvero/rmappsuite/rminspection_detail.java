/*
 * Displays one stored inspection and lets the user edit it in place: header details, overall
 * status, per-area items with statuses, notes, photos and issues, metered utilities, a text
 * summary, signatures and email targets. onCreate loads the record either from the local store by
 * systemID or, when a positive ModuleID arrives, from InspectionWebService, and binding waits for
 * that call's result. Every edit mutates the shared `inspection` object or a child row, writes it
 * through InspectionDao, then calls saveInspection. Rows are built by adapters but added to plain
 * LinearLayouts, so any change that alters their structure rebuilds them by calling loadRooms or
 * loadItems again. Submitting queues an upload record, schedules a background job and closes the
 * activity with RESULT_OK.
 */
package com.talvero.rmappsuite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.tasks.ResultListener;
import com.talvero.rmappsuite.InspectionDao.InspectionMedia;
import com.talvero.rmappsuite.InspectionDao.InspectionRoom;
import com.talvero.rmappsuite.InspectionDao.InspectionStatus;
import com.talvero.rmappsuite.InspectionDao.InspectionUtility;
import com.talvero.rmappsuite.InspectionDao.ItemIssue;
import com.talvero.rmappsuite.InspectionDao.RoomItem;
import com.talvero.rmappsuite.InspectionDao.RoomItemStatus;
import app.common.PermissionRequestCode;
import app.common.PermissionState;
import app.common.RmType;
import app.common.TaskStatus;
import app.data.inspection.InspectionCode;
import app.inspection.model.ScheduleEntry;
import app.inspection.model.UploadRecord;
import services.UploadItemsInBackgroundService;
import app.util.DateFormatter;
import app.util.ImageUtils;
import app.util.NetworkUtils;
import app.util.PermissionHelper;
import app.util.ToastUtils;

/**
 * The fields below hold the state of the screen. Where that state must survive recreation,
 * onSaveInstanceState and onRestoreInstanceState carry it in the bundle.
 */
public class rminspection_detail extends android.app.Activity {
	/**
	 * Most of the data access goes through this instance, but several lookups and saves call
	 * InspectionDao statically.
	 */
	InspectionDao inspectionRepository;
	/**
	 * Local key of the open inspection. Rooms, utilities, the summary and saved state are all
	 * looked up by it. On the remote-load path it is only filled from the loaded record's localId.
	 */
	private int systemId;
	/**
	 * Only set from the launching intent's ModuleID extra. When it is positive, the record is
	 * fetched remotely and then found with getInspectionByInspectionId(moduleId).
	 */
	private int moduleId;
	/**
	 * Kept as a field so that onActivityResult can pass request code 301 on to the dialog that
	 * started that activity.
	 */
	private InspectionRoomDialog addRoomDialog;
	/**
	 * The single in-memory record that every screen edit changes. saveInspection persists all of
	 * it, not only the field that changed.
	 */
	private UploadRecord inspection;
	RoomAdapter roomAdapter;
	ItemAdapter itemAdapter;
	UtilityAdapter utilityAdapter;
	private PhotoAdapter photoAdapter;
	Context context;
	Activity activity;
	/**
	 * Scroll offset of the items list. It is captured in onPause and in saved state, and reapplied
	 * in onResume and showSelectedArea. It stays null until the first capture, and
	 * resetScrollPosition sets it to (0,0).
	 */
	private Point scrollPosition = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Together with loadingMessage, this flag is the input that updateProgressDialog turns into
	 * showing, updating or dismissing the dialog.
	 */
	private boolean isLoading = false;
	private String loadingMessage = "";
	/**
	 * Decodes the photo files returned by the camera and image-picker activities in
	 * onActivityResult.
	 */
	private BitmapUtils bitmapLoader = null;
	
	@Override
    protected void onDestroy() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
        System.gc();
    }
    @Override
    public void onStop() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onStop();
    }
    @Override
    public void onPause(){
    	super.onPause();
    	saveScrollPosition();
    }
    
    private void saveScrollPosition(){
    	// Only the items list (scrItems) is tracked. The summary and utility scroll views start
    	// from wherever they are.
    	ScrollView scrollItems = (ScrollView) findViewById(R.id.scrItems);
		int x = scrollItems.getScrollX();
		int y = scrollItems.getScrollY();
		scrollPosition = new Point(x, y);
		
    }
    @Override
    public Object onRetainNonConfigurationInstance(){
    	return null;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so an options menu is allowed but stays empty.
        return true;
    }
    /**
     * Brings the dialog in line with isLoading. While loading, the message is refreshed even if
     * the dialog is already up, and showProgressDialog is called only when it is hidden. When
     * loading has stopped, the dialog is dismissed.
     */
    public void updateProgressDialog(){
        if (isLoading){
            progressDialog.setMessage(loadingMessage);
            if(!progressDialog.isShowing()){
                showProgressDialog();
            }
        } else {
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }
    /**
     * Creates the dialog if needed and shows it as non-cancelable, so the user cannot close it by
     * tapping outside or pressing back while a load runs.
     */
    public void showProgressDialog(){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        // An empty message falls back to a default text, so the dialog is never shown blank.
        loadingMessage = loadingMessage.equals("")? "Loading rmAppSuite data...":loadingMessage;
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(loadingMessage);
        // Skipping show() while the activity is finishing avoids attaching a window to an activity
        // that is being torn down.
        if(!progressDialog.isShowing() && !isFinishing()){
            progressDialog.show();
        }
    }
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rminspection_detail);
		// The dialog is created before any load starts, because startInspectionLoad calls
		// updateProgressDialog right away and the lifecycle methods read
		// progressDialog.isShowing().
		progressDialog =  new ProgressDialog(this);
		// Keeps the soft keyboard hidden on entry, even though the screen contains several
		// EditTexts that could take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inspectionRepository = new InspectionDao();
		bitmapLoader = new BitmapUtils();
		
		// On recreation only systemID is read here. The rest of the view state is restored later
		// in onRestoreInstanceState, after the views have been bound.
		if (savedInstanceState != null){
			systemId = savedInstanceState.getInt("systemID");
		} else {
			Bundle data = getIntent().getExtras();
			if (data != null){
				moduleId = data.getInt("ModuleID", 0);
                // A positive ModuleID selects the remote path. The notification given by the
                // NotificationID extra is cancelled, the fetch is started, and onCreate returns
                // early. Binding then happens in handleLoadResult.
                if(moduleId > 0){
                	int notificationId = data.getInt("NotificationID", 0);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                    
                    // startInspectionLoad must run first, because it creates the loadTask that the
                    // next line uses.
                    startInspectionLoad("Getting Inspection Data...");
                    loadTask.requestInspection(moduleId);
                    return;
                    
                } else {
                	systemId = data.getInt("systemID");
                }
			} else {
				finish();
			}
			
			// A systemId of 0 or less, including a missing extra, is treated as no valid record,
			// and finish() is requested.
			if (systemId < 1){
				finish();
			}
		}
		
		// bindInspectionInfo runs before setupStatusSpinner. The binding creates the row touch
		// listeners, and setupStatusSpinner calls loadRooms, which builds rows that use them.
		inspection = InspectionDao.getInspectionById(systemId);
		if (inspection == null){
			finish();
		} else {
			bindInspectionInfo();
			
			setupStatusSpinner();
		}
		
		System.gc();
	}

	/**
	 * Sets up a remote fetch. It creates the web service, routes success to onLoadResult and
	 * errors to onLoadFailed, sets isLoading and shows the dialog with the given message.
	 */
	private void startInspectionLoad(String message){
		loadingMessage = message;
		loadTask = new InspectionWebService(this, this);
		loadTask.context = this;
		loadTask.setListener(new ResultListener(){
			public void onResult(int code, String data){
				onLoadResult(code, data);
			}
		});
		loadTask.setErrorListener(new ResultListener(){
			public void onResult(int code, String data){
				onLoadFailed(code, data);
			}
		});
		isLoading = true;
		
		updateProgressDialog();
	}
	/**
	 * The error toast is posted to the UI thread, but finishWithResult is called straight away, so
	 * the activity closes with RESULT_OK and reload set to 0 after a failed load.
	 */
	public void onLoadFailed(final int code, final String data){
		runOnUiThread(new Runnable(){
			public void run(){
				showLoadError(code, data);
			}
		});
		finishWithResult();
	}
	public void showLoadError(int code, final String data){
		isLoading = false;
		updateProgressDialog();
		ToastUtils.showToast(this, data);
	}
	/**
	 * Result callbacks may arrive on another thread, so the handling is moved onto the UI thread
	 * before any view is touched.
	 */
	public void onLoadResult(final int code, final String data){
		runOnUiThread(new Runnable(){
			public void run(){
				handleLoadResult(code, data);
			}
		});
	}
	
	/**
	 * Code 0 carries a message in data, which is shown as a toast after the dialog is hidden. The
	 * GetInspection code means the record is now stored locally: it is read by moduleId, and its
	 * localId becomes systemId so that every later lookup uses the local key. Any other code
	 * leaves the dialog in its current state.
	 */
	public void handleLoadResult(int code, String data){
		if (code == 0){
			isLoading = false;
			updateProgressDialog();
			ToastUtils.showToast(this, data);
			
		} else if (code == InspectionCode.GetInspection.getValue()){
			isLoading = false;
			updateProgressDialog();
			inspection = inspectionRepository.getInspectionByInspectionId(moduleId);
			if (inspection == null){
				finish();
			} else {
				systemId = inspection.localId;
				bindInspectionInfo();
				setupStatusSpinner();
			}
		}
		
		// loadTask is cleared whatever the code was, so that field is non-null only while a fetch
		// is in flight.
		loadTask = null;
	}
	
	/**
	 * Created in startInspectionLoad and released in handleLoadResult.
	 */
	private InspectionWebService loadTask = null;
	/**
	 * Id of the item that the next camera, gallery or issue action targets. It is set before
	 * leaving for another activity, so onActivityResult knows where to attach the returned photos,
	 * and it is kept in saved state.
	 */
	int activeItem = 0;
	/**
	 * Database id of the open area. Items are loaded with it and room renames use it.
	 * showSelectedArea shows items only when it is zero or more.
	 */
	int loadRoomId = 0;
	/**
	 * Code of the open area. "C" shows the summary, "B" shows utilities, and anything else shows
	 * items. An empty value means no area has been chosen, and loadRooms then picks the first
	 * room.
	 */
	String roomCode = "";
	String roomName = "";
	private String imagePath = "";
	Boolean editEnabled = false;
	Boolean showItems = false;
	Boolean isRmVersion12 = false;
	/**
	 * These two counters are only written to and read back from the saved-state bundle in this
	 * class.
	 */
	int newRoomId = 1000;
	int newItemId = 0;
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("systemID", systemId);
        outState.putInt("activeItem", activeItem);
        outState.putInt("loadRoomID", loadRoomId);
        outState.putString("roomName", roomName);
        outState.putString("roomID", roomCode);
        outState.putBoolean("showItems",showItems);
        outState.putBoolean("isOwnerEmailChecked", ((CheckBox) findViewById(R.id.chkSendToOwner)).isChecked());
        outState.putBoolean("isTenantEmailChecked", ((CheckBox) findViewById(R.id.chkSendToTenant)).isChecked());
        outState.putString("otherEmailAddress", ((EditText) findViewById(R.id.txtOtherEmail)).getText().toString());
        outState.putInt("newItemID", newItemId);
        outState.putInt("newRoomID", newRoomId);
        outState.putString("imgFile", imagePath);
        
        // The scroll offset is saved as a two-element array [x, y], and onRestoreInstanceState
        // rebuilds scrollPosition from it.
        ScrollView scrollItems = (ScrollView) findViewById(R.id.scrItems);
        
        int[] scrInt = new int[2];
        scrInt[0] = scrollItems.getScrollX();
        scrInt[1] = scrollItems.getScrollY();
        outState.putIntArray("previousScrollViewItemsPosition",scrInt);
    } 
    @Override
	protected void onResume() {
        super.onResume();
		ScrollView scrollItems = (ScrollView) findViewById(R.id.scrItems);
        LinearLayout itemLayout = (LinearLayout) findViewById(R.id.layoutItems);
        if (scrollItems.getVisibility() == 0 && itemLayout.getChildCount() > 0 && scrollPosition != null) {
			scrollItems.scrollTo(scrollPosition.x,scrollPosition.y);
		}
	}
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore instance of state

        systemId = savedInstanceState.getInt("systemID");
        activeItem = savedInstanceState.getInt("activeItem");
        loadRoomId = savedInstanceState.getInt("loadRoomID");
        roomName = savedInstanceState.getString("roomName");
        roomCode = savedInstanceState.getString("roomID");

        showItems = savedInstanceState.getBoolean("showItems");


        ((CheckBox) findViewById(R.id.chkSendToOwner)).setChecked(savedInstanceState.getBoolean("isOwnerEmailChecked"));
        ((CheckBox) findViewById(R.id.chkSendToTenant)).setChecked(savedInstanceState.getBoolean("isTenantEmailChecked"));
        ((EditText) findViewById(R.id.txtOtherEmail)).setText(savedInstanceState.getString("otherEmailAddress"));
        
        newItemId = savedInstanceState.getInt("newItemID");
        newRoomId = savedInstanceState.getInt("newRoomID");
        
        imagePath = savedInstanceState.getString("imgFile");

        int[] savedScrollPosition = savedInstanceState.getIntArray("previousScrollViewItemsPosition");
        // The array always holds two entries, because onSaveInstanceState writes exactly x and y.
        scrollPosition = new Point(savedScrollPosition[0], savedScrollPosition[1]);

        Button btnRoomReturn = (Button) findViewById(R.id.btnRoomReturn);
        // In layouts without btnRoomReturn, the selected area is reopened in every case. With that
        // button present, it is reopened only if the user was viewing items when the state was
        // saved.
        if (showItems || btnRoomReturn == null) {
            showSelectedArea();
        }
    }
	
	/**
	 * Fills the header from `inspection` and reads edit rights and version settings from
	 * preferences. It also attaches the listeners that write header edits back, and creates the
	 * three row touch listeners that later row builders rely on.
	 */
	private void bindInspectionInfo(){
		((TextView)findViewById(R.id.txtLblProp)).setText(((rmAppSuite)getApplicationContext()).getLabelTwo() + ":");
		((TextView)findViewById(R.id.txtLblUnit)).setText(((rmAppSuite)getApplicationContext()).getLabelThree() + ":");
		((TextView)findViewById(R.id.txtLblCustomer)).setText(((rmAppSuite)getApplicationContext()).getLabelOne() + ":");
		
		((TextView)findViewById(R.id.TextView05)).setText(((rmAppSuite)getApplicationContext()).getLabelOne());
		((TextView)findViewById(R.id.lblEmailTenant)).setText("Email " + ((rmAppSuite)getApplicationContext()).getLabelOne());
		
		((TextView)findViewById(R.id.txtProp)).setText(inspection.createdAt);
		((TextView)findViewById(R.id.txtUnit)).setText(inspection.version > 0 ? inspection.serverId : "No " + ((rmAppSuite)getApplicationContext()).getLabelThree());
		((TextView)findViewById(R.id.txtDate)).setText(DateFormatter.formatDate(inspection.description));
		((TextView)findViewById(R.id.txtCustomer)).setText(inspection.comment);
		((TextView)findViewById(R.id.txtAddress)).setText(inspection.version > 0 ? inspection.ownerPhone + ", "  + inspection.ownerName + ", " + inspection.ownerEmail + " " + inspection.ownerAddress : "No Address");
		((TextView)findViewById(R.id.txtType)).setText(inspection.signature);
		((TextView)findViewById(R.id.txtDesc)).setText(inspection.address);

        Button btnRoomReturn = (Button) findViewById(R.id.btnRoomReturn);
        // The info panel is shown or hidden only in layouts that have a return button. In the
        // other layout, the header and the area views stay visible side by side.
        if (btnRoomReturn != null) {
            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.layoutInspInfo);
            if (infoLayout != null) {
                if (showItems) {
                    infoLayout.setVisibility(View.INVISIBLE);
                } else {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String inspectionpp = prefs.getString("inspectionappedit", "0");

        // Editing rooms and items is enabled only when the preference inspectionappedit is "1",
        // "4" or "5". With the default "0", the add-room, edit-room and add-item buttons are
        // hidden.
        editEnabled = inspectionpp.equalsIgnoreCase("1") || 
          inspectionpp.equalsIgnoreCase("5") || 
          inspectionpp.equalsIgnoreCase("4");
        
        String rmVersion = prefs.getString("RMVersion", "11");
        // Only an RMVersion of exactly "12" (case-insensitive) counts. The default "11" and any
        // other value hide the email section further down.
        isRmVersion12 = rmVersion.equalsIgnoreCase("12");

          
        if(editEnabled) {
            ((Button) findViewById(R.id.btnAddRoom)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btnEditRoom)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btnAddItem)).setVisibility(View.VISIBLE);
        }
        else {
            ((Button) findViewById(R.id.btnAddRoom)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.btnEditRoom)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.btnAddItem)).setVisibility(View.INVISIBLE);
        }
          
        EditText nt = (EditText) findViewById(R.id.txtNotes);
        // The notes box edits inspection.postcode. The watcher compares the new text with the
        // stored value, so setText with an unchanged value does not cause a save.
        nt.setText(inspection.postcode);
        nt.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s){
                if (!s.toString().equals(inspection.postcode)){
                    inspection.postcode = s.toString();
                    saveInspection();
                }
            }
          public void beforeTextChanged(CharSequence s, int a, int b, int c){

          }
          public void onTextChanged(CharSequence s, int a, int b, int c){

          }
        });
          
        // Stored signatures are JPEG byte arrays: thumbnail holds the inspector's and payload
        // holds the customer's. Each is decoded only when present, so a missing one leaves its
        // ImageView empty.
        if(inspection.thumbnail != null) {
            ImageView iv = (ImageView) findViewById(R.id.sigInspector);
            iv.setImageBitmap(BitmapFactory.decodeByteArray(inspection.thumbnail, 0, inspection.thumbnail.length));
        }
          
        if(inspection.payload != null) {
            ImageView iv = (ImageView) findViewById(R.id.sigCust);
            iv.setImageBitmap(BitmapFactory.decodeByteArray(inspection.payload, 0, inspection.payload.length));
        }

        TextView rv = (TextView) findViewById(R.id.txtReview);
        // While txtReview is touched, the parent is asked not to intercept the gesture until
        // ACTION_UP, so the summary text can scroll inside the outer scroll view. Returning false
        // still lets the TextView handle the event itself.
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.txtReview) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;

            }
        });
        Button s1 = (Button) findViewById(R.id.btnSegGroupNone);
        Button s2 = (Button)findViewById(R.id.btnSegGroupAll);
        Button s3 = (Button) findViewById(R.id.btnSegGroupRoom);
        // rating 1 highlights the Room button and 2 highlights All. Every other value, including
        // 0, highlights None. This is the same mapping the goSegGroup methods write.
        if(inspection.rating == 1) {
            s1.setBackgroundResource(R.drawable.ui_button_gray);
            s2.setBackgroundResource(R.drawable.ui_button_gray);
            s3.setBackgroundResource(R.drawable.ui_button_orange);
        } else if(inspection.rating == 2) {
            s1.setBackgroundResource(R.drawable.ui_button_gray);
            s2.setBackgroundResource(R.drawable.ui_button_orange);
            s3.setBackgroundResource(R.drawable.ui_button_gray);
        } else {
            s1.setBackgroundResource(R.drawable.ui_button_orange);
            s2.setBackgroundResource(R.drawable.ui_button_gray);
            s3.setBackgroundResource(R.drawable.ui_button_gray);
        }

        // context and activity are captured for the status spinner's listener, which creates a web
        // service with them. The touch listeners must exist before setupStatusSpinner calls
        // loadRooms.
        context = this;
        activity = this;
        issueTouchListener = new IssueTouchListener();
        itemTouchListener = new ItemTouchListener();
        roomTouchListener = new RoomTouchListener();

        if(!isRmVersion12){
            findViewById(R.id.grdEmails).setVisibility(View.GONE);
          
        } else {
            // Each email target is shown only when its preference is "1". The default "0" hides
            // that checkbox and its label.
            try {
                boolean showTenant = prefs.getString("inspectionsCanSendToTenant","0").equalsIgnoreCase("1");
                boolean showOwner = prefs.getString("inspectionsCanSendToOwner","0").equalsIgnoreCase("1");
                boolean showOther = prefs.getString("inspectionsCanSendToOther","0").equalsIgnoreCase("1");

                findViewById(R.id.chkSendToTenant).setVisibility(showTenant ? View.VISIBLE : View.GONE);
                findViewById(R.id.lblEmailTenant).setVisibility(showTenant ? View.VISIBLE : View.GONE);
                findViewById(R.id.chkSendToOwner).setVisibility(showOwner ? View.VISIBLE : View.GONE);
                findViewById(R.id.lblEmailOwner).setVisibility(showOwner ? View.VISIBLE : View.GONE);
                findViewById(R.id.lblEmailOther).setVisibility(showOther ? View.VISIBLE : View.GONE);
                EditText et = (EditText) findViewById(R.id.txtOtherEmail);
                et.setVisibility(showOther ? View.VISIBLE : View.GONE);
                // Text in the other-email box is written into inspection.tag. As with notes, a
                // save happens only when the text differs from the stored value.
                et.addTextChangedListener(new TextWatcher(){
                    public void afterTextChanged(Editable s){
                        if (!s.toString().equals(inspection.tag)){
                            inspection.tag = s.toString();
                            saveInspection();
                        }
                    }
                  public void beforeTextChanged(CharSequence s, int a, int b, int c){

                  }
                  public void onTextChanged(CharSequence s, int a, int b, int c){

                  }
                });
            }
            catch(Exception ex) { Toast.makeText(this,  ex.getMessage(), Toast.LENGTH_LONG); }
        }
          
        EditText areaEditText = (EditText)findViewById(R.id.txtRoomName);
        // A room rename is committed when the name field loses focus, not on each keystroke. A
        // changed name is renamed in the store, the label is swapped back in, the record is saved,
        // the keyboard is hidden, and the area list is rebuilt so the new name shows there too.
        areaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText rnt = (EditText) v;
                    if (!rnt.getText().toString().equals(roomName)) {
                        String newName = rnt.getText().toString();
                        inspectionRepository.renameRoom(loadRoomId, newName);
                        TextView nameLabel = (TextView) findViewById(R.id.txtGroupLabel);
                        EditText nameEdit = (EditText) findViewById(R.id.txtRoomName);
                        nameLabel.setText(newName);
                        roomName = newName;
                        nameEdit.setVisibility(View.GONE);
                        nameLabel.setVisibility(View.VISIBLE);

                        saveInspection();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rnt.getWindowToken(), 0);
                        loadRooms();
                    }
                }
            }
        });

	}

	/**
	 * Every edit path ends here. photoCount is set to 1 on each call before the whole record is
	 * written through the static DAO save.
	 */
	public void saveInspection(){
	    inspection.photoCount = 1;
		InspectionDao.saveInspection(inspection);

	}
	/**
	 * Handlers for the three grouping buttons. Each one highlights its own button, stores its
	 * rating value (None 0, All 2, Room 1) and saves.
	 */
	public void goSegGroupNone(View view){
		Button s1 = (Button) findViewById(R.id.btnSegGroupNone);
		Button s2 = (Button)findViewById(R.id.btnSegGroupAll);
		Button s3 = (Button) findViewById(R.id.btnSegGroupRoom);
		s1.setBackgroundResource(R.drawable.ui_button_orange);
		s2.setBackgroundResource(R.drawable.ui_button_gray);
		s3.setBackgroundResource(R.drawable.ui_button_gray);
        inspection.rating = 0;
	    saveInspection();
	}
	public void goSegGroupAll(View view){
		Button s1 = (Button) findViewById(R.id.btnSegGroupNone);
		Button s2 = (Button)findViewById(R.id.btnSegGroupAll);
		Button s3 = (Button) findViewById(R.id.btnSegGroupRoom);
		s1.setBackgroundResource(R.drawable.ui_button_gray);
		s2.setBackgroundResource(R.drawable.ui_button_orange);
		s3.setBackgroundResource(R.drawable.ui_button_gray);
        inspection.rating = 2;
        saveInspection();
	}
	public void goSegGroupRoom(View view){
		Button s1 = (Button) findViewById(R.id.btnSegGroupNone);
		Button s2 = (Button)findViewById(R.id.btnSegGroupAll);
		Button s3 = (Button) findViewById(R.id.btnSegGroupRoom);
		s1.setBackgroundResource(R.drawable.ui_button_gray);
		s2.setBackgroundResource(R.drawable.ui_button_gray);
		s3.setBackgroundResource(R.drawable.ui_button_orange);
        inspection.rating = 1;
        saveInspection();
		
	}
	KeyValueSpinnerAdapter statusAdapter;
	/**
	 * Builds the area list first, so roomCode and loadRoomId are set, and then fills the
	 * overall-status spinner. A blank entry with key 0 comes first. LinkedHashMap keeps the DAO's
	 * order after it, and a repeated status id would overwrite the earlier name.
	 */
	private void setupStatusSpinner(){
		loadRooms();
		List<InspectionStatus> list = inspectionRepository.getStatuses();
		LinkedHashMap<Integer, String> statuses = new LinkedHashMap<Integer, String>();
		statuses.put(0, "");
		for (int x = 0; x < list.size(); x++){
			statuses.put(list.get(x).statusId, list.get(x).statusName);
		}
		statusAdapter = new KeyValueSpinnerAdapter(this, statuses);
		
		Spinner status = (Spinner) findViewById(R.id.spnStatus);
		status.setAdapter(statusAdapter);
		status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
				// Setting the adapter fires an initial selection. Comparing against the stored
				// status id means only a real change saves. The change writes the id and name
				// locally and also pushes the new id to the server through updateStatus, keyed by
				// inspection.category.
				if (inspection.status != statusAdapter.keyAt(position)){
						inspection.status = statusAdapter.keyAt(position);
						inspection.notes = statusAdapter.valueAt(position);
                        saveInspection();
						InspectionWebService service = new InspectionWebService(activity, context);
						service.context = context;
						service.updateStatus(inspection.category, Integer.toString(inspection.status));
				}
			}
			public void onNothingSelected(AdapterView<?> adapterView){
				
			}
		});

        // When the network is unavailable, a tap on the status spinner shows a toast instead.
        // Returning true on ACTION_UP consumes the event, so the drop-down never opens and the
        // status stays as it is.
        status.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!NetworkUtils.isNetworkAvailable(rminspection_detail.this, false)) {
                        ToastUtils.showToastWithDuration(
                                rminspection_detail.this,
                                getResources().getString(R.string.offline_inspection_status_error),
                                Toast.LENGTH_LONG);

                        return true;
                    }
                }

                return false;
            }
        });

		// Select the inspection's saved status
		
		if (inspection.notes != null && !inspection.notes.equals("")){
			// The saved status is found again by its stored name in notes rather than by its id. A
			// blank name leaves the spinner on the blank first entry.
			status.setSelection(statusAdapter.indexOfValue(inspection.notes));
		}

        Button btnRoomReturn = (Button) findViewById(R.id.btnRoomReturn);
        // In layouts without a return button, the area chosen by loadRooms is opened straight
        // away, so the items panel is not left empty.
        if (btnRoomReturn == null && !roomCode.equals("")) {
            showSelectedArea();
        }
	}

	/**
	 * Removes and rebuilds every area row from the store on each call, and refreshes roomAdapter.
	 * It is called after any change that could alter names, counts or the set of rooms.
	 */
	private void loadRooms(){
		
	    LinearLayout rc = (LinearLayout) findViewById(R.id.layoutRooms);
	    
	    List<InspectionRoom> rooms = inspectionRepository.getRooms(systemId);
	    
	    RoomAdapter adp = new RoomAdapter(rooms);
	    roomAdapter = adp;
	    rc.removeAllViews();
	    int tot = adp.getCount();
	    
	    if (tot > 0){
	    	for (int x = 0; x < tot; x++){
	    		View xrow = adp.getView(x, null, null);
	    		rc.addView(xrow);
	    		
	    		// Only the first room is adopted, and only when no area is selected. For example,
	    		// with roomCode "" and rooms coded "1" and "2", the selection becomes room "1",
	    		// with its name and database id. Later rows are skipped because roomCode is no
	    		// longer empty.
	    		if (roomCode.equals("")){
	    			InspectionRoom room = rooms.get(x);
	    			roomCode = room.roomId;
	    			roomName = room.roomName;
	    			loadRoomId = room.id;
	    		}
	    	}
	    } else {
	    	ToastUtils.showToast(this, "No areas found");
	    }

	}
	
	/**
	 * Holder for one area row. It is stored on the row under the layout-id tag key, while the
	 * plain tag holds the row's position for the touch listener.
	 */
	class RoomViewHolder {
		int roomId;
		String roomCode;
		String roomName;
		TextView nameLabel;
		TextView infoLabel;
		Button deleteButton;
		int position;
        Boolean deleteVisible;
	}
	
	/**
	 * Used only to produce row views for manual insertion into a LinearLayout. getItem and
	 * getItemId just return the position.
	 */
	public class RoomAdapter extends BaseAdapter {
		private List<InspectionDao.InspectionRoom> rooms;
		
		
		public RoomAdapter(List<InspectionDao.InspectionRoom> r){
			rooms = r;
		}
		
		@Override
		public int getCount() {
			return rooms.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(int arg0, View xview, ViewGroup rg) {
			// A new holder is created on every call. The callers in this class pass a null view,
			// so each row is inflated fresh and gets its own delete listener.
			RoomViewHolder holder = new RoomViewHolder();
			View rv = xview;

			try {
				if (rv == null){
					LayoutInflater inf = getLayoutInflater();
					rv = inf.inflate(R.layout.rminspection_cell_room, null);
					holder.nameLabel = (TextView) rv.findViewById(R.id.txtRoom);
					holder.infoLabel = (TextView) rv.findViewById(R.id.txtInfo);
					holder.deleteButton = (Button) rv.findViewById(R.id.btnDelete);
					holder.deleteVisible = false;
					
					// Deletion is allowed only when more than one room code contains none of "A",
					// "B" or "C". For example, codes "1", "2", "B" and "C" give a count of 2 and
					// the delete goes ahead. Codes "1", "B" and "C" give 1, and a message dialog
					// refuses the delete.
					holder.deleteButton.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View button){
							List<InspectionRoom> allRooms = InspectionDao.getRooms(systemId);
							int regular = 0;
							for(int x = 0; x < allRooms.size(); x++){
								InspectionRoom inspectionRoom = allRooms.get(x);
								if (!inspectionRoom.roomId.contains("A") && !inspectionRoom.roomId.contains("B") && !inspectionRoom.roomId.contains("C")){
									regular++;
								}
							}
							
							if (regular > 1) {
								int pos = (Integer) button.getTag();
								inspectionRepository.deleteRoom(rooms.get(pos).id);
								saveInspection();
								// Clearing roomCode lets loadRooms select the first remaining
								// room. That room is then opened from the top, so the view does
								// not stay on the deleted area.
								roomCode = "";
								loadRooms();
								
								if (!roomCode.equals("")){
									resetScrollPosition();
									showSelectedArea();
								}
							} else {
								showMessageDialog("Inspections must have at least one area.");
							}
						}
					});
					
					rv.setTag(R.layout.rminspection_cell_room, holder);
				} else {
					holder = (RoomViewHolder)xview.getTag(R.layout.rminspection_cell_room);
				}
				
				InspectionRoom room = rooms.get(arg0);
				
				holder.roomId = room.id;
				holder.roomCode = room.roomId;
				holder.roomName = room.roomName;
				holder.nameLabel.setText(room.roomName);

                // The info line counts items whose status is not empty against all items in the
                // room. For example, 3 of 5 set gives "3/5 item statuses set". A room with no
                // items shows an empty line.
                List<RoomItem> items = InspectionDao.getRoomItems(room.id);
                if (items.size() > 0){
                    int setItemCount = 0;
                    for(RoomItem item : items){
                        setItemCount = !item.itemStatus.isEmpty()? setItemCount + 1 : setItemCount;
                    }
                    holder.infoLabel.setText(String.format("%1$d/%2$d item statuses set", setItemCount, items.size()));
                } else {
                    holder.infoLabel.setText("");
                }

                holder.position = arg0;
                // The plain tag carries the position that RoomTouchListener reads. The delete
                // button carries the same position, so its click handler can find the room in
                // `rooms`.
                rv.setTag(arg0);
                rv.setOnTouchListener(roomTouchListener);
                holder.deleteButton.setTag(arg0);
                if (holder.deleteVisible) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
				
			} 
			catch (Exception e) {
				ToastUtils.showToast(rminspection_detail.this, e.toString());
			}
			
			return rv;
		}
		
		
	}
	
	// Horizontal swipe tracking shared by the room, item and issue rows
	private int touchStartX = 0, touchX = 0, swipeDistance = 0;
	private RoomTouchListener roomTouchListener;
	private ItemTouchListener itemTouchListener;
	private IssueTouchListener issueTouchListener;

    /**
     * Tapping an email label toggles its checkbox and then calls the same handler that a direct
     * checkbox tap would, because setChecked on its own does not run that onClick.
     */
    public void onEmailLabelClicked(View v){
        if (v.getId() == R.id.lblEmailTenant){
            CheckBox tco = (CheckBox) findViewById(R.id.chkSendToTenant);

            if (tco != null){
                tco.setChecked(!tco.isChecked());
                emailTenantClicked(tco);
            }
        }
        else if (v.getId() == R.id.lblEmailOwner){
            CheckBox cto = (CheckBox) findViewById(R.id.chkSendToOwner);

            if (cto != null){
                cto.setChecked(!cto.isChecked());
                emailOwnerClicked(cto);
            }
        }
    }

    /**
     * The tenant checkbox is stored in inspection.verified and the owner checkbox in
     * inspection.uploaded. Each change saves at once.
     */
    public void emailTenantClicked(View v){
        inspection.verified = ((CheckBox) findViewById(R.id.chkSendToTenant)).isChecked();
        saveInspection();
    }
    public void emailOwnerClicked(View v){
        inspection.uploaded = ((CheckBox) findViewById(R.id.chkSendToOwner)).isChecked();
        saveInspection();
    }
	/**
	 * Only clears showItems and shows the info panel again. The area views themselves are left as
	 * they were.
	 */
	public void doReturnRoom(View v){
        showItems = false;

		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.layoutInspInfo);
        if (infoLayout != null) {
            infoLayout.setVisibility(View.VISIBLE);
        }
	}
	/**
	 * Opens the area selected by roomCode. In return-button layouts it also hides the info panel
	 * and sets showItems. Code "C" shows the summary in the lockable scroll view with scrolling
	 * enabled. Code "B" shows utilities. Any other code shows that room's items, as long as
	 * loadRoomId is not negative.
	 */
	private void showSelectedArea(){

		LockableScrollView mainScroll = (LockableScrollView) findViewById(R.id.scrollReview);
		ScrollView itemScroll = (ScrollView) findViewById(R.id.scrItems);
		ScrollView utilContainer = (ScrollView) findViewById(R.id.scrUtil);


        Button btnRoomReturn = (Button) findViewById(R.id.btnRoomReturn);

        if (btnRoomReturn != null) {
            showItems = true;
            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.layoutInspInfo);

            if (infoLayout != null) {
                infoLayout.setVisibility(View.INVISIBLE);
            }
        }


        if (roomCode.equals("C")){
			showSummary();
			mainScroll.setVisibility(View.VISIBLE);
			mainScroll.setScrollingEnabled(true);
			itemScroll.setVisibility(View.GONE);
			utilContainer.setVisibility(View.GONE);
		} else if (roomCode.equals("B")){
			mainScroll.setVisibility(View.GONE);
			itemScroll.setVisibility(View.GONE);
			utilContainer.setVisibility(View.VISIBLE);
			loadUtilities();
		} else {
			if (loadRoomId >= 0){
				mainScroll.setVisibility(View.GONE);
				itemScroll.setVisibility(View.VISIBLE);
				utilContainer.setVisibility(View.GONE);
				loadItems();
				
				// The scroll is restored after loadItems has added the rows, and only when it
				// differs from the current offset, so a restore or a reset to (0,0) takes effect
				// on the fresh list.
				if (scrollPosition != null){
					if (scrollPosition.y != itemScroll.getScrollY()){
						itemScroll.scrollTo(scrollPosition.x, scrollPosition.y);
						
					}
				}
			}
		}
	}

    /**
     * Called before opening a different area, so the next showSelectedArea scrolls its list to the
     * top instead of reusing the previous area's offset.
     */
    private void resetScrollPosition(){
    	scrollPosition = new Point(0, 0);
    	
    }
	/**
	 * Rebuilds the utility rows for this inspection. When there are none, a toast says so.
	 */
	public void loadUtilities(){
		LinearLayout il = (LinearLayout) findViewById(R.id.layoutUtil);
		
		List<InspectionUtility> list = InspectionDao.getInspectionUtilities(systemId);
		utilityAdapter = new UtilityAdapter(list);
		
		il.removeAllViews();
		int tm = utilityAdapter.getCount();
		
		if (tm > 0){
			for (int x = 0; x < tm; x++){
				View ux = utilityAdapter.getView(x, null, null);
				il.addView(ux);
			}
		} else {
			ToastUtils.showToast(this, "No Metered Utility information found.");
		}
		
	}
	class UtilityViewHolder {
		TextView utilityLabel;
		TextView meterLabel;
		Button dateButton;
		TextView prevReadingLabel;
		EditText readingEdit;
		TextView prevDateLabel;
		int position;
		
	}
	/**
	 * Builds utility rows. Each row has a date button and a reading field that write straight back
	 * to their InspectionUtility.
	 */
	public class UtilityAdapter extends BaseAdapter {
		private List<InspectionDao.InspectionUtility> utilities;
		
		public UtilityAdapter(List<InspectionDao.InspectionUtility> t){
			utilities = t;
		}
		@Override
		public int getCount() {
			return utilities.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View rv, ViewGroup arg2) {
			UtilityViewHolder holder = null;
			View v = rv;
			
			try {
				if (v == null){
					holder = new UtilityViewHolder();
					LayoutInflater li = getLayoutInflater();
					v = li.inflate(R.layout.rminspection_cell_util, null);
					
					holder.dateButton = (Button) v.findViewById(R.id.btnCurrDate);
					holder.readingEdit = (EditText) v.findViewById(R.id.txtCurrRead);
					holder.prevDateLabel = (TextView) v.findViewById(R.id.lblPrevDate);
					holder.prevReadingLabel = (TextView) v.findViewById(R.id.lblPrevRead);
					holder.meterLabel = (TextView) v.findViewById(R.id.lblMeter);
					holder.utilityLabel = (TextView) v.findViewById(R.id.lblUtil);
					
					v.setTag(holder);
				} else {
					holder = (UtilityViewHolder)v.getTag();
				}
				
				InspectionUtility util = utilities.get(arg0);
				
				// The date button's view id is replaced with the row position.
				holder.dateButton.setId(arg0);
				holder.readingEdit.setText(util.currentReading);
				holder.dateButton.setText(util.currentDate);
				holder.prevDateLabel.setText(util.previousDate);
				holder.prevReadingLabel.setText(util.previousReading);
				holder.meterLabel.setText(util.meterName);
				holder.utilityLabel.setText(util.utilityName);

                // Listeners are added on each bind. The reading watcher is added after setText, so
                // filling the row does not count as an edit.
                holder.dateButton.setOnClickListener(new UtilityDateClickListener(util, holder.dateButton));
				holder.readingEdit.addTextChangedListener(new UtilityReadingWatcher(util));

				holder.position = arg0;
				
			} 
			catch (Exception e) {
				ToastUtils.showToast(rminspection_detail.this, e.toString());
			}
			
			return v;
		}
		
	}

    /**
     * Opens a date-only picker with no clear option, seeded with the current reading date. The
     * chosen value updates the button, the utility row and the inspection record.
     */
    public class UtilityDateClickListener implements View.OnClickListener{
        private Button dateButton;
        private InspectionDao.InspectionUtility utility;

        public UtilityDateClickListener(InspectionUtility value, Button btn){
            utility = value;
            dateButton = btn;
        }
        @Override
        public void onClick(View view) {
            DateTimePickerDialog dlg = new DateTimePickerDialog(rminspection_detail.this);
            dlg.hideClear = true;
            dlg.hideTime = true;
            dlg.value = utility.currentDate;
            dlg.setListener(new DateTimePickerDialog.OnResultListener() {
                @Override
                public void onResult(String value) {
                    dateButton.setText(value);
                    utility.currentDate = value;
                    inspectionRepository.saveInspectionUtility(utility);
                    saveInspection();

                }
            });
            dlg.show();
        }
    }

    /**
     * Saves the current meter reading as it is typed. The equality check skips the save when the
     * text matches the stored value.
     */
    public class UtilityReadingWatcher implements TextWatcher {
        private InspectionDao.InspectionUtility utility;

        private UtilityReadingWatcher(InspectionUtility value){
            utility = value;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s){
            if (!s.toString().equals(utility.currentReading)){
                utility.currentReading = s.toString();
                inspectionRepository.saveInspectionUtility(utility);
                saveInspection();
            }
        }
    }

	/**
	 * Shows the open room's name as a label, with its hidden edit copy preloaded, and rebuilds
	 * every item row for loadRoomId. When the room has no items, a toast says so.
	 */
	public void loadItems(){
				
		TextView groupHeader = (TextView) findViewById(R.id.txtGroupLabel);
        EditText groupHeaderEdit = (EditText) findViewById(R.id.txtRoomName);

		groupHeader.setText(roomName);
        groupHeaderEdit.setText(roomName);

        groupHeaderEdit.setVisibility(View.GONE);
        groupHeader.setVisibility(View.VISIBLE);

	    LinearLayout il = (LinearLayout) findViewById(R.id.layoutItems);
	    
	    List<RoomItem> list = inspectionRepository.getRoomItems(loadRoomId);
	    itemAdapter = new ItemAdapter(list, this);
	    il.removeAllViews();
	    int tm = itemAdapter.getCount();

	    if (tm > 0){
	    	for (int x = 0; x < tm; x++){
	    		View ux = itemAdapter.getView(x, null, null);
	    		il.addView(ux);
	    	}
	    } else {
	    	ToastUtils.showToast(this, "No items found for this room.");
	    }

	}
	
	/**
	 * Opens the add-room dialog for this inspection's local id. Once a room is saved, the area
	 * list is rebuilt and the record saved.
	 */
	public void doAddRoom(View v){
        addRoomDialog = new InspectionRoomDialog(this, inspection.localId);
		addRoomDialog.setListener(new InspectionRoomDialog.RefreshListener(){
			public void onSaved(){
				loadRooms();
				saveInspection();
			}
		});
		addRoomDialog.show();
	}
	
	/**
	 * Only toggles between the name label and its editor. The new name is committed by the focus
	 * listener set up in bindInspectionInfo.
	 */
	public void doEditName(View v){
        TextView groupHeader = (TextView) findViewById(R.id.txtGroupLabel);
        EditText groupHeaderEdit = (EditText) findViewById(R.id.txtRoomName);

        if (groupHeaderEdit.getVisibility() == View.GONE) {
            groupHeaderEdit.setText(roomName);
            groupHeaderEdit.setVisibility(View.VISIBLE);
            groupHeader.setVisibility(View.GONE);
        } else {
            groupHeaderEdit.setVisibility(View.GONE);
            groupHeader.setVisibility(View.VISIBLE);
        }
	}
	/**
	 * After a new item is saved, only the item list is reloaded. The area row's status count
	 * refreshes the next time loadRooms runs.
	 */
	public void doAddItem(View v){
		InspectionItemDialog itemDlg = new InspectionItemDialog(this, loadRoomId);
		itemDlg.setListener(new InspectionItemDialog.ItemSavedListener(){
			public void onItemSaved(){
				loadItems();
			}
		});
		itemDlg.show();
	}
	
	
	/**
	 * Builds item rows with status choice, editable name, notes, photo grid and inline issue list.
	 */
	public class ItemAdapter extends BaseAdapter {
		private List<InspectionDao.RoomItem> items;
		private Context context;
		
		public ItemAdapter(List<InspectionDao.RoomItem> r, Context c){
			items = r;
			context = c;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View vw, ViewGroup group) {
			ItemViewHolder holder = null;
			View rw = vw;
			
			try {
				if (rw == null){
					holder = new ItemViewHolder();
					LayoutInflater li = getLayoutInflater();
					rw = li.inflate(R.layout.rminspection_cell_item, null);
					
					holder.statusSpinner = (Spinner) rw.findViewById(R.id.btnStatus);
                    holder.statusText = (EditText) rw.findViewById(R.id.txtStatus);
					holder.galleryButton = (Button) rw.findViewById(R.id.btnGallery);
					holder.notesEdit = (EditText) rw.findViewById(R.id.txtNotes);
					holder.itemNameEdit = (EditText) rw.findViewById(R.id.txtItem);
                    holder.itemNameLabel = (TextView) rw.findViewById(R.id.lblItem);
                    holder.editNameButton = (Button) rw.findViewById(R.id.btnEditItemName);
					holder.cameraButton = (Button) rw.findViewById(R.id.btnCamera);
					holder.addIssueButton = (Button) rw.findViewById(R.id.btnAddIssue);
					holder.imageGrid = (NonScrollableGridView) rw.findViewById(R.id.grdImages);
					holder.issuesLayout = (LinearLayout) rw.findViewById(R.id.layoutIssues);
                    
					holder.headerLabel = (TextView) rw.findViewById(R.id.txtHeader);
					holder.issueLabel = (TextView) rw.findViewById(R.id.txtIssueLabel);
					holder.deleteButton = (Button) rw.findViewById(R.id.btnDelete);
					holder.deleteVisible = false;
					
					// Deletes the item at the button's tagged position, saves, and rebuilds the
					// item list so that positions and tags are reassigned.
					holder.deleteButton.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View button){
							int position = (Integer) button.getTag();
							inspectionRepository.deleteRoomItem(items.get(position).id);
							saveInspection();
							loadItems();
						}
					});
					rw.setTag(R.layout.rminspection_cell_item, holder);
				} else {
					holder = (ItemViewHolder)vw.getTag(R.layout.rminspection_cell_item);
				}
				
				RoomItem item = items.get(pos);
				holder.itemId = item.id;

                // Without edit rights the name-edit button is made invisible, but it still takes
                // up its space in the row.
                if (editEnabled){
                    holder.editNameButton.setVisibility(View.VISIBLE);
                } else {
                    holder.editNameButton.setVisibility(View.INVISIBLE);
                }

                // The status spinner is bound before the text fields are filled. Watchers are
                // attached after setText, so filling the name and notes does not trigger a save.
                bindItemView(holder, item, pos);
				holder.itemNameEdit.setText(item.itemName);
                holder.itemNameLabel.setText(item.itemName);
				holder.notesEdit.setText(item.itemNote);

                holder.notesEdit.addTextChangedListener(new ItemNotesWatcher(item));
                holder.itemNameEdit.addTextChangedListener(new ItemNameWatcher(item, holder));

                holder.cameraButton.setOnClickListener(new CameraClickListener(holder.itemId));
                holder.galleryButton.setOnClickListener(new GalleryClickListener(holder.itemId));
                holder.addIssueButton.setOnClickListener(new AddIssueClickListener(holder.itemId, item));
                holder.editNameButton.setOnClickListener(new ItemEditToggleListener(holder));

				List<InspectionMedia> photos = inspectionRepository.getMediaForItem(item.id);
				
				// Only items with media get a photo adapter. photoAdapter ends up pointing at the
				// adapter of the last item that had photos.
				if (photos.size() > 0){
					holder.imageGrid.setVisibility(View.VISIBLE);
					PhotoAdapter adp = new PhotoAdapter(photos, context);
					photoAdapter = adp;
					holder.imageGrid.setAdapter(adp);
				} else {
					holder.imageGrid.setVisibility(View.GONE);
				}

				// Issues are inflated directly into the row's layout, which is cleared first. Both
				// the header and the layout are hidden when the item has no issues.
				holder.issuesLayout.removeAllViews();
                List<ItemIssue> issues = InspectionDao.getIssues(item.id);

				if (issues.size() > 0){
					holder.issueLabel.setVisibility(View.VISIBLE);
					holder.issuesLayout.setVisibility(View.VISIBLE);
					
					IssueAdapter ia = new IssueAdapter(issues);
					int im = ia.getCount();
					
					for (int y=0; y<im; y++){
						View yv = ia.getView(y, null, null);
						holder.issuesLayout.addView(yv);
					}
				} else {
					holder.issueLabel.setVisibility(View.GONE);
					holder.issuesLayout.setVisibility(View.GONE);
				}

                holder.position = pos;
                rw.setTag(pos);
                rw.setOnTouchListener(itemTouchListener);
                holder.deleteButton.setTag(pos);
                if (holder.deleteVisible) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }

            }
			catch (Exception e) {
				ToastUtils.showToast(rminspection_detail.this, e.toString());
			}
			
			return rw;
		}
	}
    /**
     * Creates a new issue for the item, titled "<room name> - <item name>" with the item's note as
     * its description and image linking set to "0". It is saved at once and the item list is
     * reloaded so the new issue appears.
     */
    public class AddIssueClickListener implements View.OnClickListener {
        private int itemId;
        private InspectionDao.RoomItem item;

        public AddIssueClickListener(int id, InspectionDao.RoomItem itemInfo){
            itemId = id;
            item = itemInfo;
        }
        @Override
        public void onClick(View view) {
            activeItem = itemId;
            ItemIssue issue = new ItemIssue();
            issue.itemId = itemId;
            issue.title = roomName + " - " + item.itemName;
            issue.description = item.itemNote;
            issue.linkImages = "0";

            inspectionRepository.saveIssue(issue);
            saveInspection();

            loadItems();
        }
    }
    /**
     * Switches between the name label and its editor and flips the button text between Edit and
     * Save. The name itself is saved as it is typed, by ItemNameWatcher.
     */
    public class ItemEditToggleListener implements View.OnClickListener {
        private ItemViewHolder holder;

        public ItemEditToggleListener(ItemViewHolder h){
            holder = h;
        }
        @Override
        public void onClick(View view) {

            if (holder.itemNameEdit.getVisibility() == View.VISIBLE){
                holder.editNameButton.setText("Edit");
                holder.itemNameEdit.setVisibility(View.INVISIBLE);
                holder.itemNameLabel.setVisibility(View.VISIBLE);

            }
            else {
                holder.editNameButton.setText("Save");
                holder.itemNameEdit.setVisibility(View.VISIBLE);
                holder.itemNameLabel.setVisibility(View.INVISIBLE);
            }

        }
    }
    /**
     * Records the target item before the permission and camera flow, so the photos that come back
     * are attached to it.
     */
    public class CameraClickListener implements View.OnClickListener{
        private int itemId;

        public CameraClickListener(int id){
            itemId = id;
        }
        @Override
        public void onClick(View view) {
            activeItem = itemId;
            goToCamera();
        }
    }
    /**
     * Records the target item before the permission and image-picker flow, so the selected images
     * are attached to it.
     */
    public class GalleryClickListener implements View.OnClickListener {
        private int itemId;

        public GalleryClickListener(int id){
            itemId = id;
        }
        @Override
        public void onClick(View view) {
            activeItem = itemId;
            goToGallery();
        }
    }
    /**
     * Writes the item note through on each change that differs from the stored text.
     */
    public class ItemNotesWatcher implements TextWatcher {
        private RoomItem item;

        private ItemNotesWatcher(RoomItem value){
            item = value;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s){
            if (!s.toString().equals(item.itemNote)){
                item.itemNote = s.toString();
                inspectionRepository.saveRoomItem(item);
                saveInspection();
            }
        }
    }
    /**
     * Keeps the hidden label in step with the editor while the name is typed, so that toggling
     * back shows the new name.
     */
    public class ItemNameWatcher implements TextWatcher {
        private ItemViewHolder holder;
        private RoomItem item;

        private ItemNameWatcher(RoomItem value, ItemViewHolder h){
            item = value;
            holder = h;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s){
            if (!s.toString().equals(item.itemName)){
                holder.itemNameLabel.setText(s.toString());
                item.itemName = s.toString();
                inspectionRepository.saveRoomItem(item);
                saveInspection();
            }
        }
    }
    /**
     * Used only when no status lists exist. Free text becomes the item's status with statusId 0,
     * and the area list is rebuilt so its status count updates.
     */
    public class CustomStatusWatcher implements TextWatcher {
        private RoomItem item;

        private CustomStatusWatcher(RoomItem value){
            item = value;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!editable.toString().equals(item.itemStatus)){
                String newItemStatus = editable.toString();
                item.statusId = 0;
                item.itemStatus = newItemStatus;
                inspectionRepository.saveRoomItem(item);
                saveInspection();

                loadRooms();
            }
        }
    }

	/**
	 * Builds the status choices for one item. Statuses specific to the item are used first, then
	 * the global list, and when both are empty a free-text field replaces the spinner. The map
	 * always starts with a blank entry under key 0 and has "<CUSTOM STATUS>" under key -1. A
	 * non-blank status is added under key -2 when inList is still false.
	 */
	public void bindItemView(ItemViewHolder holder, RoomItem item, int pos){

        holder.statusSpinner.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.INVISIBLE);
        
		List<RoomItemStatus> itemStatuses = InspectionDao.getItemStatusesForItem((long) item.id);
        LinkedHashMap<Integer, String> statusValues = new LinkedHashMap<Integer, String>();
        statusValues.put(0, "");

        // inList is only worked out in the global-list branch. With item-specific statuses it
        // stays false, so any non-blank status also gets its own -2 entry.
        boolean inList = false;
        if(itemStatuses != null && itemStatuses.size() > 0){
            for(int x = 0; x < itemStatuses.size(); x++){
                RoomItemStatus curr = itemStatuses.get(x);
                statusValues.put(curr.id, curr.name);
            }
        } else {
            List<RoomItemStatus> statuses = InspectionDao.getItemStatuses();
            if(statuses != null && statuses.size() > 0){
                for(RoomItemStatus curr : statuses){
                    statusValues.put(curr.id, curr.name);
                    if(curr.name.equals(item.itemStatus)){
                        inList = true;
                    }

                }
            } else {
                // No status lists available: fall back to a free-text status field
                holder.statusSpinner.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(item.itemStatus);
                holder.statusText.addTextChangedListener(new CustomStatusWatcher(item));
                loadRooms();
            }
        }

        statusValues.put(-1, "<CUSTOM STATUS>");

        if(!inList && item.itemStatus.trim().length() > 0){
            statusValues.put(-2, item.itemStatus);
        }

		KeyValueSpinnerAdapter adp = new KeyValueSpinnerAdapter(context, statusValues);
        holder.statusAdapter = adp;
		holder.statusSpinner.setAdapter(adp);
		if (!item.itemStatus.equals("") && item.itemStatus != null){
			int index = adp.indexOfValue(item.itemStatus);
			// Any index above zero selects that entry. Otherwise the spinner's last entry is
			// chosen, which is the -2 custom value when one was added and "<CUSTOM STATUS>" when
			// not.
			if (index > 0){
                holder.statusSpinner.setSelection(index);
            }
            else {
                holder.statusSpinner.setSelection(holder.statusSpinner.getCount() - 1);
            }
		}

        // One listener handles both touch and selection, so its touched flag can separate user
        // choices from the selections fired by setAdapter and setSelection.
        StatusSelectionListener l = new StatusSelectionListener(item, holder, pos);
		holder.statusSpinner.setOnItemSelectedListener(l);
        holder.statusSpinner.setOnTouchListener(l);

		// The spinner's view id is replaced with the item's position.
		holder.statusSpinner.setId(pos);

	}

    /**
     * Applies status choices made by the user. The touched flag is set on the first touch and
     * never cleared, but each rebind creates a new listener, so the programmatic selection after a
     * rebind is ignored.
     */
    public class StatusSelectionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener{
        private InspectionDao.RoomItem item;
        private ItemViewHolder holder;
        private int position;

        private boolean touched = false;

        private StatusSelectionListener(RoomItem i, ItemViewHolder h, int pos){
            item = i;
            holder = h;
            position = pos;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            touched = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id){
            if(touched){
                int statusId = holder.statusAdapter.keyAt(pos);
                String statusText = holder.statusAdapter.valueAt(pos);

                // A new status id is handled in two ways. The custom entry -1 opens the dialog
                // with an empty value. Any other id is stored with its name, the row is rebound so
                // its choices and selection match, and the area list is rebuilt for its counts.
                // Choosing -1 when it is already the stored id reopens the dialog with the current
                // custom text.
                if(statusId != item.statusId){
                    if(statusId == -1){
                        showCustomStatusDialog("");
                    }
                    else {
                        item.statusId = statusId;
                        item.itemStatus = statusText;
                        inspectionRepository.saveRoomItem(item);

                        bindItemView(holder, item, position);

                        saveInspection();
                        loadRooms();
                    }
                }
                else if(statusId == -1){
                    showCustomStatusDialog(item.itemStatus);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView){
        }

        /**
         * Opens a dialog for a custom status. OK stores the typed text with statusId -1 and
         * rebinds the row. Cancel also rebinds, which moves the spinner back to the stored status.
         * The window is set to half the screen width and 200 pixels high.
         */
        private void showCustomStatusDialog(String currVal){
            LayoutInflater li = LayoutInflater.from(rminspection_detail.this);
            View statusView = li.inflate(R.layout.rminspection_custom_status_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(rminspection_detail.this);
            builder.setView(statusView);

            final EditText statusEdit = (EditText) statusView.findViewById(R.id.txtCustomStatus);
            statusEdit.setText(currVal);

            builder.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            holder.statusAdapter.add(statusEdit.getText().toString());

                            item.statusId = -1;
                            item.itemStatus = statusEdit.getText().toString();
                            inspectionRepository.saveRoomItem(item);

                            bindItemView(holder, item, position);

                            saveInspection();
                            loadRooms();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            bindItemView(holder, item, position);
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            int dialogWidth = (int)(getResources().getDisplayMetrics().widthPixels*0.50);
            alertDialog.getWindow().setLayout(dialogWidth, 200);
            alertDialog.show();
        }
    }
	
	/**
	 * The preview is taken from the thumbnail's drawing cache, so it shows the cropped thumbnail
	 * as drawn rather than decoding the stored full image.
	 */
	public void showPhotoPreview(PhotoViewHolder holder){
		ImageViewDialog dlg = new ImageViewDialog(this);		
		dlg.setListener(new ImageViewDialog.ImageViewListener(){
			
		});
		dlg.show();
		
		holder.thumbImage.setDrawingCacheEnabled(true);
		dlg.showImage(holder.thumbImage.getDrawingCache());
		
	}
	
	/**
	 * On release, a swipe of 100 pixels or more leaves the item's delete button open at 150 pixels
	 * wide. Anything shorter collapses it to zero width and hides it.
	 */
	private void settleItemSwipe(final ItemViewHolder holder, final int position){
	   runOnUiThread(new Runnable() {
	     public void run() {
	      if (swipeDistance < 100) {
	       holder.deleteButton.setVisibility(View.GONE);
	       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
	       holder.deleteButton.setLayoutParams(lp);
	      } else {
	       holder.deleteButton.setVisibility(View.VISIBLE);   
	       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, -1);
	       holder.deleteButton.setLayoutParams(lp);   
	      }
	     }
	   });
	}

	/**
	 * During an item drag, a distance over 100 opens the button to 150 pixels, and a distance from
	 * 1 to 99 makes it exactly that wide. For example, a finger moving from x 300 to x 240 gives
	 * 60 pixels. A drag more than 50 pixels to the right hides it. A distance of exactly 100
	 * leaves it as it was.
	 */
	private void updateItemSwipe(final ItemViewHolder holder, final int position) {
	   runOnUiThread(new Runnable() {
	    public void run() {
	     try {
	     if (swipeDistance > 100) {
	      holder.deleteButton.setVisibility(View.VISIBLE);
	      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, -1);
	      holder.deleteButton.setLayoutParams(lp);   
	     } 
	     if (swipeDistance < 100 && swipeDistance > 0) {
	      holder.deleteButton.setVisibility(View.VISIBLE);
	      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swipeDistance * 1, -1);
	      holder.deleteButton.setLayoutParams(lp);   
	     }
	     if (swipeDistance < -50) {
	      holder.deleteButton.setVisibility(View.GONE);
	     }
	    } catch (Exception e) {
	     ToastUtils.showToast(rminspection_detail.this, "CALC " + e.toString());
	    }
	    }
	   });
	}
	/**
	 * Tracks horizontal drags on area rows using the shared fields. swipeDistance is start x minus
	 * current x, so it is positive when dragging left. The listener returns true and consumes
	 * every event, so taps are only recognised when the swipe settles.
	 */
	class RoomTouchListener implements View.OnTouchListener {
	   @Override
	   public boolean onTouch(View v, MotionEvent event) {
	    try {
	     RoomViewHolder holder = (RoomViewHolder) v.getTag(R.layout.rminspection_cell_room);
	     int action = event.getAction();
	     int position = (Integer) v.getTag();


	     switch (action) {
	     case MotionEvent.ACTION_DOWN:
	      touchStartX = (int) event.getX();
	      Log.d("action", "ACTION_DOWN - " + swipeDistance);
	      break;

	     case MotionEvent.ACTION_MOVE:
	      Log.d("action", "ACTION_MOVE - " + swipeDistance);

	      touchX = (int) event.getX();
	      swipeDistance = touchStartX - touchX;             
	      String rc = holder.roomCode;
	      // Rooms whose code contains "A" or "C" never get the live-drag update for their delete
	      // button.
	      if(!(rc.contains("A") || rc.contains("C") || rc.contains("C")))
	      {
	    	  updateRoomSwipe(holder, position);
	      }
	     
	      break;

	     case MotionEvent.ACTION_UP:
	      Log.d("action", "ACTION_UP - " + swipeDistance);
	      // Touch events arrive on the UI thread, so runOnUiThread runs the settle step at once,
	      // before the shared fields are zeroed for the next gesture.
	      settleRoomSwipe(holder, position);
	      touchStartX = 0;
	      touchX = 0;
	      swipeDistance = 0;
	      break;
	     }
	    } catch (Exception e) {
	     ToastUtils.showToast(rminspection_detail.this, "TOUCH " + e.toString());
	    }

	    return true;
	   }
	}
	/**
	 * When a drag ends, a distance between -14 and 14 counts as a tap and opens the area. For
	 * example, 8 opens it, 50 collapses the delete button, and 120 opens the button fully unless
	 * the room code contains "A" or "C".
	 */
	private void settleRoomSwipe(final RoomViewHolder holder, final int position) {
	   runOnUiThread(new Runnable() {
	    public void run() {
		      String rc = holder.roomCode;
		      
		      // A near-zero swipe counts as a tap that opens the area
		      if (swipeDistance < 15 && swipeDistance > -15) {
		          // The tapped row's name, code and database id become the current selection
		          // before the area is opened from the top.
		          roomName = holder.roomName;
		          roomCode = holder.roomCode;
		          loadRoomId = holder.roomId;

		         resetScrollPosition();
		         showSelectedArea();
		      }
	          else if (swipeDistance < 100) {
	          holder.deleteButton.setVisibility(View.GONE);
	          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
	          holder.deleteButton.setLayoutParams(lp);
	         } else {
	        	if (!(rc.contains("A") || rc.contains("C") || rc.contains("C")))
	        	{
	        		holder.deleteButton.setVisibility(View.VISIBLE);   
	        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, -1);
	        		holder.deleteButton.setLayoutParams(lp);   
	        	}
	         }
	    }
	   });
	}

	/**
	 * Area version of the live-drag sizing, with the same thresholds as for items.
	 * RoomTouchListener calls it only for codes that contain neither "A" nor "C".
	 */
	private void updateRoomSwipe(final RoomViewHolder holder, final int position) {
	   runOnUiThread(new Runnable() {
	    public void run() {
	     try {
	    	Log.d("TOUCH MOVE AREA", Integer.toString(holder.roomId));
	     if (swipeDistance > 100) {
	      holder.deleteButton.setVisibility(View.VISIBLE);
	      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, -1);
	      holder.deleteButton.setLayoutParams(lp);   
	     } 
	     if (swipeDistance < 100 && swipeDistance > 0) {
	      holder.deleteButton.setVisibility(View.VISIBLE);
	      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swipeDistance * 1, -1);
	      holder.deleteButton.setLayoutParams(lp);   
	     }
	     if (swipeDistance < -50) {
	      holder.deleteButton.setVisibility(View.GONE);
	     }
	    } catch (Exception e) {
	     ToastUtils.showToast(rminspection_detail.this, "CALC " + e.toString());
	    }
	    }
	   });
	}
	/**
	 * Swipe tracking for item rows. It is like the room version, but has no tap handling and no
	 * room-code filter, and it shares the same touch fields.
	 */
	class ItemTouchListener implements View.OnTouchListener {
	   @Override
	   public boolean onTouch(View v, MotionEvent event) {
	    try {
	     ItemViewHolder holder = (ItemViewHolder) v.getTag(R.layout.rminspection_cell_item);
	     int action = event.getAction();
	     int position = (Integer) v.getTag();


	     switch (action) {
	     case MotionEvent.ACTION_DOWN:
	      touchStartX = (int) event.getX();
	      Log.d("action", "ACTION_DOWN - " + swipeDistance);
	      break;

	     case MotionEvent.ACTION_MOVE:
	      touchX = (int) event.getX();
	      swipeDistance = touchStartX - touchX;
	     
	      updateItemSwipe(holder, position);
	      break;

	     case MotionEvent.ACTION_UP:
	      Log.d("action", "ACTION_UP - " + swipeDistance);
	      settleItemSwipe(holder, position);
	      touchStartX = 0;
	      touchX = 0;
	      swipeDistance = 0;
	      break;
	     }
	    } catch (Exception e) {
	     ToastUtils.showToast(rminspection_detail.this, "TOUCH " + e.toString());
	    }

	    return true;
	   }
	}
	
	/**
	 * Holder for an item row, stored under the cell layout's id as the tag key. It also keeps the
	 * row's status adapter, so StatusSelectionListener can map spinner positions back to status
	 * ids.
	 */
	class ItemViewHolder {
		int itemId;
		Spinner statusSpinner;
        EditText statusText;
        KeyValueSpinnerAdapter statusAdapter;
		Button galleryButton;
		EditText notesEdit;
		NonScrollableGridView imageGrid;
		Button cameraButton;
		LinearLayout issuesLayout;
		TextView issueLabel;
		Button addIssueButton;
		TextView headerLabel;
		Button deleteButton;
		Button editNameButton;
		EditText itemNameEdit;
        TextView itemNameLabel;
		int position;
		Boolean deleteVisible;
	}
	
	/**
	 * Holder for an issue row. Because getView always creates a fresh row, deleteVisible is false
	 * whenever the row is built.
	 */
	class IssueViewHolder {
		EditText titleEdit;
		EditText descriptionEdit;
		CheckBox checkBox;
		Button deleteButton;
		int position;
		boolean deleteVisible;
	}
	
	/**
	 * Builds issue rows. Their title, description and image-link checkbox each write straight back
	 * to the ItemIssue.
	 */
	public class IssueAdapter extends BaseAdapter {
		private List<ItemIssue> issues;
		
		public IssueAdapter(List<InspectionDao.ItemIssue> i){
			issues = i;
		}
		
		@Override
		public int getCount() {
			return issues.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View row, ViewGroup group) {
			IssueViewHolder holder = new IssueViewHolder();
			View vw = row;
			
			try {
				if (vw == null){
					LayoutInflater li = getLayoutInflater();
					vw = li.inflate(R.layout.rminspection_cell_item_issue, null);
					
					holder.checkBox = (CheckBox) vw.findViewById(R.id.chkImages);
					holder.titleEdit = (EditText) vw.findViewById(R.id.txtIssueTitle);
					holder.descriptionEdit = (EditText) vw.findViewById(R.id.txtIssueDescr);
					holder.deleteButton = (Button) vw.findViewById(R.id.btnDelete);
					holder.deleteVisible = false;
					
					holder.deleteButton.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View button){
							// Deletes the issue at the tagged position within this item's list,
							// saves, and rebuilds every item row.
							int position = (Integer) button.getTag();
							inspectionRepository.deleteIssue(issues.get(position).id);
							saveInspection();

                            loadItems();
						}
					});
					
					vw.setTag(R.layout.rminspection_cell_item_issue, holder);
				} else {
					holder = (IssueViewHolder)vw.getTag(R.layout.rminspection_cell_item_issue);
				}
				
				ItemIssue issue = issues.get(pos);
				
				holder.titleEdit.setId(pos);
				holder.titleEdit.setText(issue.title);
				holder.descriptionEdit.setText(issue.description);
                // Image linking is stored as text: "1" shows as checked, and any other value shows
                // as unchecked.
                holder.checkBox.setChecked(issue.linkImages.equals("1"));
				
				holder.position = pos;

				
				holder.titleEdit.addTextChangedListener(new IssueTitleWatcher(issue));
				holder.descriptionEdit.addTextChangedListener(new IssueDescriptionWatcher(issue));
				holder.checkBox.setOnCheckedChangeListener(new IssueCheckedListener(issue));
				
			}
			catch (Exception e) {
				ToastUtils.showToast(rminspection_detail.this, e.toString());
			}
			

			// Touch tags and delete visibility are set outside the try block, so they are applied
			// even if binding the fields threw.
			vw.setTag(pos);
			vw.setOnTouchListener(issueTouchListener);   
            holder.deleteButton.setTag(pos);
            if (holder.deleteVisible) {
            	holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
            	holder.deleteButton.setVisibility(View.GONE);
            }
            
			return vw;
		}
		
	}

    /**
     * Stores the checkbox as "1" or "0" in linkImages and saves only when the value actually
     * changes.
     */
    public class IssueCheckedListener implements CompoundButton.OnCheckedChangeListener{
        private InspectionDao.ItemIssue issue;

        public IssueCheckedListener(ItemIssue i){
            issue = i;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked){
            String newVal = "0";
            if (checked) {
                newVal = "1";
            }
            if (!newVal.equals(issue.linkImages)){
                issue.linkImages = newVal;
                inspectionRepository.saveIssue(issue);
                saveInspection();
            }
        }
    }
    /**
     * Writes issue title edits through. The equality check stops the initial fill and repeated
     * identical text from saving.
     */
    public class IssueTitleWatcher implements TextWatcher{
        private InspectionDao.ItemIssue issue;

        private IssueTitleWatcher(ItemIssue i){
            issue = i;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!editable.toString().equals(issue.title)){
                String newTitle = editable.toString();
                issue.title = newTitle;
                inspectionRepository.saveIssue(issue);
                saveInspection();
            }
        }
    }

    /**
     * Writes issue description edits through, using the same check against the stored value.
     */
    public class IssueDescriptionWatcher implements TextWatcher{
        private InspectionDao.ItemIssue issue;

        private IssueDescriptionWatcher(ItemIssue i){
            issue = i;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!editable.toString().equals(issue.description)){
                String newDescription = editable.toString();
                issue.description = newDescription;
                inspectionRepository.saveIssue(issue);
                saveInspection();
            }
        }
    }
	/**
	 * Settling for issue swipes. A release at 100 pixels or more leaves the delete button 150
	 * pixels wide, and anything shorter collapses it.
	 */
	private void settleIssueSwipe(final IssueViewHolder holder, final int position){
	   runOnUiThread(new Runnable() {
	     public void run() {
	      if (swipeDistance < 100) {
	       holder.deleteButton.setVisibility(View.GONE);
	       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
	       holder.deleteButton.setLayoutParams(lp);
	      } else {
	       holder.deleteButton.setVisibility(View.VISIBLE);   
	       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, -1);
	       holder.deleteButton.setLayoutParams(lp);   
	      }
	     }
	   });
	}

	/**
	 * Live sizing of the issue delete button, with the same thresholds as rooms and items: full
	 * width above 100, the drag distance between 1 and 99, hidden below -50.
	 */
	private void updateIssueSwipe(final IssueViewHolder holder, final int position) {
	   runOnUiThread(new Runnable() {
	    public void run() {
	     try {
	     if (swipeDistance > 100) {
	      holder.deleteButton.setVisibility(View.VISIBLE);
	      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, -1);
	      holder.deleteButton.setLayoutParams(lp);   
	     } 
	     if (swipeDistance < 100 && swipeDistance > 0) {
	      holder.deleteButton.setVisibility(View.VISIBLE);
	     
	      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swipeDistance * 1, -1);
	      holder.deleteButton.setLayoutParams(lp);   
	     }
	     if (swipeDistance < -50) {
	      holder.deleteButton.setVisibility(View.GONE);
	     }
	    } catch (Exception e) {
	     ToastUtils.showToast(rminspection_detail.this, "CALC " + e.toString());
	    }
	    }
	   });
	}
	
	/**
	 * Swipe tracking for issue rows. It consumes all events, like the item listener, and updates
	 * the same shared start, current and distance fields.
	 */
	class IssueTouchListener implements View.OnTouchListener {
	   @Override
	   public boolean onTouch(View v, MotionEvent event) {
	    try {
	     IssueViewHolder holder = (IssueViewHolder) v.getTag(R.layout.rminspection_cell_item_issue);
	     int action = event.getAction();
	     int position = (Integer) v.getTag();

	     switch (action) {
	     case MotionEvent.ACTION_DOWN:
	      touchStartX = (int) event.getX();
	      Log.d("action", "ACTION_DOWN - " + swipeDistance);
	      break;

	     case MotionEvent.ACTION_MOVE:
	      touchX = (int) event.getX();
	      swipeDistance = touchStartX - touchX;
	      updateIssueSwipe(holder, position);
	      break;

	     case MotionEvent.ACTION_UP:
	      Log.d("action", "ACTION_UP - " + swipeDistance);
	      settleIssueSwipe(holder, position);
	      touchStartX = 0;
	      touchX = 0;
	      swipeDistance = 0;
	      break;
	     }
	    } catch (Exception e) {
	     ToastUtils.showToast(rminspection_detail.this, "TOUCH " + e.toString());
	    }

	    return true;
	   }
	}
	
	/**
	 * Builds the photo thumbnails for one item's grid from the stored JPEG bytes.
	 */
	public class PhotoAdapter extends BaseAdapter {
		List<InspectionDao.InspectionMedia> photos;
		Context context;
		
		public PhotoAdapter(List<InspectionDao.InspectionMedia> p, Context c){
			photos = p;
			context = c;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int arg0){
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View row, ViewGroup rg) {
			PhotoViewHolder holder = null;
			View rf = row;
			
			try {
				if (rf == null){
					holder = new PhotoViewHolder();
					LayoutInflater li = getLayoutInflater();
					rf = li.inflate(R.layout.rmcapture_image_cell, null);
					
					holder.thumbImage = (ImageView) rf.findViewById(R.id.thumbImage);
					holder.checkButton = (Button) rf.findViewById(R.id.itemCheckBox);
					holder.notesEdit = (EditText) rf.findViewById(R.id.txtNotes);
					
					rf.setTag(holder);
					
				} else {
					holder = (PhotoViewHolder)rf.getTag();
				}
				
				final InspectionMedia photo = photos.get(arg0);
				
				holder.checkButton.setId(arg0);
				holder.thumbImage.setId(arg0);
				holder.notesEdit.setVisibility(View.GONE);
				
				holder.photoId = photo.id;
				final PhotoViewHolder clickHolder = holder;

				// The check button on a thumbnail deletes that media entry, saves, and rebuilds
				// the item list, so the grid is rebuilt without the photo.
				holder.checkButton.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View arg0){
                        inspectionRepository.deleteMedia(clickHolder.photoId);
                        saveInspection();
						loadItems();
					}
				});
				
				if(photo.fileData != null) {
                    // Glide decodes the byte array off the main thread and shows the placeholder
                    // until it is ready. The thumbnail is center-cropped into the cell.
                    com.bumptech.glide.Glide.with(context).load(photo.fileData).placeholder(R.drawable.loading_gif).centerCrop().into(holder.thumbImage);
					
					holder.thumbImage.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v){
							showPhotoPreview(clickHolder);
						}
					});
					
					System.gc();
				}
				
				holder.position = arg0;
			}
			catch (Exception e) {
				ToastUtils.showToast(rminspection_detail.this, e.toString());
			}
			
			return rf;
		}
		
	}
	
	class PhotoViewHolder {
		ImageView thumbImage;
		EditText notesEdit;
		Button checkButton;
		int photoId;
		int position;
		
	}
	
	/**
	 * Captures the inspector's signature. It is stored as full-quality JPEG bytes in
	 * inspection.thumbnail, saved, and shown at once from the captured bitmap.
	 */
	public void signInspector(View v){
		SignatureDialog dlg = new SignatureDialog(this);
		dlg.setListener(new SignatureDialog.SignatureListener(){
			public void onSignatureCaptured(Bitmap signature){
                ImageView iv = (ImageView) findViewById(R.id.sigInspector);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                signature.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] data = stream.toByteArray();

                inspection.thumbnail = data;
                saveInspection();

                iv.setImageBitmap(signature);
			}
		});
		dlg.show();
	}


    /**
     * Captures the customer's signature the same way, but stores it in inspection.payload, which
     * bindInspectionInfo decodes into sigCust.
     */
    public void signCustomer(View v){
		SignatureDialog dlg = new SignatureDialog(this);
		dlg.setListener(new SignatureDialog.SignatureListener(){
			public void onSignatureCaptured(Bitmap signature){
                ImageView iv = (ImageView) findViewById(R.id.sigCust);
      
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                signature.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] data = stream.toByteArray();

                inspection.payload = data;
                saveInspection();

                iv.setImageBitmap(signature);
			}
		});
		dlg.show();
	}
    /**
     * Blanks the inspector's signature both on screen and in the record, so it is gone on the next
     * load too.
     */
    public void clearSig(View v){
		ImageView ip = (ImageView) findViewById(R.id.sigInspector);
		ip.setImageBitmap(null);
        inspection.thumbnail = null;
        saveInspection();
	}
	/**
	 * Blanks the customer's signature both on screen and in the record.
	 */
	public void clearSigCust(View v){
        ImageView ip = (ImageView) findViewById(R.id.sigCust);
        ip.setImageBitmap(null);
        inspection.payload = null;
        saveInspection();
	}
	/**
	 * Builds a plain-text summary for every area except the exact codes "B" and "C". Each area
	 * lists its item count and how many items have a non-empty status or note, and a total line
	 * ends the text. For example, a Kitchen with 4 items, 2 statuses and 1 note adds "Kitchen",
	 * then "Items: 4", "Statuses: 2", "Notes: 1".
	 */
	public void showSummary(){
		TextView lv = (TextView) findViewById(R.id.txtReview);
		
		String data = "";
		int tot = 0;
		
		List<InspectionRoom> rooms = InspectionDao.getRooms(systemId);
		for (int x = 0; x < rooms.size(); x++){
			InspectionRoom q = rooms.get(x);
			Log.d("SUMMARY", "ID: " + q.roomId);
			if (!q.roomId.equals("B") && !q.roomId.equals("C")){
				tot++;			
				data += q.roomName + "\n";
				List<RoomItem> items = InspectionDao.getRoomItems(q.id);
				int itc = 0;
				int barc = 0;
				int nsc = 0;
				for (int y = 0; y < items.size();y++){
					itc++;
					if (!items.get(y).itemNote.equalsIgnoreCase("")){
						barc++;
					}
					if (!items.get(y).itemStatus.equalsIgnoreCase("")){
						nsc++;
					}

				}
				
				data += "   Items: " + itc + "\n";
				data += "   Statuses: " + nsc + "\n";
				data += "   Notes: " + barc + "\n\n";
			}
		}
		data	+= "Total Areas: " + tot;
		
		lv.setText(data);
		// The movement method lets the TextView scroll its own text, which works together with the
		// touch handling set on txtReview in bindInspectionInfo.
		lv.setMovementMethod(new ScrollingMovementMethod());

	}
	/**
	 * Asks for confirmation before submitting. Both buttons share uploadConfirmListener.
	 */
	public void submitInspection(View v){
		new AlertDialog.Builder(this).setMessage("Are you sure you want to submit this inspection as complete?").setPositiveButton("Yes", uploadConfirmListener).setNegativeButton("No", uploadConfirmListener).show();
	}

    /**
     * Only the positive button starts the upload. The negative button just lets the dialog close.
     */
    DialogInterface.OnClickListener uploadConfirmListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            doUpload();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

    /**
     * Queues the inspection for upload. An existing entry that is not Done is reset to New and its
     * name cleared. When there is no entry, or the old one is Done, a new entry is built from the
     * local id. A background job with id 0 is scheduled only when no upload is already in
     * progress, and it needs some network connection to run.
     */
    private void doUpload(){
        ScheduleEntry existingUpload = UploadRepository.findUpload(inspection.localId, RmType.rmInspection);

        if(existingUpload != null && existingUpload.address != TaskStatus.Done){
            existingUpload.address = TaskStatus.New;
            existingUpload.name = "";
        }
        else {
            ScheduleEntry upload = new ScheduleEntry();
            upload.total = inspection.localId;
            upload.address = TaskStatus.New;
            upload.schedule = RmType.rmInspection;
            upload.email = "Inspection";
            upload.phone = inspection.address;

            existingUpload = upload;
        }

        UploadRepository.saveUpload(existingUpload);

        if(!UploadRepository.hasInProgressUploads()){
            ComponentName jobService = new ComponentName(this, UploadItemsInBackgroundService.class);
            JobInfo.Builder jobInfo = new JobInfo.Builder(0, jobService);
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo.build());

        }

        // When offline, the upload stays queued and the user is told. The activity closes either
        // way.
        if(!NetworkUtils.isNetworkAvailable(this, false)){
            ToastUtils.showToastWithDuration(this, "No internet detected. Inspection will be uploaded when device gets back on line.", Toast.LENGTH_LONG);
        }

        finishWithResult();

    }

    /**
     * Every exit path uses this. It returns RESULT_OK with reload set to 0 and clears the
     * keep-screen-on flag before finishing.
     */
    private void finishWithResult(){
        Intent data = new Intent();
        data.putExtra("reload", 0);
        setResult(RESULT_OK, data);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.finish();
    }
	
	/**
	 * Asks for camera and storage-write permission. When the user must be asked, nothing more
	 * happens here, and onRequestPermissionsResult starts the camera once the permissions are
	 * granted.
	 */
	public void goToCamera() {
        PermissionRequestCode reqCode = PermissionRequestCode.REQUEST_CAMERA;
        PermissionState permissionState = PermissionHelper.requestPermissions(this, new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, reqCode);

        switch(permissionState){
            case ASK_FOR_PERMISSION:
                break;

            case PERMISSION_GRANTED:
                startCamera();
                break;
        }

    }
    /**
     * Launches the in-app camera with request code 100, which onActivityResult matches as
     * CAMERA_RESULT. Devices without a camera get a toast instead.
     */
    public void startCamera(){

        PackageManager pm = getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            Intent i = new Intent(this, RMCameraActivity.class);
            final int result = 100;
            startActivityForResult(i, result);
        } else {
            Log.i("camera", "This device has no camera!");
            ToastUtils.showToast(this, "This device does not have camera capabilities.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted;
        PermissionRequestCode pCode = PermissionRequestCode.values()[requestCode];
        switch(pCode) {
            case REQUEST_CAMERA:
                if (grantResults.length > 0) {
                    isGranted = true;

                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                        }
                    }

                    if(isGranted){
                        startCamera();
                    }
                    else {
                        Log.i("camera", "rmInspection does not have access to the camera!");
                        ToastUtils.showToastWithDuration(this, "Unable to take photo without necessary permissions. Please go to your device settings and enable the permissions for rmAppSuite.", Toast.LENGTH_LONG);
                    }
                }
                break;

            case REQUEST_READ_EXTERNAL:
                if (grantResults.length > 0) {
                    isGranted = true;

                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                        }
                    }

                    if(isGranted){
                        startGallery();
                    }
                    else {
                        Log.i("gallery", "rmInspection does not have access to the gallery!");
                        ToastUtils.showToastWithDuration(this, "Unable to pull images from gallery without necessary permissions. Please go to your device settings and enable the permissions for rmAppSuite.", Toast.LENGTH_LONG);
                    }
                }
                break;
        }
    }

    /**
     * Asks for storage-read permission before opening the image picker. As with the camera, the
     * user's answer is handled in onRequestPermissionsResult.
     */
    @SuppressLint("InlinedApi")
    public void goToGallery(){
        PermissionRequestCode reqCode = PermissionRequestCode.REQUEST_READ_EXTERNAL;
        PermissionState permissionState = PermissionHelper.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, reqCode);

        switch(permissionState){
            case ASK_FOR_PERMISSION:
                break;

            case PERMISSION_GRANTED:
                startGallery();
                break;
        }

	}

    /**
     * Launches the in-app image selector with request code 400, which onActivityResult handles as
     * IMAGE_SELECTOR.
     */
    public void startGallery(){
        Intent intent = new Intent(this, system_imageselect.class);
        final int imageSelectResult = 400;
        startActivityForResult(intent, imageSelectResult);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Code 301 belongs to the add-room dialog, which gets the result directly. The switch
        // below does not handle that code.
        if(requestCode == 301){
            addRoomDialog.handleActivityResult(requestCode, resultCode, data);
        }

		final int CAMERA_RESULT = 100;
        final int SELECT_PICTURE = 350;
		final int IMAGE_SELECTOR = 400;

		switch (requestCode){
            case CAMERA_RESULT:
                if(resultCode == RESULT_OK){
                    Context context = this;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean logToCameraRoll = prefs.getBoolean("prefCameraRoll", true);

                    ArrayList<String> imagePaths = data.getStringArrayListExtra("image_paths");
                    Bitmap bitmap;

                    // Camera results arrive as a list of file paths. Each file is decoded with
                    // 1632 by 1632 passed as bounds and attached to activeItem. When the
                    // prefCameraRoll preference is false, the original file is deleted after
                    // decoding; the default is true, which keeps it.
                    for (String currImagePath : imagePaths) {
                        bitmap = bitmapLoader.loadOrientedBitmap(currImagePath, 1632, 1632);

                        if(!logToCameraRoll){
                            new File(currImagePath).delete();
                        }

                        addPhoto(bitmap, activeItem);
                    }
                }
                break;
            case IMAGE_SELECTOR:
                if(resultCode == RESULT_OK){
                    // The in-app selector returns a plain string array. Each image is decoded and
                    // attached the same way, but the picked files are never deleted.
                    String[] imagePaths = data.getStringArrayExtra("SelectedImages");
                    Bitmap bitmap;
                    for (String currImagePath : imagePaths) {
                        bitmap = bitmapLoader.loadOrientedBitmap(currImagePath, 1632, 1632);
                        addPhoto(bitmap, activeItem);
                    }
                }
                break;

            case SELECT_PICTURE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Content-URI results are handled for both cases: a single pick comes in
                        // data.getData(), and a multiple pick comes in ClipData. Any failure is
                        // shown as a toast.
                        ClipData clipData = data.getClipData();
                        if(clipData == null) {
                            addPhotoFromUri(data.getData());
                        }
                        else {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                addPhotoFromUri(clipData.getItemAt(i).getUri());
                            }
                        }
                    }
                    catch (Exception ex){
                        ToastUtils.showToast(this, ex.toString());
                    }

                }
                break;
        }

		System.gc();
	}

    private void addPhotoFromUri(Uri uri){
        Bitmap bmp = ImageUtils.loadBitmap(this, uri);
        addPhoto(bmp, activeItem);
    }

	/**
	 * Stores one bitmap as media for the given item. It is compressed to JPEG at quality 90,
	 * stamped with the current time in US "MM/dd/yyyy HH:mm:ss" format, marked as not uploaded,
	 * and linked to the item's database item id. When the item cannot be found, nothing is saved.
	 */
	private void addPhoto(Bitmap bmp, int itemId){
        RoomItem item = InspectionDao.getRoomItem(itemId);

        if(item != null){
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            String currDate = sdf.format(c.getTime());

            InspectionMedia media = new InspectionMedia();
            media.inspectionId = inspection.localId;
            media.itemId = itemId;
            media.dbItemId = item.inspectionRoomItemId;
            media.mediaId = 0;
            media.dateAdded = currDate;
            media.mediaType = "0";
            media.note = "";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            media.fileData = stream.toByteArray();
            media.hasBeenUploaded = false;

            InspectionDao.saveMedia(media);
            saveInspection();
            loadItems();

        }

	}

    /**
     * Handler for the back button in the layout. It leaves through the same result path as the
     * system back key.
     */
    public void goBack(View v) {
        finishWithResult();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Shows a message in a centred TextView inside a dialog with no buttons. The dialog closes
     * through the AlertDialog defaults, by back press or a tap outside.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView messageView = new TextView(this);
        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(messageView);
        builder.show();
    }
}
