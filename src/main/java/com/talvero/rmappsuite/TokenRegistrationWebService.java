/*
 * Registers or deregisters a device token with the server over SOAP, sending the token and a UUID
 * as deviceIdentifier. Each call records requestType and requestCode before sending, and the
 * callbacks use these to report the outcome. A parsed response, or an error that the server itself
 * answers, reaches the result listener with the code and action name; other failures reach the
 * error listener. The response body is never read, so finished and the callback are all a caller
 * learns. The task has no activity, so network checks use the context.
 */
package com.talvero.rmappsuite;

import android.content.Context;
import android.util.Log;
import android.widget.SimpleAdapter;

import app.common.ServiceError;
import app.data.device.DeviceAction;
import app.data.device.TokenRequestCode;
import app.tasks.ResultListener;
import app.tasks.SoapAsyncTask;
import app.tasks.SoapRequest;
import app.tasks.SoapRequestHelper;
import app.util.NetworkUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.UUID;

public class TokenRegistrationWebService extends SoapAsyncTask
{
    /**
     * Starts as None and is overwritten by each register or deregister call; processResponse and
     * onRequestError read it to name the action.
     */
    private DeviceAction requestType = DeviceAction.None;
    private TokenRequestCode requestCode;

    public SimpleAdapter adapter = null;
    public boolean finished = false;
    private DatabaseLog logger;

    ResultListener listener;
    ResultListener errorListener;

    Context context;

    @Override
    protected void onPostExecute(Void result)
    {
        logPostExecution(result);
    }

    TokenRegistrationWebService(Context c)
    {
        // No activity is passed to the base task; the network checks below use context instead.
        super(null, c);
        context = c;

        super.setResultListener(new SoapObjectListener() {
            @Override
            public void onResponse(SoapObject response) {
                processResponse(response);
            }
        });
        super.setRequestErrorListener(new ErrorListener() {
            @Override
            public void onError(int code, String message) {
                onRequestError(code, message);
            }
        });
        logger = new DatabaseLog();
    }

    @Override
    protected void onPreExecute()
    {
        finished = false;
    }

    public void setListener(ResultListener listener)
    {
        this.listener = listener;
    }

    private void notifyListener(String result)
    {
        if (this.listener != null)
        {
            this.listener.onResult(0, result);
        }
    }

    public void setErrorListener(ResultListener listener)
    {
        this.errorListener = listener;
    }

    private void notifyErrorListener(String result)
    {
        if (this.errorListener != null)
        {
            this.errorListener.onResult(0, result);
        }
    }

    protected void logPostExecution(Void result)
    {
        Log.d("TokenReg. Webservice", "Post Execution - " + requestType);
    }

    public void registerToken(String token, UUID uuid)
    {
        if (NetworkUtils.isNetworkAvailable(context, false))
        {
            logger.log("TokenReg. Webservice", "Registering token with the server.");

            requestType = DeviceAction.RegisterDevice;
            requestCode = TokenRequestCode.RegisterTokenWithServer;
            // The action's name is used as the SOAP method name, and the token and identifier are
            // the only parameters.
            SoapRequest request = SoapRequestHelper.createRequest(context, requestType.toString(), requestCode.getValue(), true);
            request.request.addProperty("token", token);
            request.request.addProperty("deviceIdentifier", uuid.toString());
            super.sendRequest(request);
        }
    }

    public void deregisterToken(String token, UUID uuid) {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("TokenReg. Webservice", "Deregistering token with the server.");

            requestType = DeviceAction.DeregisterDevice;
            requestCode = TokenRequestCode.DeregisterTokenWithServer;
            SoapRequest request = SoapRequestHelper.createRequest(context, requestType.toString(), requestCode.getValue(), true);
            request.request.addProperty("token", token);
            request.request.addProperty("deviceIdentifier", uuid.toString());
            super.sendRequest(request);
        }
    }

    public void processResponse(SoapObject response)
    {
        try
        {
            logger.log("TokenReg. Webservice", "PROCESSING SERVER RESPONSE: " + requestType.toString());

            // Both cases do nothing, so any SoapObject answer counts as success.
            switch(requestType){
                case RegisterDevice:
                    break;
                case DeregisterDevice:
                    break;
            }

            finished = true;
            Log.d("TokenReg. Webservice", "Returning Data - " + requestType.toString());
            if (this.listener != null)
            {
                // The listener receives the request code value and the action name; no response
                // content is passed on.
                this.listener.onResult(requestCode.getValue(), requestType.toString());
            }
        }
        catch (Exception ex)
        {
            logger.log("TokenReg. Webservice", "PROCESSING SERVER RESPONSE: ERROR! - " + ex.getMessage());
            notifyListener(context.getResources().getString(R.string.error_internet));
            ex.printStackTrace();
        }
    }

    public void onRequestError(int responseCode, String errorMessage)
    {
        try {
            // A register or deregister that doesn't get through to the server falls through to the
            // error listener. An error that the server answers with (it refuses the stored login,
            // which is when a user resets credentials) is reported to the success listener as if
            // the call completed, with finished set true.
            switch(requestType){
                case None:
                case RegisterDevice:
                case DeregisterDevice:
                    // Only ErrorInSoapResponse breaks here; any other code has no break, so
                    // control falls into default and reaches the error listener.
                    if (responseCode == ServiceError.ErrorInSoapResponse.getValue()) {
                        finished = true;
                        Log.d("TokenReg. Webservice", "Returning Data - " + requestType.toString());
                        if (this.listener != null)
                        {
                            this.listener.onResult(requestCode.getValue(), requestType.toString());
                        }
                        break;
                    }
                default:

                    // Also the path for any action other than the three listed cases.
                    logger.log("Token Registration", "ERROR SENDING REQUEST " + responseCode + ": " + errorMessage);
                    notifyErrorListener("ERROR SENDING REQUEST " + responseCode + ": " + errorMessage
                            + " " + context.getResources().getString(R.string.error_internet));
                    break;
            }
        } catch (Exception ex)
        {
            // Any exception raised while reporting, including one thrown by a listener, goes to
            // the result listener with code 0 and the error_internet string.
            logger.log("TokenReg. Webservice", "PROCESSING SERVER RESPONSE: ERROR! - " + ex.getMessage());
            notifyListener(context.getResources().getString(R.string.error_internet));
            ex.printStackTrace();
        }
    }
}
