/*
 * Lets the user pick one entry from a list passed in through the "comboSearchWrapper" extra,
 * narrowing it by typed text. onCreate loads allItems and shows all of them. Each edit in the
 * search box removes any pending message 1 on the SearchHandler and queues a new one 600 ms later.
 * filterItems rebuilds filteredItems and a fresh ItemAdapter from the current text. A tap returns
 * the chosen item's key, name and id as ID, Value and ValueID with RESULT_OK, goBack returns
 * RESULT_CANCELED, and the lifecycle methods drop any pending message 1.
 */
package com.talvero.rmappsuite;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.common.EntityType;
import app.util.ItemListHolder;
import app.util.ToastUtils;

import com.talvero.rmappsuite.screens.combo.SearchHandler;

import java.util.ArrayList;
import java.util.List;

public class system_combo_search extends ListActivity {


	private ProgressDialog progressDialog = null;
	
	private boolean initialized = false;
	private String query = "";
	private String header = "UnSet";
	/**
	 * Full list from the intent. filteredItems is always the list the current adapter shows, so a
	 * tapped position indexes into it.
	 */
	private ArrayList<ComboSearchItem> allItems = new ArrayList<ComboSearchItem>();
	
	private ItemAdapter adapter;	
	private ArrayList<ComboSearchItem> filteredItems; 
	private ComboSearchItem selectedItem;
	
	private SearchHandler handler;

	private DatabaseLog analytics;

	
	protected void onDestroy() {    
	    // The progress dialog is created in onCreate, so these checks assume onCreate has run.
	    if(progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	    }

	    handler.removeMessages(1);
	    super.onDestroy();
	    System.gc();
	}
	
	public void onStop() {
	    if(progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	    }

		handler.removeMessages(1);
		super.onStop();
	}
	
	public void onPause() {
		handler.removeMessages(1);
		super.onPause();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		handler = new SearchHandler(this);
		
		setContentView(R.layout.system_combo_search);
		
		progressDialog = new ProgressDialog(this);
		analytics = new DatabaseLog();

		if (getIntent() != null) {
			
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
												
				ItemListHolder wrapper = (ItemListHolder)extras.getSerializable("comboSearchWrapper");
				
				allItems = wrapper.getItems();				
				// Starts as the same list object as allItems. filterItems replaces it with a new
				// list instead of changing this one.
				filteredItems = allItems;
				header = wrapper.getLabel();

	    		adapter = new ItemAdapter(filteredItems);
	    		setListAdapter(adapter);
				
			}
		}

		TextView txtHeader = (TextView)findViewById(R.id.txtHeader);

		txtHeader.setShadowLayer(1.0f, 0.5f, 0.5f, Color.BLACK);

		txtHeader.setText(header);

		
		
		EditText txtSearch = (EditText)findViewById(R.id.txtSearch);
			
		if(txtSearch != null) {
			
			// Debounce filtering while the user types
			txtSearch.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable ed) {
					handler.removeMessages(1);
					// Each keystroke cancels the previous pending message, so only a 600 ms pause
					// in typing leaves a message queued; typing "abc" quickly yields one message.
					handler.sendEmptyMessageDelayed(1, 600);
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count,
			            int after) { }
			    public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});		
		}

		System.gc();
	} 
	    
	class ViewHolder {
	    TextView title;
	    TextView subtitle;
	    public Integer id;
	    @SuppressWarnings("unused")
		public EntityType data;  
	    public Integer position;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// filteredItems must match the adapter's list here, or the position would select the wrong
		// item.
		selectedItem = filteredItems.get(position);
		
	    this.analytics.log("system", "Combo search selection clicked.");		
	    
	    Intent result = new Intent();		    
	    
	    result.putExtra("ID", selectedItem.key);
	    result.putExtra("Value", selectedItem.itemName);
		result.putExtra("ValueID", selectedItem.itemId);
	    
	    setResult(RESULT_OK, result);	    
	    finish();				
	}
		
	public void goBack(View v) {
		setResult(RESULT_CANCELED, null);
		finish();
	}


	/**
	 * Keeps items whose itemName contains the search text, ignoring case by upper-casing both.
	 * Empty text keeps every item, and "ap" matches both "Apple" and "Grape".
	 */
	public void filterItems() {				

		EditText txtSearch = (EditText)findViewById(R.id.txtSearch);
			
		if(txtSearch != null) {
			String txt = txtSearch.getText().toString();
			
			filteredItems = new ArrayList<ComboSearchItem>();
			for(ComboSearchItem item : allItems) {
				if(item.itemName.toUpperCase().contains(txt.toUpperCase()))
					filteredItems.add(item);				
			}
		
    		adapter = new ItemAdapter(filteredItems);
    		setListAdapter(adapter);
			
		}
		
	}
	
	
    /**
     * Draws one row per item, with itemName as the title and displayText as the subtitle.
     */
    public class ItemAdapter extends BaseAdapter {

    	List<ComboSearchItem> items;
    
    	public ItemAdapter(List<ComboSearchItem> items) {
    		this.items = items;           
    	}
      
    	public int getCount() {
    		return items.size();
    	}
    	
    	/**
    	 * Returns the position itself rather than the item.
    	 */
    	public Object getItem(int position) {
    		return position;
    	}
        
    	public long getItemId(int position) {
    		return position;
    	}
      
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		ViewHolder holder = new ViewHolder();
    		
    		View item = null;
    		
    		try {
    		
	    		item = convertView;
	    		
	            if (item == null) {
	
	                LayoutInflater inflater = getLayoutInflater();
	                item = inflater.inflate(R.layout.combo_search_item, null);
	            	
	            	holder.title = (TextView) item.findViewById(R.id.txtDisplayValue);
	            	holder.subtitle = (TextView) item.findViewById(R.id.txtDisplaySubValue);
	            	
	            	// The holder is stored under a tag keyed by the rmservice_listing_cell
	            	// resource id, and the else branch must read the same key to reuse it.
	            	item.setTag(R.layout.rmservice_listing_cell, holder);
	            } else {
	            	// Reused rows keep their inflated views, so only the texts and holder fields
	            	// are rewritten below.
	            	holder = (ViewHolder) item.getTag(R.layout.rmservice_listing_cell);
	            }          
	
	            ComboSearchItem listItem = items.get(position);
	            
	            holder.title.setText(listItem.itemName);
	            holder.subtitle.setText(listItem.displayText);
	            
	            holder.id = listItem.key;
				holder.data = listItem.service;	
				holder.position = position;
	    		
	        } catch(Exception e) {
	        	// Any failure while building the row is shown as a toast, and the row is still
	        	// returned.
	        	ToastUtils.showToast(system_combo_search.this, e.toString());
	        }
          
	        return item;
        
  	   }
     }
	
}
