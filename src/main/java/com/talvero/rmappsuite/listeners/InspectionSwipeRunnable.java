/*
 * Decides what a released touch on an inspection cell means. An offset under 15 either way counts
 * as a tap: an assigned cell opens rminspection_detail, and an unassigned cell asks to be claimed
 * when online and a claim id exists, otherwise a toast is shown. Larger drags snap the swipe panel
 * shut or fully open. A confirmed claim passes through ClaimDialogListener to notifyListing, which
 * starts the web request. Success comes back through ClaimCallbackForwarder and postCallback to
 * the listing's processServiceResult, and errors go through ListingResultForwarder to
 * onServiceError.
 */
package com.talvero.rmappsuite.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.widget.Toast;
import app.inspection.model.InspectionCell;
import app.util.NetworkUtils;
import app.util.ToastUtils;

import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.InspectionWebService;
import com.talvero.rmappsuite.rminspection_detail;
import com.talvero.rmappsuite.rminspection_listing;

class InspectionSwipeRunnable implements Runnable {

    final InspectionSwipeListener listener;
    final InspectionCell cell;
    DialogInterface.OnClickListener dialogClickListener;

    InspectionSwipeRunnable(InspectionSwipeListener listener, InspectionCell cell) {
        this.listener = listener;
        this.cell = cell;
        // Both dialog buttons share this listener, which acts only on the positive one.
        this.dialogClickListener = new ClaimDialogListener(this);
    }

    public void run(){
        // If the swipe distance is what we consider a tap...
        if(listener.swipeOffset < 15 && listener.swipeOffset > -15) {
            // Only cells whose assigned value is 0 take the claim path; any other value opens the
            // detail directly.
            if (cell.assigned == 0) {
                // Check if there is internet connection...
                if (NetworkUtils.isNetworkAvailable((Context) listener.context, false)) {
                    // A claim id of 0 or less gets an error toast instead of the confirmation
                    // dialog.
                    if (cell.claimId > 0) {
                        new AlertDialog.Builder(listener.context)
                                .setMessage(listener.context.getResources().getString(R.string.inspection_claim_unassigned))
                                .setPositiveButton(listener.context.getResources().getString(R.string.yes), dialogClickListener)
                                .setNegativeButton(listener.context.getResources().getString(R.string.no), dialogClickListener)
                                .show();
                    } else {
                        ToastUtils.showToast(listener.context, listener.context.getResources().getString(R.string.inspection_error_claiming_unassinged));
                    }
                } else {
                    ToastUtils.showToastWithDuration(listener.context, listener.context.getResources().getString(R.string.offline_claim_inspection_error), Toast.LENGTH_LONG);
                }
            } else {
                openInspectionDetail(cell.systemId);
            }
        } else {
            // Releases outside the tap band, including rightward drags, come here. Below 100 the
            // panel collapses to width 0, and at 100 or more it opens to 150 when swiping is
            // enabled, e.g. 40 collapses and 120 opens.
            if (listener.swipeOffset < 100) {
                cell.swipePanel.setVisibility(View.GONE);
                LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                cell.swipePanel.setLayoutParams(popParams);
            } else {
                if (cell.swipeEnabled == 1) {
                    cell.swipePanel.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.MATCH_PARENT);
                    cell.swipePanel.setLayoutParams(popParams);
                }
            }
        }
    }

    private void openInspectionDetail(int inspectionId) {
        Intent intent = new Intent(listener.context, rminspection_detail.class);
        Log.d("JUMP", "ID " + inspectionId);
        intent.putExtra("systemID", inspectionId);
        listener.activity.startActivityForResult(intent, 200);
    }

    /**
     * Requires listener.activity to be an rminspection_listing. Shows the progress message first,
     * then starts the claim for this cell's claimId.
     */
    void notifyListing(String message) {
        ((rminspection_listing) listener.activity).updateProgressMessage(message);
        createInspectionDialog().claimInspection(cell.claimId);
    }

    private InspectionWebService createInspectionDialog() {
        // Builds a new service for each claim and wires it so that both success and error lead
        // back to the listing activity.
        InspectionWebService service = new InspectionWebService(listener.activity, listener.context);
        service.setListener(new ClaimCallbackForwarder(this));
        service.setErrorListener(new ListingResultForwarder(this));
        return service;
    }

    final void postCallback(int responseState, final String responseMsg) {
        // Wraps the result in ListingResultRunnable and runs it on the UI thread, whichever thread
        // delivered the result.
        listener.activity.runOnUiThread(new ListingResultRunnable(this, responseState, responseMsg));
    }
}
