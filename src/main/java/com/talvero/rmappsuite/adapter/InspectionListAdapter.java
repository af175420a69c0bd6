/*
 * Fills list rows for upload records. Each row's views are looked up once when the row is
 * inflated, kept in an InspectionCell stored on the view under the layout id, and refilled from
 * the record on every bind. Every row gets a discard button wired to InspectionDiscardListener
 * with the shared ResultCallback, and a touch listener from InspectionSwipeListener. The row's
 * plain tag and the button's tag both carry the row position for those listeners. An exception
 * during binding is shown as a toast rather than thrown.
 */
package com.talvero.rmappsuite.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.inspection.model.InspectionCell;
import app.inspection.model.UploadRecord;
import app.util.DateFormatter;
import app.util.ToastUtils;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.callbacks.ResultCallback;
import com.talvero.rmappsuite.listeners.InspectionDiscardListener;
import com.talvero.rmappsuite.listeners.InspectionSwipeListener;
import com.talvero.rmappsuite.rmAppSuite;

import java.util.List;

public class InspectionListAdapter extends BaseAdapter 
{
	private Context context;
	private Activity activity;
	private List<UploadRecord> items;
	private ResultCallback callback;

	public InspectionListAdapter(Context context, Activity activity, List<UploadRecord> items, ResultCallback callback)
	{
		this.context = context;
		this.activity = activity;
		this.items = items;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the record's localId rather than its position.
		return items.get(position).localId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		// A fresh holder is made on each call, but a recycled view replaces it with the holder
		// stored on that view; only newly inflated rows keep this instance.
		InspectionCell holder = new InspectionCell();
		UploadRecord item = items.get(position);
		
		try
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.rminspection_listing_cell, null);

				holder.propText = (TextView) vi.findViewById(R.id.txtProp);
				holder.unitText = (TextView) vi.findViewById(R.id.txtUnit);
				holder.dateText = (TextView) vi.findViewById(R.id.txtDate);
				holder.statusText = (TextView)vi.findViewById(R.id.txtStatus);
				holder.customerText = (TextView)vi.findViewById(R.id.txtCustomer);
				holder.addressText = (TextView)vi.findViewById(R.id.txtAddress);
				holder.typeText = (TextView)vi.findViewById(R.id.txtType);
				holder.descText = (TextView)vi.findViewById(R.id.txtDesc);
				holder.swipePanel = (Button)vi.findViewById(R.id.btnDelete);
				holder.lblCustomer = (TextView)vi.findViewById(R.id.txtLblCustomer);
				holder.lblProp = (TextView)vi.findViewById(R.id.txtLblProp);
				holder.lblUnit = (TextView)vi.findViewById(R.id.txtLblUnit);
				holder.phoneText = (TextView)vi.findViewById(R.id.txtPhone);

			    // Stored under the layout id as key so it does not clash with the plain tag, which
			    // is overwritten with the position further down.
			    vi.setTag(R.layout.rminspection_listing_cell, holder);
			}
			else
			{	    	
				holder = (InspectionCell) convertView.getTag(R.layout.rminspection_listing_cell);
			}

			// Category 0 labels the button with the delete string; any other category uses the
			// undo_changes string.
			if (item.category == 0)
				holder.swipePanel.setText(context.getResources().getString(R.string.delete));
			else
				holder.swipePanel.setText(context.getResources().getString(R.string.undo_changes));
			
			// Reset on every bind so a recycled row never keeps a delete panel that was showing
			// for an earlier record.
			holder.showDelete = false;
			View.OnClickListener onDiscard = new InspectionDiscardListener(context, item, callback);
			holder.swipePanel.setOnClickListener(onDiscard);
			
			// customize labels
			String tmpLabel = ((rmAppSuite)context.getApplicationContext()).getLabelOne() + ":";
			holder.lblCustomer.setText(tmpLabel);
			tmpLabel = ((rmAppSuite)context.getApplicationContext()).getLabelTwo() + ":";
			holder.lblProp.setText(tmpLabel);
			tmpLabel = ((rmAppSuite)context.getApplicationContext()).getLabelThree() + ":";
			holder.lblUnit.setText(tmpLabel);
			
			holder.propText.setText(item.createdAt);
			holder.unitText.setText(item.serverId);
			holder.dateText.setText(DateFormatter.formatDate(item.description));
			holder.statusText.setText(item.notes);
			holder.customerText.setText(item.comment);
			holder.addressText.setText(item.ownerPhone);
			holder.typeText.setText(item.signature);
			holder.descText.setText(item.address);
			
			holder.systemId = item.localId;
			holder.assigned = item.lastErrorCode;
			holder.claimId = item.category;
			
			// findViewById returns null when the inflated layout has no txtPhone view, so the
			// phone text is only set when that view exists.
			if (holder.phoneText != null )
				holder.phoneText.setText(item.location);
			
		   	holder.swipeEnabled = item.photoCount;
		   	holder.position = position;

   		} catch (Exception e) {
   			ToastUtils.showToast(context, e.toString());
   		}
		
   		// vi is null only when inflation failed inside the try block above.
   		if (vi != null)
   		{
		   	vi.setTag(position);
		   	vi.setOnTouchListener(new InspectionSwipeListener(context, activity));
   		}

   		// A record whose photoCount is 0 can never show the delete panel.
   		if (holder.swipeEnabled == 0)
   			holder.showDelete = false;
   		
   		holder.swipePanel.setTag(position);
   		
   		// The panel shows only while showDelete is true; since the bind sets it false, the panel
   		// starts hidden here.
   		if (holder.showDelete)
   			holder.swipePanel.setVisibility(View.VISIBLE);
   		else
   			holder.swipePanel.setVisibility(View.GONE);
   		
		return vi;
	}
}
