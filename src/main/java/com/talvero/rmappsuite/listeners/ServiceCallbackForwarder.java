package com.talvero.rmappsuite.listeners;

import app.tasks.ResultListener;

import com.talvero.rmappsuite.rmservice_listing;

class ServiceCallbackForwarder implements ResultListener {

    final ServiceSwipeRunnable runnable;

    ServiceCallbackForwarder(ServiceSwipeRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Only the message reaches onServiceError, and the state code is dropped. No thread switch
     * happens.
     */
    public void onResult(int responseState, final String responseMsg) {
        ((rmservice_listing)runnable.listener.activity).onServiceError(responseMsg);
    }
}
