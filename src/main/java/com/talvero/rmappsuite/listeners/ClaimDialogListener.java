/*
 * Handles the claim confirmation dialog. Yes calls notifyListing with the claim progress message,
 * which shows that message and starts the claim request. No, or any other button, changes nothing.
 */
package com.talvero.rmappsuite.listeners;

import android.content.DialogInterface;

import com.talvero.rmappsuite.R;

class ClaimDialogListener implements DialogInterface.OnClickListener {

    final InspectionSwipeRunnable runnable;

    ClaimDialogListener(InspectionSwipeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                runnable.notifyListing(runnable.listener.context.getResources().getString(R.string.inspection_claim_dialog_message));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
