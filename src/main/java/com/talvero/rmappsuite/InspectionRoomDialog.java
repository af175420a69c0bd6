/*
 * Dialog for adding a room to an inspection, either as a blank room with a chosen number of
 * placeholder items or as a copy of an existing area's items and their statuses. The area button
 * opens a search picker with request code 301; handleActivityResult accepts that code, stores the
 * chosen name and id, and hides the count controls once an area is set. OK runs saveRoom, which
 * reads these fields, writes through InspectionDao, notifies the RefreshListener and dismisses.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

public class InspectionRoomDialog extends Dialog implements View.OnClickListener {
    RefreshListener listener;
    InspectionDao store;
	/**
	 * Starts at 1 and decrementCount clamps it at 1, so a blank room gets at least one item;
	 * incrementCount has no upper bound.
	 */
	public int itemCount = 1;
	public Activity activity;
	boolean areaChosen = false;
	/**
	 * Empty name means no area is chosen, and saveRoom then builds a blank room; areaId 0 likewise
	 * means none.
	 */
	public String areaName = "";
	public long areaId = 0;
	/**
	 * Cast to int wherever it is passed to InspectionDao and stored as the room's inspectionId.
	 */
	long propertyId = 0;

	public InspectionRoomDialog(Activity mactivity, long mpropertyId) {
		super(mactivity);
		activity = mactivity;
		this.propertyId = mpropertyId;
	}
    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // saveRoom calls saveRoomItem on this instance, so it relies on onCreate having run first.
        store = new InspectionDao();
        setContentView(R.layout.system_dialog_inspection_room);

        // Keeps the soft keyboard closed when the dialog opens, even though the layout holds edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        Button btnCopy = (Button) findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(this);

        Button btnMinus = (Button) findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(this);

        Button btnPlus = (Button) findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(this);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
	}

	public void incrementCount() {
		this.itemCount += 1;
		((EditText)findViewById(R.id.lblNumItems)).setText(String.valueOf(itemCount));

	}

	public void decrementCount() {
		this.itemCount -= 1;
		if (this.itemCount < 1) this.itemCount = 1;
		((TextView)findViewById(R.id.lblNumItems)).setText(String.valueOf(itemCount));
	}
	
	public void showAreaPicker() {
		Spinner spnSelect = (Spinner) findViewById(R.id.spnSelect);
		int selectedIndex = 0;
		List<InspectionDao.InspectionRoom> rooms = InspectionDao.getRooms((int)this.propertyId);
		
		areaChosen = false;
		//		Set Item Spinner Values
		LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();
		// An empty first entry under key -10 gives the picker a blank choice ahead of the real
		// areas.
		itemsMap.put(-10, "");
		

		for(int a=0;a<rooms.size();a++){
		    final String roomId = rooms.get(a).roomId;
		    // Rooms whose roomId is A, B or C, in any case, are never offered as areas to copy.
		    if (roomId.equalsIgnoreCase("A") || roomId.equalsIgnoreCase("B") || roomId.equalsIgnoreCase("C")) continue;
			int id2 = rooms.get(a).id;
			itemsMap.put(id2,rooms.get(a).roomName);
			if (id2 == this.areaId && this.areaId > 0) selectedIndex = a + 1;
		}
		KeyValueSpinnerAdapter comboAdapter = new KeyValueSpinnerAdapter(activity, itemsMap);
		// 301 must match the case in handleActivityResult, or the choice is never applied.
		ComboSearchLauncher.launchWithAdapter(activity, comboAdapter, "Areas", 301);
	
	}
	
