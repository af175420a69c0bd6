/*
 * Sends inspection SOAP requests and turns each response either into local database rows or into
 * public fields that a caller reads after a callback. Each request method first checks network
 * availability, records the server action it starts in the action and method fields, builds the
 * request and hands it to the base task. When no network is reported, nothing is sent and no
 * callback fires. The response comes back through the listener registered in the constructor to
 * processResponse, which picks its parsing branch from action, so an instance should carry one
 * request at a time. Successes and parsing failures go to listener, and send failures go to
 * errorListener.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SimpleAdapter;

import app.data.inspection.InspectionCode;
import app.data.inspection.InspectionMethod;
import app.inspection.model.UploadRecord;
import app.tasks.ResultListener;
import app.tasks.SoapAsyncTask;
import app.tasks.SoapRequest;
import app.tasks.SoapRequestHelper;
import app.util.DateFormatter;
import app.util.NetworkUtils;

import com.talvero.rmappsuite.InspectionDao.InspectionRoom;
import com.talvero.rmappsuite.InspectionDao.InspectionStatus;
import com.talvero.rmappsuite.InspectionDao.InspectionType;
import com.talvero.rmappsuite.InspectionDao.InspectionUtility;
import com.talvero.rmappsuite.InspectionDao.ItemIssue;
import com.talvero.rmappsuite.InspectionDao.RoomItem;
import com.talvero.rmappsuite.InspectionDao.RoomItemStatus;

import org.ksoap2.serialization.NullSoapObject;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Instances keep their state between calls. A result field changes only when the response branch
 * that fills it runs, so a caller should read it in its listener callback, and values from an
 * earlier response remain until a later one overwrites them.
 */
public class InspectionWebService extends SoapAsyncTask {

    /**
     * Used only for the network check in requestInspection; every other request checks with
     * context.
     */
    Activity activity = null;
    /**
     * Used for network checks, request creation, the spinner adapters and the error string
     * resource in processResponse.
     */
    public Context context = null;
    /**
     * Filled by the unassigned-list response. requestUnassigned replaces it with an empty list
     * before sending, so it stays empty until that response is parsed.
     */
    public ArrayList<UploadRecord> inspections = null;
    public SimpleAdapter adapter = null;
    /**
     * Rebuilt by the unit, ID-data, type and template-list responses. Each of those starts its map
     * with key 0, so spinner position 0 is a blank or <Custom> entry. The latest of these
     * responses replaces any earlier adapter.
     */
    public KeyValueSpinnerAdapter idNameAdapter = null;
    /**
     * One entry per row of the last unit response, in response order. Unlike the spinner it has no
     * leading blank entry, so response row i is addresses[i].
     */
    public InspectionDao.InspectionOption[] addresses = null;
    /**
     * Set from the customer phone response; keeps its earlier value when that response has no
     * rows.
     */
    public String primaryPhone = "";
    /**
     * Has two uses. requestTemplate stores the local record id here so the template response
     * attaches its rooms to that record, and the submit response later overwrites it with the
     * returned recID.
     */
    public int templateId = 0;
    /**
     * Cleared in onPreExecute and set only after a response branch completes without an exception
     * or an early return.
     */
    public boolean finished = false;

    /**
     * Created in the constructor and used by every request method, so it exists before any request
     * can be made.
     */
    private DatabaseLog logger = null;

    /**
     * Server action of the most recently started request. processResponse branches on it,
     * logResult logs it, and listener receives its text on success.
     */
    private InspectionMethod action;
    /**
     * Numeric code sent with the request and passed back to listener as the result code. Several
     * codes share one action, for example the property lookup and the customer lookup.
     */
    private InspectionCode method;

    /**
     * Receives successes with the method code, and processing or XML-building errors with code 0.
     */
    ResultListener listener;
    /**
     * Receives only errors raised while sending a request, with the sender code supplied by the
     * base task.
     */
    ResultListener errorListener;

    @Override
    protected void onPostExecute(Void result) {
        // Only logs the action. The response itself is parsed when the base task calls the
        // listener set in the constructor.
        logResult(result);
    }

    public InspectionWebService(Activity activity, Context context) {
        super(activity, context);
        setActivity(activity);
        this.context = context;
        // Every successful response, whatever request produced it, is routed to processResponse,
        // which relies on the current action to know how to read it.
        super.setResultListener(new SoapAsyncTask.SoapObjectListener() {
            @Override
            public void onResponse(SoapObject result) {
                processResponse(result);
            }
        });
        // Send failures bypass processResponse and travel through reportSendError to
        // errorListener.
        super.setRequestErrorListener(new SoapAsyncTask.ErrorListener() {
            @Override
            public void onError(int sender, String message) {
                reportSendError(sender, message);
            }
        });
        logger = new DatabaseLog();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Resets the flag at the start of each run so finished reflects only the request now in
        // progress.
        finished = false;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Goes through the result listener rather than errorListener, with code 0 and the error text
     * in place of the action name.
     */
    private void reportError(String message) {
        if (listener != null)
            listener.onResult(0, message);
    }

    public void setErrorListener(ResultListener listener) {
        this.errorListener = listener;
    }

    /**
     * Silently does nothing when no error listener has been set.
     */
    private void notifyError(int code, String message) {
        if (this.errorListener != null)
            this.errorListener.onResult(code, message);
    }

    protected void logResult(Void result) {
        Log.d("rmInspection Webservice", "Post Execution - " + action.toString());
    }

    // build request to retrieve a single inspection
    public void requestInspection(int _inspectionId) {
        // Checks the network with the activity rather than with context, unlike the other request
        // methods.
        if (NetworkUtils.isNetworkAvailable(activity, false)) {
            logger.log("rmInspection", "Requesting full inspection list.");
            action = InspectionMethod.InspectionGetInspection;
            method = InspectionCode.GetInspection;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("inspectionID", Integer.toString(_inspectionId));

            // see if we already have an inspection with this id and delete it
            UploadRecord tempRec = new InspectionDao().getInspectionByInspectionId(_inspectionId);
            // The stored copy is deleted before sending because storeInspections skips any server
            // record whose id matches a local one, so a re-download would otherwise be dropped.
            // localId > 0 limits the delete to a record that has a local row.
            if (tempRec != null && tempRec.localId > 0) {
                InspectionDao.deleteInspection(tempRec.localId);
            }

            super.sendRequest(soapRequest);
        }
    }

    // build request to retrieve Entire Inspection Full List
    public void requestFullList() {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting full inspection list.");
            action = InspectionMethod.InspectionGetFullList;
            method = InspectionCode.GetFullList;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("sSearch", "");

            InspectionDao inspectionDao = new InspectionDao();
            // Runs before the request is sent. Local inspections that this call removes are
            // therefore absent when storeInspections compares the response against local records,
            // so they are stored again, while those still present are skipped.
            inspectionDao.deleteUnmodifiedInspections();

            super.sendRequest(soapRequest);
        }
    }

