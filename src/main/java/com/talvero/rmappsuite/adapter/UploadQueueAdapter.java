/*
 * Drives a RecyclerView of upload queue entries with delayed, undoable removal. scheduleRemoval
 * marks an entry's index, redraws the row in a red undo state and posts a runnable that after
 * delayMillis deletes the upload through UploadRepository and removes the row; the row's undo
 * button cancels that runnable and unmarks the entry. Rows in the Error state open a dialog
 * offering to open the related inspection or issue, which is looked up by entry.total and held in
 * a selection field until a dialog button is pressed. Status text and icon are chosen from
 * entry.address.
 */
package com.talvero.rmappsuite.adapter;

import app.common.TaskStatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.inspection.model.PropertyItem;
import app.inspection.model.ScheduleEntry;
import app.inspection.model.UploadRecord;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.InspectionDao;
import com.talvero.rmappsuite.IssueRepository;
import com.talvero.rmappsuite.UploadRepository;
import com.talvero.rmappsuite.viewholders.SwipeRowHolder;
import com.talvero.rmappsuite.rmAppSuite;
import com.talvero.rmappsuite.rminspection_detail;
import com.talvero.rmappsuite.rmservice_detail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadQueueAdapter extends RecyclerView.Adapter 
{
	/**
	 * Created with no Looper argument, so it is bound to the creating thread's Looper and the
	 * removal runnables run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Maps an entry's index to its posted removal runnable so undo can cancel exactly that
	 * runnable.
	 */
	private HashMap<Integer, Runnable> pendingRemovals = new HashMap<Integer, Runnable>();
	/**
	 * How long a marked row stays in its undo state before it is deleted.
	 */
	private int delayMillis;
	private List<ScheduleEntry> items;
	/**
	 * Indexes of entries waiting for delayed removal; a row whose entry index is here binds in the
	 * undo state.
	 */
	private List<Integer> markedIds;
	private Context context;
	/**
	 * Set when an Error row is clicked and cleared by the dialog listener, so it holds the record
	 * only while its dialog is open.
	 */
	private UploadRecord selectedInspection;
	private PropertyItem selectedService;
	private boolean selectable;

	/**
	 * On the positive button, opens the inspection detail activity with the record's localId as
	 * "systemID" and request code 100; any button then clears the selection. The cast requires the
	 * adapter's context to be an Activity.
	 */
	DialogInterface.OnClickListener inspectionDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				{
				if (selectedInspection != null)
				{
					Intent intent = new Intent(context, rminspection_detail.class);
					intent.putExtra("systemID", selectedInspection.localId);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((Activity)context).startActivityForResult(intent, 100);
				}
				break;
				}
			}
			selectedInspection = null;
		}
    	
    };

	/**
	 * Same flow as the inspection listener, but opens the service detail activity with the item's
	 * propertyId and request code 200.
	 */
	DialogInterface.OnClickListener serviceDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				{
				if (selectedService != null)
				{
					Intent intent = new Intent(context, rmservice_detail.class);
					intent.putExtra("systemID", selectedService.propertyId);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((Activity)context).startActivityForResult(intent, 200);
				}
				break;
				}
			}
			selectedService = null;
		}
    	
    };
	
	public UploadQueueAdapter(List<ScheduleEntry> items, int delayMillis, Context context)
	{
		this.delayMillis = delayMillis;
		this.items = items;
		this.context = context;
		markedIds = new ArrayList<Integer>();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) 
	{
		SwipeRowHolder anonHolder = (SwipeRowHolder)holder;
		final ScheduleEntry entry = items.get(position);
		// Cleared first because recycled rows may still carry the Error-row click listener from an
		// earlier entry.
		anonHolder.itemView.setOnClickListener(null);
		
		if (markedIds.contains(entry.index)) {
            // we need to show the "undo" state of the row
			anonHolder.itemView.setBackgroundColor(Color.RED);
            anonHolder.titleText.setVisibility(View.GONE);
			anonHolder.statusText.setVisibility(View.GONE);
			anonHolder.statusValueText.setVisibility(View.GONE);
			anonHolder.statusIcon.setVisibility(View.GONE);
			anonHolder.undoButton.setVisibility(View.VISIBLE);

			anonHolder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // user wants to undo the removal, let's cancel the pending task
                    Runnable pendingRemovalRunnable = pendingRemovals.get(entry.index);
                    pendingRemovals.remove(entry.index);
                    if (pendingRemovalRunnable != null)
                    	handler.removeCallbacks(pendingRemovalRunnable);
                    
                    int index = markedIds.indexOf(entry.index);
                    if (index >= 0)
                    	markedIds.remove(index);
                    // Looks the entry up again instead of using the bound position, which may have
                    // shifted since this listener was made.
                    notifyItemChanged(items.indexOf(entry));
                }
            });
        } else {
            // we need to show the "normal" state
        	String description = "";
        	
        	// For a positive entry.total the linked record supplies the text; when total is 0 or
        	// less, or the record is not found, it falls back to "email - phone". Other schedule
        	// kinds leave the text empty.
        	switch (entry.schedule)
        	{
        	case rmInspection:
        	{
        		if (entry.total > 0)
        		{
        			UploadRecord inspectionItem = InspectionDao.getInspectionById(entry.total);

        			if (inspectionItem != null)
        				description = "Inspection - " + inspectionItem.address;
        			else
        				description = entry.email + " - " + entry.phone;
        		}
        		else
        		{
        			description = entry.email + " - " + entry.phone;
        		}
        		break;
        	}
        	case rmService:
        	{
        		if (entry.total > 0)
        		{
        			PropertyItem item = IssueRepository.getIssueById(entry.total);

        			if (item != null)
        				description = "Issue # " + item.number + " - " + item.displayName;
        			else
        				description = entry.email + " - " + entry.phone;
        		}
        		else
        		{
        			description = entry.email + " - " + entry.phone;
        		}
        		break;
        	}
        	default:
        		break;
        	}

            // failed uploads can be opened from the row
            if (entry.address == TaskStatus.Error) {
            	anonHolder.itemView.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View view) 
        			{
        				AlertDialog.Builder builder = new AlertDialog.Builder(context);

        				switch (entry.schedule)
        				{
        				case rmInspection:
        					// The selection is stored so the dialog listener can start the detail
        					// screen; if it is null, a not-found message is shown with only an Ok
        					// button.
        					selectedInspection = InspectionDao.getInspectionById(entry.total);

        					if (selectedInspection != null)
            		    	{
        						builder.setMessage(rmAppSuite.getAppContext().getResources().getString(R.string.upload_error_followup, "inspection", entry.name, "inspection"))
            		    		.setPositiveButton("Yes", inspectionDialogListener)
            		    		.setNegativeButton("No", inspectionDialogListener)
            		    		.show();
            		    	} 
        					else
        					{
        						builder.setMessage(rmAppSuite.getAppContext().getResources().getString(R.string.uploaditems_notfound, "inspection"))
        	    	    		.setNegativeButton("Ok", inspectionDialogListener)
        	    	    		.show();
        					}
        					break;
        				case rmService:
        					selectedService = IssueRepository.getIssueById(entry.total);

            		    	if (selectedService != null)
            		    	{
            		    		builder.setMessage(rmAppSuite.getAppContext().getResources().getString(R.string.upload_error_followup, "issue", entry.name, "issue"))
            		    		.setPositiveButton("Yes", serviceDialogListener)
            		    		.setNegativeButton("No", serviceDialogListener)
            		    		.show();
            		    	} 
            		    	else
            		   		{
            		   			builder.setMessage(rmAppSuite.getAppContext().getResources().getString(R.string.uploaditems_notfound, "issue"))
        	    				.setNegativeButton("Ok", serviceDialogListener)
        	    				.show();
            		    	}
        					
        					break;
        				default:
        					break;
        				}
        			}
        		});
            }
			
        	anonHolder.itemView.setBackgroundColor(Color.WHITE);
			anonHolder.titleText.setVisibility(View.VISIBLE);
			anonHolder.titleText.setText(description);

			anonHolder.statusText.setVisibility(View.VISIBLE);
			anonHolder.statusValueText.setVisibility(View.VISIBLE);
			anonHolder.statusValueText.setText(statusText(entry));
            // statusIcon decodes the bitmap on each call, so a non-null icon is decoded twice
            // here; a null result hides the icon view.
            if (statusIcon(entry.address) != null) {
            	anonHolder.statusIcon.setVisibility(View.VISIBLE);
            	anonHolder.statusIcon.setImageBitmap(statusIcon(entry.address));
            } else {
            	anonHolder.statusIcon.setVisibility(View.GONE);
            }
            anonHolder.undoButton.setVisibility(View.GONE);
            anonHolder.undoButton.setOnClickListener(null);
        }
	}

	/**
	 * Maps the status to row text; Error also appends entry.name, and any status not listed gives
	 * "Unknown".
	 */
	private String statusText(ScheduleEntry entry)
    {
		String result = "";
		
		switch (entry.address)
		{
			case New:
			{
				result = "Waiting to Upload";
				break;
			}
			case InProgress:
			{
				result = "In Progress";
				break;
			}
			case Done:
			{
				result = "Completed Successfully";
				break;
			}
			case Error:
			{
				result = TaskStatus.Error.toString() + " - " + entry.name;
				break;
			}
			default:
			{
				result = "Unknown";
				break;
			}
		}
		
		return result;
    }
    
    /**
     * New and InProgress share the waiting icon, Done and Error have their own; any other status
     * leaves the resource at 0 and returns null.
     */
    private Bitmap statusIcon(TaskStatus status)
    {
    	Bitmap result = null;
    	int imageResource = 0;
    	
    	switch (status)
    	{
    		case New:
    		case InProgress:
    		{
    			imageResource = R.drawable.waiting_upload;
    			break;
    		}
    		case Done:
    		{
    			imageResource = R.drawable.success_upload;
    			break;
    		}
    		case Error:
    		{
    			imageResource = R.drawable.failed_upload;
    			break;
    		}
    	}
    	
    	if (imageResource != 0)
    	{
    		result = BitmapFactory.decodeResource(rmAppSuite.getAppContext().getResources(), imageResource);
    	}
    	
    	return result;
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		return new SwipeRowHolder(parent);
	}

	@Override
	public int getItemCount() 
	{
		return items.size();
	}

	/**
	 * Only stored and returned here; nothing in this adapter reads it.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean getSelectable() {
		return selectable;
	}
	
	/**
	 * Does nothing if the entry is already marked, so repeated swipes never post a second delete.
	 * With delayMillis of 3000, the row shows red with its undo button for three seconds, then the
	 * runnable deletes the upload and removes the row.
	 */
	public void scheduleRemoval(final int position) {
        final ScheduleEntry item = items.get(position);
        if (!markedIds.contains(item.index)) {
        	markedIds.add(item.index);
            // this will redraw row in "undo" state
        	notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // Finds the entry's position when the runnable runs, since earlier removals
                    // may have moved it since scheduling.
                    int index = items.indexOf(item);
                	
                    // here's where we actually remove the item
                    ScheduleEntry toDelete = items.get(index);
                    UploadRepository.deleteUpload(toDelete);
                    
                    removeItem(index);
                }
            };
            handler.postDelayed(pendingRemovalRunnable, delayMillis);
            // Stored after posting so the undo button can look the runnable up by entry index and
            // cancel it.
            pendingRemovals.put(item.index, pendingRemovalRunnable);
        }
    }
    
    /**
     * Unmarks the entry before removing it, so the mark list does not keep an index for a row that
     * is gone.
     */
    public void removeItem(int position) {
    	ScheduleEntry item = items.get(position);
        if (markedIds.contains(item.index)) {
        	int index = markedIds.indexOf(item.index);
        	markedIds.remove(index);
        }
        if (items.contains(item)) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Reports whether the entry at this position is waiting in its undo state.
     */
    public boolean isMarkedForRemoval(int position) 
    {
        ScheduleEntry item = items.get(position);
        return markedIds.contains(item.index);
    }
}
