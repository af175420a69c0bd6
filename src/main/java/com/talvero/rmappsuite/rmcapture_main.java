/*
 * Lets a user gather pictures from the camera or an image picker, attach them to a record chosen
 * on a selector screen, add notes, and upload each picture as a base64 SOAP request from a
 * background task. Pictures live in three parallel arrays (images, notes, fileNames) where index i
 * in each refers to the same picture; the add and remove helpers grow or shrink them one slot at a
 * time and must be called together so the lengths stay equal. One picture is shown in a single
 * large view with one note box, several in a grid whose cells edit notes by position and can
 * remove a picture, and tapping a thumbnail opens a swipeable preview. Selections and file paths
 * go into the saved-state bundle and pictures are decoded again from their paths on recreation,
 * while a running upload task is handed across configuration changes and reattached. Request codes
 * 100, 200, 300 and 600 tie each launched screen to its branch in onActivityResult.
 */
package com.talvero.rmappsuite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.common.PermissionRequestCode;
import app.common.PermissionState;
import app.tasks.ResultListener;
import app.tasks.SoapRequestHelper;
import app.util.NetworkUtils;
import app.util.PermissionHelper;
import app.util.StringArrays;
import app.util.ToastUtils;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class rmcapture_main extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener {

	/**
	 * Created in onCreate and shared by the upload progress methods; onStop and onDestroy call
	 * isShowing on it without a null check, so it must be assigned before they can run.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The running upload; onRetainNonConfigurationInstance hands it to the next instance, which
	 * reattaches to it and reads its count.
	 */
	private UploadTask uploadTask = null;
	/**
	 * Created only on a fresh start (no saved state), where it asks whether locations exist;
	 * handleResult reads its message field for that answer.
	 */
	private SystemWebService serviceCall = null;
	/**
	 * Decodes picture files with 1632 as both bounds, and scales pictures again to the chosen size
	 * before upload.
	 */
	private BitmapUtils imageProcessor = null;
	/**
	 * The selection fields are filled from the selector result (300), cleared by a location result
	 * (600), kept in the saved-state bundle and sent with each upload.
	 */
	private String typeName = "";
	private String typeId = "";
	private String itemName = "";
	private String itemId = "";
	private String subItemName = "";
	private String subItemId = "";
	private String historyCategoryId = "";
	private String historyCategoryName = "";
	private String sizeName = "";
	private String sizeId = "";
	/**
	 * Decoded pictures, one per entry in fileNames and notes; null before the first pick and again
	 * after an upload finishes.
	 */
	private Bitmap[] images;
	private String[] fileNames;
	// Pictures taken while saving to the camera roll is off; deleted when the screen finishes.
	private ArrayList<String> takenFiles = new ArrayList<>();
	/**
	 * One note per picture at the same index as images, written by the single note box (index 0)
	 * or by each grid cell's watcher.
	 */
	private String[] notes;
	/**
	 * Rebuilt by setupGridView; each slot holds the same Bitmap object as images at that index.
	 */
	private Bitmap[] thumbnails;
	private int gridCount;
	private ImageGridAdapter gridAdapter;
	/**
	 * Kept so the location button's visibility can be saved and restored without asking the
	 * service again.
	 */
	private Boolean showLocationButton = false;

	/**
	 * Pictures still to send: set to the full count when an upload starts and lowered by each
	 * completed uploadFile call; refreshUploadProgress shows the dialog only while it is above
	 * zero.
	 */
	private int picsToSend = 0;
	/**
	 * True once images and notes exist; loadImages and the camera branch check it to decide
	 * between starting new arrays and appending, and doUpload refuses to upload without it.
	 */
	private boolean arrayInit = false;

	/**
	 * Index of the picture in the preview switcher, or -1 when the preview is closed; saved so a
	 * recreated screen reopens the same picture.
	 */
	private int previewIndex = -1;
	EditText notesEditText;

	ImageView mainImageView;

	/**
	 * Routes touches on the preview views to SwipeListener, which steps to the next or previous
	 * picture.
	 */
	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;

	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the dialog from staying attached to a window that is being
		// destroyed.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// isFinishing is false during a configuration change, so temporary pictures survive
		// recreation (their paths are in the bundle for decoding again) and are deleted only when
		// the screen really closes.
		if (isFinishing()) {
			for (String fileName : takenFiles) {
				new java.io.File(fileName).delete();
			}
		}

		super.onDestroy();
		System.gc();
	}

	@Override
	public void onStop()
	{
		if (progressDialog.isShowing()) {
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
	public Object onRetainNonConfigurationInstance()
	{
		if (uploadTask != null)
		{
			// Detaching drops the task's reference to this dying instance; the task keeps running
			// and the new instance attaches itself in onCreate.
			uploadTask.detach();

			return(uploadTask);
		}

		return(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rmcapture_main);

		// progress dialog used by several functions
		progressDialog = new ProgressDialog(this);

		// Keeps the soft keyboard closed when the screen opens, even though the note box is an
		// EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		imageProcessor = new BitmapUtils();

		gestureDetector = new GestureDetector(this, new SwipeListener());

		// One listener is shared by the preview switcher and the preview image so both react to
		// the same swipe gestures.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				return(gestureDetector.onTouchEvent(event));
			}
		};

		notesEditText = (EditText) findViewById(R.id.txtNotes);
		notesEditText.setVisibility(View.INVISIBLE);
		// The single-picture note box always edits index 0, which is the only picture while the
		// single view is shown.
		notesEditText.addTextChangedListener(new NoteTextWatcher(0));

		ImageSwitcher image_switcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
		image_switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		image_switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		image_switcher.setVisibility(View.GONE);

		// The switcher calls makeView to build the image views it fades between.
		image_switcher.setFactory(this);
		image_switcher.setOnClickListener(this);

		image_switcher.setOnTouchListener(touchListener);

		mainImageView = (ImageView) findViewById(R.id.imageView);
		mainImageView.setVisibility(View.INVISIBLE);

		ImageView previewImg = (ImageView) findViewById(R.id.imgPreview);
		previewImg.setVisibility(View.INVISIBLE);
		previewImg.setOnClickListener(this);
		previewImg.setOnTouchListener(touchListener);

		// Default size is Full with id "3", which UploadTask maps to a 1632-pixel bound; a
		// restored state replaces these values.
		sizeName = "Full";
		sizeId = "3";

		SharedPreferences pictureSettings =
				PreferenceManager.getDefaultSharedPreferences(this);

		String name = pictureSettings.getString("username", "");

		// Without a stored user name the screen finishes at once; finish does not end onCreate, so
		// the rest of setup still runs.
		if ("".equals(name))
		{
			// return to Main screen.
			closeScreen();
		}

		// check if activity is recreated
		if (savedInstanceState != null) {

			typeName = savedInstanceState.getString("TypeName");
			typeId = savedInstanceState.getString("TypeID");
			itemName = savedInstanceState.getString("ItemName");
			itemId = savedInstanceState.getString("ItemID");
			subItemName = savedInstanceState.getString("SubItemName");
			subItemId = savedInstanceState.getString("SubItemID");
			// The history category is read with an empty default, so state saved without it still
			// restores.
			historyCategoryId = savedInstanceState.getString("HistoryCategoryID", "");
			historyCategoryName = savedInstanceState.getString("HistoryCategoryName", "");
			sizeName = savedInstanceState.getString("SizeName");
			sizeId = savedInstanceState.getString("SizeID");

			// handle the array of notes
			notes = savedInstanceState.getStringArray("notesArray");
			fileNames = savedInstanceState.getStringArray("fileNameArray");
			takenFiles = savedInstanceState.getStringArrayList("takenFiles");
			// loadImages rebuilds images and appends an empty note per file, replacing notes; the
			// saved notes are held aside and put back so typed text survives recreation. arrayInit
			// is still false at this point (it is restored only below), so loadImages starts from
			// empty arrays instead of appending.
			if (fileNames != null)
			{
				String[] savedNotes = notes;
				loadImages(fileNames);
				if (savedNotes != null)
				{
					notes = savedNotes;
				}
			}

			arrayInit = savedInstanceState.getBoolean("arrayInit");

			previewIndex = savedInstanceState.getInt("previewID");

			picsToSend = savedInstanceState.getInt("picsToSend");

			showLocationButton = savedInstanceState.getBoolean("showLocationButton");
			// Restores the button from the saved flag without a new request, since no service
			// object is created on this path.
			setLocationButtonVisible(showLocationButton);

			updateDetailLabels();
			refreshPhotoViews();

			refreshUploadProgress();
		} else {
			// On a fresh start the service callbacks go through postResult and postError, which
			// move to the UI thread; the location answer comes back as id 150 in handleResult.
			serviceCall = new SystemWebService(this, this);
			// handle the results...
			serviceCall.setListener(new ResultListener() {
				@Override
				public void onResult(int id, String msg) {
					postResult(id, msg);
				}
			});
			serviceCall.setErrorListener(new ResultListener() {
				@Override
				public void onResult(int id, String msg) {
					postError(id, msg);
				}
			});
			serviceCall.requestHasLocations();

			updateLocationLabel();
		}

		// The index test comes first, so on a fresh start (index -1, images null) images is never
		// read.
		if (previewIndex >= 0 && images.length > 0)
		{
			showPreview(previewIndex);
		}

		// Returns the task handed over by onRetainNonConfigurationInstance, or null when no upload
		// was running.
		uploadTask = (UploadTask)getLastNonConfigurationInstance();

		if (uploadTask != null)
		{
			uploadTask.attach(this);
			// Brings the dialog's bar up to the number of pictures the surviving task has already
			// sent.
			setUploadProgress(uploadTask.getUploadedCount());
		}

		// Perform garbage collection during initialization
		System.gc();
	}

	@Override
	public void onBackPressed() {

		closeScreen();

		// close the activity (in case we are waiting for result)
		super.onBackPressed();
	}

	public void goBack(View srcView)
	{
		closeScreen();
	}

	private void closeScreen()
	{

		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// store the settings when activity is onDestroyed()
		outState.putString("TypeName", typeName);
		outState.putString("TypeID",typeId);
		outState.putString("ItemName",itemName);
		outState.putString("ItemID",itemId);
		outState.putString("SubItemName",subItemName);
		outState.putString("SubItemID",subItemId);
		outState.putString("HistoryCategoryID", historyCategoryId);
		outState.putString("HistoryCategoryName", historyCategoryName);
		outState.putString("SizeName",sizeName);
		outState.putString("SizeID",sizeId);

		// Only paths are saved, not bitmaps; onCreate decodes the pictures again from fileNames,
		// and notes are saved separately so typed text is kept.
		outState.putStringArray("notesArray", notes);
		outState.putStringArray("fileNameArray", fileNames);
		outState.putStringArrayList("takenFiles", takenFiles);

		outState.putInt("previewID", previewIndex);

		outState.putBoolean("arrayInit", arrayInit);

		outState.putInt("picsToSend", picsToSend);

		outState.putBoolean("showLocationButton", showLocationButton);

		// other controls
		outState.putString("txtNotes", notesEditText.getText().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void refreshUploadProgress()
	{
		// Example: with 3 pictures and 1 left, images.length - picsToSend gives 2, so the bar
		// shows 2 of 3. The second isShowing check is needed because showUploadDialog skips show()
		// when the screen is finishing.
		if (picsToSend > 0)
		{
			if (! progressDialog.isShowing())
			{
				showUploadDialog();
			}

			if (progressDialog.isShowing())
			{
				setUploadProgress(images.length - picsToSend);
			}
		}
		else
		{
			// Nothing pending, so any leftover dialog is closed; handleError relies on this after
			// a failed request.
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
	}

	public void showUploadDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
		}

		String progressMessage = "Uploading image...";

		// The horizontal bar is used only for several pictures; a single picture keeps the
		// dialog's default spinner style with the singular message.
		if (images.length > 1)
		{
			progressMessage = "Uploading images...";

			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}

		// Not cancelable, so the dialog stays up until setUploadProgress or refreshUploadProgress
		// dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(progressMessage);
		progressDialog.setMax(images.length);

		if ((! progressDialog.isShowing()) && (! isFinishing()))
		{
			progressDialog.show();
		}
	}

	/**
	 * The argument is compared with images.length, so it acts as the number of pictures already
	 * sent: with 3 pictures, passing 3 gives 3 - 3 = 0, which drops the picture arrays and clears
	 * the note box. This can run on the upload thread, so the note box change is posted to the UI
	 * thread; any exception is swallowed.
	 */
	protected void setUploadProgress(Integer picsLeft)
	{
		try {
			if (progressDialog != null)
			{
				if (progressDialog.isShowing())
				{
					progressDialog.setProgress(picsLeft);

					if (images.length - picsLeft <= 0)
					{
						arrayInit = false;
						images = null;
						notes = null;
						fileNames = null;

						runOnUiThread(new Runnable() {
							public void run() {
								notesEditText.setText("");
								notesEditText.setVisibility(View.GONE);
							}
						});

						picsToSend = 0;
						progressDialog.dismiss();
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	private void updateLocationLabel()
	{
		TextView lblDetail = (TextView)findViewById(R.id.txtDetail1);
		// display the current location name before the label
		SharedPreferences picSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty stored location name shows the bare label; otherwise the name follows in
		// parentheses.
		String locDesc = picSettings.getString("locationDisp", "");

		if (locDesc.equals(""))
		{
			lblDetail.setText("Attach To:");
		}
		else
		{
			lblDetail.setText("Attach To: (" + locDesc + ")");
		}
	}

	public void goToSelector(View srcView)
	{
		// The current selection is passed so the selector can start from it; the chosen values
		// come back under request code 300.
		Intent intent = new Intent(this, rmcapture_detail.class);

		intent.putExtra("TypeName", typeName);
		intent.putExtra("TypeID", typeId);
		intent.putExtra("ItemName", itemName);
		intent.putExtra("ItemID", itemId);
		intent.putExtra("SubItemName", subItemName);
		intent.putExtra("SubItemID", subItemId);
		intent.putExtra("SizeName", sizeName);
		intent.putExtra("SizeID", sizeId);
		intent.putExtra("HistoryCategoryName", historyCategoryName);
		intent.putExtra("HistoryCategoryID", historyCategoryId);
		startActivityForResult(intent, 300);
	}

	public void goToLocations(View srcView)
	{
		// The locations screen opens only when a network is available; its result comes back under
		// request code 600.
		if (NetworkUtils.isNetworkAvailable(this, true))
		{
			Intent intent = new Intent(this, system_locations.class);

			startActivityForResult(intent, 600);
		}
	}

	@SuppressLint("InlinedApi")
	public void goToGallery(View srcView)
	{
		// Three outcomes: a pending request waits for onRequestPermissionsResult, a granted one
		// opens the picker at once, and any other state does nothing here.
		PermissionState state = PermissionHelper.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PermissionRequestCode.REQUEST_READ_EXTERNAL);

		if (state == PermissionState.ASK_FOR_PERMISSION)
		{
			//We have to wait for the result to come back
			return;
		}
		else
		{
			if (state == PermissionState.PERMISSION_GRANTED)
			{
				openGalleryPicker();
			}
		}
	}

	private void openGalleryPicker()
	{
		// The picker returns its paths as a String array extra named SelectedImages under request
		// code 200.
		Intent intent = new Intent(this, system_imageselect.class);

		startActivityForResult(intent, 200);
	}

	public void goToCamera(View srcView)
	{
		// The camera path needs both camera and write-storage permission before it can start.
		PermissionState state = PermissionHelper.requestPermissions(
			this, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionRequestCode.REQUEST_CAMERA);

		if (state == PermissionState.ASK_FOR_PERMISSION)
		{
			//We have to wait for the result to come back
			return;
		}
		else
		{
			if (state == PermissionState.PERMISSION_GRANTED)
			{
				openCameraCapture();
			}
		}
	}

	private void openCameraCapture()
	{
		//figure out if you can use the camera. Else fail.

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Intent intent = new Intent(this, RMCameraActivity.class);

			startActivityForResult(intent, 100);
		}
		else
		{
			Log.i("camera", "This device has no camera!");
			ToastUtils.showToast(this, "This device does not have camera capabilities.");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is used as an index into the enum's values, so it must be a constant's
		// ordinal; a code outside that range throws.
		PermissionRequestCode code = PermissionRequestCode.values()[requestCode];
		switch (code)
		{
			case REQUEST_CAMERA:
				// Every listed permission must be granted; one denial shows the explanatory toast.
				// An empty result array, which comes back when the request is cancelled, shows
				// nothing.
				if (grantResults.length > 0)
				{
					boolean accepted = true;

					for (int i = 0; i < permissions.length; i++)
					{
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						{
							accepted = false;
						}
					}

					if (accepted)
					{
						openCameraCapture();

						return;
					}

					ToastUtils.showToastWithDuration(
						this,
						"Unable to take photo without necessary permissions. Please go to your device settings and enable the permissions for rmAppSuite.",
						Toast.LENGTH_LONG);
				}
			break;

		case REQUEST_READ_EXTERNAL:
			// Same rule as the camera case: all permissions granted opens the picker, any denial
			// shows the toast, an empty result does nothing.
			if (grantResults.length > 0)
			{
				boolean accepted = true;

				for (int i = 0; i < permissions.length; i++)
				{
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					{
						accepted = false;
					}
				}

				if (accepted)
				{
					openGalleryPicker();

					return;
				}

				ToastUtils.showToastWithDuration(
					this,
					"Unable to pull images from gallery without necessary permissions. Please go to your device settings and enable the permissions for rmAppSuite.",
					Toast.LENGTH_LONG);
			}

			break;

		default:
			break;
		}

	}

	private void refreshPhotoViews()
	{
		// A null array (nothing picked, or after an upload) leaves the views as they are; an empty
		// array matches neither branch, so the views also keep their current state.
		if (images != null) {

			// if more than one picture selected, then show a grid view.
			if (images.length > 1)
			{
				setupGridView();

				TextView lblSelect = (TextView) findViewById(R.id.lblSelect2);
				GridView gridView = (GridView) findViewById(R.id.PhoneImageGrid);

				// show or hide the large picture view
				mainImageView.setVisibility(View.INVISIBLE);
				lblSelect.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
				notesEditText.setVisibility(View.INVISIBLE);
			}
			else if (images.length == 1)
			{
				// single main image view
				Bitmap img = images[0];

				// get the main notes for that image. If not, hide it.
				if (subItemId.equalsIgnoreCase("HIST"))
				{
					notesEditText.setText(notes[0]);
					notesEditText.setVisibility(View.VISIBLE);

					// The mask keeps only the screen-size bucket bits of screenLayout.
					int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						setViewMargins(10, 10, 10, 80);
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						setViewMargins(20, 20, 20, 88);
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						setViewMargins(20, 20, 20, 88);
					}
				}
				else
				{
					notesEditText.setVisibility(View.INVISIBLE);
				}

				TextView lblSelect = (TextView) findViewById(R.id.lblSelect2);
				GridView gridView = (GridView) findViewById(R.id.PhoneImageGrid);

				// show the main image view

				mainImageView.setImageBitmap(img);

				mainImageView.setVisibility(View.VISIBLE);
				lblSelect.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.INVISIBLE);

				System.gc();

			}
		}
	}

	private void loadImages(String[] fileNames)
	{
		// The first call starts empty arrays; later calls append, so gallery picks add to pictures
		// already on screen. Each file is decoded with 1632 as both bounds and gets an empty note;
		// fileNames is left to the caller.
		if (arrayInit == false)
		{
			images = new Bitmap[0];
			notes = new String[0];
			arrayInit = true;
		}

		// create the new images list
		for (int i = 0; i < fileNames.length; i++) {
			Bitmap newImage = imageProcessor.decodeScaledFile(fileNames[i], 1632, 1632 );

			addImage(newImage);
			addNote("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case 100:
			if (resultCode == RESULT_OK)
			{
				SharedPreferences settings =
						PreferenceManager.getDefaultSharedPreferences(this);

				// Defaults to true; when turned off, each captured path is recorded so onDestroy
				// deletes the file once the screen finishes.
				boolean saveCameraRoll = settings.getBoolean("prefCameraRoll", true);

				ArrayList<String> newFiles = data.getStringArrayListExtra("image_paths");

				// combine all the filepaths
				String[] allFiles = newFiles.toArray(new String[newFiles.size()]);

				fileNames = StringArrays.concatenate(fileNames, allFiles);

				// extend the image notes array
				boolean addOne = false;

				// On the first capture the arrays start with one slot, which the first file fills
				// directly; later files are appended. Example: 3 new files on an empty screen fill
				// slot 0, then addImage and addNote twice give length 3.
				if (newFiles.size() > 0 && (arrayInit == false))
				{
					notes = new String[1];
					this.images = new Bitmap[1];
					addOne = true;
					arrayInit = true;
				}

				for (String fileName : newFiles)
				{
					Bitmap newImage = imageProcessor.decodeScaledFile(fileName, 1632, 1632 );

					// When saving to the camera roll is turned off, each captured file is kept
					// until the screen finishes, so a recreated screen can decode it again.
					if (!saveCameraRoll)
					{
						takenFiles.add(fileName);
					}

					if (addOne)
					{
						this.images[0] = newImage;
						notes[0] = "";
						addOne = false;
					}
					else
					{
						this.addImage(newImage);
						this.addNote("");
					}
				}

				refreshPhotoViews();
			}
			break;

		case 200:
			if (resultCode == RESULT_OK)
			{
				// new files just get added to existing array.
				String[] newFiles = data.getStringArrayExtra("SelectedImages");

				// combine all the filepaths
				fileNames = StringArrays.concatenate(fileNames, newFiles);

				// The gallery branch reuses loadImages, which appends to any pictures already
				// present.
				loadImages(newFiles);

				refreshPhotoViews();
			}
			break;

		case 300: // Selector
			if (resultCode == RESULT_OK) {

				try
				{
					// get the selected values from the first screen
					typeName = data.getStringExtra("TypeName");
					typeId = data.getStringExtra("TypeID");
					itemName = data.getStringExtra("ItemName");
					itemId = data.getStringExtra("ItemID");
					subItemName = data.getStringExtra("SubItemName");
					historyCategoryName = data.getStringExtra("HistoryCategoryName");
					subItemId = data.getStringExtra("SubItemID");
					historyCategoryId = data.getStringExtra("HistoryCategoryID");
					sizeName = data.getStringExtra("SizeName");
					sizeId = data.getStringExtra("SizeID");

					updateDetailLabels();

					// update the view based on the current views
					refreshPhotoViews();
				}
				catch (Exception ex)
				{
					ToastUtils.showToast(this, ex.toString());
				}
			}
			break;

		case 600: // Locations
			if (resultCode == RESULT_OK)
			{
				updateLocationLabel();

				// A new location clears every selection field, so doUpload rejects uploads until a
				// category, item and record type are chosen again.
				typeName = "";
				typeId = "";
				itemName = "";
				itemId = "";
				subItemName = "";
				historyCategoryId = "";
				historyCategoryName = "";
				subItemId = "";
				sizeName = "";
				sizeId = "";

				updateDetailLabels();
			}
			break;
		}

		System.gc();

		return;
	}

	private void updateDetailLabels()
	{
		TextView lblDetail = (TextView) findViewById(R.id.txtDetail2);

		// An empty type blanks the first line; the history category name is appended only when its
		// id is non-empty.
		if (typeName.equals(""))
			lblDetail.setText("");
		else
			lblDetail.setText(typeName + ": " + itemName);

		lblDetail = (TextView) findViewById(R.id.txtDetail3);
		lblDetail.setText("Type: " + subItemName + ( ! historyCategoryId.equals("") ? " - " + historyCategoryName : ""));

		lblDetail = (TextView) findViewById(R.id.txtDetail4);
		lblDetail.setText("Size: " + sizeName);
	}

	public void doUpload(View srcView)
	{

		if (NetworkUtils.isNetworkAvailable(this, true))
		{
			// Checks run in order and the first failure shows its message and stops: no pictures,
			// then missing type, item or record type, then too many pictures.
			if (!arrayInit)
			{
				showMessageOnUi("No picture selected to upload.");

				return;
			}
			if (images.length < 1)
			{
				showMessageOnUi("No picture selected to upload.");
				return;
			}
			if (typeId.equals(""))
			{
				showMessageOnUi("Please select a category to apply the picture.");

				return;
			}
			if (itemId.equals(""))
			{
				showMessageOnUi("Please select an item to apply the picture.");

				return;
			}
			if (subItemId.equals(""))
			{
				showMessageOnUi("Please select an RM record type to apply the picture.");

				return;
			}
			// Several pictures are accepted only for subItem HIST, type FILEUPLOAD or subItem
			// WEBI; every other target takes exactly one.
			if (images.length > 1 && ! subItemId.equals("HIST") && ! typeId.equals("FILEUPLOAD") && ! subItemId.equals("WEBI"))
			{
				showMessageOnUi("Multiple pictures only allowed on history/notes, web collections, and file upload.");

				return;
			}

			// picsToSend is set and the dialog shown before the task starts, so progress begins at
			// 3 - 3 = 0 of 3 for three pictures.
			picsToSend = images.length;
			refreshUploadProgress();

			// The task takes images.length as its total when it is constructed here, on the UI
			// thread.
			uploadTask = new UploadTask(this);

			// start everything else in the background, and return
			uploadTask.execute();
		}
	}

	/**
	 * Sends the encoded image, its notes and the selected record fields
	 * to the server to be stored.
	 */
	public void uploadFile(String filePathEncoded, String imageNotesEncoded) {
		// The SOAP action sent below is the namespace resource plus "/" plus this operation name.
		String op = "RMCaptureUploadFileV2";

		org.ksoap2.serialization.SoapObject req = new org.ksoap2.serialization.SoapObject(this.getResources().getString(R.string.NAMESPACE), op);

		String returnString = "";
		String tempRes = "";

		try {
			// Empty image data shows a message and returns without sending anything or lowering
			// picsToSend.
			if (filePathEncoded.equals("") || filePathEncoded == null)
			{
				filePathEncoded = "No file value";
				ToastUtils.showToast(this, filePathEncoded);
				return;
			}
			if (imageNotesEncoded == null)
			{
				imageNotesEncoded = "";
			}

			// add standard parms
			req = SoapRequestHelper.addStandardParams(req, this);

			// add user parms
			req.addProperty("type", typeId);
			req.addProperty("item", itemId);
			req.addProperty("subItem", subItemId);
			req.addProperty("historyNoteCategoryID", historyCategoryId);
			req.addProperty("fileData", filePathEncoded);
			// The notes are HTML-escaped before being placed in the request.
			req.addProperty("otherData", TextUtils.htmlEncode(imageNotesEncoded));

			// 110 is the ksoap2 version code for SOAP 1.1 envelopes.
			org.ksoap2.serialization.SoapSerializationEnvelope env = new org.ksoap2.serialization.SoapSerializationEnvelope(110);

			env.setOutputSoapObject(req);
			env.dotNet = true;

			SharedPreferences pictureSettings =
					PreferenceManager.getDefaultSharedPreferences(this);

			// The endpoint can be replaced by the URLOverride preference; otherwise the URL string
			// resource is used.
			String urlOverride = pictureSettings.getString("URLOverride",this.getResources().getString(R.string.URL));

			org.ksoap2.transport.HttpTransportSE androidHttp = new org.ksoap2.transport.HttpTransportSE(urlOverride);
			androidHttp.debug = true;

			String action = this.getResources().getString(R.string.NAMESPACE) + "/" + op;

			androidHttp.call(action, env);

			org.ksoap2.serialization.SoapObject responseObj = ((org.ksoap2.serialization.SoapObject)env.getResponse());

			// Lowered only when the call returns without throwing, so a failed request leaves the
			// pending count unchanged.
			picsToSend--;

			// should have 0 & 1 as Success, Result
			if (responseObj != null) {
				// Property 0 holds the status and property 1 the message; the message is shown in
				// a dialog unless the status contains SUCCESS.
				Object property = responseObj.getProperty(1);
				returnString = property.toString();
				property = responseObj.getProperty(0);
				tempRes = property.toString();

				if (!tempRes.contains("SUCCESS")) {
					showMessageOnUi(returnString);
				}

			} else {
				ToastUtils.showToast(this, "No Response");
			}

		} catch (Exception e) {
			ToastUtils.showToast(this, e.toString());
			e.printStackTrace();
		}

		// if done with all the uploads send the text back
		if (picsToSend == 0)
		{
			ToastUtils.showToast(this, returnString);
		}
	}

	/**
	 * Removes a note from the notes array
	 *
	 * @param index the index of the note
	 */
	public void removeNote(int index) {
		// Builds an array one shorter and copies every entry except index: [a, b, c] with index 1
		// gives [a, c]. An index outside the array copies every entry into the shorter array and
		// throws.
		String[] modArray = new String[this.notes.length - 1];

		int j = 0;

		for (int i=0; i < this.notes.length ; i++) {
			if (i != index) {
				modArray[j] = this.notes[i];
				j++;
			}
		}

		this.notes = null;
		System.gc();
		notes = modArray;
	}

	private void removeFileName(int index) {
		// Must be called along with removeImage and removeNote for the same index so the three
		// arrays stay aligned.
		String[] modArray = new String[fileNames.length - 1];

		int j = 0;

		for (int i = 0; i < fileNames.length; i++) {
			if (i != index) {
				modArray[j] = fileNames[i];
				j++;
			}
		}

		fileNames = modArray;
	}

	/**
	 * @param addNote note to be added
	 */
	public void addNote(String addNote) {

		// Copies every note into an array one longer and puts the new note in the last slot, so it
		// shares its index with the image appended by addImage.
		String[] modArray = new String[this.notes.length + 1];

		int j = 0;

		for (int i=0; i < this.notes.length ; i++) {

			modArray[j] = this.notes[i];
			j++;
		}

		// here insert the new string
		modArray[j] = addNote;
		j++;

		notes = null;
		System.gc();
		notes = modArray;
	}

	/**
	 * Removes an image from the images array
	 *
	 * @param imageIndex the index of the image
	 */
	public void removeImage(int imageIndex) {

		// Same shrinking copy as removeNote, applied to the pictures; the removed Bitmap is simply
		// left out.
		Bitmap[] modArray = new Bitmap[this.images.length - 1];

		int j = 0;

		for (int i=0; i < this.images.length ; i++) {

			if (i != imageIndex) {

				modArray[j] = this.images[i];
				j++;
			}
		}

		this.images = null;
		System.gc();
		this.images = modArray;
	}

	/**
	 * Appends a new image to the images array
	 *
	 * @param newImage image to be added
	 */
	public void addImage(Bitmap newImage) {

		// Copies into an array one longer and puts the new picture last, so its index equals the
		// previous length.
		Bitmap[] modArray = new Bitmap[this.images.length + 1];

		int j = 0;

		for (int i=0; i < this.images.length ; i++) {

			modArray[j] = this.images[i];
			j++;
		}

		// here insert the new image
		modArray[j] = newImage;
		j++;

		this.images = null;
		System.gc();

		this.images = modArray;
	}

	/**
	 * This function populate the GridView
	 *
	 */
	public void setupGridView() {

		try {

			// thumbnails is rebuilt at the current picture count; null pictures leave a null cell
			// image.
			gridCount = images.length;

			this.thumbnails = null;
			System.gc();
			this.thumbnails = new Bitmap[this.gridCount];

			for (int i = 0; i < this.images.length; i++) {

				if (this.images[i] != null) {

					Bitmap newThumb = this.images[i];
					this.thumbnails[i] = newThumb;
					newThumb = null;
					System.gc();
				}
			}

			System.gc();

			GridView gridView = (GridView) findViewById(R.id.PhoneImageGrid);

			// A new adapter on each call makes the grid rebind every cell against the current
			// arrays.
			gridAdapter = new ImageGridAdapter();

			gridView.setAdapter(gridAdapter);

		} catch (Exception ex) {
			ToastUtils.showToast(this, ex.toString());
		}
	}

	private void showPreview(int i)
	{
		// Recording the index lets swipes and the saved state continue from this picture.
		previewIndex = i;
		// show preview
		Bitmap img = images[i];

		ImageSwitcher image_switcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
		image_switcher.setVisibility(View.VISIBLE);

		Drawable drawable = new BitmapDrawable(getResources(), img);
		image_switcher.setImageDrawable(drawable);

		// force a garbage collection
		drawable = null;
		System.gc();

		Button ClosePreviewBtn = (Button) findViewById(R.id.btnClosePreview);
		ClosePreviewBtn.setVisibility(View.VISIBLE);

		TextView lblNofM = (TextView) findViewById(R.id.txtNofM);
		// The label counts from 1: index 0 of 3 pictures reads Picture: 1 of 3.
		int current = i + 1;
		lblNofM.setText("Picture: " + String.valueOf(current) + " of " + String.valueOf(images.length));
		lblNofM.setVisibility(View.VISIBLE);
	}

	public void ClosePreview(View srcView)
	{
		// nothing to show right now
		previewIndex = -1;

		ImageSwitcher image_switcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);

		image_switcher.setVisibility(View.GONE);

		Button ClosePreviewBtn = (Button) findViewById(R.id.btnClosePreview);
		ClosePreviewBtn.setVisibility(View.GONE);

		TextView lblNofM = (TextView) findViewById(R.id.txtNofM);
		lblNofM.setVisibility(View.GONE);

		// since we are destroying an image, re-invoke garbage collection
		System.gc();
	}

	/**
	 * Each view the switcher asks for fills its frame, fits the picture inside and shows black
	 * around it.
	 */
	public View makeView() {

		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);

		i.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		i.setBackgroundColor(Color.BLACK);
		return i;
	}

	/**
	 * Dialogs must be built on the UI thread; the upload thread reaches showMessage only through
	 * this method.
	 */
	public void showMessageOnUi(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				showMessage(message);
			}
		});
	}

	private void showMessage(String message) {
		// The message goes in a centred TextView set as the dialog's view; the dialog has no
		// buttons.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// let's display it differently
		TextView tvMessage = new TextView(this);
		tvMessage.setText(message);
		tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);

		dialog.setView(tvMessage);
		dialog.show();
	}

	/**
	 * Cached in each grid cell's tag so a recycled cell skips findViewById; the watcher is kept so
	 * it can be removed before a new one is added.
	 */
	class GridCellHolder {

		ImageView thumb;
		Button checkBox;
		EditText notesField;
		int position;
		NoteTextWatcher watcher;
	}

	class SwipeListener extends GestureDetector.SimpleOnGestureListener
	{

		/**
		 * A fling that drifts more than 250 vertically is ignored; one moving more than 120
		 * horizontally at above 200 speed steps the preview. Leftward goes to the next picture and
		 * rightward to the previous, clamped to the ends: at index 2 of 3, a left swipe gives 3,
		 * clamped back to 2. Returning false from finally discards any exception and never
		 * consumes the fling.
		 */
		@Override
		public boolean onFling(MotionEvent startEvent,
				MotionEvent finalEvent, float velocityX, float velocityY)
		{

			try {

				//Maximum move on Y axis
				float MAX_MOVE = 250;

				//Minimum move on X axis
				float MIN_MOVE = 120;

				//Minimum speed on X axis
				float MAX_VELOCITY = 200;

				if (Math.abs(startEvent.getY() - finalEvent.getY()) > MAX_MOVE)
					return false;

				if(startEvent.getX() - finalEvent.getX() > MIN_MOVE
						&& Math.abs(velocityX) > MAX_VELOCITY)
				{
					// next
					previewIndex = previewIndex + 1;
					if (previewIndex >= images.length)
					{
						previewIndex = images.length -1;
					}
					showPreview(previewIndex);
				}
				else if (finalEvent.getX() -startEvent.getX() > MIN_MOVE
						&& Math.abs(velocityX) > MAX_VELOCITY)
				{
					// previous

					previewIndex = previewIndex - 1;
					if (previewIndex <= 0)
					{
						previewIndex = 0;
					}
					showPreview(previewIndex);
				}
			} catch(Exception ex) {
				// pass
			} finally {
				return false;
			}
		}
	}

	private class NoteTextWatcher implements TextWatcher
	{
		private int index;

		public NoteTextWatcher(int idx)
		{
			this.index = idx;
		}

		/**
		 * Writes the text into this watcher's fixed index; null notes (after an upload) or an
		 * index past the end is ignored.
		 */
		public void afterTextChanged(Editable s)
		{
			if (notes != null)
			{
				if (notes.length > index)
				{
					// update this image's note
					notes[index] = s.toString();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// pass

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// pass

		}
	}

	@Override
	public void onClick(View v) {
	}

	public class ImageGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ImageGridAdapter() {

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {

			if (images != null) {

				return images.length;
			} else {

				return 0;
			}
		}

		/**
		 * Positions stand in for items; getView reads the arrays directly by position.
		 */
		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int i) {

			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			GridCellHolder holder = null;

			try {

				// A recycled cell reuses its holder from the tag; a new cell is inflated and its
				// holder stored.
				if (convertView != null) {

					holder = (GridCellHolder) convertView.getTag();
				} else {

					holder = new GridCellHolder();

					convertView = inflater.inflate(R.layout.rmcapture_image_cell, null);

					holder.thumb = (ImageView) convertView.findViewById(R.id.thumbImage);
					holder.checkBox = (Button) convertView.findViewById(R.id.itemCheckBox);
					holder.notesField = (EditText) convertView.findViewById(R.id.txtNotes);

					convertView.setTag(holder);
				}

				// Ids are set to the position so the click handlers below can tell which picture a
				// button or thumbnail belongs to.
				holder.checkBox.setId(position);

				// image id
				holder.thumb.setId(position);

				if (subItemId.equalsIgnoreCase("HIST"))
				{
					// notes
					holder.notesField.setVisibility(View.VISIBLE);

					int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						setImageMargins(0,0,0,88, holder.thumb);
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						setImageMargins(0,0,0,128, holder.thumb);
					} else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						setImageMargins(0,0,0,128, holder.thumb);
					}
				}
				else
				{
					holder.notesField.setVisibility(View.GONE);
				}

				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Button holder = (Button) v;

						int id = holder.getId();

						// The same index is removed from all three arrays so they stay aligned;
						// the refresh rebuilds the grid, or switches to the single view when one
						// picture is left.
						removeImage(id);
						removeNote(id);
						removeFileName(id);

						refreshPhotoViews();
					}
				});

				holder.thumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						int id = v.getId();

						previewIndex = id;
						showPreview(id);
					}
				});

				// The old watcher is removed first, or a recycled cell would keep writing into its
				// previous position as well. The new watcher is attached before setText below, so
				// setText writes the same value back to its own index.
				if (holder.watcher != null)
				{
					holder.notesField.removeTextChangedListener(holder.watcher);
				}
				holder.watcher = new NoteTextWatcher(position);
				holder.notesField.addTextChangedListener(holder.watcher);

				// Relies on setupGridView having rebuilt thumbnails to the current length before
				// this adapter was set.
				holder.thumb.setImageBitmap(thumbnails[position]);

				holder.notesField.setText(notes[position]);
				holder.position = position;

			} catch(Exception e) {
				ToastUtils.showToast(rmcapture_main.this, e.toString());
			}

			return convertView;
		} // getView

	} // inner class

	private class UploadTask extends AsyncTask<Void, Void, Void> {

		rmcapture_main activity = null;
		int uploadedCount = 0;
		int totalCount = 0;

		UploadTask(rmcapture_main act) {
			// The total is fixed here; pictures added after the task starts are not included.
			this.totalCount = images.length;

			attach(act);
		}

		void detach() {
			this.activity = null;
		}

		void attach(rmcapture_main act) {
			this.activity = act;
		}

		int getUploadedCount() {
			return(uploadedCount);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each picture is scaled to a bound chosen by sizeId ("1" 1024, "2" 1280, "3" 1632,
			// any other 512), encoded to base64 and sent with its note. Example: sizeId "2" scales
			// to fit within 1280 by 1280.
			for (int i = 0; i < totalCount; i++) {
				try
				{
					int maxHeight = 512;

					if (sizeId.equals("1"))
					{
						maxHeight = 1024;
					}

					if (sizeId.equals("2"))
					{
						maxHeight = 1280;
					}

					if (sizeId.equals("3"))
					{
						maxHeight = 1632;
					}

					// scale the image to the selected size
					Bitmap resImg = imageProcessor.scaleToFit(images[i], maxHeight, maxHeight);

					String newNote = notes[i];

					String encodedImage = BitmapUtils.encodeToBase64(resImg);

					uploadFile(encodedImage, newNote);

					// Counted after uploadFile returns even if the server reported a failure,
					// because uploadFile catches its own exceptions.
					uploadedCount++;

					// Progress goes to whichever instance is attached at that moment.
					activity.setUploadProgress(uploadedCount);

					resImg = null;
					System.gc();

				} catch (Exception ex) {

					// A failure on one picture is reported and the loop moves on to the next.
					ToastUtils.showToast(rmcapture_main.this, ex.toString());
					ex.printStackTrace();
				}
			} // for each image

			return null;
		} // doInBackground

		@Override
		protected void onProgressUpdate(Void... values) {
			if (activity != null)
			{
				uploadedCount++;
				activity.setUploadProgress(uploadedCount);
			}
		}

		@Override
		protected void onPostExecute(Void result) {

			// finished, clear image data.
			activity.setUploadProgress(totalCount);
			arrayInit = false;
			images = null;
			notes = null;
			fileNames = null;
			picsToSend = 0;

			// hide checkboxes, show default" select" text
			TextView lblSelect = (TextView) activity.findViewById(R.id.lblSelect2);
			GridView gridView = (GridView) activity.findViewById(R.id.PhoneImageGrid);

			// nothing left to toggle
			notesEditText.setVisibility(View.GONE);
			// re-show the label
			lblSelect.setVisibility(View.VISIBLE);
			// hide the main image
			mainImageView.setVisibility(View.GONE);
			// re-hide the grid
			gridView.setVisibility(View.GONE);

			// since we are destroying an image, re-invoke garbage collection
			System.gc();
		} // onPostExecute
	} // UploadTask

	/**
	 * Service callbacks are posted to the UI thread so handleResult can touch views.
	 */
	public void postResult(int rmid, String data)
	{
		final int msgId = rmid;
		final String msgText = data;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				handleResult(msgId, msgText);
			}
		});
	}

	public void handleResult(int id, String message)
	{
		// Id 0 is a plain message shown as a toast; id 150 is the locations answer; other ids are
		// ignored.
		if (id == 0)
		{
			ToastUtils.showToast(this, message);
		}
		else if (id == 150)
		{
			// display location button?
			setLocationButtonVisible(serviceCall.message.contains("YES"));
		}
	}

	public void postError(int id, String message)
	{
		final int msgId = id;
		final String msgText = message;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				handleError(msgId, msgText);
			}
		});
	}

	public void handleError(int id, String message)
	{
		// Refreshing first closes the dialog when nothing is pending, so the error toast is not
		// hidden behind it.
		refreshUploadProgress();
		ToastUtils.showToast(this, message);
	}

	public void setLocationButtonVisible(Boolean show)
	{
		// Stored so onSaveInstanceState can keep it; INVISIBLE keeps the button's space in the
		// layout.
		showLocationButton = show;
		Button btnLocations = (Button) findViewById(R.id.btnLoc);

		if (show)
		{
			btnLocations.setVisibility(View.VISIBLE);
		}
		else
		{
			btnLocations.setVisibility(View.INVISIBLE);
		}
	}

	private void setViewMargins(int l, int t, int r, int b)
	{
		Resources r2 = getResources();

		TextView lblSelect = (TextView) findViewById(R.id.lblSelect);
		TextView lblSelect2 = (TextView) findViewById(R.id.lblSelect2);
		ImageView mainView = (ImageView) findViewById(R.id.imageView);
		GridView gridView = (GridView) findViewById(R.id.PhoneImageGrid);

		// Converts dp to pixels with the display density: 80 dp at density 2.0 gives 160 pixels.
		int ml = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, r2.getDisplayMetrics());
		int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, r2.getDisplayMetrics());
		int mr = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, r2.getDisplayMetrics());
		int mb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, r2.getDisplayMetrics());

		// The same margins go to both labels, the main image and the grid; each view's layout
		// params must be margin params or the cast throws.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lblSelect.getLayoutParams();
		params.setMargins(ml, mt, mr, mb);
		lblSelect.requestLayout();

		params = (ViewGroup.MarginLayoutParams) lblSelect2.getLayoutParams();
		params.setMargins(ml, mt, mr, mb);
		lblSelect2.requestLayout();

		params = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();
		params.setMargins(ml, mt, mr, mb);
		mainView.requestLayout();

		params = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
		params.setMargins(ml, mt, mr, mb);
		gridView.requestLayout();

		params = null;
	}

	private void setImageMargins(int l, int t, int r, int b, ImageView anImg)
	{
		Resources r2 = getResources();

		// Same dp-to-pixel conversion as setViewMargins, applied to one grid thumbnail.
		int ml = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, r2.getDisplayMetrics());
		int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, r2.getDisplayMetrics());
		int mr = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, r2.getDisplayMetrics());
		int mb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, r2.getDisplayMetrics());

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) anImg.getLayoutParams();
		params.setMargins(ml, mt, mr, mb);
		anImg.requestLayout();

		params = null;
	}
}
