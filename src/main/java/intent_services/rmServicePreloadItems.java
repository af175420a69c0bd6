/*
 * Background service that preloads lookup data through a chain of RmWebService requests, starting
 * with categories. Each result callback discards the current web service and builds a new one for
 * the next request, picked by the finished request's code. Errors are shown as toasts.
 */
package intent_services;

import android.app.IntentService;
import android.content.Intent;

import app.data.issue.IssueCode;
import app.tasks.ResultListener;
import app.util.ToastUtils;

import com.talvero.rmappsuite.RmWebService;

public class rmServicePreloadItems extends IntentService {
	
	private RmWebService preloader = null;

	public rmServicePreloadItems() {
		super("rmServicePreloadItems");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        initPreloader();

        preloader.requestCategories("0");
	}

    private void initPreloader() {
        // Passes a null activity and the application context.
        preloader = new RmWebService(null, getApplicationContext());
        preloader.setResultListener(new ResultListener() {
            @Override
            public void onResult(int i, String s) {
                onPreloadError(i, s);
            }
        });
        preloader.setErrorListener(new ResultListener() {
            @Override
            public void onResult(int i, String s) {
                showToast(s);
            }
        });
    }

    /**
     * Called for every result. A GetCategories result leads to issue statuses, GetStatuses leads
     * to levels, and GetPriorities leads to PL items. Any other code leaves preloader null and
     * ends the chain.
     */
    public void onPreloadError(int code, String message) {
		preloader = null;

        // Each finished request starts the next preload step
        if (code == IssueCode.GetCategories.getValue()) {
            initPreloader();
            preloader.requestIssueStatuses("0");
        } else if (code == IssueCode.GetStatuses.getValue()) {
            initPreloader();
            preloader.requestLevels("0");
        } else if (code == IssueCode.GetPriorities.getValue()) {
            initPreloader();
            preloader.requestPLItems();
        }
	}
	
	public void showToast(String message) {
		ToastUtils.showToast(getApplicationContext(), message);
	}
}
