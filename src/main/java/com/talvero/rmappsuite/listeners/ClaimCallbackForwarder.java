/*
 * Adapts a ResultListener to an InspectionSwipeRunnable: each claim result's state and message
 * pass unchanged to postCallback, which moves delivery onto the UI thread.
 */
package com.talvero.rmappsuite.listeners;

import app.tasks.ResultListener;

class ClaimCallbackForwarder implements ResultListener {

    final InspectionSwipeRunnable runnable;

    ClaimCallbackForwarder(InspectionSwipeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(int responseState, final String responseMsg) {
        runnable.postCallback(responseState, responseMsg);
    }
}
