package com.talvero.rmappsuite.listeners;

import com.talvero.rmappsuite.rmservice_listing;

/**
 * Delivers a fetch result to the listing's handleServiceResult. postCallback runs it on the UI
 * thread.
 */
class ServiceResultRunnable implements Runnable {

    final ServiceSwipeRunnable runnable;
    final int code;
    final String message;

    ServiceResultRunnable(ServiceSwipeRunnable runnable, int code, String message) {
        this.runnable = runnable;
        this.code = code;
        this.message = message;
    }
    
    @Override
    public void run() {
        ((rmservice_listing)runnable.listener.activity).handleServiceResult(code, message);
    }
}
