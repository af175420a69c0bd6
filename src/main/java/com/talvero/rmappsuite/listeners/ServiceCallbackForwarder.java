package com.talvero.rmappsuite.listeners;

import app.tasks.ResultListener;

import com.talvero.rmappsuite.rmservice_listing;

class ServiceCallbackForwarder implements ResultListener {

    final ServiceSwipeRunnable runnable;

    ServiceCallbackForwarder(ServiceSwipeRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Only the message reaches postMessage, and the state code is dropped.
     */
    public void onResult(int responseState, final String responseMsg) {
        ((rmservice_listing)runnable.listener.activity).postMessage(responseMsg);
    }
}
