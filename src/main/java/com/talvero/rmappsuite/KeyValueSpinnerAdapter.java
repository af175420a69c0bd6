/*
 * Spinner adapter that shows the strings of an ordered int-to-string map while keeping each
 * position's int key available. The constructor copies the map into parallel keys and values
 * arrays in iteration order, so position i pairs keys[i] with values[i], and getItem, getPosition
 * and the accessors all index those arrays.
 */
package com.talvero.rmappsuite;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.LinkedHashMap;

public class KeyValueSpinnerAdapter extends ArrayAdapter
{
    private final LinkedHashMap<Integer, String> keyedValues;
    private final String[] values;
    private final int [] keys;

    @Override
    public Object getItem (int i) {
        // Returns the display string, not the key; use keyAt for the key.
        return valueAt(i);
    }

    @Override
    public int getPosition (Object item) {
        // The item must be a String, or the cast throws.
        return indexOfValue((String)item);
    }

    public KeyValueSpinnerAdapter(Context context, LinkedHashMap<Integer, String> keyedValues) {
        // The base ArrayAdapter gets no items of its own; rows come from the overridden getItem
        // and getCount.
        super(context, R.layout.ui_spinner_gray);
        this.keyedValues = keyedValues;
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.values = new String[this.keyedValues.size()];
        this.keys = new int[this.keyedValues.size()];
        int n= 0;
        for(Integer key : this.keyedValues.keySet())
        {
            keys[n]=key;
            values[n++]=this.keyedValues.get(key);
        }
    }

    @Override
    public int getCount()
    {
        return keyedValues.size();
    }

    public int indexOfValue(String search)
    {
        for (int i=0; i<values.length; i++)
            if (values[i].equalsIgnoreCase(search)) return i;
        // Comparison ignores case, and with no match the result is 0, the same as a match at the
        // first position.
        return 0;
    }

    public String valueAt(int index)
    {
        return values[index];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int keyAt(int index)
    {
        return keys[index];
    }
}