public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		Activity activity01;
 
		switch (requestCode) {
		case 301: // areas combo search
			activity01 = this.activity;
			// A cancelled or failed pick leaves the previous area name and id in place.
			if (resultCode != activity01.RESULT_OK) {
				break;
			} else {

				Button btnCopy = (Button) findViewById(R.id.btnCopy);
				this.areaName = data.getStringExtra("Value");
				// Falls back to 0 when the result carries no "ID" extra.
				this.areaId =  data.getIntExtra("ID", 0);
				if (areaName != null) {
					btnCopy.setText(areaName);
				}

				EditText lblNumItems = (EditText)findViewById(R.id.lblNumItems);
				Button btnPlus = (Button)findViewById(R.id.btnPlus);
				Button btnMinus  = (Button)findViewById(R.id.btnMinus);
				// A blank room uses itemCount, so the count controls show; when copying, the count
				// comes from the source area, so they are hidden.
				if (this.areaName.equalsIgnoreCase("")) {
					lblNumItems.setVisibility(View.VISIBLE);
					btnPlus.setVisibility(View.VISIBLE);
					btnMinus.setVisibility(View.VISIBLE);
				}
				else {
					lblNumItems.setVisibility(View.INVISIBLE);
					btnPlus.setVisibility(View.INVISIBLE);
					btnMinus.setVisibility(View.INVISIBLE);
				}
			}
			break;

		}
		System.gc();
	}

	public void saveRoom() {
		EditText txtName = (EditText)findViewById(R.id.txtRoomName);
		List<InspectionDao.InspectionRoom> rooms = InspectionDao.getRooms((int)propertyId);
		// Next order number: each roomOrder drops its first character and the rest is parsed; the
		// result is one above the largest found, at least 1000. E.g. "R001003" gives 1003, so the
		// new room gets "R001004". A non-numeric tail throws NumberFormatException out of
		// saveRoom.
		int highestOrder = 1000;
		for (int x = 0; x < rooms.size(); x++) {
			InspectionDao.InspectionRoom check = rooms.get(x);
			if (check.roomOrder.length() > 1) {
				String tmp = check.roomOrder.substring(1);
				int tmpNum = Integer.parseInt(tmp);
				if (tmpNum >= highestOrder) highestOrder = tmpNum + 1;
			}
		}
		InspectionDao.InspectionRoom room = new InspectionDao.InspectionRoom();
		room.inspectionId = (int)propertyId;
		room.roomName = txtName.getText().toString();
		room.roomId = "0";
		room.roomOrder = "R00" + Integer.toString(highestOrder);
        if (areaName.equalsIgnoreCase("")) {
            long roomId = InspectionDao.saveRoom(room);
            // Items are numbered 1 to itemCount and all named "New Item" with empty status and
            // note.
            for (int x = 0; x < this.itemCount; x++) {
                // New Room Item
                InspectionDao.RoomItem item = new InspectionDao.RoomItem();
                item.inspectionRoomId = (int) roomId;
                item.inspectionRoomItemId = 0;
                item.itemStatus = "";
                item.itemName = "New Item";
                item.itemNote = "";
                item.itemOrder = x + 1;
                store.saveRoomItem(item);
            }
        }
        else
        {
            // Copied items keep name and order but get an empty status and note; each item's
            // statuses are duplicated onto the new item's id.
            List<InspectionDao.RoomItem> oldItems = InspectionDao.getRoomItems((int)this.areaId);
            long roomId = InspectionDao.saveRoom(room);
            for (InspectionDao.RoomItem oldItem : oldItems) {
                // New Room Item
                InspectionDao.RoomItem item = new InspectionDao.RoomItem();
                item.inspectionRoomId = (int) roomId;
                item.inspectionRoomItemId = 0;
                item.itemStatus = "";
                item.itemName = oldItem.itemName;
                item.itemNote = "";
                item.itemOrder = oldItem.itemOrder;
                // The id returned here is the parent key for the copied statuses below.
                long itemId = store.saveRoomItem(item);
                // Copy item statuses
                List<InspectionDao.RoomItemStatus> oldStatuses = InspectionDao.getItemStatusesForItem(oldItem.id);
                for (InspectionDao.RoomItemStatus oldStatus : oldStatuses) {
                    InspectionDao.RoomItemStatus newStatus = new InspectionDao.RoomItemStatus();
                    newStatus.itemId = (int)itemId;
                    newStatus.name = oldStatus.name;
                    newStatus.itemStatusId = oldStatus.itemStatusId;
                    newStatus.statusOrder = oldStatus.statusOrder;
                    newStatus.isActionItem = oldStatus.isActionItem;
                    newStatus.isSevere = oldStatus.isSevere;
                    store.saveRoomItemStatus(newStatus);
                }
            }
        }
		// setListener must be called before OK is pressed, since onSaved is invoked with no null
		// check.
		listener.onSaved();
		this.dismiss();
	}

	public void closeDialog() {
		this.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btnCopy:
            showAreaPicker();
            break;
		case R.id.btnPlus:
			incrementCount();
			break;
		case R.id.btnMinus:
			decrementCount();
			break;
		case R.id.btnCancel:
			closeDialog();
			break;
		case R.id.btnOK:
			saveRoom();
			break;
		default:
			break;
		}
	
	}

    public interface RefreshListener {
        void onSaved();
    }
}
