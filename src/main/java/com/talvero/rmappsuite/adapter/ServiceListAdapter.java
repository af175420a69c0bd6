/*
 * Fills list rows for PropertyItem entries. Each row's views are found once on inflation, kept in
 * a ServiceCell stored on the view under the layout id, and refilled from the item on every bind,
 * including a contact section built by DetailTableBuilder. Every row gets a hidden discard button
 * wired to ServiceDiscardListener with the shared ResultCallback and a touch listener from
 * ServiceSwipeListener. The row and button tags carry the position for those listeners, and the
 * constructor's showActions flag is copied into each holder. Exceptions during binding are shown
 * as a toast.
 */
package com.talvero.rmappsuite.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.inspection.model.PropertyItem;
import app.inspection.model.ServiceCell;
import app.util.DateFormatter;
import app.util.DetailTableBuilder;
import app.util.ToastUtils;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.callbacks.ResultCallback;
import com.talvero.rmappsuite.listeners.ServiceDiscardListener;
import com.talvero.rmappsuite.listeners.ServiceSwipeListener;

import java.util.List;

public class ServiceListAdapter extends BaseAdapter 
{
	private Context context;
	private Activity activity;
	private List<PropertyItem> items;
	/**
	 * Copied into every holder as hasSwipePanel.
	 */
	private boolean showActions;
	private ResultCallback callback;
	
	public ServiceListAdapter(Context context, Activity activity, List<PropertyItem> items, boolean showActions, ResultCallback callback)
	{
		this.context = context;
		this.activity = activity;
		this.items = items;
		this.showActions = showActions;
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
		// The row id is the item's propertyId, not its position.
		return items.get(position).propertyId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		// Replaced by the holder stored on a recycled view; only a newly inflated row keeps this
		// instance.
		ServiceCell holder = new ServiceCell();
		PropertyItem item = (PropertyItem) getItem(position);
		
		try
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.rmservice_listing_cell, null);

				holder.headerText = (TextView) vi.findViewById(R.id.txtLblHeader);
				holder.descText = (TextView)vi.findViewById(R.id.txtDesc);
				holder.ageText = (TextView)vi.findViewById(R.id.txtAge);
				holder.openedText = (TextView)vi.findViewById(R.id.txtOpened);
				holder.priorityText = (TextView)vi.findViewById(R.id.txtPriority);
				holder.linksText = (TextView)vi.findViewById(R.id.txtLinks);
				holder.statusText = (TextView)vi.findViewById(R.id.txtStatus);
				holder.dueText = (TextView)vi.findViewById(R.id.txtDue);
				holder.assignedText = (TextView)vi.findViewById(R.id.txtAssigned);
				holder.swipePanel = (Button)vi.findViewById(R.id.btnDelete);
				holder.contactLayout = (LinearLayout)vi.findViewById(R.id.contactLinearLayout);
			    // Keyed by layout id so the holder survives the plain tag being set to the
			    // position below.
			    vi.setTag(R.layout.rmservice_listing_cell, holder);
			}
			else
			{	
				holder = (ServiceCell) convertView.getTag(R.layout.rmservice_listing_cell);
			}

			holder.headerText.setText(item.getDisplayTitle());
			holder.priorityText.setText(item.endDate);
			holder.descText.setText(item.street);
			holder.ageText.setText(item.getElapsedTime());
			// The opened time goes through formatDateTime, while the due text uses formatDate.
			holder.openedText.setText(DateFormatter.formatDateTime(item.startDate));
			holder.linksText.setText(item.firstName);
			holder.statusText.setText(item.phone);
			holder.dueText.setText(DateFormatter.formatDate(item.city));
			// Fills the contact layout from the item on each bind, so a recycled row gets the
			// current item's contact details.
			DetailTableBuilder.populate(item, holder.contactLayout, context);
			holder.assignedText.setText(item.building);

			holder.swipePanel.setTag(position);
			// Hidden on every bind so a recycled row never starts with a panel left open for an
			// earlier item.
			holder.swipePanel.setVisibility(View.GONE);
			holder.swipePanel.setOnClickListener(new ServiceDiscardListener(context, item, callback));
			
			holder.systemId = item.propertyId;
			holder.issueNumber = item.number;
			holder.isPartial = item.isOverdue;
			holder.swipeEnabled = item.contactType;
			holder.position = position;
			holder.hasSwipePanel = showActions;

			vi.setTag(position);
			vi.setOnTouchListener(new ServiceSwipeListener(context, activity));
   		} catch (Exception e)
   		{
   			// If inflation itself threw, vi is still null and null is returned.
   			ToastUtils.showToast(context, e.toString());
   		}
		
		return vi;
	}
}
