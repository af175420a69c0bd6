/*
 * Handles the account-level SOAP calls: locations for a user, RM and AD credential checks,
 * location presence, license info, the local check and the list of available endpoints. Each
 * request method stores endpoint and endpointCode and then sends. The base task hands back either
 * a SoapObject, parsed by processJsonResponse, or a SoapPrimitive, parsed by processTextResponse,
 * and both branch on the stored endpoint. Results land in the public fields and in default
 * SharedPreferences, after which the ResultListener receives the endpoint code. The license branch
 * also rewrites preferences, the default issue filter and the application's loaded state.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SimpleAdapter;

import app.data.rm.RmCallCode;
import app.data.rm.RmMethod;
import app.inspection.model.KeyValuePair;
import app.tasks.ResultListener;
import app.tasks.SoapAsyncTask;
import app.tasks.SoapRequest;
import app.tasks.SoapRequestHelper;
import app.util.DateFormatter;
import app.util.DisplayNameLoader;
import app.util.NetworkUtils;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemWebService extends SoapAsyncTask
{
    Activity activity = null;
    private RmMethod endpoint;
    private RmCallCode endpointCode;

    /**
     * Set only by the credential-check responses; message is also set by HasLocations and by
     * IsLocal when its answer arrives as a SoapObject.
     */
    public String dbId = "";
    public String dbServer = "";
    public String message = "";
    /**
     * Cleared and rebuilt on each AvailableEndpoints response; each entry's value is the full
     * server string and its key a short name cut from it.
     */
    public List<KeyValuePair> endpoints = new ArrayList<KeyValuePair>();
    public List<HashMap<String,String>> items;
    public SimpleAdapter adapter = null;
    int counter = 0;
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

    SystemWebService(Activity a, Context c)
    {
        super(a, c);
        context = c;

        super.setResultListener(new SoapObjectListener() {
            @Override
            public void onResponse(SoapObject response) {
                processJsonResponse(response);
            }
        });
        // A plain SoapPrimitive answer comes through this listener instead of the one above, so
        // the response's shape decides which parser runs.
        super.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(SoapPrimitive response) {
                processTextResponse(response);
            }
        });
        super.setRequestErrorListener(new ErrorListener() {
            @Override
            public void onError(int code, String message) {
                onRequestError(code, message);
            }
        });
        setActivity(a);
        logger = new DatabaseLog();
    }

    void clearActivity(){
        activity = null;
    }

    void setActivity(Activity a){
        activity = a;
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
        Log.d("System Webservice", "Post Execution - " + endpoint.toString());
    }

    public void requestLocationsForUser(String username)
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing dbid is sent as an empty string.
            String dbid = prefs.getString("dbid", "");

            String version = "";
            try {
                // If the package lookup fails, version stays empty and the request is still sent.
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            logger.log("Core", "Getting locations for the user: " + username);

            endpoint = RmMethod.GetLocationsForUser;
            endpointCode = RmCallCode.GetLocationsForUser;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), false);
            request.request.addProperty("username", username);
            request.request.addProperty("dbid", dbid);
            request.request.addProperty("client", context.getResources().getString(R.string.client));
            request.request.addProperty("version",version);

            super.sendRequest(request);
        }
    }

    public void verifyRmCredentials(String username, String password)
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("Core", "Verifying RM credentials");

            endpoint = RmMethod.VerifyRMCreds;
            endpointCode = RmCallCode.VerifyRMCreds;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), false);

            // Preferences and resources are read through activity here, not context, so this call
            // needs an activity set.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String dbid = prefs.getString("dbid", "");
            request.request.addProperty("dbid", dbid);
            request.request.addProperty("client", activity.getResources().getString(R.string.client));
            request.request.addProperty("version", activity.getResources().getString(R.string.version));
            request.request.addProperty("rmUser", username);
            // TextUtils.htmlEncode turns characters such as &, <, > and quotes into entities
            // before the password is added.
            request.request.addProperty("rmPass", TextUtils.htmlEncode(password));

            super.sendRequest(request);
        }
    }

    public void verifyAdCredentials(String dbUser, String ad_pass)
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("Core", "Verifying AD credentials");

            endpoint = RmMethod.VerifyADCreds;
            endpointCode = RmCallCode.VerifyADCreds;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), false);
            request.request.addProperty("client", activity.getResources().getString(R.string.client));
            request.request.addProperty("version", activity.getResources().getString(R.string.version));
            request.request.addProperty("adUser", dbUser);
            request.request.addProperty("adPass", TextUtils.htmlEncode(ad_pass));

            super.sendRequest(request);
        }
    }


    public void requestHasLocations()
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            endpoint = RmMethod.HasLocations;
            endpointCode = RmCallCode.HasLocations;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), true);
            super.sendRequest(request);
        }
    }

    public void requestLicenseInfo()
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("Core", "Getting users license information");

            endpoint = RmMethod.GetLicenseInfo;
            endpointCode = RmCallCode.GetLicenseInfo;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), true);
            super.sendRequest(request);
        }
    }

    public void requestIsLocal()
    {
        if (NetworkUtils.isNetworkAvailable(activity, false))
        {
            endpoint = RmMethod.IsLocal;
            endpointCode = RmCallCode.IsLocal;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), false, true);
            super.sendRequest(request);
        }
    }

    public void requestAvailableEndpoints()
    {
        // These fields are set before the network check, so they change even when nothing is sent.
        endpoint = RmMethod.AvailableEndpoints;
        endpointCode = RmCallCode.AvailableEndpoints;
        SoapRequest request = null;

        if (NetworkUtils.isNetworkAvailable(activity, false))
        {
            request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), false, true);
            super.sendRequest(request);
        }
    }

    public void processJsonResponse(SoapObject response)
    {
        Log.d("SYSTEM WEBSERVICE", "Processing Request: " + endpoint.toString());

        try
        {
            logger.log("system", "PROCESSING SERVER RESPONSE: " + endpoint.toString());

            // Reset for every SoapObject response; only GetLocationsForUser fills it.
            items = new ArrayList<HashMap<String,String>>();
            if (endpoint == RmMethod.GetLocationsForUser)
            {
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    SoapObject jsonobject = (SoapObject) response.getProperty(i);
                    HashMap<String,String> map = new HashMap<String,String>();

                    // getProperty by name throws when the field is absent, and either that or a
                    // failed cast ends in the catch, which reports error_internet.
                    map.put("name", jsonobject.getProperty("name").toString());
                    map.put("id", jsonobject.getProperty("id").toString());

                    items.add(map);
                }

                adapter = new SimpleAdapter(context, items, R.layout.table_item_single, new String[] {"name","id"}, new int[] {R.id.txtMain, R.id.txtMainID});
            }
            else if(endpoint == RmMethod.HasLocations)
            {
                message = response.getPropertyAsString("message");
            }
            else if(endpoint == RmMethod.VerifyADCreds){
                dbId = response.getPropertyAsString("dbid");
                dbServer = response.getPropertyAsString("dbserver");
                message = response.getPropertyAsString("message");
            }
            else if(endpoint == RmMethod.VerifyRMCreds)
            {
                dbId = response.getPropertyAsString("dbid");
                dbServer = response.getPropertyAsString("dbserver");
                message = response.getPropertyAsString("message");
            }
            else if(endpoint == RmMethod.GetLicenseInfo)
            {
                // The six display-name keys are removed and committed before the loop, so names
                // from an earlier license load do not survive this one.
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
                /***********************************
                 *  CLEAR OLD ENTITY DISPLAY NAMES
                 ***********************************/
                try
                {
                    prefs.remove("DisplayNameCust");
                    prefs.remove("DisplayNameProp");
                    prefs.remove("DisplayNameUnit");
                    prefs.remove("DisplayNameCustPlural");
                    prefs.remove("DisplayNamePropPlural");
                    prefs.remove("DisplayNameUnitPlural");
                    prefs.commit();
                }
                catch(Exception ee)
                {
                    Log.d("system Webservice", "Error Removing EntityName - " + ee.getMessage());
                }

                IssueRepository filterDao = new IssueRepository();
                IssueRepository.IssueFilter defaultFilter = IssueRepository.getDefaultFilter();

                // Each child carries moduleID and licenseLevel, and every entry except ERROR is
                // stored as a preference keyed by moduleID with the level as its value, committed
                // one at a time.
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    SoapObject jsonobject = (SoapObject) response.getProperty(i);
                    String id = jsonobject.getPrimitivePropertySafelyAsString("moduleID");
                    String level = jsonobject.getPrimitivePropertySafelyAsString("licenseLevel");
                    Log.d("SYSTEM WEBSERVICE", "License " + id + ": " + level);

                    // An ERROR entry sends its level text to the listener with code 0, yet the
                    // loop goes on and the success callback still fires afterwards, so the
                    // listener can be called twice.
                    if (id.equalsIgnoreCase("ERROR"))
                    {
                        notifyListener(level);
                    }
                    else
                    {
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        e.putString(id, level);
                        e.commit();

                        // The userid entry also assigns the default issue filter to that user,
                        // takes the name from the stored username, and saves the filter.
                        if (id.equalsIgnoreCase("userid"))
                        {
                            defaultFilter.assignedToId = DateFormatter.format((Object) level);
                            defaultFilter.assignedToName = rmAppSuite.getSettings().getString("username","");
                            filterDao.saveFilter(defaultFilter);
                        }
                    }
                }

                ((rmAppSuite)activity.getApplicationContext()).setLoaded(false);
                // The application is first marked not loaded and the display names are then
                // reloaded through activity, so a license response needs activity to be set.
                DisplayNameLoader.loadDisplayNames(activity);
            }
            else if(endpoint == RmMethod.IsLocal){
                // The SoapObject form of IsLocal keeps only the first child as text in message;
                // the SoapPrimitive form goes to processTextResponse.
                message = response.getProperty(0).toString();
            }
            else if(endpoint == RmMethod.AvailableEndpoints){
                endpoints.clear();
                int length = response.getPropertyCount();
                String endpt = "";
                for(int i=0; i<length; i++){
                    KeyValuePair ep = new KeyValuePair();
                    ep.value = response.getProperty(i).toString();

                    endpt = ep.value;
                    // For a value ab//cd.ef, the dot at 6 trims endpt to ab//cd, then // at 2 in
                    // the full value cuts from index 4, giving cd; each cut needs its marker past
                    // index 0, and without a dot the whole value is the starting point.
                    int pos = ep.value.indexOf(".");
                    if(pos > 0)
                        endpt =  ep.value.substring(0, pos);
                    pos = ep.value.indexOf("//");
                    if(pos > 0)
                        endpt = endpt.substring(pos+2);
                    ep.key = endpt;
                    endpoints.add(ep);
                }
            }

            // Every branch ends here; the listener gets the code value and the endpoint name,
            // while the data itself stays in the public fields.
            finished = true;
            Log.d("system Webservice", "Returning Data - " + endpoint.toString());
            if (this.listener != null)
            {
                this.listener.onResult(endpointCode.getValue(), endpoint.toString());
            }
        }
        catch (Exception ex)
        {
            logger.log("system", "PROCESSING SERVER RESPONSE: ERROR! - " + ex.getMessage());
            // Any parse failure reaches the result listener with code 0 and the error_internet
            // string instead of the exception text; finished stays false.
            notifyListener(context.getResources().getString(R.string.error_internet));

            Log.e("SYSTEM WEBSERVICE ERROR", ex.toString());
        }
    }

    public void processTextResponse(SoapPrimitive response){
        String data = "";

        Log.d("SYSTEM WEBSERVICE", "Processing Request: " + endpoint.toString());

        try
        {
            logger.log("system", "PROCESSING SERVER RESPONSE: " + endpoint.toString());

            // Only IsLocal reads the primitive text; for any other endpoint the listener receives
            // an empty string.
            if(endpoint == RmMethod.IsLocal){
                data = response.toString();
            }

            finished = true;
            Log.d("system Webservice", "Returning Data - " + endpoint.toString());
            if (this.listener != null)
            {
                // Unlike processJsonResponse, the second argument carries the data itself rather
                // than the endpoint name.
                this.listener.onResult(endpointCode.getValue(), data);
            }
        }
        catch (Exception ex)
        {
            logger.log("system", "PROCESSING SERVER RESPONSE: ERROR! - " + ex.getMessage());
            notifyListener(context.getResources().getString(R.string.error_internet));

            Log.e("SYSTEM WEBSERVICE ERROR", ex.toString());
        }
    }

    public void onRequestError(int responseCode, String errorMessage)
    {
        logger.log("System Core", "ERROR SENDING REQUEST " + responseCode + ": " + errorMessage);
        // The error listener gets the code and message with error_internet appended; the result
        // listener is not called.
        notifyErrorListener("ERROR SENDING REQUEST " + responseCode + ": " + errorMessage
                + " " + context.getResources().getString(R.string.error_internet));
    }
}
