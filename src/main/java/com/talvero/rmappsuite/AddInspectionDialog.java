/*
 * Builds a new inspection from a dialog where the user picks a property, unit, customer, type and
 * optional template, names it and sets a starting area count. Each picker button asks a freshly
 * built InspectionWebService for a list. Its result is moved to the UI thread, and
 * handleUploadResult opens a search picker with request code 301 to 305, whose ID and Value extras
 * handlePickerResult stores. Saving with a customer first fetches that customer's phone, and
 * result 415 then runs createInspection, which writes the record through InspectionDao. A template
 * adds rooms through a request ending in result 410; otherwise default areas are written locally.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.tasks.ResultListener;
import app.util.ToastUtils;
import app.inspection.model.UploadRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddInspectionDialog extends Dialog implements View.OnClickListener {
	public Activity ownerActivity;
	KeyValueSpinnerAdapter lookup;
	InspectionDao db;
	InspectionSavedListener listener;
	private InspectionWebService uploader = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Which field a spinner selection is applied to: 1 property, 2 unit, 3 customer, 4 type, 5
	 * template, 0 none; it is reset to 0 after each applied selection.
	 */
	private int pendingField = 0;
	/**
	 * Cleared before each list request and by createInspection, so the next spinner callback
	 * counts as the first one again.
	 */
	private boolean ignoreSelection = false;
	/**
	 * Number of default areas created when no template is chosen; decrementItems keeps it at 1 or
	 * more, and there is no upper limit.
	 */
	public int numItems = 1;
	/**
	 * Selected IDs stay 0 until a pick is made, and the unit and customer buttons test for a value
	 * above 0 before allowing the next pick.
	 */
	private int propertyId = 0;
	private String propertyName = "";
	private int unitId = 0;
	private String unitName = "";
	/**
	 * Address parts of the chosen unit, copied from the matching entry in units when a unit is
	 * picked.
	 */
	private String unitStreet = "";
	private String unitCity = "";
	private String unitPostcode = "";
	private String unitCountry = "";
	private int customerId = 0;
	private String customerName = "";
	private int typeId = 0;
	private String typeName = "";
	private int templateId = 0;
	private String templateName = "";
	/**
	 * Unit list from the last unit request, stored from uploader.addresses on result 222 and
	 * searched by id to fill the address fields.
	 */
	private InspectionDao.InspectionOption units[];

	/**
	 * Each request builds a new service whose success callback goes through postUploadResult and
	 * whose error callback goes through showErrorOnUiThread. The fields handleUploadResult reads
	 * (idNameAdapter, addresses, primaryPhone, templateId) therefore belong to the latest request.
	 */
	private void initUploader(String serviceUrl) {
		uploader = new InspectionWebService(this.ownerActivity, ownerActivity);
		uploader.context = this.ownerActivity;
		uploader.setListener(new ResultListener() {
			@Override
			public void onResult(int returnID, String extMessage) {
				postUploadResult(returnID, extMessage);
			}
		});
		uploader.setErrorListener( new ResultListener() {
			@Override
			public void onResult(int returnID, String errMessage) {
				showErrorOnUiThread(returnID,errMessage);
			}

		});
	}


	public void setListener(InspectionSavedListener listener) {
		this.listener = listener;
	}

	public AddInspectionDialog(Activity a) {
		super(a);
		this.ownerActivity = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, so these two calls can't
		// swap places.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.system_dialog_inspection_add);

		// Keeps the keyboard closed when the dialog opens, even though the room name field can
		// take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		db = new InspectionDao();

		EditText _txt = (EditText) this.findViewById(R.id.txtRoomName);
		_txt.setSingleLine(true);

		findViewById(R.id.btnProp).setOnClickListener(this);
		findViewById(R.id.btnUnit).setOnClickListener(this);
		findViewById(R.id.btnCust).setOnClickListener(this);
		findViewById(R.id.btnType).setOnClickListener(this);
		findViewById(R.id.btnMinus).setOnClickListener(this);
		findViewById(R.id.btnPlus).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.btnTemplate).setOnClickListener(this);

		Spinner dropdown = (Spinner) this.findViewById(R.id.spnStatus);
		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int selectedIndex, long arg3) {
				// The first selection callback only arms the flag; the next one is applied to the pending field
				if (ignoreSelection) {
					if (pendingField == 1) {
						Button b = (Button) findViewById(R.id.btnProp);
						b.setText(lookup.valueAt(selectedIndex));
						if (lookup.keyAt(selectedIndex) != propertyId) clearUnitAndCustomer();
						propertyId = lookup.keyAt(selectedIndex);
						propertyName = lookup.valueAt(selectedIndex);
					}
					if (pendingField == 2) {
						Button b = (Button) findViewById(R.id.btnUnit);
						b.setText(lookup.valueAt(selectedIndex));
						unitId = lookup.keyAt(selectedIndex);
						unitName = lookup.valueAt(selectedIndex);
						// There is no break, so if ids repeat the last matching unit wins; label,
						// description, notes and value fill street, city, postcode and country.
						for (int k = 0; k < units.length; k++) {
							if (units[k].id == unitId) {
								unitStreet = units[k].label;
								unitCity = units[k].description;
								unitPostcode = units[k].notes;
								unitCountry = units[k].value;
							}
						}
					}
					if (pendingField == 3) {
						Button b = (Button) findViewById(R.id.btnCust);
						b.setText(lookup.valueAt(selectedIndex));
						customerId = lookup.keyAt(selectedIndex);
						customerName = lookup.valueAt(selectedIndex);
					}
					if (pendingField == 4) {
						Button b = (Button) findViewById(R.id.btnType);
						b.setText(lookup.valueAt(selectedIndex));
						typeId = lookup.keyAt(selectedIndex);
						typeName = lookup.valueAt(selectedIndex);
					}
					if (pendingField == 5) {
						Button b = (Button) findViewById(R.id.btnTemplate);
						b.setText(lookup.valueAt(selectedIndex));
						templateId = lookup.keyAt(selectedIndex);
						templateName = lookup.valueAt(selectedIndex);

						TextView n = (TextView) findViewById(R.id.lblNumItems);
						Button p = (Button) findViewById(R.id.btnPlus);
						Button m = (Button) findViewById(R.id.btnMinus);
						// A template supplies its own rooms, so the area counter and its buttons
						// are hidden; they come back when the template id is 0.
						if (templateId > 0) {
							n.setVisibility(View.INVISIBLE);
							p.setVisibility(View.INVISIBLE);
							m.setVisibility(View.INVISIBLE);

						} else {
							n.setVisibility(View.VISIBLE);
							p.setVisibility(View.VISIBLE);
							m.setVisibility(View.VISIBLE);
						}
					}

					pendingField = 0;
					ignoreSelection = false;
				} else {
					ignoreSelection = true;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		TextView a = (TextView) this.findViewById(R.id.lblCust);
		// Field captions come from the application object, so the customer, property and unit
		// labels can differ from the layout text.
		a.setText(((rmAppSuite) this.ownerActivity.getApplicationContext()).getLabelOne());
		a = (TextView) this.findViewById(R.id.lblProp);
		a.setText(((rmAppSuite) this.ownerActivity.getApplicationContext()).getLabelTwo());
		a = (TextView) this.findViewById(R.id.lblUnit);
		a.setText(((rmAppSuite) this.ownerActivity.getApplicationContext()).getLabelThree());
	}

	public void incrementItems() {
		numItems++;
		((TextView) findViewById(R.id.lblNumItems)).setText(String.valueOf(numItems));
	}


	public void decrementItems() {
		numItems--;
		// Clamps at 1 so at least one default area is created.
		if (numItems < 1)
			numItems = 1;
		((TextView) findViewById(R.id.lblNumItems)).setText(String.valueOf(numItems));
	}


	/**
	 * With a customer, the phone lookup has to finish first: its result 415 calls
	 * createInspection, which then copies uploader.primaryPhone into the record.
	 */
	public void save() {
		if (customerId > 0) {
			initUploader("");
			uploader.requestCustomerPhone(customerId);
		} else {
			createInspection();
		}
	}

	private void createInspection() {
		ignoreSelection = false;

		// UploadRecord fields carry the selection: pageCount holds the customer id, sequence the
		// property id, version the unit id and retryCount the type id, with the matching names
		// alongside.
		UploadRecord rec = new UploadRecord();

		rec.category = 0;
		rec.address = ((EditText) findViewById(R.id.txtRoomName)).getText().toString();
		rec.postcode = "";
		rec.pageCount = customerId;
		rec.comment = customerName;

		// Today's date in year/month/day form with slashes becomes the record's description.
		String todayDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ownerActivity);
		String qp2 = settings.getString("username", "");
		String iii = settings.getString("userid", "");
		String ppp = settings.getString("location", "");

		rec.description = todayDate;
		rec.notes = "New";
		rec.status = 1;
		rec.signature = typeName;
		rec.retryCount = typeId;
		// The stored userid preference is parsed as an int, so it has to hold numeric text or
		// parseInt throws NumberFormatException.
		rec.lastErrorCode = Integer.parseInt(iii);
		rec.reference = qp2;
		rec.photoCount = 1;
		rec.priority = 0;
		rec.rating = 0;
		rec.name = ppp;
		rec.sequence = propertyId;
		rec.createdAt = propertyName;
		rec.ownerName = unitCity;
		rec.version = unitId;
		rec.serverId = unitName;
		rec.ownerEmail = unitPostcode;
		rec.ownerPhone = unitStreet;
		rec.ownerAddress = unitCountry;
		// primaryPhone comes from whichever uploader was built last; after save with a customer,
		// that is the phone request. With no uploader at all the field is empty.
		rec.location = uploader != null ? uploader.primaryPhone : "";

		// The new row id links the rooms and items created below, and the template request
		// receives it as an int.
		long dbid = (long) db.saveInspection(rec);
		if (templateId > 0) {
			// The progress dialog stays up until a result id below 900 arrives, and dismissal and
			// onSaved wait for result 410.
			showProgress(ownerActivity.getString(R.string.pull_inspection_template));
			initUploader("");
			uploader.requestTemplate(Integer.toString(templateId), (int) dbid);
		} else {
			// Example with numItems 2: areas "New Area 1" with order R000900 and "New Area 2" with
			// R000901, each holding one "New Item" at order 0.
			for (int i = 0; i < numItems; i++) {
				InspectionDao.InspectionRoom r = new InspectionDao.InspectionRoom();
				r.inspectionId = (int) dbid;
				r.roomId = "0";
				r.roomName = "New Area " + Integer.toString(i + 1);
				r.roomOrder = "R000" + Integer.toString(i + 900);

				// The room's row id becomes the parent of its starting item.
				long rid = db.saveRoom(r);

				InspectionDao.RoomItem its = new InspectionDao.RoomItem();

				its.inspectionRoomId = (int) rid;
				its.inspectionRoomItemId = 0;
				its.itemStatus = "";
				its.itemName = "New Item";
				its.itemNote = "";
				its.itemOrder = 0;

				db.saveRoomItem(its);
			}

			// Closing room added after the areas; its order "Z" sorts after every "R000…" order
			// string.
			InspectionDao.InspectionRoom r2 = new InspectionDao.InspectionRoom();
			r2.inspectionId = (int) dbid;
			r2.roomId = "C";
			r2.roomOrder = "Z";
			r2.roomName = "Review / Complete";
			r2.roomItemInfo = "";
			db.saveRoom(r2);


			listener.onSaved((int) dbid);
			this.dismiss();
		}
	}


	public void close() {
		this.dismiss();
	}

	/**
	 * Resets everything tied to the old property, button captions included, so a customer can't be
	 * picked until a new unit is chosen.
	 */
	private void clearUnitAndCustomer() {
		unitId = 0;
		unitName = "";
		unitStreet = "";
		unitCity = "";
		unitPostcode = "";
		unitCountry = "";
		customerId = 0;
		customerName = "";
		((Button) findViewById(R.id.btnUnit)).setText("");
		((Button) findViewById(R.id.btnCust)).setText("");
	}


	@Override
	public void onClick(View view) {
		// A unit can only be picked after a property, and a customer only after a unit. Choosing a
		// different property clears the earlier unit and customer.
		switch (view.getId()) {
			case R.id.btnCust:
				if (unitId > 0) {
					ignoreSelection = false;
					initUploader("");
					uploader.requestCustomersForUnit(unitId);
				} else {
					ToastUtils.showToast(ownerActivity, "You must first select a unit before selecting a customer.");
				}
				break;

			case R.id.btnProp:
				ignoreSelection = false;
				initUploader("");
				uploader.requestProperties();
				break;

			case R.id.btnUnit:
				if (propertyId > 0) {
					ignoreSelection = false;
					initUploader("");
					uploader.requestUnitsForProperty(propertyId);
				} else {
					ToastUtils.showToast(ownerActivity, "You must first select a property before selecting a unit.");
				}
				break;

			case R.id.btnType:
				ignoreSelection = false;
				initUploader("");
				uploader.requestTypes();
				break;

			case R.id.btnTemplate:
				ignoreSelection = false;
				initUploader("");
				uploader.requestTemplateList("");
				break;

			case R.id.btnCancel:
				close();
				break;
			case R.id.btnMinus:
				decrementItems();
				break;
			case R.id.btnOK:
				save();
				break;
			case R.id.btnPlus:
				incrementItems();
				break;
		}
	}


	/**
	 * The error callback is moved to the UI thread before the toast is shown; returnID is passed
	 * along, but showError displays only the message.
	 */
	public void showErrorOnUiThread(final int returnID,final String extMessage) {
		ownerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showError(returnID,extMessage);
			}
		});
	}

	public void showError(int returnID,String extMessage) {
		ToastUtils.showToast(this.ownerActivity, extMessage);
	}


	/**
	 * Copies the values into finals for the Runnable and posts handleUploadResult onto the owner
	 * activity's UI thread.
	 */
	public void postUploadResult(int returnID, String extMessage) {
		final int id = returnID;
		final String message = extMessage;
		ownerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleUploadResult(id, message);
			}
		});
	}

	public void handleUploadResult(int returnID, String extMessage) {
		int id = returnID;
		String message = extMessage;

		// Any result id below 900 ends the progress dialog; higher ids leave it showing.
		if (id < 900) {
			hideProgress();
		}

		// Result 0 does nothing beyond hiding progress.
		if (id == 0) {
			return;
		}

		// Each list result opens a search picker over uploader.idNameAdapter, and its request code
		// tells handlePickerResult which field to fill: 221 gives 301 property, 222 gives 302
		// unit, 223 gives 303 customer, 220 gives 304 type, 400 gives 305 template.
		if (id == 221) {
			ComboSearchLauncher.launchWithAdapter(this.ownerActivity, uploader.idNameAdapter, ((rmAppSuite) this.ownerActivity.getApplicationContext()).getLabelFive(), 301);
		} else if (id == 222) {
			// Kept so handlePickerResult can look up the chosen unit's address.
			this.units = uploader.addresses;
			ComboSearchLauncher.launchWithAdapter(this.ownerActivity, uploader.idNameAdapter, ((rmAppSuite) this.ownerActivity.getApplicationContext()).getLabelSix(), 302);
		} else if (id == 223) {
			ComboSearchLauncher.launchWithAdapter(this.ownerActivity, uploader.idNameAdapter, ((rmAppSuite) this.ownerActivity.getApplicationContext()).getLabelFour(), 303);
		} else if (id == 220) {
			ComboSearchLauncher.launchWithAdapter(this.ownerActivity, uploader.idNameAdapter, "Types", 304);
		} else if (id == 400) {
			ComboSearchLauncher.launchWithAdapter(this.ownerActivity, uploader.idNameAdapter, "Templates", 305);
		} else if (id == 410) {
			// After the template download the listener gets uploader.templateId, not the local row
			// id.
			listener.onSaved(uploader.templateId);
			this.dismiss();
		} else if (id == 415) {
			// The customer phone has arrived, so the inspection can now be written.
			createInspection();
		} else {
			ToastUtils.showToast(this.ownerActivity, "Unknown return ID: " + Integer.toString(id));
		}
	}

	/**
	 * Takes the result of a picker started by handleUploadResult; a cancelled picker changes
	 * nothing, and a missing ID extra reads as 0.
	 */
	public void handlePickerResult(int requestCode, int resultCode, Intent data) {
		Activity ownerActivity = this.ownerActivity;
		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {
			case 301: {
				Button b = (Button) this.findViewById(R.id.btnProp);
				b.setText(data.getStringExtra("Value"));
				// Compared before propertyId is overwritten: picking property 5 again keeps the
				// unit and customer, while picking 7 after 5 clears them.
				if (data.getIntExtra("ID", 0) != propertyId) clearUnitAndCustomer();
				propertyId = data.getIntExtra("ID", 0);
				propertyName = data.getStringExtra("Value");
				break;
			}

			case 302: {
				Button b = (Button) this.findViewById(R.id.btnUnit);
				b.setText(data.getStringExtra("Value"));
				unitId = data.getIntExtra("ID", 0);
				unitName = data.getStringExtra("Value");
				for (int k = 0; k < units.length; k++) {
					if (units[k].id == unitId) {
						unitStreet = units[k].label;
						unitCity = units[k].description;
						unitPostcode = units[k].notes;
						unitCountry = units[k].value;
					}
				}
				break;
			}

			case 303: {
				Button b = (Button) this.findViewById(R.id.btnCust);
				b.setText(data.getStringExtra("Value"));
				customerId = data.getIntExtra("ID", 0);
				customerName = data.getStringExtra("Value");
				break;
			}

			case 304: {
				Button b = (Button) this.findViewById(R.id.btnType);
				b.setText(data.getStringExtra("Value"));
				typeId = data.getIntExtra("ID", 0);
				typeName = data.getStringExtra("Value");
				break;
			}

			case 305: {
				Button b = (Button) this.findViewById(R.id.btnTemplate);
				b.setText(data.getStringExtra("Value"));
				templateId = data.getIntExtra("ID", 0);
				templateName = data.getStringExtra("Value");

				TextView n = (TextView) findViewById(R.id.lblNumItems);
				Button p = (Button) findViewById(R.id.btnPlus);
				Button m = (Button) findViewById(R.id.btnMinus);
				if (templateId > 0) {
					n.setVisibility(View.INVISIBLE);
					p.setVisibility(View.INVISIBLE);
					m.setVisibility(View.INVISIBLE);

				} else {
					n.setVisibility(View.VISIBLE);
					p.setVisibility(View.VISIBLE);
					m.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	/**
	 * Reuses one ProgressDialog that can't be cancelled by touch or back, so it stays until
	 * hideProgress runs; calling again while it is showing only updates the message.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(ownerActivity);
		}

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Does nothing if no progress dialog exists or it is already hidden.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Receives the saved inspection's row id, or uploader.templateId after a template download.
	 */
	public interface InspectionSavedListener {
		void onSaved(int inspecitonId);
	}
 
}
