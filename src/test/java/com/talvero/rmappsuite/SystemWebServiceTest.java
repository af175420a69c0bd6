/*
 * Checks the error path of SystemWebService: the back end is started on a free port, its address
 * goes into URLOverride, and the server is then stopped, so a location request must reach the
 * error listener. The call helper builds a fresh service on a plain Activity, sends both listeners
 * into one future, and waits at most 20 seconds, so a request that never answers fails the test
 * instead of hanging it.
 */
package com.talvero.rmappsuite;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackEnd;

/** The system calls, sent as the login screens send them, through the SOAP client to the back end. */
@RunWith(RobolectricTestRunner.class)
public class SystemWebServiceTest {

    private BackEnd backEnd;
    private Activity activity;
    private SystemWebService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() gives the resulting address.
        backEnd = BackEnd.start(0);
        activity = Robolectric.setupActivity(Activity.class);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("URLOverride", backEnd.url()).commit();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** Sends one request and gives what reached the listener ("code message") or the error listener ("error message"). */
    private String call(Consumer<SystemWebService> request) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        service = new SystemWebService(activity, activity);
        service.setListener((code, message) -> answer.complete(code + " " + message));
        // Both listeners complete the same future, and the "error " prefix tells which of them
        // answered.
        service.setErrorListener((code, message) -> answer.complete("error " + message));
        request.accept(service);
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void unreachableServerReachesTheErrorListener() throws Exception {
        backEnd.stop();
        // The expected text has code 110 and the internet error string twice, once as the message
        // and once appended after it.
        assertEquals("error ERROR SENDING REQUEST 110: " + activity.getString(R.string.error_internet) + " "
                + activity.getString(R.string.error_internet), call(SystemWebService::requestHasLocations));
    }
}
