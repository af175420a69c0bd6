/*
 * Turns an issue-update result into a postCallback call. It ignores the error text and sends the
 * service's currentIssueId as the message instead, read when the result arrives, e.g. id 42
 * becomes "42".
 */
package com.talvero.rmappsuite.listeners;

import app.tasks.ResultListener;

import com.talvero.rmappsuite.RmWebService;

class IssueResultForwarder implements ResultListener {

    final ServiceSwipeRunnable runnable;
    final RmWebService webService;

    IssueResultForwarder(ServiceSwipeRunnable runnable, RmWebService webService) {
        this.runnable = runnable;
        this.webService = webService;
    }

    public void onResult(int taskNumber, String error) {
        runnable.postCallback(taskNumber, String.valueOf(webService.currentIssueId));
    }
}
