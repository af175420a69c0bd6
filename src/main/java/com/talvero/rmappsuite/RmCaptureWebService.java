/*
 * Sends SOAP lookups for capture types, sub-items, searched items and properties. It turns each
 * answer into either a list of row maps bound to a SimpleAdapter or a list of
 * PropertyData.PropertyItem objects. Each request method stores an endpoint and endpointCode pair
 * in shared fields before sending, and processResponse branches on that pair when the base task
 * delivers the SoapObject. So an instance should have only one request in flight. Callers read
 * items, adapter or properties after their ResultListener fires with the endpoint code and name,
 * while transport failures go to the separate error listener.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.SimpleAdapter;

import app.data.rmcapture.RMCaptureCode;
import app.data.rmcapture.RMCaptureMethod;
import app.tasks.ResultListener;
import app.tasks.SoapAsyncTask;
import app.tasks.SoapRequest;
import app.tasks.SoapRequestHelper;
import app.util.DateFormatter;
import app.util.NetworkUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RmCaptureWebService extends SoapAsyncTask
{
    /**
     * Held only for the NetworkUtils.isNetworkAvailable checks; clearActivity sets it back to
     * null.
     */
    Activity activity = null;
    /**
     * Written by each request method and read by processResponse and the success callback;
     * RMCaptureGetItemsSearch serves both item and property searches, so endpointCode is what
     * tells them apart.
     */
    private RMCaptureMethod endpoint;
    private RMCaptureCode endpointCode;

    /**
     * Filled only by a GetProperties response; other responses leave it as it was.
     */
    public List<PropertyData.PropertyItem> properties;
    public List<HashMap<String,String>> items;
    /**
     * Rebuilt for type, sub-item and item responses; a properties response does not touch it, so
     * it can still hold the adapter from an earlier call.
     */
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

    RmCaptureWebService(Activity a, Context c)
    {
        super(a, c);
        context = c;

        // Routes SoapObject answers from the base task into processResponse; these are the base
        // task's listeners, separate from listener and errorListener.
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
        setActivity(a);
        logger = new DatabaseLog();
    }

    void clearActivity(){
        activity = null;
    }

    public void setActivity(Activity a){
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

    /**
     * Reports with code 0, whereas the success path passes endpointCode.getValue().
     */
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
        Log.d("rmCapture Webservice", "Post Execution - " + endpoint);
    }

    public void requestTypes()
    {
        // When no network is reported, nothing is sent and neither listener is called, so a caller
        // waiting on finished or a callback hears nothing; the same holds for every request method
        // here.
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("rmCapture", "Requesting Types list.");

            endpoint = RMCaptureMethod.RMCaptureGetTypes;
            endpointCode = RMCaptureCode.GetTypes;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), true);
            request.request.addProperty("sSearch", "");
            super.sendRequest(request);
        }
    }

    public void requestItems(String itemType, String searchString, Integer tenantToInclude)
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("rmCapture", "Requesting Items list.");

            endpoint = RMCaptureMethod.RMCaptureGetItemsSearch;
            endpointCode = RMCaptureCode.GetItems;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), true);
            request.request.addProperty("sType", itemType);
            request.request.addProperty("sSearch", searchString);
            request.request.addProperty("tenantsToInclude", tenantToInclude);
            super.sendRequest(request);
        }
    }

    public void requestSubItems(String subtypeID)
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("rmCapture", "Requesting SubItems list.");

            endpoint = RMCaptureMethod.RMCaptureGetSubItems;
            endpointCode = RMCaptureCode.GetSubItems;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), true);
            request.request.addProperty("sType", subtypeID);
            super.sendRequest(request);
        }
    }

    public void requestProperties()
    {
        if (NetworkUtils.isNetworkAvailable(activity, true))
        {
            logger.log("rmCapture", "Requesting Properties list.");

            // Uses the same SOAP method as requestItems with a fixed sType of PROP; only the
            // GetProperties code routes the answer to the PropertyItem branch.
            endpoint = RMCaptureMethod.RMCaptureGetItemsSearch;
            endpointCode = RMCaptureCode.GetProperties;
            SoapRequest request = SoapRequestHelper.createRequest(context, endpoint.toString(), endpointCode.getValue(), true);
            request.request.addProperty("sType", "PROP");
            request.request.addProperty("sSearch", "");
            super.sendRequest(request);
        }
    }

    public void processResponse(SoapObject response)
    {
        try
        {
            // Reset before branching, so a properties response leaves items as an empty list.
            items = new ArrayList<HashMap<String,String>>();
            // Checked first because RMCaptureGetItemsSearch serves two request kinds; the last
            // branch takes the other one.
            if (endpoint == RMCaptureMethod.RMCaptureGetItemsSearch && endpointCode == RMCaptureCode.GetProperties)
            {
                properties = new ArrayList<PropertyData.PropertyItem>();
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    // Each child is cast to SoapObject, and a child of any other type throws
                    // ClassCastException, which the catch below reports.
                    SoapObject jo = (SoapObject) response.getProperty(i);
                    PropertyData.PropertyItem prop = new PropertyData.PropertyItem();

                    // The server's data1 goes to city and data2 to street; code and selected are
                    // fixed defaults, not read from the response.
                    prop.id = DateFormatter.toInt(jo.getPrimitivePropertySafelyAsString("id"));
                    prop.name = jo.getPrimitivePropertySafelyAsString("name");
                    prop.street = jo.getPrimitivePropertySafelyAsString("data2");
                    prop.city = jo.getPrimitivePropertySafelyAsString("data1");
                    prop.code = "";
                    prop.selected = false;

                    properties.add(prop);
                }
            }
            else if (endpoint == RMCaptureMethod.RMCaptureGetTypes)
            {
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    SoapObject jo = (SoapObject) response.getProperty(i);
                    HashMap<String,String> map = new HashMap<String,String>();

                    map.put("itemname", jo.getPrimitivePropertySafelyAsString("name"));
                    map.put("itemid", jo.getPrimitivePropertySafelyAsString("id"));
                    map.put("defaultitemname", jo.getPrimitivePropertySafelyAsString("defaultSubItemName"));
                    map.put("defaultitemid", jo.getPrimitivePropertySafelyAsString("defaultSubItemID"));

                    items.add(map);
                }

                // Keys and view ids pair by position: itemname to txtMain, itemid to txtMainID,
                // defaultitemname to txtSubName, defaultitemid to txtSubID.
                adapter = new SimpleAdapter(context, items, R.layout.table_item_single,
                        new String[] {"itemname", "itemid", "defaultitemname", "defaultitemid"}, new int[] {R.id.txtMain, R.id.txtMainID, R.id.txtSubName, R.id.txtSubID});
            }
            else if (endpoint == RMCaptureMethod.RMCaptureGetSubItems)
            {
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    SoapObject jo = (SoapObject) response.getProperty(i);
                    HashMap<String,String> map = new HashMap<String,String>();

                    map.put("itemname", jo.getPrimitivePropertySafelyAsString("name"));
                    map.put("itemid", jo.getPrimitivePropertySafelyAsString("id"));

                    items.add(map);
                }

                adapter = new SimpleAdapter(context, items, R.layout.table_item_single, new String[] {"itemname", "itemid"}, new int[] {R.id.txtMain, R.id.txtMainID});
            }
            else if (endpoint == RMCaptureMethod.RMCaptureGetItemsSearch && endpointCode != RMCaptureCode.GetProperties)
            {
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    SoapObject jo = (SoapObject) response.getProperty(i);
                    HashMap<String,String> map = new HashMap<String,String>();

                    map.put("itemname", jo.getPrimitivePropertySafelyAsString("name"));
                    map.put("itemid", jo.getPrimitivePropertySafelyAsString("id"));
                    map.put("data1", jo.getPrimitivePropertySafelyAsString("data1"));
                    map.put("data2", jo.getPrimitivePropertySafelyAsString("data2"));
                    map.put("data3", jo.getPrimitivePropertySafelyAsString("data3"));

                    items.add(map);
                }

                // data3 is stored in each map but bound to no view; only name, data1 and data2 are
                // shown in the cell.
                adapter = new SimpleAdapter(context, items, R.layout.rmcapture_item_cell, new String[] {"itemname", "data1", "data2"}, new int[] {R.id.txtHeader, R.id.txtDataA, R.id.txtDataB});
            }

            // Reached for any endpoint, even one that no branch matches, in which case items is
            // empty and the listener still gets a success call.
            finished = true;
            Log.d("rmCapture Webservice", "Returning Data - " + endpoint);
            if (this.listener != null)
            {
                // Properties and item searches share the endpoint name, so the code value is what
                // separates them for the listener.
                this.listener.onResult(endpointCode.getValue(), endpoint.toString());
            }
        }
        catch (Exception ex)
        {
            logger.log("rmCapture", "PROCESSING SERVER RESPONSE: ERROR! - " + ex.getMessage());
            // A parsing failure goes to the result listener, not the error listener, with code 0
            // and the exception text, and finished stays false.
            notifyListener(ex.toString());
            ex.printStackTrace();
        }
    }

    public void onRequestError(int responseCode, String errorMessage)
    {
        logger.log("rmCapture", "ERROR SENDING REQUEST " + responseCode + ": " + errorMessage);
        // The error listener gets the response code, the base task's message and the
        // error_internet string joined into one line.
        notifyErrorListener("ERROR SENDING REQUEST " + responseCode + ": " + errorMessage
                + " " + context.getResources().getString(R.string.error_internet));
    }
}
