/*
 * Multi-select property picker. It loads properties through RmCaptureWebService.requestProperties
 * and lists each one's name, city, street and a check icon. It filters by search text and returns
 * the chosen ids and a label from goBack. Ids chosen earlier arrive as a comma-separated
 * "selectedIDs" extra and are marked once the list arrives in onLoadResult or is restored in
 * onRestoreInstanceState. allItems is the master list that holds the selection flags; visibleItems
 * is the displayed list, holding the same item objects. A running loader is handed to the next
 * instance across configuration changes, as in the menu screen.
 */
package com.talvero.rmappsuite;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.tasks.ResultListener;
import app.util.NetworkUtils;
import app.util.ToastUtils;

public class system_propertyselect extends ListActivity {
	/**
	 * Unlike in the menu screen, onLoadResult reads loader.properties and does not clear this
	 * field, so the loader must still be set when a successful result arrives.
	 */
	private RmCaptureWebService loader = null;
	private android.app.ProgressDialog progressDialog = null;
    private boolean loading = false;
    private String message = "";
    /**
     * Null until properties load or are restored; the selection flags live on these items.
     */
    private ArrayList<PropertyData.PropertyItem> allItems;
	/**
	 * What the adapter shows and what onListItemClick indexes into, either allItems itself or a
	 * filtered list of the same objects.
	 */
	private ArrayList<PropertyData.PropertyItem> visibleItems;
    private String selectedIds;

    private PropertyAdapter adapter;
	private DatabaseLog tracker;
    
    @Override
    protected void onDestroy()
    {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
        super.onDestroy();
        System.gc();
    }

	@Override
	public void onStop(){
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		RmCaptureWebService task = null;

		if (loader != null) {
			// Clear the activity from the auth task (e.g. activity is no longer valid)
			loader.clearActivity();
			task = loader;
		}

		return task;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return true;
	}

	private void startLoading(String txt){
		message = txt;
		loader = new RmCaptureWebService(this, this);
		listenToLoader();
		loading = true;
		refreshProgress();
	}

	private void listenToLoader(){
		loader.setListener(new ResultListener(){
			@Override
			public void onResult(int taskId, String result){
				postLoadResult(taskId, result);
			}
		});
		loader.setErrorListener(new ResultListener(){
			@Override
			public void onResult(int taskId, String result){
				postLoadError(taskId, result);
			}
		});
	}

