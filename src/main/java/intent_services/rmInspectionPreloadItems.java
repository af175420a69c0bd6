/*
 * Background service that, for each intent, creates an InspectionWebService with no activity and
 * asks it for area item statuses. Its result listener only drops the web service reference, while
 * its error listener shows the message as a toast.
 */
package intent_services;

import android.app.IntentService;
import android.content.Intent;

import app.tasks.ResultListener;
import app.util.ToastUtils;

import com.talvero.rmappsuite.InspectionWebService;

public class rmInspectionPreloadItems extends IntentService {
	
	private InspectionWebService preloader = null;
	
	public rmInspectionPreloadItems() {
		super("rmInspectionPreloadItems");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // A fresh web service is built for each intent, replacing any previous one.
        initPreloader();
        preloader.requestAreaItemStatuses(0);
	}

    private void initPreloader() {
        preloader = new InspectionWebService(null, getApplicationContext());
        preloader.setListener(new ResultListener() {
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
     * Wired as the result listener; it ignores both code and message.
     */
    public void onPreloadError(int code, String message) {
		preloader = null;
	}
	
	public void showToast(String message) {
		ToastUtils.showToast(getApplicationContext(), message);
	}
}
