/*
 * Adds one named item with notes and a status, placing it after the existing items. Depending on
 * the RMVersion preference, the status comes from free text or from a spinner picker. Both paths
 * write statusName and statusId, and save copies the name into the new RoomItem before notifying
 * ItemSavedListener and closing.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.LinkedHashMap;
import java.util.List;

public class InspectionItemDialog extends Dialog implements View.OnClickListener {
	public Activity ownerActivity;
	KeyValueSpinnerAdapter statusAdapter;
	InspectionDao db;
	ItemSavedListener listener;
	public int itemCount = 1;
	boolean pickerOpen = false;
	public String statusName = "";
	public int statusId = 0;
	/**
	 * Used to fetch existing items, as the new item's room id, and to look up item-specific
	 * statuses.
	 */
	long inspectionId = 0;
	boolean useTextStatus = false;

	public void setListener(ItemSavedListener listener) {
		this.listener = listener;
	}


	public InspectionItemDialog(Activity a, long inspectionId) {
		super(a);
		this.ownerActivity = a;
		this.inspectionId = inspectionId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		db = new InspectionDao();
		this.setContentView(R.layout.system_dialog_inspection_item);

		this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Button btnss =(Button) this.findViewById(R.id.btnStatus);
		EditText st = (EditText) this.findViewById(R.id.txtStatus);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.ownerActivity);
		String qp = settings.getString("RMVersion", "11");
		// RMVersion defaults to "11" when unset, which selects the spinner picker.
		useTextStatus = qp.equalsIgnoreCase("12");

		// Version 12 takes a free-text status, older versions pick it from a list
		if(useTextStatus){
			btnss.setVisibility(View.INVISIBLE);

			st.setVisibility(View.VISIBLE);
			st.setText("");
			st.addTextChangedListener(new StatusTextWatcher());
		}else{
			btnss.setVisibility(View.VISIBLE);
            st.setVisibility(View.INVISIBLE);

			btnss.setOnClickListener(this);
		}

		this.findViewById(R.id.btnCancel).setOnClickListener(this);
		this.findViewById(R.id.btnOK).setOnClickListener(this);

	}

	public void save() {

		List<InspectionDao.RoomItem> items = db.getRoomItems((int) inspectionId);
		// The next order is one past the highest existing order and never below 1: orders 0 and 3
		// give 4, and no items give 1.
		int lastOrder = 1;
		for (int i = 0; i < items.size(); i++) {
			InspectionDao.RoomItem it = items.get(i);
			if (it.itemOrder >= lastOrder) {
				lastOrder = it.itemOrder + 1;
			}
		}

		EditText tex;
		tex = (EditText) this.findViewById(R.id.txtName);
		String nam1 = tex.getText().toString();

		EditText tex2 = (EditText) this.findViewById(R.id.txtNotes);
		String nam2 = tex2.getText().toString();

		InspectionDao.RoomItem its = new InspectionDao.RoomItem();

		its.inspectionRoomId = (int) inspectionId;
		its.inspectionRoomItemId = 0;
		// Empty string if no status was chosen or typed.
		its.itemStatus = statusName;
		its.itemOrder = lastOrder;
		its.itemName = nam1;
		its.itemNote = nam2;

		db.saveRoomItem(its);

		listener.onItemSaved();

		this.dismiss();
	}

	public interface ItemSavedListener {
		void onItemSaved();
	}

	public void close() {
		this.dismiss();
	}

    public class StatusTextWatcher implements TextWatcher {

        private StatusTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

		@Override
		public void afterTextChanged(Editable s) {
           // Typing drops any id from the list, since free text matches no list entry; unchanged
           // text leaves statusId as it was.
           if(!s.toString().equals(statusName)){
               statusName = s.toString();
			   statusId = 0;
           }
		}
    }


	public void showStatusPicker() {

		Spinner dropdown = (Spinner) this.findViewById(R.id.spnSelect);

		// Statuses specific to this id are preferred; an empty list falls back to the full status
		// list.
		List<InspectionDao.RoomItemStatus> statuses = db.getItemStatusesForItem(inspectionId);
		if (statuses.isEmpty()) {
			statuses = db.getItemStatuses();
		}

		pickerOpen = false;

		LinkedHashMap<Integer, String> lookup = new LinkedHashMap<Integer, String>();

		int curIndex = 0;

		for (int i = 0; i < statuses.size(); i++) {
			lookup.put(statuses.get(i).id, statuses.get(i).name);

			// The current status is preselected only when its id is above 0; otherwise the first
			// entry is used.
			if (statuses.get(i).id == statusId) {
				if (statusId > 0)
					curIndex = i;
			}

		}

		statusAdapter = new KeyValueSpinnerAdapter(ownerActivity, lookup);
		dropdown.setAdapter(statusAdapter);
		// The listener from an earlier opening is removed before the preselection is set, then a
		// new one is attached.
		dropdown.setOnItemSelectedListener(null);
		dropdown.setSelection(curIndex);
		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int selectedIndex, long arg3) {
				Button b = (Button) findViewById(R.id.btnStatus);
				// Each selection overwrites statusName, statusId and the status button's caption.
				statusName = statusAdapter.valueAt(selectedIndex);
				statusId = statusAdapter.keyAt(selectedIndex);
				b.setText(statusName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Opens the spinner's list straight away, so tapping the status button shows the choices.
		dropdown.performClick();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancel:
				close();
				break;
			case R.id.btnOK:
				save();
				break;

			case R.id.btnStatus:
				showStatusPicker();
				break;

		}
	}


}
