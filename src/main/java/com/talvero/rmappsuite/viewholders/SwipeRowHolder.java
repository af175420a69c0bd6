/*
 * Holds the views of one swipe list row. The constructor inflates swipelist_view_row against the
 * parent without attaching it, because the RecyclerView attaches rows itself. It then looks up the
 * title, undo button, status label, status value and status icon once, so later binding reuses
 * them instead of searching the row again.
 */
package com.talvero.rmappsuite.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvero.rmappsuite.R;

public class SwipeRowHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView statusText;
    public TextView statusValueText;
    public Button undoButton;
    public ImageView statusIcon;

    public SwipeRowHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.swipelist_view_row, parent, false));
        titleText = (TextView) itemView.findViewById(R.id.row_title);
        undoButton = (Button) itemView.findViewById(R.id.undo_button);
        statusText = (TextView) itemView.findViewById(R.id.txtStatus);
        statusValueText = (TextView) itemView.findViewById(R.id.txtStatusValue);
        statusIcon = (ImageView) itemView.findViewById(R.id.imgStatusIcon);
    }
}
