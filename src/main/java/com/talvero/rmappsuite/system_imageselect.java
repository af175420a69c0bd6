/*
 * Loads the file paths of the device's images from MediaStore into a list that backs a grid of
 * Glide thumbnails. The grid's checked positions index that same list, so doneClick maps each
 * checked position back to its path. cancelClick returns no data.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks one or more pictures stored on the device. The chosen files go back to the caller as
 * absolute paths in the String[] "SelectedImages".
 */
public class system_imageselect extends Activity {
	private final ArrayList<String> paths = new ArrayList<String>();
	private GridView grid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_imageselect);

		// Newest pictures first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the list empty, so the grid shows nothing and doneClick returns an
		// empty array.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}

		grid = (GridView)findViewById(R.id.gridImages);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.system_imageselect_cell, paths) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused, and each call starts a Glide load into the cell,
				// which replaces any load still pending on it.
				ImageView cell = (ImageView)(convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.system_imageselect_cell, parent, false));
				Glide.with(system_imageselect.this).load(new File(getItem(position))).centerCrop().into(cell);
				return cell;
			}
		});
	}

	public void doneClick(View v) {
		ArrayList<String> selected = new ArrayList<String>();
		SparseBooleanArray checked = grid.getCheckedItemPositions();
		for (int i = 0; i < paths.size(); i++) {
			// A position that was never recorded reads as false, so it is skipped. Looping over
			// the paths keeps the newest-first order: checked positions 3 and 0 give path 0, then
			// path 3.
			if (checked.get(i)) {
				selected.add(paths.get(i));
			}
		}

		Intent result = new Intent();
		result.putExtra("SelectedImages", selected.toArray(new String[selected.size()]));
		setResult(RESULT_OK, result);
		finish();
	}

	public void cancelClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
