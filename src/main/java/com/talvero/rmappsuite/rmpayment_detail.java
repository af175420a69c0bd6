/*
 * Shows one customer account, takes a cash, check or card payment for it, and lists the account's
 * open charges or transaction history. Account fields come from the launching intent or a saved
 * bundle, and onCreate then applies the payment mode and display mode through the goSeg handlers,
 * which switch layouts and start or stop the card reader. Every server call goes through a fresh
 * PaymentService made by startTask, whose listeners hop to the UI thread into handleResponse or
 * handleFailure. A payment is two requests: doComplete validates and asks the server to confirm,
 * the ConfirmPayment reply opens a dialog, and its positive button calls submitPayment. The reader
 * callback reaches views only through uiHandler posts or runOnUiThread, and busy, paymentTask and
 * swipeListening survive configuration changes through the saved bundle and the retained task.
 */
package com.talvero.rmappsuite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.data.payment.PaymentCode;
import app.util.NetworkUtils;
import app.util.ToastUtils;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talvero.rmappsuite.PaymentFilterStore.FilterParcel;
import app.tasks.ResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class rmpayment_detail extends ListActivity {
	/**
	 * Current network task, or null when none is pending; handed to the next instance on a
	 * configuration change and cleared by handleFailure.
	 */
	private PaymentService paymentTask = null;
	private ProgressDialog progressDialog = null;
	/**
	 * True while a request is outstanding; updateProgress shows the progress dialog while it is
	 * set and dismisses it once it is cleared.
	 */
	private boolean busy = false;
	private String progressMessage ="";
  
	/**
	 * Id sent with every request; onCreate closes the screen when it is below 1, which includes
	 * the 0 left by missing extras.
	 */
	private int accountId;
	/**
	 * Shown in the account header only; requests use accountId.
	 */
	private int displayAccountId;
	private String accountName;
	/**
	 * The string "1" (any case) makes onCreate hide the payment form and show the stop message
	 * instead.
	 */
	private String stopPayFlag;
	private String balance;
	private String property;
	private String unit;
	private String phone;
	/**
	 * The string "1" (any case) enables the card method button; any other value disables it.
	 */
	private String hasEpay;
    private DatabaseLog errorLogger;
 
    boolean startupDone = false;
    boolean refreshing = false;
	boolean pendingFlag = false;
    /**
     * sortMode, sortDesc, doJump and histMode are written to and read from the saved bundle;
     * histMode also picks the header labels and the row layout used by HistoryAdapter.
     */
    String sortMode = "";
    String sortDesc = "";
    boolean hasSwipe = false;
    boolean doJump = false;
    boolean histMode = false;
    
	PaymentFilterStore paymentData; 
	HistoryAdapter listAdapter;
	/**
	 * Rows currently listed, taken from paymentTask.history when a list reply arrives and carried
	 * across restarts in the saved bundle.
	 */
	private ArrayList<FilterParcel> displayList;
	private int descWidth;
	private BitmapUtils imageLoader = null;
	String imageFileName;

	/**
	 * 0 for cash and check, 1 for card; doComplete and submitPayment read it to decide whether
	 * card fields are validated and sent.
	 */
	private int paymentMode = 0;
	/**
	 * 0 shows the detail form, 2 transaction history, any other value open charges; onCreate sets
	 * it to 0 only when the layout contains the detail button.
	 */
	private int displayMode = 1;

	/**
	 * Reader instance; stays null until initSwipeReader succeeds, and is set back to null by
	 * onPause, onStop, onDestroy and resetSwipeReader.
	 */
	private com.b.a.a_2 swipeReader;
	/**
	 * True while card mode is selected; onResume, onRestoreInstanceState and the plug-in event
	 * restart the reader only when it is set.
	 */
	private boolean swipeListening;
	/**
	 * Passed to CardReaderData.parseTrack with each track buffer.
	 */
	private String readerModel = new String("MS62x");
	private String deviceStatus = null;
	/**
	 * Passed to swipeReader.a(boolean) on every start; initSwipeReader and setupDecodeButton reset
	 * it to false.
	 */
	private boolean swipeArmed = false;
	/**
	 * Status line text; updateUiRunnable copies it into displayMsgView.
	 */
	private String statusText = new String();

	private TextView displayMsgView;
	private Button decodeButton;
	/**
	 * Decode button text; updateUiRunnable copies it into decodeButton together with statusText.
	 */
	private String buttonLabel;
	
	/**
	 * Created in onCreate; postStatus, postCardFilled and every delayed reader restart post
	 * through it, so they depend on onCreate having run.
	 */
	private Handler uiHandler = null;
	/**
	 * Copies the shared buttonLabel and statusText into the views, so the reader callback only
	 * sets fields and posts this to the handler.
	 */
	Runnable updateUiRunnable = new Runnable() {
		@Override
		public void run() {	
			decodeButton.setText(buttonLabel);
			displayMsgView.setText(statusText);
			Log.d("runnableUI",statusText);
		}
	};
	
	/**
	 * Fills the card form from the values CardReaderData holds after a successful parseTrack;
	 * posted by postCardFilled.
	 */
	Runnable fillCardRunnable = new Runnable() {
		@Override
		public void run() {
			EditText cardNo = (EditText) findViewById(R.id.txtCardNumber);
			cardNo.setText("");
			cardNo.append(CardReaderData.cardNumber);
			
			Button month = (Button) findViewById(R.id.btnMonth);
			month.setText(CardReaderData.expiryMonth);
			
			Button year = (Button) findViewById(R.id.btnYear);
			// The reader gives a two-digit year, so "27" becomes "2027". That text may fall
			// outside the ten years listed by doYear.
			year.setText("20"+CardReaderData.expiryYear);
		}
	};	
	
	/**
	 * Posted with a 1000 ms delay by onResume, the plug-in event and onRestoreInstanceState;
	 * onPause removes any pending copy.
	 */
	Runnable restartReaderRunnable = new Runnable() {
		@Override
		public void run() {
			startReader();
		}
	};
	
	/**
	 * Serves both buttons of the confirmation dialog built in handleResponse; only the positive
	 * button acts, by sending the payment.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	submitPayment();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	private static void logCardReader(String msg) {
		Log.d("-CARD READER-", msg+"\n");
	}
	
	/**
	 * The reader is shut down with the same three calls used in onStop and onPause, then set to
	 * null so a later startReader builds a new one.
	 */
	@Override
    protected void onDestroy() {
		if(progressDialog.isShowing()){
	        progressDialog.dismiss();
	    }
		if(null != swipeReader){
			swipeReader.a();
			swipeReader.b();
			swipeReader.a((com.b.a.a_2.a_3) null);
			swipeReader = null;
		}
		super.onDestroy();
		System.gc();
	}
	/**
	 * Releases the reader when the screen is no longer visible; a return to card mode recreates it
	 * through startReader.
	 */
	@Override
	public void onStop(){
		if(null != swipeReader){
			swipeReader.a();
			swipeReader.b();
			swipeReader.a((com.b.a.a_2.a_3) null);
			swipeReader = null;
		}
		if(progressDialog.isShowing()){
	        progressDialog.dismiss();
	    }
		super.onStop();
	}

	/**
	 * Removing first keeps at most one restart pending, so a restart already queued by
	 * onRestoreInstanceState is replaced rather than doubled.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(swipeListening && null != uiHandler){
			uiHandler.removeCallbacks(restartReaderRunnable);
			uiHandler.postDelayed(restartReaderRunnable, 1000);
		}
	}

	/**
	 * The pending restart is cancelled before release, so a queued restartReaderRunnable cannot
	 * create a new reader while the screen is paused.
	 */
	@Override
	public void onPause(){
		if(null != uiHandler){
			uiHandler.removeCallbacks(restartReaderRunnable);
		}
		if(null != swipeReader){
			swipeReader.a();
			swipeReader.b();
			swipeReader.a((com.b.a.a_2.a_3) null);
			swipeReader = null;
		}
		super.onPause();
	}
	
	/**
	 * Detaches the running task from this instance and hands it over; onCreate takes it back with
	 * getLastNonConfigurationInstance.
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
		if (paymentTask != null) { 
			paymentTask.detachActivity();
			return paymentTask;
		} else {		
			return null; 
		}
    }	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }	
    /**
     * Every request begins here: the previous task reference is dropped, a new PaymentService gets
     * this activity's listeners, and the progress dialog is shown with the given message. Callers
     * set fields on paymentTask and issue the request afterwards.
     */
    private void startTask(String message) {
    	progressMessage = message;
    	paymentTask = new PaymentService(this, this);
	    listenToTask();
		busy = true;
        updateProgress();
    }

    /**
     * Routes the task's callbacks to this instance; a task reattached after a restore is routed
     * here again.
     */
    private void listenToTask() {
	    paymentTask.setSuccessListener(new ResultListener() {
	        @Override
	        public void onResult(int result, String items) {
	            postResponse(result, items);
	        }
	    });	
	    paymentTask.setErrorListener(new ResultListener() {
	        @Override
	        public void onResult(int result, String items) {
	            postFailure(result, items);
	        }
	    });	
    }
	
    /**
     * Relies on progressDialog having been created in onCreate; it only toggles the dialog to
     * match busy.
     */
    public void updateProgress() {
    	if (busy) //show progress	
    	{
    		if (!progressDialog.isShowing()){
    			showProgress();
    		}
    	} else {  //hide progress
    		if (progressDialog.isShowing()){
    			progressDialog.dismiss();
    		}    		
    	}
    }
    
    /**
     * An empty message is replaced by the default and stored back, so later calls keep that
     * default; the isFinishing check keeps a dialog from opening on a closing screen.
     */
    public void showProgress() {
    	if (progressDialog == null) {
	    	progressDialog = new ProgressDialog(this);
    	}
    	progressMessage = progressMessage.equals("") ? "Loading rmAppSuite data..." : progressMessage;
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setCancelable(false);
	    progressDialog.setMessage(progressMessage);
	    if (!progressDialog.isShowing() && !isFinishing()) {
	    	progressDialog.show();
    	}
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
            super.onCreate(savedInstanceState);  
            setContentView(R.layout.rmpayment_detail); 
    		
	        // Created before the restore branch because updateProgress there calls isShowing on
	        // it.
	        progressDialog = new ProgressDialog(this);
    		
            errorLogger = new DatabaseLog();
    		   			
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
           
    		//init screen
    		paymentData = new PaymentFilterStore();
    	    startupDone = false;
    	    refreshing = false;
    	    swipeListening = false;
  		
    		Log.d("rmPayment Listing", "Init Controls");
	        	        	        
    		TextView name = (TextView)findViewById(R.id.txtName);
    		TextView bal = (TextView)findViewById(R.id.txtBalance);
    		TextView prop = (TextView)findViewById(R.id.txtProp);
    		TextView unitView = (TextView)findViewById(R.id.txtUnit);
    		TextView acct = (TextView)findViewById(R.id.txtAcctID);
    		TextView phoneView = (TextView)findViewById(R.id.txtPhone);

    		TextView stopMsg = (TextView)findViewById(R.id.txtMessage);

    		EditText amount = (EditText)findViewById(R.id.txtAmt);
    		
    		// The restore path rebuilds account fields from the bundle and does not reload the
    		// list; onRestoreInstanceState later restores displayList from the same bundle.
    		if (savedInstanceState != null) { //load when restoring activity from config change
    			accountId = savedInstanceState.getInt("accountID"); 
    			displayAccountId = savedInstanceState.getInt("displayAccountID"); 
    			accountName  = savedInstanceState.getString("accountName");
    			stopPayFlag = savedInstanceState.getString("stopPay");
    			balance = savedInstanceState.getString("balance");
    			property = savedInstanceState.getString("prop");
    			unit = savedInstanceState.getString("unit");
    			phone = savedInstanceState.getString("phone");    		
    			hasEpay = savedInstanceState.getString("hasEpay");   	 
    			paymentMode = savedInstanceState.getInt("paymentMode");   	
    			displayMode = savedInstanceState.getInt("displayMode");   	
    			
    			//load reference if task was launched from previous version
    			paymentTask = (PaymentService)getLastNonConfigurationInstance();
    			if (paymentTask != null) {
    				// A retained task whose reply already arrived is dropped and the dialog stays
    				// hidden; that reply is not handled again here.
    				if (paymentTask.responseReceived) {
    					busy = false;
    						paymentTask = null;
    				} else {
    					// busy stays set while the task is pending, so updateProgress below shows
    					// the dialog again after a restore.
    					busy =  true;
    					paymentTask.attachActivity(this);
    					listenToTask();
    				}
    				updateProgress();
    			}
    		
    		} else {
    			// First start: fields come from the intent, and the amount box is prefilled from
    			// the balance with "$" and "," removed, so "$1,234.50" becomes "1234.50".
    			Bundle extras = getIntent().getExtras();
    		    if(extras !=null)
    		    {
    		    	accountId = extras.getInt("accountID"); 
    		    	displayAccountId = extras.getInt("displayAccountID"); 
    		    	accountName  = extras.getString("accountName");
    		    	stopPayFlag = extras.getString("stopPay");
    		    	balance = extras.getString("balance");
    		    	property = extras.getString("prop");
    		    	unit = extras.getString("unit");
    		    	phone = extras.getString("phone");    		
        			hasEpay = extras.getString("hasEpay");  
        			amount.setText(balance.replace("$", "").replace(",",""));
    		    } else {
    		    	finish();
    		    }
    		    
    		    if(accountId < 1 )
    		        finish();
    		  
    			// The detail button exists only in some layouts; with it the screen opens on the
    			// detail form, without it displayMode keeps its default of 1.
    			Button ccash = (Button)findViewById(R.id.btnSegDisplayDetail);
    			if (ccash != null) {
    				displayMode = 0;
    			}
    			
    		    // Open charges are requested only on a first start; a restored screen relies on
    		    // the saved list instead.
    		    loadCharges();
    		}
    		
    		//set account data
    		name.setText(accountName);
    		bal.setText(balance);
    		prop.setText(property);
    		unitView.setText(unit);
    		acct.setText(Integer.toString(displayAccountId));
    		phoneView.setText(phone);
    		
    		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this); 


			TextView lblProp = (TextView)findViewById(R.id.txtLblProp);
			// Property and unit captions come from the application object, each followed by a
			// colon.
			lblProp.setText(((rmAppSuite)getApplicationContext()).getLabelTwo()+":");
			
			TextView lblUnit = (TextView)findViewById(R.id.txtLblUnit);
			lblUnit.setText(((rmAppSuite)getApplicationContext()).getLabelThree()+":");
    		
			amount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(2) });
			
			ScrollView scrollData = (ScrollView)findViewById(R.id.scrollData);

			RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutMessage);
			RelativeLayout mainData = (RelativeLayout)findViewById(R.id.layoutData);

    		// Stop-pay hides the scrolling form and shows the message layout in its place.
    		if (stopPayFlag.equalsIgnoreCase("1")) {
    			stopMsg.setText("Payments have been stopped for this customer!");
    			layout.setVisibility(RelativeLayout.VISIBLE);
    			scrollData.setVisibility(ScrollView.INVISIBLE);
    		}
    		else {
    			layout.setVisibility(RelativeLayout.INVISIBLE);
    			scrollData.setVisibility(ScrollView.VISIBLE);
    		}
   			
   			Button cc = (Button)findViewById(R.id.btnSegMethodCC);
    		
    		// The card method button is enabled and white only for e-pay accounts, otherwise
    		// disabled and dark grey.
    		if (hasEpay.equalsIgnoreCase("1")) {
    			cc.setEnabled(true);
    			cc.setTextColor(0xFFFFFFFF);
    		} else {
    			cc.setEnabled(false);
    			cc.setTextColor(0xFF444444);
    		}

			// Payment mode is applied before display mode. Card mode starts the reader here,
			// so initSwipeReader below runs only when no reader exists yet.
			if (paymentMode == 0) {
				goSegMethodCash(null);
			} else if(paymentMode == 1){
				goSegMethodCC(null);
			}
			
			// Display mode 0 opens the detail form, 2 the history, and anything else falls back to
			// open charges.
			if (displayMode == 0) {
				goSegDisplayDetail(null);
			} else if(displayMode == 2){
				goSegDisplayTranHist(null);
			} else {
				goSegDisplayCharges(null);
			}
			
			// Created here on the UI thread, so runnables posted to it update views on that
			// thread.
			uiHandler = new Handler();
			if(null == swipeReader){
				initSwipeReader();
			}
			// Binds displayMsgView and decodeButton, which updateUiRunnable, fillCardRunnable and
			// resetDecodeButton write to.
			setupDecodeButton();
			
			// Without the payment privilege the form is hidden too, but an existing stop-pay
			// message is left in place rather than overwritten.
			if (!appPrefs.getString("privPayment","").equalsIgnoreCase("1"))  {
				if (layout.getVisibility() != RelativeLayout.VISIBLE){
					stopMsg.setText("You do not have proper access to take payments!");
					layout.setVisibility(RelativeLayout.VISIBLE);
					scrollData.setVisibility(ScrollView.INVISIBLE);
				}
			}
				
			System.gc();
			
    } 
    
    /**
     * Builds the reader and registers one callback that turns each reader event into status text
     * and button state. If anything throws, the failure goes to errorLogger and the log, and
     * swipeReader may stay null, which startReader and the decode button check for.
     */
    public void initSwipeReader(){
    	try{
	    	swipeReader = new com.b.a.a_2(this);
			com.b.a.a_2.a("SWIPE READER", true);
			swipeReader.a(new com.b.a.a_2.a_3() {
				@Override
				public void a(com.b.a.a_2.b_2 obj) {
					// A fresh 1024-byte buffer and a read index starting at 0 are made on every
					// event; only the decode branch uses them.
					byte[] buffer = new byte[1024];
					int d;
					int[] inx = new int[1];
					inx[0] = 0;
					// Start and end of reception only change the status line.
					if (com.b.a.a_2.b_2.BEGIN_RECEIVE == obj) {
						statusText = "Receiving ...";
						postStatus();
						
					} else if (com.b.a.a_2.b_2.TIMER_OUT == obj) {
						swipeReader.a();
						resetDecodeButton();
						statusText = "Timer out ...";
						postStatus();
						
					} else if (com.b.a.a_2.b_2.END_RECEIVE == obj) {
						statusText = "Decoding ...";
						postStatus();
						
					} else if (com.b.a.a_2.b_2.DEVICE_PLUGIN == obj) {
						if(swipeListening){
							swipeReader.a();
							resetDecodeButton();
							// The restart runs one second later on the UI thread through
							// uiHandler.
							uiHandler.postDelayed(restartReaderRunnable, 1000);
						}
												
					} else if (com.b.a.a_2.b_2.DEVICE_PLUGOUT == obj) {
						swipeReader.a();
						resetDecodeButton();
						
					} else if (com.b.a.a_2.b_2.DECODE_OK == obj) {
						// d is the count of bytes placed into the 1024-byte buffer. Zero or less
						// is reported as a reader error.
						d = swipeReader.a(buffer);
						if (d < 1) {
							statusText = "Reader Error.";
							postStatus();
						} else {				
							// The first data byte picks the message; only the 0x60 branch parses
							// track data, and the others set a fixed text or an error code.
							if(0x07 == buffer[0] || 0x50 == buffer[0] 
									|| 0x48 == buffer[0] || 0x08 == buffer[0] || 0x49 == buffer[0]){
								statusText = "Please update the lastest hardware!";
							}else if(0x60 == buffer[0]){
								// A failed parse clears statusText so the "Parse Data Error" path
								// below reports it. On success the text logged and posted is
								// whatever statusText held before.
								if(CardReaderData.parseTrack(buffer, inx, readerModel)){
									postCardFilled();
								}else{
									statusText = "";
								}
								logCardReader(statusText);							
							}else if(0x77 == buffer[0]){
								// The byte is masked before formatting so negative bytes print as
								// two hex digits: 0x0A gives "Error Code:0a" and 0xFF gives "Error
								// Code:ff" instead of a sign-extended value.
								statusText = "Error Code:" + String.format("%02x", buffer[1] & 0xFF);							
							}else if(0x90 == (buffer[0] & 0xFF)){
								if("0c".equals(deviceStatus)){
									statusText = "Device is woke up";
								}else{
									statusText = "Device is slept";
								}	
							}else{
								statusText = "Unknown Format !!";
							}
							
							// An empty status is replaced with "Parse Data Error". Otherwise the
							// status is posted as it is.
							if(statusText.length() == 0){
								statusText = "Parse Data Error";
								postStatus();
							}else{
								postStatus();
							}	
						}
						// After any decoded result the reader gets a() and the label becomes
						// START; for track data a(swipeArmed) is called again and the label is
						// STOP only when that call returns true.
						swipeReader.a();
						buttonLabel = "START";
						if(0x60 == buffer[0]){
							if(swipeReader.a(swipeArmed)){	
								buttonLabel = "STOP";
							}
						}						
						// Posts the button label chosen above; for a successful read this is the
						// second post of the same status text.
						postStatus();						
					} else {
						// The remaining events set a message (empty for any event not listed),
						// post it with START, and then replace the reader through
						// resetSwipeReader.
						String msg = "";
						if (com.b.a.a_2.b_2.DECODE_ERROR == obj) {
							msg = "Decode Error!";
						} else if (com.b.a.a_2.b_2.RECEIVE_ERROR == obj) {
							msg = "Receive Error!";
						} else if (com.b.a.a_2.b_2.BUF_OVERFLOW == obj) {
							msg = "Buf Overflow !";
						}
						buttonLabel = "START";
						statusText = msg;
						postStatus();
						swipeReader.a();
						resetSwipeReader();
					}
					return ;
				}		
			});
            // These are reset after the callback is registered, so each new reader starts with the
            // same model and swipeArmed false.
            readerModel = "MS62x";
            swipeArmed = false;		
    	}catch (Exception ex) {
			errorLogger.log("Swipe Reader", "Failed when trying to initialize the swipe reader: " + ex.getMessage());
			Log.d("Swipe Reader Failed: " + ex.getMessage(), "Init Controls");
		}
	}
	/**
	 * Releases the current reader with a() and a null callback, then builds a new one; unlike
	 * onPause it does not call b().
	 */
	public void resetSwipeReader(){
		if(null != swipeReader){
			swipeReader.a();
			swipeReader.a((com.b.a.a_2.a_3) null);
			swipeReader = null;
		}
		initSwipeReader();
	}
	
    /**
     * Each call starts a short thread whose only job is to post updateUiRunnable, so the views
     * change on uiHandler's thread whichever thread calls this.
     */
    public void postStatus(){
    	new Thread() {
            public void run() {
            	uiHandler.post(updateUiRunnable); 
            }
        }.start();
    }
    
    /**
     * Same pattern as postStatus, for copying parsed card data into the form.
     */
    public void postCardFilled(){
    	new Thread() {
            public void run() {
            	uiHandler.post(fillCardRunnable); 
            }
        }.start();
    }    
    
    /**
     * Cash has no extra fields, so all three payment layouts are hidden; listening is cleared so
     * onResume does not restart the reader.
     */
    public void goSegMethodCash(View view) {
    	paymentMode = 0;
    	Button cash = (Button)findViewById(R.id.btnSegMethodCash);
    	Button cc = (Button)findViewById(R.id.btnSegMethodCC);
    	Button check = (Button)findViewById(R.id.btnSegMethodCheck);
    	cash.setBackgroundResource(R.drawable.ui_button_orange);
    	cc.setBackgroundResource(R.drawable.ui_button_gray);
    	check.setBackgroundResource(R.drawable.ui_button_gray);
    	RelativeLayout layoutCash = (RelativeLayout)findViewById(R.id.layoutPaymentCash);
    	RelativeLayout layoutCheck = (RelativeLayout)findViewById(R.id.layoutPaymentCheck);
    	RelativeLayout layoutCC = (RelativeLayout)findViewById(R.id.layoutPaymentCredit);
    	layoutCash.setVisibility(RelativeLayout.GONE);
    	layoutCC.setVisibility(RelativeLayout.GONE);
    	layoutCheck.setVisibility(RelativeLayout.GONE);
    	  	
    	swipeListening = false;
    	stopReader();
    	
    }
    
    /**
     * Check shares paymentMode 0 with cash, so doComplete and submitPayment send it as "CASH" with
     * no card fields.
     */
    public void goSegMethodCheck(View view) {
    	paymentMode = 0;
    	Button cash = (Button)findViewById(R.id.btnSegMethodCash);
    	Button cc = (Button)findViewById(R.id.btnSegMethodCC);
    	Button check = (Button)findViewById(R.id.btnSegMethodCheck);
    	cash.setBackgroundResource(R.drawable.ui_button_gray);
    	cc.setBackgroundResource(R.drawable.ui_button_gray);
    	check.setBackgroundResource(R.drawable.ui_button_orange);
    	RelativeLayout layoutCash = (RelativeLayout)findViewById(R.id.layoutPaymentCash);
    	RelativeLayout layoutCheck = (RelativeLayout)findViewById(R.id.layoutPaymentCheck);
    	RelativeLayout layoutCC = (RelativeLayout)findViewById(R.id.layoutPaymentCredit);
    	layoutCash.setVisibility(RelativeLayout.GONE);
    	layoutCC.setVisibility(RelativeLayout.GONE);
    	layoutCheck.setVisibility(RelativeLayout.VISIBLE);
 	
    	swipeListening = false;
    	stopReader();
 	
    }    
    
    /**
     * Card mode shows the card form, marks the reader as wanted for later resumes, and starts it
     * at once.
     */
    public void goSegMethodCC(View view) {
    	paymentMode = 1;
    	Button cash = (Button)findViewById(R.id.btnSegMethodCash);
    	Button cc = (Button)findViewById(R.id.btnSegMethodCC);
    	Button check = (Button)findViewById(R.id.btnSegMethodCheck);
    	cash.setBackgroundResource(R.drawable.ui_button_gray);
    	cc.setBackgroundResource(R.drawable.ui_button_orange);
    	check.setBackgroundResource(R.drawable.ui_button_gray);
    	RelativeLayout layoutCash = (RelativeLayout)findViewById(R.id.layoutPaymentCash);
    	RelativeLayout layoutCheck = (RelativeLayout)findViewById(R.id.layoutPaymentCheck);
    	RelativeLayout layoutCC = (RelativeLayout)findViewById(R.id.layoutPaymentCredit);
    	layoutCash.setVisibility(RelativeLayout.GONE);
    	layoutCC.setVisibility(RelativeLayout.VISIBLE);
    	layoutCheck.setVisibility(RelativeLayout.GONE);

    	swipeListening = true;
		startReader();   

    }
 
    /**
     * The file name follows the pattern img plus yyyy_MM_dd_HH_mm_ss plus .jpg, so two captures
     * within the same second get the same name; request code 200 sends the result to
     * loadCheckImage.
     */
    public void goFrontImg(View view) {
		imageFileName = "img" +new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".jpg";
        Intent intent = new Intent(this, system_check_picture.class);
        intent.putExtra("fileName",imageFileName);
        startActivityForResult(intent,200);
	}
    
    /**
     * Request code 201 marks the back image, which onActivityResult shows without running text
     * recognition.
     */
    public void goBackImg(View view) {
		imageFileName = "img" +new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".jpg";
        Intent intent = new Intent(this, system_check_picture.class);
        intent.putExtra("fileName",imageFileName);
        startActivityForResult(intent,201);
	}
  
	/**
	 * Loads the front image with limits of 512 by 512 and, when a bitmap comes back, shows it,
	 * swaps the capture and clear buttons, and runs Tesseract with data under external storage
	 * "/test" and language "mcr". The text returned by b() is written into the routing field; a
	 * null bitmap leaves the screen unchanged.
	 */
	private void loadCheckImage(){
		imageLoader = new BitmapUtils(); 
		
		Bitmap scaledImage = imageLoader.loadOrientedBitmap(imageFileName, 512, 512);
		ImageView image = (ImageView)findViewById(R.id.imgImage);
		if(scaledImage!=null) {
			image.setImageBitmap(scaledImage);
			image.setVisibility(ImageView.VISIBLE);
			((Button)findViewById(R.id.btnImage)).setVisibility(Button.GONE);
			((Button)findViewById(R.id.btnImgClear)).setVisibility(Button.VISIBLE);
			
			TessBaseAPI baseApi = new TessBaseAPI();
		    String DATA_PATH = Environment.getExternalStorageDirectory() + "/test";

		    // DATA_PATH = Path to the storage
		    baseApi.a(DATA_PATH, "mcr");
		    
		    baseApi.setImage(scaledImage);
		    String imageText = baseApi.b();
		    baseApi.a();
		    TextView rt= (TextView)findViewById(R.id.txtCheckRouting);
		    rt.setText(imageText);
		}
		System.gc();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 200:
            if (resultCode == RESULT_OK) {
            	
            	imageFileName = data.getStringExtra("fileName");
            	loadCheckImage();
            }
            break;
        case 201:
            if (resultCode == RESULT_OK) {
            	imageFileName = data.getStringExtra("fileName");
            	imageLoader = new BitmapUtils();

        		Bitmap scaledImage = imageLoader.loadOrientedBitmap(imageFileName, 512, 512);
        		ImageView image = (ImageView)findViewById(R.id.imgImageB);
        		if(scaledImage!=null) {
        			((Button)findViewById(R.id.btnImageB)).setVisibility(Button.GONE);
        			((Button)findViewById(R.id.btnImgClearB)).setVisibility(Button.VISIBLE);
        			image.setImageBitmap(scaledImage);
        		}
            }
            break;
        }
        System.gc();
    }

    /**
     * The detail button is missing in some layouts, hence the null check; this tab shows the form
     * and hides the list without loading anything.
     */
    public void goSegDisplayDetail(View view) {
    	displayMode = 0;
    	Button btnCharges = (Button)findViewById(R.id.btnSegDisplayCharges);
    	Button btnTran = (Button)findViewById(R.id.btnSegDisplayTranHist);
    	Button btnDetail = (Button)findViewById(R.id.btnSegDisplayDetail);
    	if (btnDetail != null){
    		btnDetail.setBackgroundResource(R.drawable.ui_button_orange);
    	}
    	
    	btnCharges.setBackgroundResource(R.drawable.ui_button_gray);
    	btnTran.setBackgroundResource(R.drawable.ui_button_gray);
    	
    	RelativeLayout mainData = (RelativeLayout)findViewById(R.id.layoutHeaderDetail);
    	ListView listData = (ListView)getListView();
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutMessage);
    	
        ScrollView data = (ScrollView)findViewById(R.id.scrollData);
        data.setVisibility(ScrollView.VISIBLE);
        listData.setVisibility(ListView.INVISIBLE);
        mainData.setVisibility(RelativeLayout.INVISIBLE);          	

    }
    
	/**
	 * When the detail button exists the form and message are hidden so the list takes their place;
	 * every visit asks the server for open charges again.
	 */
	public void goSegDisplayCharges(View view) {
		displayMode = 1;
    	Button btnCharges = (Button)findViewById(R.id.btnSegDisplayCharges);
    	Button btnTran = (Button)findViewById(R.id.btnSegDisplayTranHist);
      	Button btnDetail = (Button)findViewById(R.id.btnSegDisplayDetail);
    	
    	btnCharges.setBackgroundResource(R.drawable.ui_button_orange);
    	btnTran.setBackgroundResource(R.drawable.ui_button_gray);

    	RelativeLayout mainData = (RelativeLayout)findViewById(R.id.layoutHeaderDetail);
    	ListView listData = (ListView)getListView();
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutMessage);
    	ScrollView data = (ScrollView)findViewById(R.id.scrollData);
    	if (btnDetail != null){
    		btnDetail.setBackgroundResource(R.drawable.ui_button_gray);
    		data.setVisibility(ScrollView.INVISIBLE);
    		layout.setVisibility(RelativeLayout.INVISIBLE);
    	}

        listData.setVisibility(ListView.VISIBLE);
        mainData.setVisibility(RelativeLayout.VISIBLE);  
        loadCharges();
    }

    /**
     * Like the charges tab but requests transaction history, which sets histMode and the matching
     * headers.
     */
    public void goSegDisplayTranHist(View view) {
		displayMode = 2;
    	Button btnCharges = (Button)findViewById(R.id.btnSegDisplayCharges);
    	Button btnTran = (Button)findViewById(R.id.btnSegDisplayTranHist);
    	Button btnDetail = (Button)findViewById(R.id.btnSegDisplayDetail);
    	btnCharges.setBackgroundResource(R.drawable.ui_button_gray);
    	btnTran.setBackgroundResource(R.drawable.ui_button_orange);

    	RelativeLayout mainData = (RelativeLayout)findViewById(R.id.layoutHeaderDetail);
    	ListView listData = (ListView)getListView();
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutMessage);
    	ScrollView data = (ScrollView)findViewById(R.id.scrollData);
        
        listData.setVisibility(ListView.VISIBLE);
        mainData.setVisibility(RelativeLayout.VISIBLE);  
    	if (btnDetail != null){
    		btnDetail.setBackgroundResource(R.drawable.ui_button_gray);
    		data.setVisibility(ScrollView.INVISIBLE);
    		layout.setVisibility(RelativeLayout.INVISIBLE);
    	}
        loadTransactionHistory();
    }

    /**
     * Runs on the UI thread so the reader callback can call it; it clears the message, enables the
     * button and sets START.
     */
    public void resetDecodeButton() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			displayMsgView.setText("");
    			decodeButton.setEnabled(true);
    			decodeButton.setText("START");
    		}
    	});
    }
    
    public void doHistPic(View view) {
    	startReader();
    }
    
    /**
     * Creates the reader on first use; if creation fails swipeReader stays null and nothing more
     * happens.
     */
    public void startReader(){
    		if(null == swipeReader){
    			initSwipeReader();  
    		}
    		
    		if(null != swipeReader){
    			swipeReader.a(swipeArmed);
    		}
    }
    
    public void stopReader(){
		if(null != swipeReader){
			swipeReader.a();
		}
    }
    
    /**
     * Back and Home both call a() on the reader before default handling, which still runs through
     * super.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(null != swipeReader){
				swipeReader.a();
			}
		}
		if (KeyEvent.KEYCODE_HOME == keyCode){
			if(null != swipeReader){
				swipeReader.a();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Binds the status view and decode button and installs the click handler. Each click lazily
     * creates the reader and toggles between a(swipeArmed) and a(), and the final
     * resetDecodeButton sets the START state.
     */
    private void setupDecodeButton(){
		swipeArmed = false;
		displayMsgView = (TextView) findViewById(R.id.displayMsg);
		decodeButton = (Button) findViewById(R.id.decodeButton);

		swipeArmed = false;
		decodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(null == swipeReader){
					initSwipeReader();
					if(null == swipeReader) return;
				}
				if(decodeButton.getText() == "START"){
					if(swipeReader.a(swipeArmed)){
						// The click runs on the UI thread, so resetDecodeButton applies
						// immediately and the STOP label set next wins.
						resetDecodeButton();
						decodeButton.setText("STOP");
						displayMsgView.setTextColor(Color.WHITE);
						displayMsgView.setText("Swipe card please ...");
					}
				}else{
					swipeReader.a();
					resetDecodeButton();
					decodeButton.setText("START");
				}
			}
		});
		resetDecodeButton();
	}
    
	/**
	 * Shared by the month and year pickers; each picker rebuilds it, and the selection listener
	 * reads from whichever was built last.
	 */
	KeyValueSpinnerAdapter monthYearAdapter;
	
    /**
     * Builds keys 1 to 12 with zero-padded values, so 7 maps to "07", preselects the button's
     * current text, and opens the shared spinner; choosing an item writes its value to the month
     * button.
     */
    public void doMonth(View v) {
    	Spinner spnValue = (Spinner) this.findViewById(R.id.spnValue);

		LinkedHashMap<Integer, String> dict = new LinkedHashMap<Integer, String>();

		for (int i=1;i<13;i++)
		{
			String key = Integer.toString(i);
			if (i < 10)
				key = "0" + key;
			dict.put(i, key);
		}

		monthYearAdapter = new KeyValueSpinnerAdapter(this, dict);
		spnValue.setAdapter(monthYearAdapter);	   

		//detach the listener for item selection
		spnValue.setOnItemSelectedListener(null);

		Button btnValue = (Button) findViewById(R.id.btnMonth);		

		String filterValue = btnValue.getText().toString();

		spnValue.setSelection(monthYearAdapter.indexOfValue(filterValue));

		spnValue.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Button btnValue = (Button) findViewById(R.id.btnMonth);

				btnValue.setText(monthYearAdapter.valueAt(arg2));			      
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}									
		});

		spnValue.performClick();
    }

    /**
     * Same pattern as doMonth for the expiry year, writing the chosen year text to the year
     * button.
     */
    public void doYear(View v) {
    	Spinner spnValue = (Spinner) this.findViewById(R.id.spnValue);

		LinkedHashMap<Integer, String> dict = new LinkedHashMap<Integer, String>();

		// Upper bound is exclusive: the current year and the nine after it.
		int cYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i=cYear;i<cYear+10;i++)
		{
			String key = Integer.toString(i);
			dict.put(i, key);
		}

		monthYearAdapter = new KeyValueSpinnerAdapter(this, dict);
		spnValue.setAdapter(monthYearAdapter);	   

		//detach the listener for item selection
		spnValue.setOnItemSelectedListener(null);

		Button btnValue = (Button) findViewById(R.id.btnYear);		

		String filterValue = btnValue.getText().toString();

		spnValue.setSelection(monthYearAdapter.indexOfValue(filterValue));

		spnValue.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Button btnValue = (Button) findViewById(R.id.btnYear);

				btnValue.setText(monthYearAdapter.valueAt(arg2));			      
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}									
		});

		spnValue.performClick();
    }

    
    /**
     * Saves everything onCreate and onRestoreInstanceState read back, including the listed rows as
     * parcelables and whether card mode wants the reader.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      savedInstanceState.putString("sortMode", sortMode);
      savedInstanceState.putString("sortDesc", sortDesc);
      savedInstanceState.putBoolean("doJump", doJump);
      savedInstanceState.putBoolean("histMode", histMode);
      savedInstanceState.putInt("accountID", accountId);
      savedInstanceState.putInt("displayAccountID", displayAccountId);
      savedInstanceState.putString("accountName", accountName);
      savedInstanceState.putString("stopPay", stopPayFlag);
      savedInstanceState.putString("balance", balance);
      savedInstanceState.putString("prop", property);
      savedInstanceState.putString("unit", unit);
      savedInstanceState.putString("phone", phone);
      savedInstanceState.putString("hasEpay", hasEpay);     
      
      savedInstanceState.putParcelableArrayList("displayList", displayList);
      savedInstanceState.putBoolean("swipeListen", swipeListening);
      
      savedInstanceState.putInt("descWidth", descWidth);
      savedInstanceState.putInt("paymentMode", paymentMode);
      savedInstanceState.putInt("displayMode", displayMode);
      
      super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Runs after onCreate on a restore; it reapplies the e-pay button state (without the colour),
     * rebuilds the list from the saved rows and scrolls to the last row. The reader restart posted
     * here is replaced by onResume, which removes and reposts it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      sortMode = savedInstanceState.getString("sortMode"); 
      sortDesc = savedInstanceState.getString("sortDesc");
      doJump = savedInstanceState.getBoolean("doJump"); 
      histMode = savedInstanceState.getBoolean("histMode"); 
      accountName  = savedInstanceState.getString("accountName");
      accountId = savedInstanceState.getInt("accountID");
      displayAccountId = savedInstanceState.getInt("displayAccountID");
      stopPayFlag = savedInstanceState.getString("stopPay");
      balance = savedInstanceState.getString("balance");
      property = savedInstanceState.getString("prop");
      unit = savedInstanceState.getString("unit");
      phone = savedInstanceState.getString("phone");  
      paymentMode = savedInstanceState.getInt("paymentMode");     
      displayMode = savedInstanceState.getInt("displayMode");     
      
      hasEpay = savedInstanceState.getString("hasEpay"); 
      Button cc = (Button)findViewById(R.id.btnSegMethodCC);
      if (hasEpay.equalsIgnoreCase("1")) {
			cc.setEnabled(true);
		} else {
			cc.setEnabled(false);
		} 
      
      descWidth = savedInstanceState.getInt("descWidth"); 

      TextView name = (TextView)findViewById(R.id.txtName);
      name.setText(accountName);
      
      if(savedInstanceState.containsKey("displayList")) {
          displayList = savedInstanceState.getParcelableArrayList("displayList");
          listAdapter = new HistoryAdapter(displayList);
          updateHeaderLabels();
          setListAdapter(listAdapter);
          getListView().setSelection(listAdapter.getCount()-1);
      }
      swipeListening = savedInstanceState.getBoolean("swipeListen");
	  if(swipeListening){
		uiHandler.postDelayed(restartReaderRunnable, 1000);
	  }
    }
  
    /**
     * Does nothing when the network check fails; otherwise headers switch to open charges before
     * the request so they match the reply that handleResponse lists.
     */
    private void loadCharges() 
    {
    	if (NetworkUtils.isNetworkAvailable(this, true)) {
    	    startTask("");
    		histMode = false;
    		updateHeaderLabels();
    		paymentTask.requestOpenCharges(accountId);
    	}
    }
    
    /**
     * Same as loadCharges but for transaction history, with histMode set to true first.
     */
    private void loadTransactionHistory() 
    {
    	if (NetworkUtils.isNetworkAvailable(this, true)) {
    	    startTask("");
    		histMode = true;
    		updateHeaderLabels();
    		paymentTask.requestPaymentHistory(accountId);
    	}    
    }

    /**
     * History shows the comment column and hides late and paid; open charges do the reverse.
     */
    private void updateHeaderLabels() 
    {
    	TextView txtTitle = (TextView)findViewById(R.id.txtTypeDisplay);
		TextView colLate = (TextView)findViewById(R.id.txtHDLate);
  	  	TextView colPaid = (TextView)findViewById(R.id.txtHDPaid);
  	  	TextView colComment = (TextView)findViewById(R.id.txtHDComment);
    	if (histMode == true){
    		txtTitle.setText("Transaction History");
    		colLate.setVisibility(TextView.GONE);
    		colPaid.setVisibility(TextView.GONE);
    		colComment.setVisibility(TextView.VISIBLE);
    	} else {
    		txtTitle.setText("Open Charges");
    		colLate.setVisibility(TextView.VISIBLE);
    		colPaid.setVisibility(TextView.VISIBLE);
    		colComment.setVisibility(TextView.GONE);    	
    	}    	
    }
    
    /**
     * Validates the form and asks the server to confirm the payment; the actual submission happens
     * later in submitPayment after the user accepts the confirmation dialog. Each failed check
     * shows an alert and returns.
     */
    public void doComplete(View button) {
    	EditText txtMainComment = (EditText)findViewById(R.id.txtMainComment);
    	EditText txtAmount = (EditText)findViewById(R.id.txtAmt);
    	String amount = txtAmount.getText().toString();
    	Boolean isValid = false;
    	Boolean isCC = paymentMode == 1;
    	String cardInvalid = "Invalid credit card number.";
    	String cvvInvalid = "Invalid CVV2 code.";
    	String amountInvalid = "Invalid payment amount.";
    	if (isCC) {
    		EditText txtCard = (EditText)findViewById(R.id.txtCardNumber);
    		String card = txtCard.getText().toString();

    		//check length
    		if (isNumeric(card)) {
	    		// The card number must parse as a number and be 14 to 16 characters long.
	    		if (card.length() >= 14 && card.length() <= 16 ) {
	    			isValid = true;
	    		}
    		}
    		
    		if (!isValid) {
    			showAlert(cardInvalid);
    			return;
    		}   

    		isValid = false;

    		EditText txtCVV = (EditText)findViewById(R.id.txtCVV);
    		String cvv = txtCVV.getText().toString();

    		//check length
    		if (isNumeric(cvv)) {
	    		// The CVV must parse as a number and be 1 to 4 characters long.
	    		if (cvv.length() >= 1 && cvv.length() <= 4 ) {
	    			isValid = true;
	    		}
    		}
    		
    		if (!isValid) {
    			showAlert(cvvInvalid);
    			return;
    		}   

    		isValid = false;

    		String year = ((Button)findViewById(R.id.btnYear)).getText().toString();
    		
    		int cYear = Calendar.getInstance().get(Calendar.YEAR);
    		
    		// Expiry year and month are parsed from the picker button texts, so a non-numeric
    		// button text throws here.
    		if (Integer.parseInt(year) < cYear){
    			showAlert("Credit card has an expired date.");
    			return;
    		} else if (Integer.parseInt(year) == cYear) {
    			String month = ((Button)findViewById(R.id.btnMonth)).getText().toString();
    			
        		int cMonth = Calendar.getInstance().get(Calendar.MONTH);
    			
    			// Calendar.MONTH counts from 0, so the +1 compares in 1 to 12 terms: when MONTH is
    			// 2, a card month of "02" is rejected and "03" passes.
    			if (Integer.parseInt(month) < cMonth+1){
    				showAlert("Credit card has an expired date.");
    				return;    				
    			} 
    		}
    	}
    	
		isValid = isNumeric(amount);
		
		if (!isValid) {
			showAlert(amountInvalid);
			return;
		} else if(Double.parseDouble(amount) <= 0) {
			showAlert("Payment amount must be greater than zero.");
			return;
		}
	   
    	final String saveAmount = txtAmount.getText().toString();
    	final String saveComment = txtMainComment.getText().toString();
 	    
    	if (NetworkUtils.isNetworkAvailable(this, true)) {
    	    startTask("");
    	    paymentTask.amount = saveAmount;
    	    paymentTask.comment = saveComment;
    	    if (isCC) {
    	    	EditText txtCard = (EditText)findViewById(R.id.txtCardNumber);
    	    	String card = txtCard.getText().toString();
    	    	EditText txtCVV = (EditText)findViewById(R.id.txtCVV);
    	    	String cvv = txtCVV.getText().toString();
    	    	String month = ((Button)findViewById(R.id.btnMonth)).getText().toString();
    	    	String year = ((Button)findViewById(R.id.btnYear)).getText().toString();
    	    	
    	    	// Card details travel as one slash-joined string, for example card/cvv/07/2027
    	    	// built from the four fields.
    	    	String payType = card + "/" + cvv + "/" + month + "/" + year;
    	    	paymentTask.payType = 1;
	    	    paymentTask.payNumber = payType;
    	    } else {
    	    	paymentTask.payType = 0;
    	    	paymentTask.payNumber = "CASH";
    	    }
    	    
    	    // The reply arrives with the ConfirmPayment code, which opens the confirmation dialog;
    	    // no history note is sent at this stage.
    	    paymentTask.confirmPayment(Integer.toString(accountId));
    	}
    }
    
    /**
     * True for anything Double.parseDouble accepts, so "12.5", "1e3", "NaN" and text with
     * surrounding spaces all count as numeric; a null argument throws NullPointerException, which
     * is not caught.
     */
    public static boolean isNumeric(String str)
    {
      boolean result = false;
      try{
        @SuppressWarnings("unused")
    	Double d = Double.parseDouble(str);
        result = true;
      } catch (NumberFormatException e){
    	  result = false;
      }
      return result;
    }
    
    /**
     * Called from the confirmation dialog; it rereads the form at that moment, adds the history
     * note, and starts a new task that replaces the confirming one.
     */
    private void submitPayment() {
    	if (NetworkUtils.isNetworkAvailable(this, true)) {
    	    startTask("");
    	    Boolean isCC = paymentMode == 1;
    	    EditText txtAmount = (EditText)findViewById(R.id.txtAmt);
        	EditText txtMainComment = (EditText)findViewById(R.id.txtMainComment);
        	EditText txtHistComment = (EditText)findViewById(R.id.txtHist);
        	
    		final String saveAmount = txtAmount.getText().toString();
        	final String saveComment = txtMainComment.getText().toString(); 
        	final String saveHistComment = txtHistComment.getText().toString(); 
    		
        	paymentTask.amount = saveAmount;
    	    paymentTask.comment = saveComment;
    	    paymentTask.histNote = saveHistComment;
    	    
    	    if (isCC) {
    	    	EditText txtCard = (EditText)findViewById(R.id.txtCardNumber);
    	    	String card = txtCard.getText().toString();
    	    	EditText txtCVV = (EditText)findViewById(R.id.txtCVV);
    	    	String cvv = txtCVV.getText().toString();
    	    	String month = ((Button)findViewById(R.id.btnMonth)).getText().toString();
    	    	String year = ((Button)findViewById(R.id.btnYear)).getText().toString();
    	    	
    	    	String payType = card + "/" + cvv + "/" + month + "/" + year;
    	    	paymentTask.payType = 1;
	    	    paymentTask.payNumber = payType;
    	    } else {
    	    	paymentTask.payType = 0;
    	    	paymentTask.payNumber = "CASH";
    	    }
    		paymentTask.submitPayment(Integer.toString(accountId));
    	}
    }
    
    
	/**
	 * super already finishes the activity; closeScreen also drops paymentData and calls finish
	 * again.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		closeScreen();
	}
	
    public void goBack(View view) {
        closeScreen();
    }

    private void closeScreen() {	
    	paymentData = null;
    	finish();
    }
    
    /**
     * Caches one row's views so getView can skip lookups when a row is recycled.
     */
    class CellHolder {
        // these are just the holders
       	TextView dateView;
       	TextView refView;
        TextView descView;
       	TextView commentView;
       	TextView amountView;
        TextView paidView;
        TextView lateView;
       	TextView totalView;
        LinearLayout rowLayout;
        int position;
     }
     
    /**
     * Holds the given list without copying; getCount treats a null list as empty, and getItem
     * returns the position rather than the row.
     */
    public class HistoryAdapter extends BaseAdapter {
 		List<FilterParcel> items;
 		
 		public HistoryAdapter(List<FilterParcel> items) {
 			super();
 			this.items = items;	
 		}
 		
 		@Override
 		public int getCount() {
 			return items == null ? 0 : items.size();
 		}

 		@Override
 		public Object getItem(int i) {
 			return i;
 		}

 		@Override
 		public long getItemId(int i) {
 			return i;
 		}
 		
 		//this is where any bound listener event should be set
 		@Override
 	    public View getView( int position, View convertView, ViewGroup parent ) {
 			//required for every row
  		    CellHolder holder = new CellHolder();
  			// A recycled row keeps its holder under a layout-id key, leaving the plain tag free
  			// for the position set at the end.
  			View rowView = convertView;
 			try	{
 	 		    if (rowView != null) {
 	 		    	holder = (CellHolder) rowView.getTag(R.layout.rmpayment_listing_cell);
 			    } else {
 			    	rowView = getLayoutInflater().inflate(R.layout.rmpayment_detail_cell, null);

 			    	holder.dateView = (TextView)rowView.findViewById(R.id.txtDate);
 		    		holder.refView = (TextView)rowView.findViewById(R.id.txtRef);
 		    		holder.descView = (TextView)rowView.findViewById(R.id.txtDesc);
 		    		holder.commentView = (TextView)rowView.findViewById(R.id.txtComment);
 		    		holder.amountView = (TextView)rowView.findViewById(R.id.txtAmount);
 		    		holder.paidView = (TextView)rowView.findViewById(R.id.txtPaid);
 		    		holder.lateView = (TextView)rowView.findViewById(R.id.txtLate);
 		    		holder.totalView = (TextView)rowView.findViewById(R.id.txtTotal);
 		    		holder.rowLayout = (LinearLayout)rowView.findViewById(R.id.layoutTop);
 			    	rowView.setTag(R.layout.rmpayment_listing_cell, holder);
 		    	}
 			    
 			    // Row fields are reused for display: filterId is the date, location the reference,
 			    // name the description, searchText the comment, amountGreater the amount,
 			    // amountLess the paid value and propertyIds the late value.
 			    final FilterParcel row = items.get(position);
 			    
 			    // Column headers and the balance live in the activity layout and are rewritten for
 			    // every row, so the last row drawn decides them.
 			    TextView colLate = (TextView)findViewById(R.id.txtHDLate);
 	    	  	TextView colPaid = (TextView)findViewById(R.id.txtHDPaid);
 	    	  	TextView colAmount = (TextView)findViewById(R.id.txtHDAmount);
 	    	  	TextView colBalance = (TextView)findViewById(R.id.txtBalance);
 	    	  	
 	    	  	int color;
 	    	  	
 	    	  	if (histMode == true) {
 	    	  		colLate.setText("Late");
 	    	  		colPaid.setText("Paid");
 	    	  		colAmount.setText("Amount");
 	       	    	holder.commentView.setVisibility(TextView.VISIBLE);
 	           		holder.lateView.setVisibility(TextView.GONE);
 	           		holder.paidView.setVisibility(TextView.GONE);    
 	        		

 	           		// In history rows an amountEqual of "1" turns the whole row red; all other
 	           		// rows are black.
 	           		if (row.amountEqual.equalsIgnoreCase("1")) {
  	        			color = Color.RED; 
  	        		} else {
 	        			color = Color.BLACK;
 	        		}
 	        		    	    	            
 	           		holder.totalView.setText(row.sortField);
 	    	  	} else {
 	    	  		holder.commentView.setVisibility(TextView.GONE);
 	    	  	
 	    	  		// A propertyIds of "X" hides the late column and shifts the header captions
 	    	  		// one column left.
 	    	  		if (row.propertyIds.equalsIgnoreCase("X")) {
 	    	  			colLate.setText("Paid");
 	    	  			colPaid.setText("Amount");
 	    	  			colAmount.setText("");
 	           			holder.lateView.setVisibility(TextView.GONE);
	    	  		} else {
 	    	  			colLate.setText("Late");
 	    	  			colPaid.setText("Paid");
 	    	  			colAmount.setText("Amount");
 	    	  		
 	           			holder.lateView.setVisibility(TextView.VISIBLE);
 	    	  		}
	
 	    	  		holder.totalView.setText(row.propertyNames);
 	    	  		color = Color.BLACK;
 	    	  	}

 	    	  	// Any sortOrder other than "X" replaces the balance shown in the account header.
 	    	  	if (!row.sortOrder.equalsIgnoreCase("X")) {
 	    	  		colBalance.setText(row.sortOrder);
 	    	  	}
 	    	  	
 	    	  	holder.dateView.setTextColor(color);
 	    	  	holder.refView.setTextColor(color);
 	    	  	holder.descView.setTextColor(color);
 	    	  	holder.commentView.setTextColor(color);
 	    	  	holder.amountView.setTextColor(color);
 	    	  	holder.paidView.setTextColor(color);
 	    	  	holder.lateView.setTextColor(color);
 	    	  	holder.totalView.setTextColor(color);
 			                    	    
 			    holder.dateView.setText(row.filterId);
 			    holder.refView.setText(row.location);
 			    holder.descView.setText(row.name);
 			    holder.commentView.setText(row.searchText);
 			    holder.amountView.setText(row.amountGreater);
 			    holder.paidView.setText(row.amountLess);
 			    holder.lateView.setText(row.propertyIds);
 			    
 	            holder.position=position;
 	            // Rows alternate white and light grey, starting grey at position 0; a row whose
 	            // date field reads TOTALS is drawn darker grey.
 	            if (position % 2 == 1) {
 	            	holder.rowLayout.setBackgroundColor(Color.parseColor("#ffffff"));
 	            } else {
 	            	holder.rowLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
 	            }
 	            
 	            //special formatting for totals row
            	if (row.filterId.equalsIgnoreCase("TOTALS")) {
            		holder.rowLayout.setBackgroundColor(Color.parseColor("#cccccc"));
            		holder.refView.setBackgroundColor(Color.parseColor("#cccccc"));
           	   	  	holder.commentView.setBackgroundColor(Color.parseColor("#cccccc"));
           	   	  	holder.paidView.setBackgroundColor(Color.parseColor("#cccccc"));
            		holder.totalView.setBackgroundColor(Color.parseColor("#cccccc"));
            	}    
 		    } catch (Exception ex) {
 		    	// A failure while binding a row is shown as a toast and the row is still returned.
 		    	ToastUtils.showToast(rmpayment_detail.this, ex.toString());
 		    }
 			
 			rowView.setTag(position);  
 			return rowView;    
 		} // end of getView()
     }     


 	/**
 	 * Task listeners may call in from another thread, so the reply is handed to the UI thread
 	 * before any view is touched.
 	 */
 	public void postResponse(final int code, final String response) {
 		runOnUiThread(new Runnable() {
 			public void run() {
 				// handle the result on the UI thread
 				handleResponse(code, response);
 			}
 		});
 	}    
     
	/**
	 * Clears busy first so the dialog closes whatever the code. Code 0 shows the text as a toast,
	 * list replies replace the adapter and scroll to the last row, a submit reply alerts, clears
	 * the form and reloads history, and a confirm reply either opens the dialog or alerts.
	 */
	public void handleResponse(int code, String response){
		busy = false;
        updateProgress();
        if(code == 0){
        	ToastUtils.showToast(this, response);
		} else if (code == PaymentCode.GetPaymentHistory.getValue() || code == PaymentCode.GetPaymentOpenCharges.getValue()) {
			if (paymentTask != null) {
				displayList = paymentTask.history;
			    listAdapter = new HistoryAdapter(displayList);
			    setListAdapter(listAdapter);
			    getListView().setSelection(listAdapter.getCount()-1);
			}	   
		} else if (code == PaymentCode.SubmitPayment.getValue()) {
			showAlert(paymentTask.message);
			EditText txtAmount = (EditText)findViewById(R.id.txtAmt);
        	EditText txtMainComment = (EditText)findViewById(R.id.txtMainComment);
        	EditText txtHistComment = (EditText)findViewById(R.id.txtHist);
        	
        	//reset data
        	txtAmount.setText("");
        	txtMainComment.setText("");
        	txtHistComment.setText("");
        	RadioButton rd = (RadioButton)findViewById(R.id.radTranHist);
        	rd.setChecked(true);
        	
			loadTransactionHistory();
		} else if (code == PaymentCode.ConfirmPayment.getValue()) {
			// Anything but an ERROR type counts as confirmed: the activity result and the
			// main-screen refresh flag are set here, before the payment itself is submitted.
			if (!paymentTask.type.equalsIgnoreCase("ERROR")) {
				setResult(RESULT_OK, new Intent());
			    
		        //Yes/No confirmation
		        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
		        //prepare preferences for refresh
		        SharedPreferences.Editor editor = appPrefs.edit();

		        editor.putBoolean("PaymentRefreshMain", true);
		        editor.commit();
		        									        							    
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(paymentTask.message).setPositiveButton("Complete Payment", dialogListener)
		            .setNegativeButton("Cancel", dialogListener).show();
			} else {
				showAlert(paymentTask.message);
			}
		}													
	}    
    
	/**
	 * Like postResponse, moves the failure onto the UI thread before handling it.
	 */
	public void postFailure(final int code, final String response) {
 		runOnUiThread(new Runnable() {
 			public void run() {
 				// handle the failure on the UI thread
 				handleFailure(code, response);
 			}
 		});
 	}  	  
    
	/**
	 * Hides the dialog, toasts the text and drops the task, so a configuration change after a
	 * failure retains nothing.
	 */
	public void handleFailure(int code, String response){
		busy = false;
        updateProgress();
        ToastUtils.showToast(this, response);  
        paymentTask = null;
	}
   
	/**
	 * The alert has a centred message view and no buttons.
	 */
	private void showAlert(String message){
		TextView msgLabel = new TextView(this);
		msgLabel.setText(message);
		msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(msgLabel);
		alert.show();
   }
       
}
