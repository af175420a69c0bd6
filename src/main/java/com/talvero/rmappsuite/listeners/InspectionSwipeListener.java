/*
 * Turns horizontal drags on an inspection listing cell into a reveal panel. ACTION_DOWN records
 * the start x, and each ACTION_MOVE recomputes the offset and resizes the cell's swipe panel.
 * ACTION_UP hands the cell to InspectionSwipeRunnable, which either snaps the panel or treats the
 * touch as a tap. swipeOffset is package-visible because that runnable reads it.
 */
package com.talvero.rmappsuite.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.inspection.model.InspectionCell;
import app.util.ToastUtils;

import com.talvero.rmappsuite.R;

public class InspectionSwipeListener implements View.OnTouchListener {

    Context context;
    Activity activity;

    /**
     * Positive when the finger has moved left of where it went down, e.g. start 300 and now 180
     * gives 120.
     */
    float swipeOffset;
    private float startX;

    public InspectionSwipeListener(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event){
        try {
            InspectionCell cell = (InspectionCell) view.getTag(R.layout.rminspection_listing_cell);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The int cast truncates to whole pixels before the value is stored as a
                    // float.
                    startX = (int) event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = (int) event.getX();
                    swipeOffset = startX - x;
                    updateCellLayout(cell);
                    break;
                case MotionEvent.ACTION_UP:
                    // Touch callbacks arrive on the UI thread, where runOnUiThread runs the action
                    // at once. finishSwipe's runnable therefore reads swipeOffset before the two
                    // resets below.
                    finishSwipe(cell);
                    startX = 0;
                    swipeOffset = 0;
                    break;
            }
        } catch (Exception e){
            ToastUtils.showToast(context, "TOUCH " + e.toString());
        }
        // Consumes every event so the following MOVE and UP events of the gesture keep coming to
        // this listener.
        return true;
    }

    private void updateCellLayout(final InspectionCell cell){
        activity.runOnUiThread(new Runnable(){
            public void run(){
                try{
                    if(cell.swipeEnabled == 1){
                        // Above 100 pixels the panel is fixed at 150 wide. Between 0 and 100 it
                        // tracks the drag, e.g. an offset of 60.4 gives width 60. Below -50 it is
                        // hidden. An offset of exactly 100, or one from -50 to 0, leaves it
                        // unchanged.
                        if(swipeOffset > 100) {
                            cell.swipePanel.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.MATCH_PARENT);
                            cell.swipePanel.setLayoutParams(popParams);
                        } else if(swipeOffset < 100 && swipeOffset > 0) {
                            cell.swipePanel.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(Math.round(swipeOffset), ViewGroup.LayoutParams.MATCH_PARENT);
                            cell.swipePanel.setLayoutParams(popParams);
                        } else if (swipeOffset < -50) {
                            cell.swipePanel.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e){
                    ToastUtils.showToast(context, "CALC " + e.toString());
                }
            }
        });
    }

    private void finishSwipe(InspectionCell cell){
        activity.runOnUiThread(new InspectionSwipeRunnable(this, cell));
    }
}