	public void refreshProgress(){
		if (loading){
			if (!progressDialog.isShowing()){
				showProgress();
			}
		} else {
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}

	public void showProgress(){
		if (progressDialog == null){
			progressDialog = new android.app.ProgressDialog(this);
		}
		
		if (message.equals("")) {
			message = "Loading rmAppSuite data...";
		}
		
		progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		
		if (!progressDialog.isShowing() && !this.isFinishing())
			progressDialog.show();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_propertyselect);

		progressDialog = new android.app.ProgressDialog(this);

		tracker = new DatabaseLog();
		
		TextView txtHeader = (TextView)findViewById(R.id.txtHeader);
        txtHeader.setShadowLayer(1.0f, 0.5f, 0.5f, Color.BLACK);
        // goBack reuses this same label in its "N <label>" summary.
        txtHeader.setText(((rmAppSuite)getApplicationContext()).getLabelFive());

        // Extras are only read on a fresh start; on a restore, onRestoreInstanceState replaces
        // selectedIds.
        if (savedInstanceState == null){
			Bundle extras = getIntent().getExtras(); 
			if(extras != null) {
				selectedIds = extras.getString("selectedIDs");
			}
		}
        
        if (selectedIds == null) {
        	selectedIds = "";
        }
		
		// Restore networking instance
        Object retain = getLastNonConfigurationInstance();
        loader = null;
		if (retain != null){
			loader = (RmCaptureWebService)retain;
			if (loader.finished || loader.getStatus() == AsyncTask.Status.FINISHED){
				loading = false;
				allItems = (ArrayList<PropertyData.PropertyItem>)loader.properties;
				visibleItems = allItems;
				loader = null;
			} else {
				loading = true;
				loader.setActivity(this);
				listenToLoader();
			}
            refreshProgress();
		} else {
			// Without a retained loader, a request is made on every create when the network is up,
			// restores included. Its result later replaces any list restored from the bundle.
			if (NetworkUtils.isNetworkAvailable(this, true)){
                startLoading("Loading properties...");
	            loader.requestProperties();
        	}
		}
		
		EditText edit = (EditText)findViewById(R.id.txtSearch);
		if (edit != null){
			edit.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
		    	}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
	
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Filters case-insensitively on the name, so "elm" matches "Elm Court". An
					// empty box matches every item, because contains("") is true.
					if (!s.equals("")){

						EditText edit = (EditText)findViewById(R.id.txtSearch);
						// The property list is not there until loading has finished
						if (edit != null && allItems != null){
							String searchValue = edit.getText().toString();
							visibleItems = new ArrayList<PropertyData.PropertyItem>();
							for (PropertyData.PropertyItem item : allItems) {
								if (item.name.toUpperCase().contains(searchValue.toUpperCase())){
									visibleItems.add(item);
								}
							}
							// Each keystroke makes a new adapter. The adapter field always refers
							// to the one on screen, which is the one click handlers notify.
							adapter = new PropertyAdapter(visibleItems);
							setListAdapter(adapter);
						}
					}
				}
			});
		}
		System.gc();
	}
	
	/**
	 * Once the list is loaded, ids are saved with a trailing comma: ids 3 and 7 give "3,7,". split
	 * drops the trailing empty piece and yields ["3","7"].
	 */
	@Override
	protected void onSaveInstanceState(Bundle out){
		super.onSaveInstanceState(out);
		
		// Before the list loads, the incoming ids pass through unchanged so they are not lost.
		// After it loads, the string is rebuilt from the flags.
		String selectedIDs = (allItems == null) ? selectedIds : "";
		
		if (allItems != null){
			for(PropertyData.PropertyItem item:allItems){
				if (item.selected){
					selectedIDs = selectedIDs + item.id + ",";
				}
			}
		}
		
		out.putString("selectedIDs", selectedIDs);
		out.putParcelableArrayList("displayList", allItems);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		
		// Never null, because onSaveInstanceState always writes a string.
		selectedIds = savedInstanceState.getString("selectedIDs");
		
		if (savedInstanceState.containsKey("displayList")){
			// A list already taken from a finished retained loader is kept instead of the saved
			// copy.
			if (allItems == null){
				allItems = savedInstanceState.getParcelableArrayList("displayList");
			}
			visibleItems = allItems;
			
			if (allItems != null){
				if (!selectedIds.equals("")){
					// Reset the selected marking
					String[] ids = selectedIds.split("\\,");
					for(PropertyData.PropertyItem item:allItems){
						for(String s:ids){
							if (s.equals(Integer.toString(item.id)) == true){
								Log.d("PROP MATCH", item.name + ": " + item.id + " " + s);
								item.selected = true;
								break;
							}
						}
					}
				}
		        // The full list is shown again, so any earlier filter is dropped even if the
		        // search box still holds text.
		        adapter = new PropertyAdapter(allItems);
		        setListAdapter(adapter);
			}
		}
		
	}
	
	public void postLoadResult(final int code, final String result){
        runOnUiThread(new Runnable(){
        	@Override
        	public void run(){
        		onLoadResult(code, result);
        	}
        });
	}

	public void postLoadError(final int code, final String result){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				onLoadError(code, result);
			}
		});
	}

	/**
	 * The message is shown and the progress dialog closed.
	 */
	public void onLoadError(int code, String result){
		loading = false;
		refreshProgress();
		ToastUtils.showToast(this, result);
	}
	
	/**
	 * Code 0 carries a message to show. Any other code means the loader's properties are ready.
	 */
	public void onLoadResult(int code, String result){
		loading = false;
		refreshProgress();
		if (code == 0){
			ToastUtils.showToast(this, result);
		} else {
			allItems = (ArrayList<PropertyData.PropertyItem>)loader.properties;
			visibleItems = allItems;
			if (allItems != null) {
				if (!selectedIds.equals("")) {
					// Reset the selected marking
					String[] ids = selectedIds.split("\\,");
					for (PropertyData.PropertyItem item : allItems) {
						for (String s : ids) {
							if (s.equals(Integer.toString(item.id)) == true) {
								Log.d("PROP MATCH", item.name + ": " + item.id + " " + s);
								item.selected = true;
								break;
							}
						}
					}
				}
				adapter = new PropertyAdapter(allItems);
				setListAdapter(adapter);
			}

		}
	}
	
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        
        // The position indexes visibleItems, because a filter may be active. The new flag is
        // copied onto the allItems entry with the same id.
        PropertyData.PropertyItem i = visibleItems.get(position);
        for(PropertyData.PropertyItem item:allItems){
        	if (i.id == item.id){
        		i.selected = !i.selected;
        		item.selected = i.selected;
        	}
        }
        tracker.log("system", "Property selection clicked.");
        // Called from a click handler, which is already on the UI thread, so runOnUiThread runs
        // this at once.
        runOnUiThread(new Runnable() {
        	@Override
        	public void run(){
        		adapter.notifyDataSetChanged();
        	}
        });
    }
    
    public void goClearAll(View v){
    	if (allItems != null){
    		// Visible items are the same objects, so a filtered view is cleared too.
    		for (PropertyData.PropertyItem item : allItems){
        		item.selected = false;
        	}
        	
        	runOnUiThread(new Runnable() {
            	@Override
            	public void run(){
            		adapter.notifyDataSetChanged();
            	}
            });
    	}
    }
    
    /**
     * Example: with ids 3 and 7 selected, propids is "3,7" (no trailing comma, unlike the saved
     * state) and propnames is "2 " plus the label. One selection gives that item's name; none
     * gives two empty strings. The result code is always RESULT_OK.
     */
    public void goBack(View v){
    	String propertyIds = "";
    	String propertyNames = "";
    	
    	int selectCount = 0;
    	
    	if (allItems != null){
    		for (PropertyData.PropertyItem item : allItems){
        		if (item.selected){
        			selectCount++;
        			propertyIds = propertyIds + (propertyIds.equals("") ? "" : ",") + item.id; 
        			propertyNames = (selectCount == 1) ? item.name : selectCount + " " + ((rmAppSuite)getApplicationContext()).getLabelFive();
        		}
        	}
    	}
    	
    	tracker.log("system", "Returning selected properties " + propertyNames);
    	
    	Intent j = new Intent();
    	j.putExtra("propnames", propertyNames);
    	j.putExtra("propids", propertyIds);
    	setResult(RESULT_OK, j);
    	finish();	
    }
    
    
    class PropertyCellHolder {
    	TextView titleView;
    	TextView valueAView;
    	TextView valueBView;
    	ImageView checkIcon;
    	int propertyId;
    	boolean checked;
    	int position;
    }
    
    public class PropertyAdapter extends BaseAdapter {
    	List<PropertyData.PropertyItem> items;
    	
    	public PropertyAdapter(List<PropertyData.PropertyItem> i){
    		super();
    		items = i;
    	}
    	
    	@Override
    	public int getCount(){
    		return items.size();
    	}
    	
    	@Override
    	public Object getItem(int position){
    		return position;
    	}
    	
    	@Override
    	public long getItemId(int position){
    		return position;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent){
    		View v = convertView;
    		PropertyCellHolder holder = new PropertyCellHolder();
    		
			try {
				
				if (convertView != null){
					v = convertView;
					// Stored and fetched under the same rmservice_listing_cell key, although the
					// layout inflated is system_property_cell; both branches must keep using the
					// same key.
					holder = (PropertyCellHolder)v.getTag(R.layout.rmservice_listing_cell);
				} else {
					LayoutInflater inflater = getLayoutInflater();
					v = inflater.inflate(R.layout.system_property_cell, null);
					holder.titleView = (TextView)v.findViewById(R.id.txtHeader);
					holder.valueAView = (TextView)v.findViewById(R.id.txtDataA);
					holder.valueBView = (TextView)v.findViewById(R.id.txtDataB);
					holder.checkIcon = (ImageView)v.findViewById(R.id.imgSelect);
					holder.checked = false;
					v.setTag(R.layout.rmservice_listing_cell, holder);
				}
				
				PropertyData.PropertyItem item = items.get(position);
				// Copied from the item on every bind, so a recycled cell never shows a stale check
				// mark.
				holder.checked = item.selected;
				
				holder.titleView.setText(item.name);
				holder.valueAView.setText(item.city);
				holder.valueBView.setText(item.street);
				
				if (holder.checked){
					holder.checkIcon.setImageResource(R.drawable.checked);
				} else {
					holder.checkIcon.setImageResource(R.drawable.unchecked);
				}
				
				holder.propertyId = item.id;
				holder.position = position;
			} catch (Exception ex){
				ToastUtils.showToast(system_propertyselect.this, ex.toString());
			}
 			return v;
    	}
    }
}
