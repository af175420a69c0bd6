/*
 * Carries a claim result's code and message, captured at construction, to the inspection listing's
 * processServiceResult. postCallback runs it on the UI thread, and the activity must be an
 * rminspection_listing.
 */
package com.talvero.rmappsuite.listeners;

import com.talvero.rmappsuite.rminspection_listing;

class ListingResultRunnable implements Runnable {

    final InspectionSwipeRunnable runnable;
    final int code;
    final String message;

    ListingResultRunnable(InspectionSwipeRunnable runnable, int code, String message) {
        this.runnable = runnable;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        ((rminspection_listing) runnable.listener.activity).processServiceResult(code, message);
    }
}
