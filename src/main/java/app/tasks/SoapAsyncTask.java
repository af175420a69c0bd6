/*
 * Runs one SOAP call off the main thread and reports the outcome through optional listeners. A
 * caller sets the listeners it needs and then calls sendRequest, which stores the request and
 * timeout and starts the task. doInBackground passes the request array to processRequests, which
 * hands the single request to performCall. performCall builds a SOAP 1.1 envelope, posts it to a
 * per-request or configured URL, and routes the body to the result, response or error listener.
 * Because this happens inside doInBackground, listeners are invoked on the background thread, not
 * the UI thread.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.common.ServiceError;

import com.talvero.rmappsuite.DatabaseLog;
import com.talvero.rmappsuite.R;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class SoapAsyncTask extends AsyncTask<SoapRequest, Void, Void> {

    SoapObjectListener resultListener;
    ResponseListener responseListener;
    ErrorListener errorListener;
    Context context;
    Activity activity = null;
    public boolean running = false;
    /**
     * The last parsed body stays readable after the call: response holds a SoapObject body and
     * fault holds a SoapPrimitive body.
     */
    public SoapObject response;
    public SoapPrimitive fault;
    private SoapRequest request;
    /**
     * Milliseconds handed to HttpTransportSE; sendRequest sets it, to 20000 unless a value is
     * given.
     */
    private int timeout;
    private DatabaseLog logger;

    public SoapAsyncTask(Activity caller, Context context) {
        touch(caller);
        this.context = context;
        logger = new DatabaseLog();
    }

    void touch(Activity caller) {
        this.activity = caller;
    }

    @Override
    protected void onPreExecute() {
        running = false;
    }

    public void setResultListener(SoapObjectListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Each notify helper silently drops the event when no listener is set.
     */
    private void notifyResult(SoapObject result) {
        if (resultListener != null) {
            resultListener.onResponse(result);
        }
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }


    private void notifyResponse(SoapPrimitive fault) {
        if (responseListener != null) {
            responseListener.onResponse(fault);
        }
    }

    public void setRequestErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    private void notifyError(int code, String message) {
        if (errorListener != null) {
            errorListener.onError(code, message);
        }
    }

    /**
     * Only a single request is handled. Passing more than one reports code 0 with the exception
     * text to the error listener and runs no call. An empty array makes requests[0] throw, which
     * lands in the same catch.
     */
    protected Void processRequests(SoapRequest[] requests) {
        try {
            if (requests.length > 1) {
                throw new Exception("doInBackground only excepts a single SoapObject");
            }

            performCall(requests[0]);

            System.out.println("Done.");

        } catch (Exception e){
            logger.log("rmService", "PROCESSING SERVER REQUEST: ERROR! - " + e.getMessage());

            notifyError(0, e.toString());

            e.printStackTrace();
        }

        return null;
    }

    /**
     * The default timeout is 20 seconds. AsyncTask allows execute only once per instance, so each
     * request needs a new SoapAsyncTask.
     */
    public void sendRequest(SoapRequest request) {
        this.request = request;
        this.timeout = 20000;
        this.execute(new SoapRequest[]{request});
    }

    public void sendRequest(SoapRequest request, int timeout) {
        this.request = request;
        this.timeout = timeout;
        this.execute(new SoapRequest[]{request});
    }

    private void performCall(SoapRequest request) {
        // 110 is the SOAP 1.1 envelope version
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.setAddAdornments(false);
        envelope.setOutputSoapObject(request.request);
        envelope.dotNet = true;

        try {
            // A non-blank per-request URL wins; otherwise the URLOverride preference is used,
            // falling back to the URL string resource when that preference is absent.
            String url = request.url != null && request.url.trim().length() > 0
                    ? request.url
                    : PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString("URLOverride", context.getResources().getString(R.string.URL));
            org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(url, this.timeout);
            androidHttpTransport.debug = true;

            // The SOAP action is the namespace resource, a slash and the method name, e.g. method
            // GetItems gives <namespace>/GetItems.
            androidHttpTransport.call(context.getResources().getString(R.string.NAMESPACE) + "/" + request.method, envelope);

            // The body may be a response (SoapObject), a fault (SoapPrimitive) or null. Any other type notifies no
            // listener.
            Object o = envelope.getResponse();
            if (o instanceof SoapObject) {
                this.response = (SoapObject) envelope.getResponse();

                if (this.response != null) {
                    // An empty response object still counts as success and goes straight to the
                    // result listener.
                    if (this.response.getPropertyCount() == 0) {
                        if (resultListener != null) {
                            resultListener.onResponse(this.response);
                        }

                    } else {
                        // A first property whose text contains ERROR marks a service error, and
                        // the second property becomes the message. With only one property,
                        // getProperty(1) throws, and the outer catch reports it as an internet
                        // error.
                        if (this.response.getProperty(0).toString().contains("ERROR")) {
                            String error = this.response.getProperty(1).toString();

                            notifyError(ServiceError.ErrorInSoapResponse.getValue(), error);

                        } else {
                            notifyResult(this.response);
                        }
                    }
                } else {
                    logger.log("BASEWEBSERVICE", "ERROR SENDING REQUEST: No Response.");

                    notifyError(ServiceError.NoResponseFromServer.getValue(), context.getResources().getString(R.string.no_response));
                }
            } else if (o instanceof SoapPrimitive) {
                // A primitive body goes to the response listener rather than being treated as an
                // error.
                this.fault = (SoapPrimitive) envelope.getResponse();

                notifyResponse(this.fault);

            } else if (o == null) {
                logger.log("BASEWEBSERVICE", "ERROR SENDING REQUEST: No Response.");

                notifyError(ServiceError.NoResponseFromServer.getValue(), context.getResources().getString(R.string.no_response));
            }
        } catch (Exception e) {
            // Transport, parsing and timeout exceptions are reported as an internet error with a
            // fixed resource message, not the exception text. An exception thrown by a listener
            // inside the try also ends up here.
            logger.log("rmInspection", "ERROR SENDING REQUEST: " + e.getMessage());

            notifyError(ServiceError.InternetError.getValue(), context.getResources().getString(R.string.error_internet));

            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(SoapRequest... requests) {
        // Always returns null; results reach callers only through listeners and the public fields.
        return processRequests(requests); }

    public interface SoapObjectListener {
        void onResponse(SoapObject result);
    }

    /**
     * code is a ServiceError value, or 0 when processRequests caught the exception.
     */
    public interface ErrorListener {
        void onError(int code, String message);
    }

    public interface ResponseListener {
        void onResponse(SoapPrimitive response);
    }

}
