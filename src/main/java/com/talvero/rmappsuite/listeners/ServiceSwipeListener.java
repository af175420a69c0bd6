/*
 * Handles drags on a service listing cell in the same way: down records the start x, moves resize
 * the cell's swipe panel, and release hands the cell to ServiceSwipeRunnable. Releases are
 * debounced so that at most one runnable runs per 500 ms. Every panel change is skipped for cells
 * whose hasSwipePanel is false. openServiceDetail and swipeOffset are package-visible for
 * ServiceSwipeRunnable.
 */
package com.talvero.rmappsuite.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.inspection.model.ServiceCell;
import app.util.ToastUtils;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.rmservice_detail;

public class ServiceSwipeListener implements View.OnTouchListener {

    Context context;
    Activity activity;

    /**
     * startX minus the current x, so it is positive for a leftward drag; ServiceSwipeRunnable
     * reads it during a release.
     */
    float swipeOffset;
    private float startX;
    /**
     * True for 500 ms after a release is accepted; any other release in that window is dropped.
     */
    private boolean isAnimating;

    public ServiceSwipeListener(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event){
        try {
            ServiceCell cell = (ServiceCell)view.getTag(R.layout.rmservice_listing_cell);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = (int) event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = (int) event.getX();
                    swipeOffset = startX - x;
                    updateCellWidth(cell);
                    break;
                case MotionEvent.ACTION_UP:
                    // This runs on the UI thread, so the runnable started inside executes before
                    // the offset is zeroed below. The reset happens even when the release is
                    // ignored.
                    onSwipeReleased(cell);
                    startX = 0;
                    swipeOffset = 0;
                    break;
            }
        } catch (Exception e){
            ToastUtils.showToast(context, "TOUCH " + e.toString());
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    private void onSwipeReleased(final ServiceCell cell) {
        if (!isAnimating) {
            isAnimating = true;
            // Only onFinish matters, and the 100 ms ticks do nothing. E.g. releases at 0 ms and
            // 300 ms run once, and a third at 600 ms runs again.
            new CountDownTimer(500, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    isAnimating = false;
                }
            }.start();

            activity.runOnUiThread(new ServiceSwipeRunnable(this, cell));
        }
    }

    void openServiceDetail(int issueId) {
        Intent intent = new Intent(context, rmservice_detail.class);
        intent.putExtra("systemID", issueId);
        // Uses request code 200, the same code IssueFragment uses when it opens rmservice_detail.
        activity.startActivityForResult(intent, 200);
    }

    private void updateCellWidth(final ServiceCell cell){
        activity.runOnUiThread(new Runnable(){
            public void run(){
                try{
                    if(cell.swipeEnabled == 1){
                        // Same thresholds as the inspection cells. Above 100 the panel is 150
                        // wide, from 0 to 100 it follows the offset (e.g. 75 gives 75), and below
                        // -50 it hides. Exactly 100, or -50 to 0, leaves it unchanged.
                        if(swipeOffset > 100) {
                            if(cell.hasSwipePanel){
                                cell.swipePanel.setVisibility(View.VISIBLE);
                                LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.MATCH_PARENT);
                                cell.swipePanel.setLayoutParams(popParams);
                            }
                        } else if(swipeOffset < 100 && swipeOffset > 0) {
                            if(cell.hasSwipePanel){
                                cell.swipePanel.setVisibility(View.VISIBLE);
                                LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(Math.round(swipeOffset), ViewGroup.LayoutParams.MATCH_PARENT);
                                cell.swipePanel.setLayoutParams(popParams);
                            }
                        } else if (swipeOffset < -50) {
                            if(cell.hasSwipePanel){
                                cell.swipePanel.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e){
                    ToastUtils.showToast(context, "CALC " + e.toString());
                }
            }
        });
    }
}
