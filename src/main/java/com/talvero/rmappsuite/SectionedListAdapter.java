/*
 * Flattens an ordered set of named child adapters into one list, giving each section a header row
 * followed by the child's rows. Every positional method walks the sections in insertion order,
 * subtracting each section's size until the position falls inside one. getItem, getItemViewType
 * and getView all share that mapping, and getView also assumes the headers adapter holds the names
 * in the same order as sections.
 */
package com.talvero.rmappsuite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list adapter that groups other adapters into sections,
 * each shown under a header row.
 */
public class SectionedListAdapter extends BaseAdapter {

    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> headers;
    /**
     * Rows each section spends on its header: 1, or 0 for every section once any section named
     * NONE is added.
     */
    private int headerRows = 1;

    public SectionedListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.list_header);
    }

    public void addSection(String section, Adapter adapter) {
        if (section.equalsIgnoreCase("NONE"))
        {
            // The switch is global: headers vanish for sections added before and after this one,
            // though the name still goes into headers.
            headerRows = 0;
        }
        headers.add(section);
        sections.put(section, adapter);
    }

    @Override
    public Object getItem(int position) {
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + headerRows;

            if(position == 0 && headerRows > 0) return section;
            // A header row returns the section name, and a position past the end falls through to
            // null.
            if(position < size) return adapter.getItem(position - headerRows);

            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + headerRows;
        return total;
    }

    @Override public int getViewTypeCount() {
        // Type 0 is kept for headers, and each section then takes a block of its child's view
        // types in order.
        int total = 1;
        for(Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for(Object section: this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + headerRows;

            if(position == 0 && headerRows > 0) return 0;
            // Example: section A with 1 view type and 2 rows, then B with 2 types and 3 rows;
            // position 4 passes A's 3 rows, becomes 1 in B with type 2, and returns 2 plus the
            // type of B's row 0.
            if(position < size) return type + adapter.getItemViewType(position - headerRows);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows are disabled, so with headerRows at 0 every row is enabled.
        return (getItemViewType(position) != 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + headerRows;

            // sectionnum indexes the headers adapter in step with the sections map.
            if(position == 0  && headerRows > 0) return headers.getView(sectionnum, convertView, parent);
            if(position < size) return adapter.getView(position - headerRows, convertView, parent);

            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
