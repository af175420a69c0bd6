/*
 * A string ArrayAdapter whose dropdown leaves out one chosen position by drawing it as an empty,
 * invisible view, while the item stays in the adapter's count and in the closed view from getView.
 */
package com.talvero.rmappsuite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HideItemArrayAdapter extends ArrayAdapter<String> {
    /**
     * Position to hide; a value outside 0..count-1 never matches, so every item is shown.
     */
    private int hiddenPosition;

    public HideItemArrayAdapter(Context context, int textViewResourceId, String[] objects, int hiddenPosition) {
        super(context, textViewResourceId, objects);
        this.hiddenPosition = hiddenPosition;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        if (position == hiddenPosition) {
            // Hide the item
            view = new TextView(getContext());
            view.setVisibility(View.GONE);
        } else {
            // Show the rest of the items
            view = super.getDropDownView(position, null, parent);
        }

        return view;
    }
}
