/*
 * Interprets a released touch on a service cell. An offset under 10 either way counts as a tap.
 * Partial cells, and non-partial cells that are not swipe-enabled while online, request an issue
 * update behind a progress dialog; other non-partial cells open the detail screen. Larger drags
 * snap the panel closed or to 150 wide. Results return through IssueResultForwarder and
 * postCallback to the listing's handleServiceResult on the UI thread, and errors go through
 * ServiceCallbackForwarder to postMessage.
 */
package com.talvero.rmappsuite.listeners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.widget.Toast;
import app.inspection.model.ServiceCell;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.ToastUtils;

import com.talvero.rmappsuite.IssueRepository;
import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.RmWebService;
import com.talvero.rmappsuite.rmservice_listing;

class ServiceSwipeRunnable implements Runnable {

    final ServiceSwipeListener listener;
    final ServiceCell cell;

    ServiceSwipeRunnable(ServiceSwipeListener listener, ServiceCell cell) {
        this.listener = listener;
        this.cell = cell;
    }

    public void run() {
        // If the drag distance is what we consider a tap...
        if(listener.swipeOffset < 10 && listener.swipeOffset > -10) {
            if(cell.isPartial) {
                // Partial cells need the network; offline they get only a long toast and no detail
                // screen.
                if (NetworkUtils.isNetworkAvailable((Context) listener.context, false)) {
                    ((rmservice_listing) listener.activity).loading = true;
                    ((rmservice_listing) listener.activity).showProgressDialog();
                    notifyIssueUpdate();
                } else {
                    ToastUtils.showToastWithDuration(listener.context, listener.context.getString(R.string.offline_partial_issue_clicked), Toast.LENGTH_LONG);
                }
            } else if (DateFormatter.toBoolean(cell.swipeEnabled) || !NetworkUtils.isNetworkAvailable((Context) listener.context, false)) {
                listener.openServiceDetail(cell.systemId);
            } else {
                ((rmservice_listing) listener.activity).loading = true;
                ((rmservice_listing) listener.activity).showProgressDialog();
                notifyIssueUpdate();
            }
        } else {
            // Negative offsets land here too, so a rightward drag past the tap band collapses the
            // panel.
            if (listener.swipeOffset < 100) {
                if(cell.hasSwipePanel) {
                    cell.swipePanel.setVisibility(View.GONE);
                    LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    cell.swipePanel.setLayoutParams(popParams);
                }
            } else {
                if (cell.swipeEnabled == 1) {
                    if(cell.hasSwipePanel) {
                        cell.swipePanel.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.MATCH_PARENT);
                        cell.swipePanel.setLayoutParams(popParams);
                    }
                }
            }
        }
    }

    /**
     * Requests the issue from the web service by issue number.
     */
    private void notifyIssueUpdate() {
        // The request is keyed by issueNumber, while the detail screen is opened with systemId.
        createServiceDialog().requestIssueUpdate(cell.issueNumber);
    }

    private RmWebService createServiceDialog() {
        // Builds a new service for each request. The result listener also gets the service itself
        // so it can read currentIssueId when the result comes in.
        RmWebService talveRo = new RmWebService(listener.activity, listener.context);
        talveRo.setResultListener(new IssueResultForwarder(this, talveRo));
        talveRo.setErrorListener(new ServiceCallbackForwarder(this));
        return talveRo;
    }
    
    public void postCallback(int state, String message) {
        // Moves to the UI thread before handleServiceResult runs.
        listener.activity.runOnUiThread(new ServiceResultRunnable(this, state, message));
    }
}
