/*
 * Edits a payment filter (name, search text, three amount bounds and a property selection) and
 * returns it to the caller through setResult. The filter is loaded from PaymentFilterStore when a
 * positive "filterID" extra is given; otherwise a blank one is made. The text fields are not
 * tracked as the user types: saveFilter, returnResult and onSaveInstanceState read them straight
 * from the views, while the property selection lives only in the filter object after
 * onActivityResult. So any path that returns the filter must first copy the view text into it, as
 * returnResult does.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class rmpayment_filter extends Activity {
	PaymentFilterStore repository;
	PaymentFilterStore.PaymentFilter filter;
	
	/**
	 * Created in onCreate and dismissed in onStop and onDestroy if it is showing.
	 */
	private ProgressDialog progressDialog = null;
	private boolean loading = false;
	private String defaultText = "";
	int displayMode = 0; // saved and restored with the instance state
	
	/**
	 * Positive means a stored filter, which shows the delete button; it becomes -1 after a delete
	 * and stays 0 for a filter that was never saved.
	 */
	int filterId;
	
	@Override
	protected void onDestroy() {
		if (progressDialog.isShowing()) progressDialog.dismiss();
		
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onStop(){
		if (progressDialog.isShowing()) progressDialog.dismiss();
		super.onStop();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rmpayment_filter);
		
		// Created first so that onStop and onDestroy always find a dialog to check.
		progressDialog = new ProgressDialog(rmpayment_filter.this);
		//this is used to keep the keyboard from opening at load
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		this.repository = new PaymentFilterStore();

		// On recreation only the ID is read here; onRestoreInstanceState runs after onCreate and
		// rebuilds the filter.
		if (savedInstanceState != null) {
			this.filterId = savedInstanceState.getInt("filterID");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				this.filterId = extras.getInt("filterID");
			} else {
				finish();
			}
	
			if (filterId > 0) {
				this.filter = this.repository.getById(this.filterId);
				refreshViews();
			} else {
				// clearAll writes into the filter, so the filter must exist before it is called.
				this.filter = new PaymentFilterStore.PaymentFilter();
				clearAll(null);
			}
		}
		
		Button delete = (Button)findViewById(R.id.btnDelete);
		if (this.filterId > 0) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
		}
	}	
	

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// save instance data to the bundle
		savedInstanceState.putInt("filterID",this.filterId);
		// The text is taken from the views because the filter's text fields are only updated on
		// save or return; the property fields come from the filter because only onActivityResult
		// sets them.
		savedInstanceState.putString("name",((EditText)findViewById(R.id.txtName)).getText().toString());
		savedInstanceState.putString("searchText",((EditText)findViewById(R.id.txtSearch)).getText().toString());
		savedInstanceState.putString("balGT",((EditText)findViewById(R.id.txtBalGT)).getText().toString());
		savedInstanceState.putString("balLT",((EditText)findViewById(R.id.txtBalLT)).getText().toString());
		savedInstanceState.putString("balEQ",((EditText)findViewById(R.id.txtBalEQ)).getText().toString());
		savedInstanceState.putString("propertyIDs",this.filter.propertyIds);
		savedInstanceState.putString("propertyNames",this.filter.propertyNames);
		savedInstanceState.putInt("displayMode", this.displayMode);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// load saved instance data to confirm view before showing
		this.filterId = savedInstanceState.getInt("filterID");
		// filterId is set before clearAll because clearAll touches neither the ID nor the property
		// fields; the saved text then overwrites the blanks.
		this.filter = new PaymentFilterStore.PaymentFilter();
		this.filter.filterId = this.filterId;
		clearAll(null);
		
		this.filter.name = savedInstanceState.getString("name");
		this.filter.searchText = savedInstanceState.getString("searchText");
		this.filter.amountGreater = savedInstanceState.getString("balGT");
		this.filter.amountLess = savedInstanceState.getString("balLT");
		this.filter.amountEqual = savedInstanceState.getString("balEQ");
		this.filter.propertyIds = savedInstanceState.getString("propertyIDs");
		this.filter.propertyNames = savedInstanceState.getString("propertyNames");	
		refreshViews();
		
		this.displayMode = savedInstanceState.getInt("displayMode");
	}
	
	public void goProp(View view){
		Intent propertySelect = new Intent(this, system_propertyselect.class);
		// The current selection is passed so the picker can preselect it; the reply arrives under
		// code 200.
		propertySelect.putExtra("selectedIDs", this.filter.propertyIds);
		startActivityForResult(propertySelect, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && resultCode == RESULT_OK) { // Property screen
			// The selection is kept only in the filter, which is where returnResult and
			// onSaveInstanceState read it from.
			this.filter.propertyIds = data.getStringExtra("propids");
			this.filter.propertyNames = data.getStringExtra("propnames");
		}
	}
	
	public void goBack(View view){
		returnResult();
	}
	
	/**
	 * Copies the five text fields into the filter first, because edits are not tracked as the user
	 * types. The amounts go out as "amtGT", "amtLT" and "amtEQ", which are different names from
	 * the bundle's "balGT", "balLT" and "balEQ".
	 */
	private void returnResult(){
		// set fields to filter object
		EditText balGT = (EditText)findViewById(R.id.txtBalGT);
		EditText balLT = (EditText)findViewById(R.id.txtBalLT);
		EditText balEQ = (EditText)findViewById(R.id.txtBalEQ);
		EditText search = (EditText)findViewById(R.id.txtSearch);
		EditText name = (EditText)findViewById(R.id.txtName);
		
		this.filter.amountEqual = balEQ.getText().toString();
		this.filter.amountGreater = balGT.getText().toString();
		this.filter.amountLess = balLT.getText().toString();
		this.filter.searchText = search.getText().toString();
		this.filter.name = name.getText().toString();
		
		
		Intent newResult = new Intent();
		newResult.putExtra("id", this.filterId);
		newResult.putExtra("name", this.filter.name);
		newResult.putExtra("searchText", this.filter.searchText);
		newResult.putExtra("amtGT", this.filter.amountGreater);
		newResult.putExtra("amtLT", this.filter.amountLess);
		newResult.putExtra("amtEQ", this.filter.amountEqual);
		newResult.putExtra("propertyIDs", this.filter.propertyIds);
		newResult.putExtra("propertyNames", this.filter.propertyNames);
		setResult(RESULT_OK, newResult);
		finish();
	}
	
	/**
	 * Leaves filterId and the property selection untouched, so a cleared stored filter keeps its
	 * ID and properties.
	 */
	public void clearAll(View view) {
		this.filter.name = "";
		this.filter.searchText = "";
		this.filter.amountGreater = "";
		this.filter.amountLess = "";
		this.filter.amountEqual = "";
		refreshViews();
	}
	
	public void refreshViews() {
		((EditText)findViewById(R.id.txtName)).setText(this.filter.name);
		((EditText)findViewById(R.id.txtSearch)).setText(this.filter.searchText);
		((EditText)findViewById(R.id.txtBalGT)).setText(this.filter.amountGreater);
		((EditText)findViewById(R.id.txtBalLT)).setText(this.filter.amountLess);
		((EditText)findViewById(R.id.txtBalEQ)).setText(this.filter.amountEqual);
	}
	
	/**
	 * The view text must be in the filter before save, or the store would keep the values from the
	 * last load. returnResult then copies the same text again.
	 */
	public void saveFilter(View view) {
		// set the text into the local model
		EditText balGT = (EditText)findViewById(R.id.txtBalGT);
		EditText balLT = (EditText)findViewById(R.id.txtBalLT);
		EditText balEQ = (EditText)findViewById(R.id.txtBalEQ);
		EditText search = (EditText)findViewById(R.id.txtSearch);
		EditText name = (EditText)findViewById(R.id.txtName);
		
		this.filter.amountEqual = balEQ.getText().toString();
		this.filter.amountGreater = balGT.getText().toString();
		this.filter.amountLess = balLT.getText().toString();
		this.filter.searchText = search.getText().toString();
		this.filter.name = name.getText().toString();
		
		// save the filter
		this.filterId = (int) this.repository.save(this.filter);
		returnResult();
	}
	
	/**
	 * Only a stored filter (filterId > 0) can be deleted. The views are blanked as well because
	 * returnResult reads them, and without that it would copy the old text back into the result;
	 * the property fields are not cleared.
	 */
	public void deleteFilter(View view){
		if (this.filter != null && this.filter.filterId > 0) {
			this.repository.delete(filter.filterId);
			// blank out variables
			this.filter.name = "";
			this.filter.searchText = "";
			this.filter.amountGreater = "";
			this.filter.amountLess = "";
			this.filter.amountEqual = "";
			this.filter.filterId = -1;
			this.filterId = -1;
			EditText balGT = (EditText)findViewById(R.id.txtBalGT);
			EditText balLT = (EditText)findViewById(R.id.txtBalLT);
			EditText balEQ = (EditText)findViewById(R.id.txtBalEQ);
			EditText search = (EditText)findViewById(R.id.txtSearch);
			EditText name = (EditText)findViewById(R.id.txtName);
			balGT.setText("");
			balLT.setText("");
			balEQ.setText("");
			search.setText("");
			name.setText("");
			
			returnResult();
		}
	}
}