    // build request to retrieve Inspection List
    public void requestUnassigned(String searchXml) {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection list.");
            action = InspectionMethod.InspectionGetList;
            method = InspectionCode.GetUnassigned;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // allusers is sent as the string 1, and the caller's search XML is passed through
            // unchanged.
            soapRequest.request.addProperty("sSearch", "");
            soapRequest.request.addProperty("allusers", "1");
            soapRequest.request.addProperty("searchXML", searchXml);
            inspections = new ArrayList<>();
            super.sendRequest(soapRequest);
        }
    }

    public void requestItemStatuses() {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection item statuses.");
            // The response is stored as global item statuses with item id 0, after the existing
            // ones are deleted.
            action = InspectionMethod.InspectionGetItemStatuses;
            method = InspectionCode.GetItemStatuses;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            super.sendRequest(soapRequest);
        }
    }

    public void requestStatuses() {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection statuses.");
            // The response replaces the locally stored status list.
            action = InspectionMethod.InspectionGetStatuses;
            method = InspectionCode.GetStatuses;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            super.sendRequest(soapRequest);
        }
    }

    public void requestTypes() {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection types.");
            // The response both replaces the stored types and rebuilds idNameAdapter from them.
            action = InspectionMethod.InspectionGetTypes;
            method = InspectionCode.GetTypes;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            super.sendRequest(soapRequest);
        }
    }

    public void requestProperties() {

        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection properties.");
            // Shares the IssueGetIDData action with requestCustomersForUnit. The mode property
            // selects the lookup, and both responses are parsed the same way into idNameAdapter,
            // keyed on recID.
            action = InspectionMethod.IssueGetIDData;
            method = InspectionCode.GetProps;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("mode", "PROP");
            soapRequest.request.addProperty("input", "");
            super.sendRequest(soapRequest);
        }
    }

    public void requestUnitsForProperty(int propertyId) {

        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection units for property.");
            action = InspectionMethod.GetUnitWithAddress;
            // The response fills both idNameAdapter and the parallel addresses array.
            method = InspectionCode.GetUnitsForProp;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("propID", propertyId);
            super.sendRequest(soapRequest);
        }
    }

    public void requestCustomersForUnit(int unitId) {

        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting unassigned inspection properties.");
            action = InspectionMethod.IssueGetIDData;
            method = InspectionCode.GetCustsForUnit;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // Same action as requestProperties; mode CUSTFORUNIT with the unit id as input selects
            // the customer lookup.
            soapRequest.request.addProperty("mode", "CUSTFORUNIT");
            soapRequest.request.addProperty("input", unitId);
            super.sendRequest(soapRequest);
        }
    }
    // build request to claim Unassigned Inspection
    public void claimInspection(int _inspectionId) {
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Claiming unassigned inspection: " + _inspectionId);
            // A response whose type is ERROR is delivered to listener with code 0 instead of as a
            // success.
            action = InspectionMethod.InspectionClaimUnassigned;
            method = InspectionCode.ClaimInspection;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("inspectionID", Integer.toString(_inspectionId));
            super.sendRequest(soapRequest);
        }
    }

    // build request to update Inspection status
    public void updateStatus(int _inspectionId, String _status) {
        if (NetworkUtils.isNetworkAvailable(context, true)) {
            logger.log("rmInspection", "Updating inspection statuses: " + _status);
            action = InspectionMethod.InspectionUpdateStatus;
            method = InspectionCode.UpdateInspectionStatus;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("inspectionID", Integer.toString(_inspectionId));
            // _status is sent exactly as given. The response branch for this action parses nothing
            // and only notifies listener.
            soapRequest.request.addProperty("statusID", _status);
            super.sendRequest(soapRequest);
        }
    }
    // build request to set the Inspection status to closed (status 5)
    public void closeInspection(int _inspectionId) {
        if (NetworkUtils.isNetworkAvailable(context, true)) {
            logger.log("rmInspection", "Close inspection.");
            action = InspectionMethod.InspectionUpdateStatus;
            // Uses the same server action as updateStatus with a different method code, so
            // processResponse handles the response identically and only the callback code differs.
            method = InspectionCode.CloseInspectionStatus;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("inspectionID", Integer.toString(_inspectionId));
            soapRequest.request.addProperty("statusID", Integer.toString(5));
            super.sendRequest(soapRequest);
        }
    }

    // request to submit Inspection Data
    public void submitInspection(int _inspectionId, String _signaturePic, String _custSignaturePic) {
        if (NetworkUtils.isNetworkAvailable(context, true)) {
            logger.log("rmInspection", "Submitting inspection data.");
            action = InspectionMethod.InspectionSubmit;
            method = InspectionCode.UploadInspectionData;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // If building fails, buildSubmitXml has already called reportError and returns an
            // empty string, and no request is sent.
            String inputXml = buildSubmitXml(_inspectionId);
            if (inputXml.isEmpty()) {
                return;
            }
            // inputXml holds the HTML-encoded document built by buildSubmitXml, not raw markup.
            soapRequest.request.addProperty("inputXML", inputXml);
            soapRequest.request.addProperty("signaturePic", _signaturePic);
            soapRequest.request.addProperty("custSignaturePic", _custSignaturePic);

            super.sendRequest(soapRequest);
        }
    }

    public void submitImage(int _inspectionId, int _issueId, String _image, String _directive, String _filename) {
        if (NetworkUtils.isNetworkAvailable(context, true)) {
            logger.log("rmInspection", "Submitting inspection image with directive.");
            // The response is not parsed; on success only listener is notified.
            action = InspectionMethod.InspectionSaveImageWithFileName;
            method = InspectionCode.InspectionSaveImageWithFileName;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // The ids are added as ints here, while most other requests add their ids as strings.
            soapRequest.request.addProperty("inspectionID", _inspectionId);
            soapRequest.request.addProperty("itemID", _issueId);
            soapRequest.request.addProperty("picData", _image);
            soapRequest.request.addProperty("directive", _directive);
            soapRequest.request.addProperty("fileName", _filename);

            super.sendRequest(soapRequest);
        }
    }

    public void emailReport(int _inspectionId, boolean _sendToCustomer, boolean _sendToTenant, String _otherEmail) {
        if (NetworkUtils.isNetworkAvailable(context, true)) {
            logger.log("rmInspection", "Sending emails of the summary Inspection Report.");
            action = InspectionMethod.InspectionEmailReport;
            method = InspectionCode.InspectionEmailReport;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("inspectionID", _inspectionId);
            // The customer flag travels under the parameter name sendToOwner.
            soapRequest.request.addProperty("sendToOwner", _sendToCustomer);
            soapRequest.request.addProperty("sendToTenant", _sendToTenant);
            soapRequest.request.addProperty("otherEmailAddress", _otherEmail);

            super.sendRequest(soapRequest);
        }
    }

    public void requestTemplateList(String _property) {
        // get template list
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting inspection template list.");
            action = InspectionMethod.InspectionGetTemplateList;
            method = InspectionCode.GetTemplateList;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // _property is sent as the search text, and the response becomes idNameAdapter with
            // <Custom> at key 0.
            soapRequest.request.addProperty("sSearch", _property);

            super.sendRequest(soapRequest);
        }
    }

    public void requestTemplate(String _templateId, int _templateRecId) {
        // get template details
        action = InspectionMethod.InspectionGetTemplate;
        method = InspectionCode.GetTemplate;
        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting inspection template details.");

            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            soapRequest.request.addProperty("templateid", _templateId);
            // templateId changes only when the request is sent. The response then uses it as the
            // inspection id of every room it saves.
            templateId = _templateRecId;

            super.sendRequest(soapRequest);
        }
    }

    public void requestCustomerPhone(Integer _customerId) {

        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting customer's phone number for inspection.");
            action = InspectionMethod.InspectionGetCustomerPhone;
            method = InspectionCode.InspectionGetCustomerPhone;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // _customerId must not be null, because toString is called on it.
            soapRequest.request.addProperty("customerID", _customerId.toString());
            super.sendRequest(soapRequest);
        }
    }

    public void requestAreaItemStatuses(Integer _typeId) {

        if (NetworkUtils.isNetworkAvailable(context, false)) {
            logger.log("rmInspection", "Requesting item statuses");
            action = InspectionMethod.InspectionGetAreaItemStatuses;
            method = InspectionCode.InspectionGetAreaItemStatuses;
            SoapRequest soapRequest = SoapRequestHelper.createRequest(context, action.toString(), method.getValue(), true);
            // _typeId must not be null, because toString is called on it; it is sent under the
            // parameter name itemID.
            soapRequest.request.addProperty("itemID", _typeId.toString());
            super.sendRequest(soapRequest);
        }
    }

    /**
     * Chooses a branch by action, the field set by the last request method. Each branch saves rows
     * through InspectionDao, replaces public result fields, or does nothing. Afterwards finished
     * is set and listener receives the method code and the action name. Any exception in a branch,
     * including the RuntimeException from storeInspections, lands in the catch below. For that
     * reason a new request must not start before the previous response is handled, since the
     * earlier result would then be read with the wrong branch.
     */
    public void processResponse(SoapObject result) {
        try {
            logger.log("rmInspection", "PROCESSING SERVER RESPONSE: " + action.toString());
            if (action == InspectionMethod.GetUnitWithAddress) {
                LinkedHashMap<Integer, String> idNameLists = new LinkedHashMap<>();
                // The LinkedHashMap keeps response order behind a blank entry at key 0, and a
                // repeated id replaces the name but keeps its first position. For example, rows
                // with ids 12 and 15 give a spinner of blank, 12, 15, while addresses holds only
                // the two units.
                idNameLists.put(0, "");

                // Sized from the row count, so it matches the response even when duplicate ids
                // leave the spinner map with fewer entries.
                this.addresses = new InspectionDao.InspectionOption[result.getPropertyCount()];

                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);
                    idNameLists.put(DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("id")), dataRow.getPrimitivePropertySafelyAsString("name"));

                    // populate the unit address details
                    this.addresses[i] = new InspectionDao.InspectionOption();
                    // Address parts are stored in the generic option fields: street in label,
                    // street2 in code, city in description, state in notes and zip in value. Code
                    // that reads addresses must use these placements.
                    this.addresses[i].id = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("id"));
                    this.addresses[i].label = dataRow.getPrimitivePropertySafelyAsString("street");
                    this.addresses[i].code = dataRow.getPrimitivePropertySafelyAsString("street2");
                    this.addresses[i].description = dataRow.getPrimitivePropertySafelyAsString("city");
                    this.addresses[i].notes = dataRow.getPrimitivePropertySafelyAsString("state");
                    this.addresses[i].value = dataRow.getPrimitivePropertySafelyAsString("zip");
                }

                this.idNameAdapter = new KeyValueSpinnerAdapter(this.context, idNameLists);
            } else if (action == InspectionMethod.IssueGetIDData) {
                LinkedHashMap<Integer, String> idNameLists = new LinkedHashMap<>();
                idNameLists.put(0, "");
                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);
                    // Rows are keyed on recID here, unlike the unit branch, which keys on id.
                    idNameLists.put(DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("recID")), dataRow.getPrimitivePropertySafelyAsString("name"));
                }
                this.idNameAdapter = new KeyValueSpinnerAdapter(this.context, idNameLists);

            } else if (action == InspectionMethod.InspectionSubmit) {
                // The submit response's recID is written to templateId, overwriting any template
                // record id set earlier.
                this.templateId = DateFormatter.toInt(result.getPropertySafelyAsString("recID"));
            } else if (action == InspectionMethod.InspectionPutMedia || action == InspectionMethod.InspectionPutMediaWithDirective || action == InspectionMethod.InspectionSaveImageWithFileName) {
                // nothing to process
            } else if (action == InspectionMethod.InspectionGetStatuses) {
                InspectionDao inspectionDao = new InspectionDao();
                // Stored statuses are deleted first and each row is then saved on its own. A
                // failure partway through therefore leaves only the rows saved before it.
                inspectionDao.deleteStatuses();
                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);
                    InspectionStatus status = new InspectionStatus();
                    status.statusName = dataRow.getPrimitivePropertySafelyAsString("statusName");
                    status.statusId = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("statusID"));
                    status.statusOrder = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("statusOrder"));
                    inspectionDao.saveStatus(status);
                }
            } else if (action == InspectionMethod.InspectionGetItemStatuses) {
                InspectionDao inspectionDao = new InspectionDao();
                // Only statuses with item id 0 are passed for deletion, and every row here is
                // saved with item id 0. Template statuses carry the saved item's row id instead.
                inspectionDao.deleteItemStatuses(0);
                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);

                    RoomItemStatus status = new RoomItemStatus();

                    status.itemId = 0;
                    status.name = dataRow.getPrimitivePropertySafelyAsString("itemStatusName");
                    status.itemStatusId = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("itemStatusID"));
                    status.statusOrder = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("itemStatusOrder"));
                    status.isActionItem = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("itemStatusIsActionItem"));
                    status.isSevere = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("itemStatusIsSevere"));
                    inspectionDao.saveRoomItemStatus(status);

                }
            } else if (action == InspectionMethod.InspectionGetTypes) {
                InspectionDao inspectionDao = new InspectionDao();
                inspectionDao.deleteTypes();

                LinkedHashMap<Integer, String> statusTypes = new LinkedHashMap<>();
                statusTypes.put(0, "");

                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);

                    // Types are both saved and listed in the spinner, keyed on the statusID column
                    // and named from statusName.
                    statusTypes.put(DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("statusID")), dataRow.getPrimitivePropertySafelyAsString("statusName"));

                    InspectionType status = new InspectionType();
                    status.typeName = dataRow.getPrimitivePropertySafelyAsString("statusName");
                    status.typeId = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("statusID"));
                    inspectionDao.saveType(status);
                }
                this.idNameAdapter = new KeyValueSpinnerAdapter(this.context, statusTypes);

            } else if (action == InspectionMethod.InspectionUpdateStatus) {
                // nothing to process

            } else if (action == InspectionMethod.InspectionClaimUnassigned) {
                if (result == null) {
                    reportError("There was a problem claiming the inspection.");
                } else {
                    String resultMsg = result.getPropertyAsString("message");
                    String resultType = result.getPropertyAsString("type");
                    // The type is compared ignoring case. On ERROR the return skips setting
                    // finished and the success callback.
                    if (resultType.equalsIgnoreCase("ERROR")) {
                        reportError(resultMsg);
                        return;
                    }
                }
            } else if (action == InspectionMethod.InspectionGetList) {
                // Rows only populate inspections for display and nothing is saved. Server columns
                // land in UploadRecord fields with other names, in the same layout
                // storeInspections uses: id in category, title in address, notes in postcode,
                // customer in comment, statusid in status, typeid in retryCount, inspector in
                // reference, phone in location, propID in sequence, unitID in version, unit in
                // serverId and street in ownerPhone.
                this.inspections = new ArrayList<>();
                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);

                    UploadRecord inspection = new UploadRecord();
                    inspection.category = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("id"));
                    inspection.address = dataRow.getPrimitivePropertySafelyAsString("title");
                    inspection.postcode = dataRow.getPrimitivePropertySafelyAsString("notes");
                    inspection.pageCount = 0;
                    inspection.comment = dataRow.getPrimitivePropertySafelyAsString("customer");
                    // The date is reformatted to MM/dd/yyyy for display here, while
                    // storeInspections saves the raw date string.
                    inspection.description = DateFormatter.formatDate(dataRow.getPrimitivePropertySafelyAsString("date"), "MM/dd/yyyy");
                    inspection.notes = dataRow.getPrimitivePropertySafelyAsString("statusname");
                    inspection.status = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("statusid"));

                    inspection.signature = dataRow.getPrimitivePropertySafelyAsString("typename");
                    inspection.retryCount = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("typeid"));
                    // lastErrorCode is 0 for list rows, while storeInspections sets 1 on the
                    // records it saves.
                    inspection.lastErrorCode = 0;
                    inspection.reference = dataRow.getPrimitivePropertySafelyAsString("inspector");
                    inspection.rating = 0;
                    inspection.photoCount = 0;
                    inspection.priority = 0;
                    inspection.name = "";
                    inspection.location = dataRow.getPrimitivePropertySafelyAsString("phone");
                    inspection.sequence = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("propID"));
                    inspection.createdAt = dataRow.getPrimitivePropertySafelyAsString("property");

                    inspection.ownerName = dataRow.getPrimitivePropertySafelyAsString("city");
                    inspection.version = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("unitID"));
                    inspection.serverId = dataRow.getPrimitivePropertySafelyAsString("unit");

                    inspection.ownerEmail = dataRow.getPrimitivePropertySafelyAsString("state");
                    inspection.ownerPhone = dataRow.getPrimitivePropertySafelyAsString("street");
                    inspection.ownerAddress = dataRow.getPrimitivePropertySafelyAsString("zip");
                    this.inspections.add(inspection);
                }
            } else if (action == InspectionMethod.InspectionGetFullList || action == InspectionMethod.InspectionGetInspection) {
                // A single inspection and the full list share one response shape, and both are
                // persisted by storeInspections.
                storeInspections(result);
            } else if (action == InspectionMethod.InspectionGetTemplateList) {

                LinkedHashMap<Integer, String> templateList = new LinkedHashMap<>();
                // add option to indicate custom inspection
                templateList.put(0, "<Custom>");

                // Server templates follow in response order; a record with recID 0 would replace
                // the <Custom> label.
                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);
                    templateList.put(DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("recID")), dataRow.getPrimitivePropertySafelyAsString("name"));
                }
                this.idNameAdapter = new KeyValueSpinnerAdapter(this.context, templateList);
            } else if (action == InspectionMethod.InspectionGetTemplate) {
                // store template data
                InspectionDao inspectionDao = new InspectionDao();

                // add rooms and room items to the template
                for (int i = 0; i < result.getPropertyCount(); i++) {
                    // add rooms to template
                    SoapObject data = (SoapObject) result.getProperty(i);
                    // Top-level properties without inspectionRooms are skipped. Unlike
                    // storeInspections, each row here is saved as soon as it is parsed, and the
                    // row ids returned by the DAO link children to their parents.
                    if (data.hasProperty("inspectionRooms")) {
                        SoapObject rooms = (SoapObject) data.getProperty("inspectionRooms");
                        for (int roomIndex = 0; roomIndex < rooms.getPropertyCount(); roomIndex++) {
                            SoapObject room = (SoapObject) rooms.getProperty(roomIndex);
                            InspectionRoom inspectionRoom = new InspectionRoom();

                            // Rooms belong to the local record id set by requestTemplate, not to
                            // an id taken from the response.
                            inspectionRoom.inspectionId = this.templateId;
                            inspectionRoom.roomId = room.getPrimitivePropertySafelyAsString("roomID");
                            inspectionRoom.roomName = room.getPrimitivePropertySafelyAsString("roomName");
                            inspectionRoom.roomItemInfo = room.getPrimitivePropertySafelyAsString("roomItems");
                            inspectionRoom.roomOrder = room.getPrimitivePropertySafelyAsString("roomSort");

                            // The returned row id becomes the parent id of this room's items.
                            long roomId = InspectionDao.saveRoom(inspectionRoom);

                            SoapObject roomItems = null;
                            // add room items to the template
                            if (room.getPropertySafely("roomItemDetail") instanceof NullSoapObject) {
                                // no room items
                            } else {
                                // getPropertySafely yields a NullSoapObject when roomItemDetail is
                                // absent. In that case roomItems stays null and the room is saved
                                // without items.
                                roomItems = (SoapObject) room.getPropertySafely("roomItemDetail");
                            }

                            if (roomItems != null) {
                                for (int l = 0; l < roomItems.getPropertyCount(); l++) {
                                    SoapObject roomItem = (SoapObject) roomItems.getProperty(l);

                                    RoomItem issue = new RoomItem();
                                    // Narrowed to int from the long row id returned by saveRoom.
                                    issue.inspectionRoomId = (int)roomId;
                                    issue.inspectionRoomItemId = DateFormatter.toInt(roomItem.getPrimitivePropertySafelyAsString("itemID"));
                                    issue.itemStatus = roomItem.getPrimitivePropertySafelyAsString("itemStatus");
                                    issue.itemName = roomItem.getPrimitivePropertySafelyAsString("itemName");
                                    issue.itemNote = roomItem.getPrimitivePropertySafelyAsString("itemNotes");
                                    issue.itemOrder = DateFormatter.toInt(roomItem.getPrimitivePropertySafelyAsString("itemOrder"));
                                    // The item's row id becomes the parent of its status options
                                    // below.
                                    long itemId = inspectionDao.saveRoomItem(issue);

                                    SoapObject itemStatuses = null;
                                    // get any statuses for this item
                                    if (roomItem.getPropertySafely("itemOptions") instanceof NullSoapObject) {
                                        // no status options for this item
                                    } else {
                                        itemStatuses = (SoapObject) roomItem.getPropertySafely("itemOptions");
                                    }
                                    if (itemStatuses != null) {
                                        for (int m = 0; m < itemStatuses.getPropertyCount(); m++) {
                                            SoapObject itemStatus = (SoapObject) itemStatuses.getProperty(m);

                                            RoomItemStatus status = new RoomItemStatus();
                                            // Status options point at the saved item's row id,
                                            // whereas global statuses use 0.
                                            status.itemId = (int) itemId;
                                            status.name = itemStatus.getPrimitivePropertySafelyAsString("itemStatusName");
                                            status.itemStatusId = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusID"));
                                            status.statusOrder = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusOrder"));
                                            status.isActionItem = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusIsActionItem"));
                                            status.isSevere = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusIsSevere"));
                                            inspectionDao.saveRoomItemStatus(status);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (action == InspectionMethod.InspectionGetCustomerPhone) {

                for (int i = 0; i < result.getPropertyCount(); i++) {
                    SoapObject dataRow = (SoapObject) result.getProperty(i);
                    // Every row overwrites primaryPhone, so the last row's PrimaryPhone wins.
                    this.primaryPhone = dataRow.getPrimitivePropertySafelyAsString("PrimaryPhone");
                }
            } else if (action == InspectionMethod.InspectionGetAreaItemStatuses) {
                // delete any existing default statuses
                InspectionDao.deleteDefaultItemStatuses();
                SoapObject itemStatuses = null;
                // get any default statuses for this area type
                if (result.getPropertySafely("InspectionItemStatus") instanceof NullSoapObject) {
                    // no default status options for this item
                } else {
                    // If the response has no InspectionItemStatus element, the defaults stay
                    // deleted and none are saved.
                    itemStatuses = (SoapObject) result.getPropertySafely("InspectionItemStatus");
                }
                if (itemStatuses != null) {
                    for (int m = 0; m < result.getPropertyCount(); m++) {
                        SoapObject itemStatus = (SoapObject) result.getProperty(m);

                        RoomItemStatus status = new RoomItemStatus();
                        status.name = itemStatus.getPrimitivePropertySafelyAsString("itemStatusName");
                        status.itemStatusId = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusID"));
                        status.statusOrder = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusOrder"));
                        status.isActionItem = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusIsActionItem"));
                        status.isSevere = DateFormatter.toInt(itemStatus.getPrimitivePropertySafelyAsString("itemStatusIsSevere"));
                        InspectionDao.saveDefaultItemStatus(status);
                    }
                }
            }

            // Reached only when the chosen branch finished without an exception or an early
            // return.
            this.finished = true;

            Log.d("rmInspection Webservice", "Returning Data - " + action.toString());
            if (listener != null) {
                // The success callback carries the method code as well as the action name, which
                // lets one listener tell apart lookups that share an action.
                listener.onResult(method.getValue(), action.toString());
            }
        } catch (final Exception ex) {
            // The same error string resource is reported for any failure here, including parse and
            // database errors. finished is not set, and no success callback follows.
            logger.log("rmInspection", "PROCESSING SERVER RESPONSE: ERROR! - " + ex.getMessage());
            reportError(this.context.getResources().getString(R.string.error_internet));
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Logs under the rmCapture tag and forwards to errorListener a message prefixed with the
     * sender code. For example, sender 3 with message timeout becomes ERROR SENDING REQUEST 3:
     * timeout.
     */
    private void reportSendError(int sender, String message) {
        logger.log("rmCapture", "ERROR SENDING REQUEST " + sender + ": " + message);
        String msg = "ERROR SENDING REQUEST " + sender + ": " + message;
        notifyError(sender, msg);
    }

    private
    void storeInspections(SoapObject result) {
        InspectionDao inspectionDao = new InspectionDao();
        // Local records to compare against. A server row whose id matches any of them is skipped
        // along with all of its children.
        List<UploadRecord> localInspections = inspectionDao.searchInspections(1, "", null, 0.0, 0.0);

        // load the collections we need to process inspection details
        java.util.List<UploadRecord> inspectionList = new ArrayList<>();
        java.util.List<InspectionUtility> utilityList = new ArrayList<>();
        java.util.List<InspectionRoom> roomList = new ArrayList<>();
        java.util.List<RoomItem> itemList = new ArrayList<>();
        java.util.List<RoomItemStatus> statusList = new ArrayList<>();

        final long millis = System.currentTimeMillis();
        int count = result.getPropertyCount();

        DatabaseHelper helper = new DatabaseHelper();
        // open a writable database
        SQLiteDatabase db = helper.getWritableDatabase();
        // count is read once from the response and bounds this loop.
        for (int i = 0; i < count; i++) {
            SoapObject dataRow = (SoapObject) result.getProperty(i);

            UploadRecord inspection = new UploadRecord();
            inspection.category = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("id"));

            // skip this record if it is already stored locally
            boolean found = false;
            // Each server row is compared by id, held in category, with every local record.
            for (UploadRecord record:localInspections) {
                if (inspection.category == record.category) {
                    found = true;
                }
            }

            if (!found) {
                inspection.address = dataRow.getPrimitivePropertySafelyAsString("title");
                inspection.postcode = dataRow.getPrimitivePropertySafelyAsString("notes");
                inspection.pageCount = 0;
                inspection.comment = dataRow.getPrimitivePropertySafelyAsString("customer");
                inspection.description = dataRow.getPrimitivePropertySafelyAsString("date");
                inspection.notes = dataRow.getPrimitivePropertySafelyAsString("statusname");
                inspection.status = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("statusid"));

                inspection.signature = dataRow.getPrimitivePropertySafelyAsString("typename");
                inspection.retryCount = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("typeid"));
                // Saved records get lastErrorCode 1, unlike the display-only list rows.
                inspection.lastErrorCode = 1;
                inspection.reference = dataRow.getPrimitivePropertySafelyAsString("inspector");
                inspection.photoCount = 0;
                inspection.priority = 0;
                inspection.rating = 0;
                inspection.name = "";
                inspection.location = dataRow.getPrimitivePropertySafelyAsString("phone");
                // The email column is kept in uploadUrl; the list branch does not read it.
                inspection.uploadUrl = dataRow.getPrimitivePropertySafelyAsString("email");
                inspection.sequence = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("propID"));
                inspection.createdAt = dataRow.getPrimitivePropertySafelyAsString("property");

                inspection.ownerName = dataRow.getPrimitivePropertySafelyAsString("city");
                inspection.version = DateFormatter.toInt(dataRow.getPrimitivePropertySafelyAsString("unitID"));
                inspection.serverId = dataRow.getPrimitivePropertySafelyAsString("unit");

                inspection.ownerEmail = dataRow.getPrimitivePropertySafelyAsString("state");
                inspection.ownerPhone = dataRow.getPrimitivePropertySafelyAsString("street");
                inspection.ownerAddress = dataRow.getPrimitivePropertySafelyAsString("zip");

                // The inspection is listed before its children. Each child keeps the server's
                // parent id (inspectionID, InspectionRoomID or itemStatusItemID) rather than a
                // local row id.
                inspectionList.add(inspection);

                // add utility meters to inspection record
                if (dataRow.hasProperty("inspectionUtils")) {
                    SoapObject utilities = (SoapObject)dataRow.getProperty("inspectionUtils");

                    int totalUtils = utilities.getPropertyCount();
                    for (int utilIndex = 0; utilIndex < totalUtils; utilIndex++) {
                        SoapObject utility = (SoapObject)utilities.getProperty(utilIndex);
                        InspectionUtility inspectionUtility = new InspectionUtility();

                        // The parent link is the server inspection id, which
                        // saveInspectionUtilities resolves with the map returned by
                        // saveInspections.
                        inspectionUtility.inspectionId = DateFormatter.toInt(utility.getPrimitivePropertySafelyAsString("inspectionID"));
                        inspectionUtility.currentDate = utility.getPrimitivePropertySafelyAsString("currDate");
                        inspectionUtility.currentReading = utility.getPrimitivePropertySafelyAsString("currRead");
                        inspectionUtility.meterId = DateFormatter.toInt(utility.getPrimitivePropertySafelyAsString("meterID"));
                        inspectionUtility.meterName = utility.getPrimitivePropertySafelyAsString("meterName");
                        inspectionUtility.previousDate = utility.getPrimitivePropertySafelyAsString("prevDate");
                        inspectionUtility.previousReading = utility.getPrimitivePropertySafelyAsString("prevRead");
                        inspectionUtility.unitId = DateFormatter.toInt(utility.getPrimitivePropertySafelyAsString("unitID"));
                        inspectionUtility.utilityId = DateFormatter.toInt(utility.getPrimitivePropertySafelyAsString("utilID"));
                        inspectionUtility.utilityName = utility.getPrimitivePropertySafelyAsString("utilName");
                        utilityList.add(inspectionUtility);
                    }
                }

                // add rooms to inspection record
                if (dataRow.hasProperty("inspectionRooms")) {
                    SoapObject rooms = (SoapObject)dataRow.getProperty("inspectionRooms");

                    int totalRooms = rooms.getPropertyCount();
                    for (int roomIndex = 0; roomIndex < totalRooms; roomIndex++) {
                        SoapObject room = (SoapObject)rooms.getProperty(roomIndex);
                        InspectionRoom inspectionRoom = new InspectionRoom();

                        // Rooms also keep the server inspection id, resolved by saveRooms through
                        // the inspections map.
                        inspectionRoom.inspectionId = DateFormatter.toInt(room.getPrimitivePropertySafelyAsString("inspectionID"));
                        inspectionRoom.roomId = room.getPrimitivePropertySafelyAsString("roomID");
                        inspectionRoom.roomName = room.getPrimitivePropertySafelyAsString("roomName");
                        inspectionRoom.roomItemInfo = room.getPrimitivePropertySafelyAsString("roomItems");
                        inspectionRoom.roomOrder = room.getPrimitivePropertySafelyAsString("roomSort");
                        roomList.add(inspectionRoom);

                        SoapObject items = null;
                        // add room items to the inspection
                        if (room.getPropertySafely("roomItemDetail") instanceof NullSoapObject) {
                            // no room items
                        } else {
                            items = (SoapObject) room.getPropertySafely("roomItemDetail");
                        }

                        if (items != null) {
                            int totalItems = items.getPropertyCount();
                            for (int k = 0; k < totalItems; k++) {
                                SoapObject item = (SoapObject) items.getProperty(k);

                                RoomItem issue = new RoomItem();
                                // Items keep the server room id from InspectionRoomID, resolved by
                                // saveRoomItems through the rooms map.
                                issue.inspectionRoomId = DateFormatter.toInt(item.getPrimitivePropertySafelyAsString("InspectionRoomID"));
                                issue.inspectionRoomItemId = DateFormatter.toInt(item.getPrimitivePropertySafelyAsString("itemID"));
                                issue.itemStatus = item.getPrimitivePropertySafelyAsString("itemStatus");
                                issue.itemName = item.getPrimitivePropertySafelyAsString("itemName");
                                issue.itemNote = item.getPrimitivePropertySafelyAsString("itemNotes");
                                issue.itemOrder = DateFormatter.toInt(item.getPrimitivePropertySafelyAsString("itemOrder"));
                                itemList.add(issue);

                                SoapObject options = null;
                                // get any statuses for this item
                                if (item.getPropertySafely("itemOptions") instanceof NullSoapObject) {
                                    // no status options for this item
                                } else {
                                    options = (SoapObject) item.getPropertySafely("itemOptions");
                                }

                                if (options != null) {
                                    int totalOptions = options.getPropertyCount();
                                    for (int l = 0; l < totalOptions; l++) {
                                        SoapObject option = (SoapObject) options.getProperty(l);

                                        RoomItemStatus status = new RoomItemStatus();
                                        // Options keep the server item id from itemStatusItemID,
                                        // resolved by saveRoomItemStatuses through the items map.
                                        status.itemId = DateFormatter.toInt(option.getPrimitivePropertySafelyAsString("itemStatusItemID"));
                                        status.name = option.getPrimitivePropertySafelyAsString("itemStatusName");
                                        status.itemStatusId = DateFormatter.toInt(option.getPrimitivePropertySafelyAsString("itemStatusID"));
                                        status.statusOrder = DateFormatter.toInt(option.getPrimitivePropertySafelyAsString("itemStatusOrder"));
                                        status.isActionItem = DateFormatter.toInt(option.getPrimitivePropertySafelyAsString("itemStatusIsActionItem"));
                                        status.isSevere = DateFormatter.toInt(option.getPrimitivePropertySafelyAsString("itemStatusIsSevere"));
                                        statusList.add(status);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            // Each save returns an Integer-to-Integer map that the next save takes alongside its
            // child list, so this order must be kept. Utilities and rooms need the inspections
            // map, items need the rooms map and statuses need the items map.
            HashMap<Integer, Integer> inspections = inspectionDao.saveInspections(inspectionList, db);
            inspectionDao.saveInspectionUtilities(utilityList, inspections, db);

            HashMap<Integer, Integer> rooms = inspectionDao.saveRooms(roomList, inspections, db);
            HashMap<Integer, Integer> items = inspectionDao.saveRoomItems(itemList, rooms, db);
            inspectionDao.saveRoomItemStatuses(statusList, items, db);
        } catch (Exception ex) {
            Log.v("appsuite", ex.getMessage());
            // Rethrown unchecked; processResponse's catch turns it into the error string resource
            // sent to listener.
            throw new RuntimeException(ex);
        }
        // The elapsed time covers both parsing and saving, measured from the start of the method.
        Log.d("Pull Inspections", "Pulling Inspections Took : " + (System.currentTimeMillis() - millis));
    }

    /**
     * Builds the submit document from the locally stored inspection, utilities, rooms, items and
     * issues. Values are concatenated without escaping. The whole finished string is HTML-encoded
     * once at the end, so it travels as text in the inputXML parameter. For example, <ID>7</ID> is
     * sent as &lt;ID&gt;7&lt;/ID&gt;.
     */
    private String buildSubmitXml(int _inspectionId) {
        // A failing DAO call, or a null record once its fields are read, throws inside this try.
        // The catch then reports it through listener with code 0 and returns an empty string,
        // which stops submitInspection from sending.
        try {
            // load Inspection data
            UploadRecord inspection = InspectionDao.getInspectionById(_inspectionId);

            String stringValue = "";
            // create Inspection XML for submission
            stringValue += "<Inspection>";
            // Values come from the same UploadRecord fields the download filled: category holds
            // the server id, postcode the notes, sequence the property id, version the unit id,
            // retryCount the type id and address the title.
            stringValue += "<ID>" + Integer.toString(inspection.category) + "</ID>";
            stringValue += "<Status>" + Integer.toString(inspection.status) + "</Status>";
            stringValue += "<Notes>" + inspection.postcode + "</Notes>";
            stringValue += "<propID>" + inspection.sequence + "</propID>";
            stringValue += "<unitID>" + inspection.version + "</unitID>";
            // custID is read from pageCount and IssueGroup from rating; the download code in this
            // class sets both to 0.
            stringValue += "<custID>" + inspection.pageCount + "</custID>";
            stringValue += "<typeID>" + inspection.retryCount + "</typeID>";
            stringValue += "<InspName>" + inspection.address + "</InspName>";
            stringValue += "<IssueGroup>" + inspection.rating + "</IssueGroup>";
            // add utility meter data collected
            stringValue += "<Utils>";
            // Utilities are looked up by the local inspection id passed in.
            List<InspectionUtility> utilities = InspectionDao.getInspectionUtilities(_inspectionId);
            for (final InspectionUtility utility : utilities) {
                stringValue += "<Util>";
                stringValue += "<UnitID>" + utility.unitId + "</UnitID>";
                stringValue += "<UtilID>" + utility.utilityId + "</UtilID>";
                stringValue += "<MeterID>" + utility.meterId + "</MeterID>";
                stringValue += "<CurrRead>" + utility.currentReading + "</CurrRead>";
                stringValue += "<CurrDate>" + utility.currentDate + "</CurrDate>";
                stringValue += "</Util>";
            }
            stringValue += "</Utils>";
            // add rooms to document
            stringValue += "<Rooms>";
            // get rooms for this inspection
            List<InspectionRoom> rooms = InspectionDao.getRooms(_inspectionId);
            for (final InspectionRoom room : rooms) {
                stringValue += "<Room>";
                stringValue += "<RoomID>" + room.roomId + "</RoomID>";
                stringValue += "<RoomName>" + room.roomName + "</RoomName>";

                // Items are looked up by the room's local row id, not by the server roomId written
                // above.
                List<RoomItem> items = InspectionDao.getRoomItems(room.id);
                for (final RoomItem item : items) {
                    stringValue += "<Item>";
                    stringValue += "<ItemID>" + item.inspectionRoomItemId + "</ItemID>";
                    stringValue += "<ItemName>" + item.itemName + "</ItemName>";
                    // directive joins the room sort text and the item order with a hyphen; for
                    // example, roomOrder 3 and itemOrder 2 give 3-2.
                    stringValue += "<directive>" + room.roomOrder + "-" + Integer.toString(item.itemOrder) + "</directive>";
                    stringValue += "<ItemStatus>" + item.itemStatus + "</ItemStatus>";
                    stringValue += "<ItemNote>" + item.itemNote + "</ItemNote>";

                    // Issues are looked up by the item's local row id.
                    List<ItemIssue> issues = InspectionDao.getIssues(item.id);
                    for (final ItemIssue issue : issues) {
                        stringValue += "<Issue>";
                        stringValue += "<title>" + issue.title + "</title>";
                        stringValue += "<desc>" + issue.description + "</desc>";
                        stringValue += "<linkImg>" + issue.linkImages + "</linkImg>";
                        stringValue += "</Issue>";
                    }
                    stringValue += "</Item>";
                }
                stringValue += "</Room>";
            }
            stringValue += "</Rooms>";
            stringValue += "</Inspection>";
            // Encodes the markup together with any characters inside the values, so a note
            // containing & is sent as &amp;.
            stringValue = TextUtils.htmlEncode(stringValue);
            return stringValue;
        } catch (Exception ex) {
            logger.log("rmInspection", "BUILDING INSPECTION DATA SUBMIT: ERROR! - " + ex.getMessage());
            // ex.toString() includes the exception class name, which the log line above, using
            // getMessage, leaves out.
            reportError(ex.toString());
            ex.printStackTrace();
            return "";
        }
    }
}
