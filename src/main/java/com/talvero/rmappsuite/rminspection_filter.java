/*
 * Edits an inspection filter (name, search text, properties, status and type) and hands every
 * field back to the caller when it closes. The filter is loaded from InspectionDao when a positive
 * "filterID" extra is given; otherwise it is built from the individual extras. The two text fields
 * write into the filter as the user types, and each picker writes its result into the filter in
 * onActivityResult using request codes 200, 300 and 400. So the filter object, not the views, is
 * the state that is saved, persisted, restored and returned. Saving, deleting, back and goBack all
 * end in returnResult, which finishes the activity.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.EntityType;
import app.util.ItemListHolder;
import app.util.ToastUtils;
import com.talvero.rmappsuite.InspectionDao.InspectionFilter;
import com.talvero.rmappsuite.InspectionDao.InspectionStatus;
import com.talvero.rmappsuite.InspectionDao.InspectionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class rminspection_filter extends Activity {
	InspectionDao repository;
	InspectionFilter filter;
	/**
	 * Positive means a stored filter, which also makes the delete button visible. After a delete
	 * it becomes -1, and it stays 0 for a new filter that was never saved.
	 */
	int filterId;
	/**
	 * Kept as a field because the spinner's selection listener reads positions back through it.
	 */
	KeyValueSpinnerAdapter typeAdapter;
	private boolean spinnerPrimed = false; // skips the first selection event the spinner
											// fires after it is set up

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rminspection_filter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The filter must exist before clearAll, which writes its fields and then refreshes the
		// views from it.
		this.repository = new InspectionDao();
		this.filter = new InspectionFilter();

		// clear up text labels
		clearAll(null);

		// On recreation the extras are skipped; onRestoreInstanceState runs after onCreate and
		// rebuilds the filter from the bundle.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				this.filterId = extras.getInt("filterID");
			} else {
				finish();
			}

			// A missing "filterID" extra reads as 0, so an absent or non-positive ID means a new
			// filter filled from the remaining extras.
			if (filterId > 0) {
				this.filter = this.repository.getFilter(filterId);
				refreshViews();
			} else {
				if (extras != null) {
					this.filter.filterName = extras.getString("name");
					this.filter.searchText = extras.getString("searchText");
					this.filter.propertyIds = extras.getString("propertyIDs");
					this.filter.propertyNames = extras.getString("propertyNames");
					this.filter.statusId = extras.getInt("statusID");
					this.filter.statusName = extras.getString("statusName");
					this.filter.typeId = extras.getInt("typeID");
					this.filter.typeName = extras.getString("typeName");
				}
				refreshViews();
			}
		}

		((EditText) findViewById(R.id.txtSearch)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("FILTER txtSearch", s.toString());
				if (filter != null) {
					filter.searchText = s.toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		((EditText) findViewById(R.id.txtName)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("FILTER txtName", s.toString());
				if (filter != null) {
					filter.filterName = s.toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Button delete = (Button) findViewById(R.id.btnDelete);
		// onCreate runs before onRestoreInstanceState, so the ID is read here as well to choose
		// the delete button's visibility.
		if (savedInstanceState != null) {
			this.filterId = savedInstanceState.getInt("filterID");
		}
		if (this.filterId > 0) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
		}

		TextView txtProperty = (TextView) findViewById(R.id.lblProp);
		if (txtProperty != null){
			// The label comes from the application object, so the app's Application class must be
			// rmAppSuite or this cast throws.
			txtProperty.setText(((rmAppSuite)getApplicationContext()).getLabelTwo());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys match the extras read in onCreate and the keys read back in
		// onRestoreInstanceState.
		super.onSaveInstanceState(savedInstanceState);

		// save instance data to the bundle
		savedInstanceState.putInt("filterID", this.filterId);
		savedInstanceState.putString("name", this.filter.filterName);
		savedInstanceState.putString("searchText", this.filter.searchText);
		savedInstanceState.putString("propertyIDs", this.filter.propertyIds);
		savedInstanceState.putString("propertyNames", this.filter.propertyNames);
		savedInstanceState.putInt("statusID", this.filter.statusId);
		savedInstanceState.putString("statusName", this.filter.statusName);
		savedInstanceState.putInt("typeID", this.filter.typeId);
		savedInstanceState.putString("typeName", this.filter.typeName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A fresh filter is cleared first and then overwritten field by field. Setting id from the
		// saved ID lets deleteFilter still work after a rotation.
		this.filterId = savedInstanceState.getInt("filterID");
		this.filter = new InspectionFilter();
		clearAll(null);
		this.filter.id = this.filterId;

		this.filter.filterName = savedInstanceState.getString("name");
		this.filter.searchText = savedInstanceState.getString("searchText");
		this.filter.propertyIds = savedInstanceState.getString("propertyIDs");
		this.filter.propertyNames = savedInstanceState.getString("propertyNames");
		this.filter.statusId = savedInstanceState.getInt("statusID");
		this.filter.statusName = savedInstanceState.getString("statusName");
		this.filter.typeId = savedInstanceState.getInt("typeID");
		this.filter.typeName = savedInstanceState.getString("typeName");

		refreshViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("FILTER", "Got back from prop form");
		// The codes match the requests sent by goProp (200), goStatus (300) and goType (400); any
		// other code and any non-OK result leave the filter unchanged.
		switch (requestCode) {
		case 200: // Property screen
			if (resultCode == RESULT_OK) {
				this.filter.propertyIds = data.getStringExtra("propids");
				this.filter.propertyNames = data.getStringExtra("propnames");
				((Button) findViewById(R.id.btnProp)).setText(this.filter.propertyNames);
			}
			break;
		case 300: // Status Search Screen
			if (resultCode == RESULT_OK) {
				// A missing "ID" extra falls back to 0, which is the same value clearAll uses for
				// no status.
				this.filter.statusId = data.getIntExtra("ID", 0);
				this.filter.statusName = data.getStringExtra("Value");
				((Button) findViewById(R.id.btnStatus)).setText(this.filter.statusName);
			}
			break;
		case 400: // Type screen
			if (resultCode == RESULT_OK) {
				this.filter.typeId = data.getIntExtra("ID", 0);
				this.filter.typeName = data.getStringExtra("Value");
				((Button) findViewById(R.id.btnType)).setText(this.filter.typeName);
			}
			break;
		}
		System.gc();
	}

	/**
	 * Resets only the editable fields, not id or filterId, so a stored filter that is cleared and
	 * then saved keeps its identity.
	 */
	public void clearAll(View view) {
		this.filter.filterName = "";
		this.filter.searchText = "";
		this.filter.propertyIds = "";
		this.filter.propertyNames = "";
		this.filter.statusId = 0;
		this.filter.statusName = "";
		this.filter.typeId = 0;
		this.filter.typeName = "";
		refreshViews();
	}

	public void refreshViews() {
		((EditText) findViewById(R.id.txtName)).setText(this.filter.filterName);
		((EditText) findViewById(R.id.txtSearch)).setText(this.filter.searchText);
		((Button) findViewById(R.id.btnProp)).setText(this.filter.propertyNames);
		((Button) findViewById(R.id.btnType)).setText(this.filter.typeName);
		((Button) findViewById(R.id.btnStatus)).setText(this.filter.statusName);
	}

	/**
	 * Only a stored filter (id > 0) can be deleted; for an unsaved one nothing happens. The result
	 * then carries id -1 and blank fields so the caller can tell that the filter is gone.
	 */
	public void deleteFilter(View view) {
		if (this.filter != null && this.filter.id > 0) {
			this.repository.deleteFilter(filter.id);
			this.filter.filterName = "";
			this.filter.searchText = "";
			this.filter.propertyIds = "";
			this.filter.propertyNames = "";
			this.filter.statusId = 0;
			this.filter.statusName = "";
			this.filter.typeId = 0;
			this.filter.typeName = "";
			this.filter.id = -1;
			this.filterId = -1;
			returnResult();
		}
	}

	/**
	 * The current property IDs are passed in so the picker can preselect them; its reply is
	 * handled under code 200.
	 */
	public void goProp(View view) {
		Intent propertySelect = new Intent(this, system_propertyselect.class);
		propertySelect.putExtra("selectedIDs", this.filter.propertyIds);
		startActivityForResult(propertySelect, 200);
	}

	public void goStatus(View view) {
		Intent comboSearch = new Intent(this, system_combo_search.class);
		// Each status becomes a ComboSearchItem keyed by its ID, and the list is wrapped in an
		// ItemListHolder under "comboSearchWrapper". The picker's "ID" and "Value" extras are read
		// back under code 300.
		List<InspectionStatus> statuses = this.repository.getStatuses();
		ArrayList<ComboSearchItem> items = new ArrayList<ComboSearchItem>();
		// With no statuses the picker is not opened; only the toast shows.
		if (statuses.size() == 0) {
			ToastUtils.showToast(this,
					"Unable to get status information. Please check your connection and try again.");
		} else {
			for (InspectionStatus status : statuses) {
				ComboSearchItem item = new ComboSearchItem();
				item.itemName = status.statusName;
				item.key = status.statusId;
				item.service = EntityType.rmInspectionStatus;
				items.add(item);
			}
			ItemListHolder wrapper = new ItemListHolder();
			wrapper.setItems(items);
			wrapper.setLabel("Status");
			comboSearch.putExtra("comboSearchWrapper", wrapper);
			startActivityForResult(comboSearch, 300);
		}
	}

	public void goType(View view) {
		Intent comboSearch = new Intent(this, system_combo_search.class);
		List<InspectionType> types = this.repository.getTypes();
		ArrayList<ComboSearchItem> items = new ArrayList<ComboSearchItem>();
		if (types.size() == 0) {
			ToastUtils.showToast(this,
					"Unable to get type information. Please check your connection and try again.");
		} else {
			for (InspectionType type : types) {
				ComboSearchItem item = new ComboSearchItem();
				item.itemName = type.typeName;
				item.key = type.typeId;
				item.service = EntityType.rmInspectionType;
				items.add(item);
			}
			ItemListHolder wrapper = new ItemListHolder();
			wrapper.setItems(items);
			wrapper.setLabel("Type");
			comboSearch.putExtra("comboSearchWrapper", wrapper);
			startActivityForResult(comboSearch, 400);
		}
	}

	// handler to open the spinner on the combo buttons
	public void buttonPress(View view) {
		// Reset on each press so the selection event that follows the adapter setup is skipped
		// again. Only a later user choice updates the button and the filter.
		this.spinnerPrimed = false;
		if (view == findViewById(R.id.btnType)) {
			List<InspectionType> types = this.repository.getTypes();
			// LinkedHashMap keeps the repository's order, so spinner positions line up with keyAt
			// and valueAt; a repeated typeId keeps its first position but takes the last name.
			LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
			if (types.size() > 0) {
				// add items to the hashmap
				for (InspectionType type : types) {
					items.put(type.typeId, type.typeName);
				}
				typeAdapter = new KeyValueSpinnerAdapter(rminspection_filter.this, items);
				// The type list is shown in the spnStatus spinner; only presses on btnType reach
				// this branch.
				Spinner spinner = (Spinner) findViewById(R.id.spnStatus);
				spinner.setAdapter(typeAdapter);
				if (this.filter.typeName != null && !this.filter.typeName.equals("")) {
					// Preselects the current type, for example the position of "Annual" when
					// filter.typeName is "Annual", so the list opens on it.
					int index = typeAdapter.indexOfValue(this.filter.typeName);
					spinner.setSelection(index);
				}
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
						if (spinnerPrimed) {
							((Button) findViewById(R.id.btnType)).setText(typeAdapter
									.valueAt(pos));
							filter.typeId = typeAdapter.keyAt(pos);
							filter.typeName = typeAdapter.valueAt(pos);
						} else {
							spinnerPrimed = true;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				// Opens the dropdown at once, so the button behaves like a combo box.
				spinner.performClick();
			} else {
				ToastUtils.showToast(this,
						"Unable to get type information. Please check your connection and try again.");
			}
		}
	}

	public void saveFilter(View view) {
		// The repository returns a long ID, which is cast to int. It becomes the "id" sent back,
		// so a new filter gets its stored ID.
		this.filterId = (int) this.repository.saveFilter(this.filter);
		returnResult();
	}

	@Override
	public void onBackPressed() {
		// returnResult sets RESULT_OK and finishes before the default back handling, so back still
		// returns the current fields even though they are not saved.
		returnResult();
		super.onBackPressed();
	}

	public void goBack(View view) {
		returnResult();
	}

	/**
	 * The "id" extra is positive for a stored filter, 0 for an unsaved new one and -1 after a
	 * delete; the other extras copy the filter as it stands.
	 */
	private void returnResult() {
		Intent newResult = new Intent();
		newResult.putExtra("id", this.filterId);
		newResult.putExtra("name", this.filter.filterName);
		newResult.putExtra("searchText", this.filter.searchText);
		newResult.putExtra("propertyIDs", this.filter.propertyIds);
		newResult.putExtra("propertyNames", this.filter.propertyNames);
		newResult.putExtra("statusID", this.filter.statusId);
		newResult.putExtra("statusName", this.filter.statusName);
		newResult.putExtra("typeID", this.filter.typeId);
		newResult.putExtra("typeName", this.filter.typeName);
		setResult(RESULT_OK, newResult);
		finish();
	}

}
