/*
 * Passes claim-request errors straight to the inspection listing's onServiceError with code and
 * text unchanged; unlike the success path, it does not switch to the UI thread.
 */
package com.talvero.rmappsuite.listeners;

import app.tasks.ResultListener;

import com.talvero.rmappsuite.rminspection_listing;

class ListingResultForwarder implements ResultListener {

    final InspectionSwipeRunnable runnable;

    ListingResultForwarder(InspectionSwipeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(int taskNumber, String error) {
        ((rminspection_listing)runnable.listener.activity).onServiceError(taskNumber, error);
    }
}
