/*
 * Runs SOAP requests for issue records and maps each response into UI adapters, result fields or
 * the IssueRepository cache. Each public request method first stores the operation in requestType
 * and webMethod, then builds a request with SoapRequestHelper and hands it to the base task. The
 * base task's callback runs processResponse, which branches on those same two fields, sets
 * dataReady and calls the caller's result listener. Several lookups fall back to the local
 * repository when no network is available and call the listener at once. Submitting works the
 * other way: buildIssueXml compares the edited issue with its stored original and sends only
 * changed values. Because the operation fields are shared, each response is handled according to
 * the most recent request call.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SimpleAdapter;

import com.talvero.rmappsuite.IssueRepository.DefaultUdf;
import com.talvero.rmappsuite.IssueRepository.HistoryNote;
import com.talvero.rmappsuite.IssueRepository.IssueCategory;
import com.talvero.rmappsuite.IssueRepository.IssueStatus;
import com.talvero.rmappsuite.IssueRepository.IssueUdf;
import com.talvero.rmappsuite.IssueRepository.PlItem;

import app.data.issue.ChangeType;
import app.data.issue.IssueCode;
import app.data.issue.IssueMethod;
import app.inspection.model.InvoiceLine;
import app.inspection.model.IssueLink;
import app.inspection.model.PropertyItem;
import app.tasks.SoapAsyncTask;
import app.tasks.SoapRequest;
import app.tasks.SoapRequestHelper;
import app.util.DateFormatter;
import app.util.NetworkUtils;

import org.kobjects.base64.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Request state lives in plain fields, not per call. Callers read results from fields after the
 * listener fires. Starting another request before then overwrites requestType and webMethod, and
 * the earlier response is then handled as the newer kind.
 */
@SuppressWarnings("deprecation")
public class RmWebService extends SoapAsyncTask {
	
	/**
	 * Used for network checks, request creation, adapter construction and the error string lookup
	 * in onRequestError.
	 */
	Context context;
	
	/**
	 * Receives (webMethod value, requestType name) after a processed response, (webMethod value,
	 * message) for issue hours, and (0, text) from notifyListener.
	 */
	app.tasks.ResultListener resultListener;
	/**
	 * Receives only transport failures reported through onRequestError.
	 */
	app.tasks.ResultListener errorListener;
	
	/**
	 * recordId, issueType and message are filled from the submit response; message is also set by
	 * the issue hours response.
	 */
	public String recordId;
	/**
	 * Its meaning depends on the request. submitIssue sets it to a local row id. requestIssue and
	 * requestIssueUpdate set it to the server issue id. requestAutoLinkItems sets it to the link
	 * target. Most lookups set it to 0.
	 */
	public int issueId;
	/**
	 * These hold the coordinates of the last check-in or check-out; they are sent with
	 * String.valueOf, so 51.5 travels as "51.5".
	 */
	public double longitude;
	public double latitude;
	public String issueType;
	public String message;
	
	/**
	 * Writes a log entry before most sends and when processing or building fails.
	 */
	private DatabaseLog logger;
	
	/**
	 * Row id of the last issue handled by a full fetch; after a response with several issues it
	 * holds the row id of the last one. uploadHistImage copies it into issueId.
	 */
	public int currentIssueId;

	/**
	 * Each map has the keys itemname, itemid, data1, data2, data3, propid, propname and address; a
	 * link search response builds a new list, and an auto-link response replaces it with an empty
	 * one.
	 */
	public List<HashMap<String, String>> linkItems;
	public SimpleAdapter linkAdapter = null;
	/**
	 * The key -10 with an empty label is the blank entry that is added when the all option is "1".
	 */
	public KeyValueSpinnerAdapter lookupAdapter = null;

	/**
	 * Only auto-link processing reads this, to reach the application's labels. While it is null,
	 * that branch throws and the error goes to notifyListener.
	 */
	Activity activity = null;

	/**
	 * Decoded bytes from the last file download.
	 */
	public byte[] fileData;
	/**
	 * Selects the processResponse branch and supplies the method name given to createRequest; a
	 * single value can serve several operations.
	 */
	private IssueMethod requestType;
	/**
	 * Numeric code passed to createRequest and to the result listener; prepareCache also reads it
	 * to tell a full list, a single issue and a partial update apart.
	 */
	private IssueCode webMethod;
	/**
	 * When it equals "1" (case-insensitive), the lookup branches put a blank -10 entry first.
	 */
	private String searchParam = "";
	/**
	 * Set to false by onPreExecute and to true after a response is processed or an offline lookup
	 * finishes. It stays false if processing throws.
	 */
	public boolean dataReady = false;
	/**
	 * Running order number for auto-linked entries. It is never reset here, so numbering continues
	 * across responses.
	 */
	public int linkCounter;
	/**
	 * The SOAP callbacks are registered through super explicitly. This class's own
	 * setResultListener takes a different listener type and only stores the caller's listener, so
	 * it never replaces the route to processResponse.
	 */
	public RmWebService(Activity activity, Context context) {
		super(activity, context);
		this.activity = activity;
		this.context = context;
		
		super.setResultListener(new SoapAsyncTask.SoapObjectListener() {
			@Override
			public void onResponse(org.ksoap2.serialization.SoapObject response) {

				processResponse(response);
			}
		});
		super.setRequestErrorListener(new SoapAsyncTask.ErrorListener() {
			@Override
			public void onError(int errorCode, String status) {
				onRequestError(errorCode, status);
			}
		});

		logger = new DatabaseLog();
	}

	/**
	 * After this call, only auto-link responses fail, because they dereference activity; the
	 * failure is caught in processResponse.
	 */
	public void clearActivity() {
		activity = null;
	}
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Does not call the superclass version; it only marks data as not ready before each network
	 * run.
	 */
	@Override
	protected void onPreExecute() {
		dataReady = false;
	}

	/**
	 * Stores the caller's listener; it does not touch the SOAP callback that the constructor
	 * registered.
	 */
	public void setResultListener(app.tasks.ResultListener listener) {
		resultListener = listener;
	}
	/**
	 * Always reports code 0. It is used for processing failures, submit rejections and XML build
	 * errors.
	 */
	private void notifyListener(String message) {
		if (resultListener != null)
			resultListener.onResult(0, message);
	}
	public void setErrorListener(app.tasks.ResultListener listener) {
		errorListener = listener;
	}
	/**
	 * Does nothing when no error listener is set.
	 */
	private void notifyError(int errorCode, String message) {
		if (errorListener != null)
			errorListener.onResult(errorCode, message);
	}

	/**
	 * Only logs here; result delivery happens in processResponse.
	 */
	@Override
	protected void onPostExecute(Void result) {
		logPostExecution(result);
	}

	protected void logPostExecution(Void result) {
		// Needs requestType to be non-null; every request method sets it before sending.
		Log.d("rmService Webservice", "Post Execution - " + requestType.toString());
	}

	/**
	 * Uses webMethod GetFullList, which makes prepareCache delete unmodified stored issues before
	 * the response is cached. Unlike the cached list, searchXML is sent without HTML encoding.
	 */
	public void requestFullIssueList(String searchXML) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting full issue list.");
			requestType = IssueMethod.IssueGetFull;
			webMethod = IssueCode.GetFullList;
			searchParam = "";
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("searchXML", searchXML);
			// Passes 60000 as an explicit timeout; the other requests use the sendRequest overload
			// without one.
			super.sendRequest(soapRequest, 60000);
		}
	}
	
	/**
	 * Fetches one issue by server id through the same full-issue processing. prepareCache does
	 * nothing for GetIssue, so a stored unmodified copy is refilled and replaced, and other issues
	 * are left alone.
	 */
	public void requestIssue(int issueId) {

		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Requesting issue: " + Integer.toString(issueId));
			requestType = IssueMethod.IssueGetFull;
			webMethod = IssueCode.GetIssue;
			searchParam = "";
			this.issueId = issueId;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("searchXML", "");
			soapRequest.request.addProperty("issueID", Integer.toString(issueId));
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Differs from requestIssue only in webMethod. UpdatePartialIssue makes prepareCache delete
	 * the stored issue for this server id before the response is cached.
	 */
	public void requestIssueUpdate(int issueId) {

		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Requesting issue: " + Integer.toString(issueId));
			requestType = IssueMethod.IssueGetFull;
			webMethod = IssueCode.UpdatePartialIssue;
			searchParam = "";
			this.issueId = issueId;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("searchXML", "");
			soapRequest.request.addProperty("issueID", Integer.toString(issueId));
			super.sendRequest(soapRequest);
		}
	}

	/**
	 * Handled by the IssueGetList branch, which clears stored issues and marks cached ones
	 * overdue. allUsers is sent as "1" and searchXML is HTML-encoded; the raw text also goes to
	 * the debug log.
	 */
	public void requestCachedIssueList(String searchXML) {
		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting cache issue list.");
			requestType = IssueMethod.IssueGetList;
			webMethod = IssueCode.GetPartialIssues;
			searchParam = "";
			issueId = 0;
			Log.d("ISSUE CACHE", searchXML);
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("allUsers", "1");
			soapRequest.request.addProperty("searchXML", TextUtils.htmlEncode(searchXML));
			super.sendRequest(soapRequest);
		}
	}

	/**
	 * requestType and webMethod are set before the network check because the offline branch passes
	 * them to the listener.
	 */
	public void requestIssueStatuses(String allOption) {
		requestType = IssueMethod.IssueGetStatuses;
		webMethod = IssueCode.GetStatuses;
		// With no network, the lookup comes from stored statuses and the listener is called before
		// this method returns. With a network, the response branch deletes and rewrites those
		// stored statuses.
		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting issue statuses.");
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			super.sendRequest(soapRequest);
		} else {
			// Get from local cache
			IssueRepository issueRepo = new IssueRepository();
			List<IssueStatus> statuses = issueRepo.getStatuses();
			LinkedHashMap<Integer, String> tempStatuses = new LinkedHashMap<Integer, String>();
			// allOption must not be null. For example, stored statuses (1,"Open") and (2,"Closed")
			// with "1" give the entries -10:"", 1:"Open", 2:"Closed" in that order.
			if (allOption.equalsIgnoreCase("1")) {
				tempStatuses.put(-10, "");
			}
			// A repeated statusId keeps its first position in the LinkedHashMap but takes the
			// later name.
			for (int i = 0; i < statuses.size(); i++) {
				tempStatuses.put(statuses.get(i).statusId, statuses.get(i).name);
			}
			lookupAdapter = new KeyValueSpinnerAdapter(context, tempStatuses);
			dataReady = true;
			if (resultListener != null) {
				resultListener.onResult(webMethod.getValue(), requestType.toString());
			}
		}		
	}
	
	/**
	 * Follows the same online and offline pattern as requestIssueStatuses, using stored levels and
	 * webMethod GetPriorities.
	 */
	public void requestLevels(String allOption) {
		requestType = IssueMethod.IssueGetLevels;
		webMethod = IssueCode.GetPriorities;
		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting levels list.");
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			super.sendRequest(soapRequest);
		} else {
			// Get from local cache
			IssueRepository issueRepo = new IssueRepository();
			List<IssueRepository.IssueLevel> levels = issueRepo.getLevels();
			LinkedHashMap<Integer, String> tempLevels = new LinkedHashMap<Integer, String>();
			if (allOption.equalsIgnoreCase("1")) {
				tempLevels.put(-10, "");
			}
			for (int i = 0; i < levels.size(); i++) {
				tempLevels.put(levels.get(i).levelId, levels.get(i).name);
			}
			lookupAdapter = new KeyValueSpinnerAdapter(context, tempLevels);
			dataReady = true;
			if (resultListener != null) {
				resultListener.onResult(webMethod.getValue(), requestType.toString());
			}
		}		
	}
	
	/**
	 * Follows the same online and offline pattern as requestIssueStatuses, using stored
	 * categories.
	 */
	public void requestCategories(String allOption) {
		requestType = IssueMethod.IssueGetCategories;
		webMethod = IssueCode.GetCategories;
		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting categories list.");
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			super.sendRequest(soapRequest);
		} else {
			// Get from local cache
			IssueRepository issueRepo = new IssueRepository();
			List<IssueCategory> categories = issueRepo.getCategories();
			LinkedHashMap<Integer, String> tempCategories = new LinkedHashMap<Integer, String>();
			if (allOption.equalsIgnoreCase("1")) {
				tempCategories.put(-10, "");
			}
			for (int i = 0; i < categories.size(); i++) {
				tempCategories.put(categories.get(i).categoryId, categories.get(i).name);
			}
			lookupAdapter = new KeyValueSpinnerAdapter(context, tempCategories);
			dataReady = true;
			if (resultListener != null) {
				resultListener.onResult(webMethod.getValue(), requestType.toString());
			}
		}		
	}

	/**
	 * Offline, the blank -10 entry is always added, since there is no all option; online, the
	 * response only refreshes the stored items and builds no adapter.
	 */
	public void requestPLItems() {
		requestType = IssueMethod.IssueGetPLItems;
		webMethod = IssueCode.GetPLItems;
		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting pl items.");
			searchParam = "";
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			super.sendRequest(soapRequest);
		} else {
			// Get from local cache
			
			IssueRepository issueRepo = new IssueRepository();
			List<PlItem> plItems = IssueRepository.getPlItems();
			LinkedHashMap<Integer, String> tempItems = new LinkedHashMap<Integer, String>();
			tempItems.put(-10, "");
			for (int i = 0; i < plItems.size(); i++) {
				tempItems.put(plItems.get(i).itemId, plItems.get(i).name);
			}
			lookupAdapter = new KeyValueSpinnerAdapter(context, tempItems);
			dataReady = true;
			if (resultListener != null) {
				resultListener.onResult(webMethod.getValue(), requestType.toString());
			}
		}		
	}
	
	/**
	 * This and the following id lookups share the IssueGetIDData branch and differ in mode and
	 * webMethod. With no network they return without calling any listener.
	 */
	public void requestProjects(String allOption) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting projects list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetProjects;
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "PROJECTS");
			soapRequest.request.addProperty("input", allOption);
			super.sendRequest(soapRequest);
		}
	}
	
	public void requestUsers(String allOption) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting users list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetUsers;
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "USERS");
			soapRequest.request.addProperty("input", allOption);
			super.sendRequest(soapRequest);
		}
	}
	
	public void requestVendors(String allOption) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting vendors list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetVendors;
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "VENDORS");
			soapRequest.request.addProperty("input", allOption);
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Sends the same VENDORS mode as requestVendors; only webMethod differs, which lets the
	 * listener tell the two results apart.
	 */
	public void requestPLVendors(String allOption) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting pl vendors list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetVendorsPL;
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "VENDORS");
			soapRequest.request.addProperty("input", allOption);
			super.sendRequest(soapRequest);
		}
	}
	
	public void requestHistCategories(String allOption) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting history categories list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetHistCategories;
			searchParam = allOption;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "HISTCATEGORIES");
			soapRequest.request.addProperty("input", allOption);
			super.sendRequest(soapRequest);
		}
	}
	
	public void requestProperties() {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting properties list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetProperties;
			searchParam = "";
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "PROP");
			soapRequest.request.addProperty("input", "");
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * The property id also becomes searchParam. So propId 1 gives "1" and the response gets a
	 * blank -10 entry, while propId 12 does not.
	 */
	public void requestUnits(int propId) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting units list.");
			requestType = IssueMethod.IssueGetIDData;
			webMethod = IssueCode.GetUnits;
			searchParam = Integer.toString(propId);
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("mode", "UNIT");
			soapRequest.request.addProperty("input", Integer.toString(propId));
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Stored defaults are deleted before sending, and the response branch only adds rows. If the
	 * request fails, the table stays empty until a later success; offline, nothing is deleted.
	 */
	public void requestDefaultUdfs() {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting default udf list.");
			IssueRepository repo = new IssueRepository();
			repo.deleteDefaultUdfs();
			requestType = IssueMethod.IssueGetUDFs;
			webMethod = IssueCode.GetDefaultUDF;
			searchParam = "";
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("issueID", "0");		
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Both downloads use DownloadFileString, so the decoded bytes land in fileData. Only webMethod
	 * tells the listener which kind finished.
	 */
	public void downloadHistImage(String fileName) {
		if (NetworkUtils.isNetworkAvailable(context, false)) {
			logger.log("rmService", "Requesting history image.");
			requestType = IssueMethod.DownloadFileString;
			webMethod = IssueCode.GetHistImageData;
			searchParam = "";
			issueId = 0;
			Log.d("DOWNLOADING FILE", fileName);
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("FName", fileName);
			super.sendRequest(soapRequest);
		}
	}
	
	public void downloadUdfImage(String fileName) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Requesting user defined image.");
			requestType = IssueMethod.DownloadFileString;
			webMethod = IssueCode.GetUDFImageData;
			searchParam = "";
			issueId = 0;
			Log.d("DOWNLOADING FILE", fileName);
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("FName", fileName);
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Results go only into linkItems and linkAdapter; nothing is persisted and no log entry is
	 * written.
	 */
	public void requestLinkItems(String searchType, String searchString) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			requestType = IssueMethod.IssueGetLinkItems;
			webMethod = IssueCode.GetLinkItems;
			searchParam = searchString;
			issueId = 0;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("sType", searchType);
			soapRequest.request.addProperty("sSearch", searchString);
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * linkId is stored in issueId so the response can save links under it; searchString goes out
	 * as sParentID rather than as a search term.
	 */
	public void requestAutoLinkItems(String searchType, String searchString, int linkId) {

		if (NetworkUtils.isNetworkAvailable(context, false)) {
			requestType = IssueMethod.IssueGetAutoLinkItems;
			webMethod = IssueCode.GetAutoLinkItems;
			searchParam = searchString;
			issueId = linkId;
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("sType", searchType);
			soapRequest.request.addProperty("sParentID", searchString);
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * issueId is a local row id. The fields must be set before buildIssueXml runs, because it
	 * reads the issueId field for links, UDFs, notes and parts lines.
	 */
	public void submitIssue(int issueId) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Submitting issue data.");
			this.issueId = issueId;
			searchParam = "";
			requestType = IssueMethod.IssueSubmitWithSignatureUpdated;
			webMethod = IssueCode.UploadServiceData;
			PropertyItem issue = IssueRepository.getIssueById(this.issueId);
			IssueRepository issueRepo = new IssueRepository();
			
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			String inputXml = buildIssueXml(issueRepo, issue);
			// An empty string means building threw; the listener has already been told through
			// notifyListener, and nothing is sent.
			if (inputXml.length() == 0) {
				return;
			}
			soapRequest.request.addProperty("inputXML", inputXml);
			// The signature travels as Base64 text, or as an empty string when the issue has none.
			soapRequest.request.addProperty("signatureData", issue.signature == null ? "" : Base64.encode(issue.signature));

			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * The request carries the issueId argument, while the issueId field takes currentIssueId.
	 * hist.fileData is Base64-encoded and so must be present.
	 */
	public void uploadHistImage(HistoryNote hist, int issueId) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Submitting issue image: " + Integer.toString(currentIssueId) + " ISSUEID: " + Integer.toString(hist.issueId));
			Log.d("UPLOAD", "HIST IMAGE: " + Integer.toString(currentIssueId) + " ISSUEID: " + Integer.toString(hist.issueId));
			this.issueId = currentIssueId;
			searchParam = "";
			requestType = IssueMethod.IssueSaveHistoryImageWithFileName;
			webMethod = IssueCode.UploadHistImage;
						
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("issueID", issueId);
			soapRequest.request.addProperty("noteID", hist.histId);
			soapRequest.request.addProperty("noteDate", hist.noteDate);
			soapRequest.request.addProperty("noteCategory", hist.categoryId);
			soapRequest.request.addProperty("noteRegarding", hist.regarding);
			soapRequest.request.addProperty("picData", Base64.encode(hist.fileData));
			soapRequest.request.addProperty("fileName", hist.fileName);
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Unlike uploadHistImage, this leaves the issueId and searchParam fields unchanged.
	 */
	public void uploadUdfImage(IssueUdf udf, int issueId) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Submitting udf image: " + Integer.toString(currentIssueId) + " ISSUEID: " + Integer.toString(udf.issueId));
			Log.d("UPLOAD", "UDF IMAGE: " + Integer.toString(currentIssueId) + " ISSUEID: " + Integer.toString(issueId));
			requestType = IssueMethod.IssueSaveUDFImageWithFileName;
			webMethod = IssueCode.UploadUDFImage;
						
			SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
			soapRequest.request.addProperty("issueID", issueId);
			soapRequest.request.addProperty("udfID", udf.udfId);
			soapRequest.request.addProperty("picData", Base64.encode(udf.fileData));
			soapRequest.request.addProperty("fileName", udf.fileName);
			super.sendRequest(soapRequest);
		}
	}
	
	/**
	 * Sends only when getIssueUdfById returns a row for the issueId field; otherwise nothing is
	 * sent and no listener is called. The response branch returns only the plain callback.
	 */
	public void techCheckIn(Integer issueId, double latitude, double longitude) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Tech Time CheckIn ISSUEID: " + issueId);
			Log.d("CHECK IN", "ISSUEID: " + issueId);
			this.latitude = latitude;
			this.longitude = longitude;
			requestType = IssueMethod.TechCheckIn;
			webMethod = IssueCode.TechCheckIn;
			IssueRepository repo = new IssueRepository();
			IssueUdf techCheckInMin = repo.getIssueUdfById(this.issueId);			
			if(techCheckInMin != null) {
				SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
				soapRequest.request.addProperty("issueID", issueId);
				soapRequest.request.addProperty("latitude", String.valueOf(this.latitude));
				soapRequest.request.addProperty("longitude", String.valueOf(this.longitude));
				super.sendRequest(soapRequest);
			}
				
		}
	}

	/**
	 * Mirrors techCheckIn with the check-out method and the same lookup guard.
	 */
	public void techCheckOut(Integer issueId, double latitude, double longitude) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Tech Time CheckOut ISSUEID: " + issueId);
			Log.d("CHECK OUT", "ISSUEID: " + issueId);
			this.latitude = latitude;
			this.longitude = longitude;
			requestType = IssueMethod.TechCheckOut;
			webMethod = IssueCode.TechCheckOut;
			IssueRepository repo = new IssueRepository();
			IssueUdf techCheckOutMin = repo.getIssueUdfById(this.issueId);			
			if(techCheckOutMin != null) {
				SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
				soapRequest.request.addProperty("issueID", issueId);
				soapRequest.request.addProperty("latitude", String.valueOf(this.latitude));
				soapRequest.request.addProperty("longitude", String.valueOf(this.longitude));
				super.sendRequest(soapRequest);
			}
		}
	}

	/**
	 * The same guard applies here; the response text comes back through message with the
	 * returnCode path.
	 */
	public void requestIssueHours(Integer issueId) {
		if (NetworkUtils.isNetworkAvailable(context, true)) {
			logger.log("rmService", "Get Issue Hours ISSUEID: " + issueId);
			Log.d("ISSUE HOURS", "ISSUEID: " + issueId);
			requestType = IssueMethod.GetIssueHours;
			webMethod = IssueCode.GetIssueHours;
			IssueRepository repo = new IssueRepository();
			IssueUdf techGetIssueHours = repo.getIssueUdfById(this.issueId);
			if(techGetIssueHours != null) {
				SoapRequest soapRequest = SoapRequestHelper.createRequest(context, requestType.toString(), webMethod.getValue(), true);
				soapRequest.request.addProperty("issueID", issueId);
				super.sendRequest(soapRequest);
			}
		}
	}

	/**
	 * Runs on every SOAP response. It picks one branch by requestType, updates fields or the
	 * repository, sets dataReady and calls the listener. Any exception skips those last two steps
	 * and is reported through notifyListener instead.
	 */
	public void processResponse(org.ksoap2.serialization.SoapObject response) {
		
		try {
			logger.log("rmService", "PROCESSING SERVER RESPONSE: " + requestType.toString());
			boolean returnCode = false;
			// Submit result: a null response is reported through notifyListener and then still
			// falls through to dataReady and the normal callback, so the listener hears twice.
			if (requestType == IssueMethod.IssueSubmitWithSignatureUpdated) {
				if (response == null) {
					notifyListener("There was a problem saving the issue.");
					returnCode = false;
				} else {
					message = response.getPropertySafelyAsString("message");
					recordId = response.getPropertySafelyAsString("recID");
					issueType = response.getPropertySafelyAsString("type");

					// Accepted only when type lacks "ERROR" and recID is not "0". recID "1542"
					// becomes issue.number 1542; a non-numeric recID throws into the catch.
					if (!issueType.contains("ERROR") && !recordId.equals("0")) {
						PropertyItem issue = IssueRepository.getIssueById(issueId);
						issue.number = Integer.parseInt(recordId);
						IssueRepository.saveIssue(issue);
					} else {
						// A rejection returns early with the server message and code 0, skipping
						// the normal callback; this is the only early return.
						notifyListener(message);
						dataReady = true;
						return;
					}
					returnCode = false;
				}
								
			} else if (requestType == IssueMethod.IssueGetLinkItems && webMethod != IssueCode.Unknown) {
				linkItems = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("itemname", child.getPrimitivePropertySafelyAsString("name"));
					map.put("itemid", child.getPrimitivePropertySafelyAsString("id"));
					map.put("data1", child.getPrimitivePropertySafelyAsString("data1"));
					map.put("data2", child.getPrimitivePropertySafelyAsString("data2"));
					map.put("data3", child.getPrimitivePropertySafelyAsString("data3"));
					map.put("propid", child.getPrimitivePropertySafelyAsString("propid"));
					map.put("propname", child.getPrimitivePropertySafelyAsString("propname"));
					map.put("address", child.getPrimitivePropertySafelyAsString("address"));
					linkItems.add(map);
				}

				// Only itemname, data1 and data2 are shown, in the header and two data views; the
				// other keys stay in linkItems for callers.
				linkAdapter = new SimpleAdapter(
						context,
						linkItems,
						R.layout.rmcapture_item_cell, 
						new String[] { "itemname", "data1", "data2"}, 
						new int[] { R.id.txtHeader, R.id.txtDataA, R.id.txtDataB });

				returnCode = false;

			} else if (requestType == IssueMethod.IssueGetAutoLinkItems && webMethod != IssueCode.Unknown) {
				
				// Returned links are stored against the issueId field, which requestAutoLinkItems
				// set from its linkId argument. Stored links are read once before the loop and
				// matched on linkTypeId plus accountId, and only unmatched entries are saved.
				// The list is not refreshed inside the loop, so two identical entries in one
				// response are both saved.
				linkItems = new ArrayList<HashMap<String, String>>();
				IssueRepository issueRepo = new IssueRepository();
				// Loads the links already stored for this id, with the flag false, as the set to
				// check duplicates against.
				List<IssueLink> issueLinks = issueRepo.getIssueLinks(issueId, false);
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);		
					// Needs a non-null activity. The label defaults to label one; linktype "2"
					// takes label three, "3" takes label two, and any other value keeps label one.
					String linkType = ((rmAppSuite)activity.getApplicationContext()).getLabelOne();
					String linkTypeId = child.getPrimitivePropertySafelyAsString("linktype");
					
					if (linkTypeId.equalsIgnoreCase("2")) {
						linkType = ((rmAppSuite)activity.getApplicationContext()).getLabelThree();
					}
					if (linkTypeId.equalsIgnoreCase("3")) {
						linkType = ((rmAppSuite)activity.getApplicationContext()).getLabelTwo();
					}
					
					IssueLink link = new IssueLink();
					link.issueId = issueId;
					// New rows start with linkId 0; the repository assigns its own id on save.
					link.linkId =  0;
					link.accountId =  DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("id"));
					link.accountName =  child.getPrimitivePropertySafelyAsString("name");
					link.linkTypeId = DateFormatter.toInt(linkTypeId);
					link.linkType = linkType;
					link.propId = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("propid"));
					link.propName = child.getPrimitivePropertySafelyAsString("propname");
					link.propShortName = child.getPrimitivePropertySafelyAsString("data2");
					link.linkAddress = child.getPrimitivePropertySafelyAsString("address");
					// The counter rises for every returned entry, including ones skipped as
					// already stored. From 4, three entries get orders 5, 6 and 7 even if the
					// middle one is not saved.
					linkCounter += 1;
					link.linkOrder  = linkCounter;
					
					boolean exists = false;
					for (IssueLink current : issueLinks) {
						if (current.linkTypeId == link.linkTypeId && current.accountId == link.accountId) {
							exists = true;
							break;
						}
					}
					
					if (!exists) {
						boolean saved = issueRepo.saveIssueLink(link) > 0;
						Log.d("Service", "SAVING LINK: " + Boolean.toString(saved));
					}
								
				}

				returnCode = false;

			} else if (requestType == IssueMethod.DownloadFileString) {
				// The file arrives as Base64 text in the "name" property and is decoded in full
				// into fileData.
				fileData = Base64.decode(response.getPrimitivePropertySafelyAsString("name"));
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetIDData) {
				// One branch serves projects, users, vendors, PL vendors, history categories,
				// properties and units, all keyed by recID. Nothing is stored in the repository.
				LinkedHashMap<Integer, String> tempData = new LinkedHashMap<Integer, String>();
				if (searchParam.equalsIgnoreCase("1")) {
					tempData.put(-10,  "");
				}
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					tempData.put(DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("recID")), child.getPrimitivePropertySafelyAsString("name"));
				}
				lookupAdapter = new KeyValueSpinnerAdapter(context, tempData);
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetPLItems) {
				IssueRepository issueRepo = new IssueRepository();
				// Stored items are replaced, not merged. An exception partway through leaves only
				// the items saved before it.
				issueRepo.deletePlItems();
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					
					PlItem part = new PlItem();
					part.name = child.getPrimitivePropertySafelyAsString("name");
					part.description = child.getPrimitivePropertySafelyAsString("description");
					part.itemId = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("itemID"));
					part.price = DateFormatter.toDouble(child.getPrimitivePropertySafelyAsString("price"));
					part.cost = DateFormatter.toDouble(child.getPrimitivePropertySafelyAsString("cost"));
					issueRepo.savePlItem(part);
				}
				returnCode = false;
								
			} else if (requestType == IssueMethod.IssueGetUDFs) {
				// No delete here because requestDefaultUdfs cleared the table before sending;
				// rowId 0 leaves numbering to the repository.
				IssueRepository issueRepo = new IssueRepository();
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					
					DefaultUdf defaultUdf = new DefaultUdf();
					defaultUdf.rowId = 0;
					defaultUdf.isRequired = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("udfRequired"));
					defaultUdf.comboList = child.getPrimitivePropertySafelyAsString("udfCombo");
					defaultUdf.decimals = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("udfDecimals"));
					defaultUdf.name = child.getPrimitivePropertySafelyAsString("udfName");
					defaultUdf.order = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("udfOrder"));
					defaultUdf.udfId = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("udfID"));
					defaultUdf.type = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("udfType"));
					defaultUdf.value = child.getPrimitivePropertySafelyAsString("udfValue");					
					issueRepo.saveDefaultUdf(defaultUdf);
				}
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetStatuses) {
				IssueRepository issueRepo = new IssueRepository();
				// Rewrites the cache the offline path reads, and builds the map the same way, so
				// both paths give the same adapter shape.
				issueRepo.deleteStatuses();
				LinkedHashMap<Integer, String> tempStatuses = new LinkedHashMap<Integer, String>();
				if (searchParam.equalsIgnoreCase("1")) {
					tempStatuses.put(-10,  "");
				}
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					tempStatuses.put(DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("statusID")), child.getPrimitivePropertySafelyAsString("name"));
					
					IssueRepository.IssueStatus status = new IssueRepository.IssueStatus();
					status.statusId = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("statusID"));
					status.name = child.getPrimitivePropertySafelyAsString("name");
					issueRepo.saveStatus(status);
				}
				lookupAdapter = new KeyValueSpinnerAdapter(context, tempStatuses);
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetLevels) {
				IssueRepository issueRepo = new IssueRepository();
				issueRepo.deleteLevels();
				LinkedHashMap<Integer, String> tempLevels = new LinkedHashMap<Integer, String>();
				if (searchParam.equalsIgnoreCase("1")) {
					tempLevels.put(-10,  "");
				}
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					tempLevels.put(DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("levelID")), child.getPrimitivePropertySafelyAsString("name"));
					
					IssueRepository.IssueLevel level = new IssueRepository.IssueLevel();
					level.levelId = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("levelID"));
					level.name = child.getPrimitivePropertySafelyAsString("name");
					issueRepo.saveLevel(level);
				}
				lookupAdapter = new KeyValueSpinnerAdapter(context, tempLevels);
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetCategories) {
				IssueRepository issueRepo = new IssueRepository();
				issueRepo.deleteCategories();
				LinkedHashMap<Integer, String> tempCategories = new LinkedHashMap<Integer, String>();
				if (searchParam.equalsIgnoreCase("1")) {
					tempCategories.put(-10,  "");
				}
				for (int i = 0; i < response.getPropertyCount(); i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					tempCategories.put(DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("catID")), child.getPrimitivePropertySafelyAsString("name"));
					
					IssueRepository.IssueCategory category = new IssueRepository.IssueCategory();
					category.categoryId = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("catID"));
					category.name = child.getPrimitivePropertySafelyAsString("name");
					issueRepo.saveCategory(category);
				}
				lookupAdapter = new KeyValueSpinnerAdapter(context, tempCategories);
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetList) {
				
				// Cached list: stored issues are cleared first, then response issues are cached
				// with the overdue flag set, since incomplete is 1.
				ArrayList<PropertyItem> tempIssues = new ArrayList<PropertyItem>();
				List<PropertyItem> deleteIssues = new ArrayList<PropertyItem>();
				List<IssueLink> deleteLinks = new ArrayList<IssueLink>();
				List<Integer> deleteIds = new ArrayList<Integer>();
						
				IssueRepository issueRepo = new IssueRepository();
				IssueRepository.deleteAllIssues();

				int length = cacheIssues(response, tempIssues, deleteIssues, issueRepo, 1);
				// New issues go only to ISSUES here; issues matched to stored originals are saved
				// with the flag false.
				issueRepo.insertIssues(tempIssues, "ISSUES");
				for (PropertyItem delItem : deleteIssues) {
					IssueRepository.saveIssueWithOriginal(delItem, false);
				}
				
				// Read after the inserts; only unmodified response issues have their links
				// replaced.
				List<PropertyItem> modifiedIssues = issueRepo.getModifiedIssueList(1);
				for (int i = 0; i < length; i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					// The row id is looked up after the inserts so that newly inserted issues
					// resolve.
					int issueUid = issueRepo.getIssueRowId(DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("issueID")));
					if (!containsIssue(modifiedIssues, DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("issueID")))) {
						deleteIds.add(issueUid);
						if (child.hasProperty("Links")) {
							org.ksoap2.serialization.SoapObject linkData = (org.ksoap2.serialization.SoapObject)child.getProperty("Links");
							for (int j = 0; j < linkData.getPropertyCount(); j++) {
								IssueLink link = parseLink((org.ksoap2.serialization.SoapObject)linkData.getProperty(j), issueUid);								
								deleteLinks.add(link);
							}
						}
					}
				}
				
				// Old links for these rows are deleted before the parsed ones are inserted, so
				// repeated fetches do not double them; the insert runs even with an empty list.
				if (deleteIds.size() > 0) {
					IssueRepository.deleteIssueLinks(deleteIds);
				}
				issueRepo.insertIssueLinks(deleteLinks);
				
				returnCode = false;
				
			} else if (requestType == IssueMethod.IssueGetFull) {
								
				ArrayList<PropertyItem> tempIssues = new ArrayList<PropertyItem>();
				List<PropertyItem> deleteIssues = new ArrayList<PropertyItem>();
				List<IssueLink> tempLinks = new ArrayList<IssueLink>();
				List<IssueUdf> tempUdfs = new ArrayList<IssueUdf>();
				List<HistoryNote> tempNotes = new ArrayList<HistoryNote>();
				List<InvoiceLine> tempPls = new ArrayList<InvoiceLine>();
				IssueRepository issueRepo = new IssueRepository();
				
				// Must run before cacheIssues so that its stored-issue lists reflect the
				// deletions.
				prepareCache(issueRepo);
				int length = cacheIssues(response, tempIssues, deleteIssues, issueRepo, 0);
				// Matched stored issues are deleted by property id and number, new ones are
				// written to both ISSUES and ORIGINALISSUES, and the matched ones are saved back
				// with the flag true.
				for (PropertyItem delItem : deleteIssues) {
					IssueRepository.deleteIssue(delItem.propertyId, delItem.number);
				}
				issueRepo.insertIssues(tempIssues, "ISSUES");
				issueRepo.insertIssues(tempIssues, "ORIGINALISSUES");
				for (PropertyItem delItem : deleteIssues) {
					IssueRepository.saveIssueWithOriginal(delItem, true);
				}

				// A second pass over the same count; row ids are resolved now that every issue has
				// been inserted.
				for (int i = 0; i < length; i++) {
					org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);
					currentIssueId = issueRepo.getIssueRowId(DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("issueID")));
					
					// Parse out Links
					if (child.hasProperty("issueLinks")) {
						org.ksoap2.serialization.SoapObject linkData = (org.ksoap2.serialization.SoapObject)child.getProperty("issueLinks");
						for (int j = 0; j < linkData.getPropertyCount(); j++) {
							IssueLink link = parseLink((org.ksoap2.serialization.SoapObject)linkData.getProperty(j), currentIssueId);
							tempLinks.add(link);
						}
					}

					// Parse out udfs
					if (child.hasProperty("issueUDFs")) {
						org.ksoap2.serialization.SoapObject udfData = (org.ksoap2.serialization.SoapObject)child.getProperty("issueUDFs");
						for (int j = 0; j < udfData.getPropertyCount(); j++) {
							org.ksoap2.serialization.SoapObject udfChild = (org.ksoap2.serialization.SoapObject)udfData.getProperty(j);

							IssueUdf udf = new IssueUdf();
							udf.issueId = currentIssueId;
							udf.udfId = DateFormatter.toInt(udfChild.getPrimitivePropertySafelyAsString("udfID"));
							udf.isRequired = DateFormatter.toInt(udfChild.getPrimitivePropertySafelyAsString("udfRequired"));
							udf.comboList = udfChild.getPrimitivePropertySafelyAsString("udfCombo");
							udf.decimals = DateFormatter.toInt(udfChild.getPrimitivePropertySafelyAsString("udfDecimals"));
							udf.name = udfChild.getPrimitivePropertySafelyAsString("udfName");
							udf.order = DateFormatter.toInt(udfChild.getPrimitivePropertySafelyAsString("udfOrder"));
							udf.type = DateFormatter.toInt(udfChild.getPrimitivePropertySafelyAsString("udfType"));
							udf.value = udfChild.getPrimitivePropertySafelyAsString("udfValue");
							tempUdfs.add(udf);
						}
					}

					// Parse out histnotes
					if (child.hasProperty("issueHistNotes")) {
						org.ksoap2.serialization.SoapObject histData = (org.ksoap2.serialization.SoapObject)child.getProperty("issueHistNotes");
						for (int j = 0; j < histData.getPropertyCount(); j++) {
							org.ksoap2.serialization.SoapObject histChild = (org.ksoap2.serialization.SoapObject)histData.getProperty(j);
							
							HistoryNote hist = new HistoryNote();
							hist.issueId = currentIssueId;
							hist.histId = DateFormatter.toInt(histChild.getPrimitivePropertySafelyAsString("id"));
							hist.categoryName = histChild.getPrimitivePropertySafelyAsString("category");
							hist.categoryId = 0;
							hist.fileName = histChild.getPrimitivePropertySafelyAsString("filename");
							hist.fileUpdated ="0";
							hist.noteDate = histChild.getPrimitivePropertySafelyAsString("notedate");
							hist.regarding = histChild.getPrimitivePropertySafelyAsString("regarding");
							hist.userId = 0;
							hist.userName = histChild.getPrimitivePropertySafelyAsString("username");
							hist.fileData = null;
							tempNotes.add(hist);
						}
					}
					
					// Parse out parts and labor
					if (child.hasProperty("issuePartsLabors")) {
						org.ksoap2.serialization.SoapObject plData = (org.ksoap2.serialization.SoapObject)child.getProperty("issuePartsLabors");
						for (int j = 0; j < plData.getPropertyCount(); j++) {
							org.ksoap2.serialization.SoapObject plChild = (org.ksoap2.serialization.SoapObject)plData.getProperty(j);
							
							InvoiceLine pl = new InvoiceLine();
							// Server fields map onto InvoiceLine fields as written here: cost goes
							// into price, price into total, itemID into quantity and quantity into
							// discount. buildIssueXml reads them back the same way, so both sides
							// must change together.
							pl.count = currentIssueId;
							pl.sequence = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("recID"));
							pl.price = DateFormatter.toDouble(plChild.getPrimitivePropertySafelyAsString("cost"));
							pl.title = plChild.getPrimitivePropertySafelyAsString("description");
							pl.description = plChild.getPrimitivePropertySafelyAsString("itemName");
							pl.quantity = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("itemID"));
							pl.total = DateFormatter.toDouble(plChild.getPrimitivePropertySafelyAsString("price"));
							pl.code = plChild.getPrimitivePropertySafelyAsString("property");
							pl.type = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("propertyID"));
							pl.discount = DateFormatter.toDouble(plChild.getPrimitivePropertySafelyAsString("quantity"));
							pl.days = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("unitID"));
							pl.label = plChild.getPrimitivePropertySafelyAsString("unit");
							pl.level = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("vendorID"));
							pl.reference = plChild.getPrimitivePropertySafelyAsString("vendor");
							pl.enabled = (DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("isPurchaseOrder")) == 1);
							pl.visible = (DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("isInvoiceTenant")) == 1);
							pl.required = (DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("isVendorBill")) == 1);
							pl.archived = (DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("isOwnerBill")) == 1);
							pl.width = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("purchaseOrderLinkID"));
							pl.height = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("invoiceLinkID"));
							pl.offsetX = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("vendorBillLinkID"));
							pl.offsetY = DateFormatter.toInt(plChild.getPrimitivePropertySafelyAsString("ownerBillLinkID"));
							// Fresh rows start as Unset; buildIssueXml sends this value as the
							// line's SaveStatus.
							pl.attachment = ChangeType.Unset;
							tempPls.add(pl);
						}
					}
				}
				
				// Batched after the loop. UDFs are written to both tables, so buildIssueXml finds
				// no difference until a value is edited.
				issueRepo.insertIssueLinks(tempLinks);
				issueRepo.insertIssueUdfs(tempUdfs, "ISSUEUDF");
				issueRepo.insertIssueUdfs(tempUdfs, "ISSUEUDFORIGINAL");
				issueRepo.insertHistoryNotes(tempNotes);
				issueRepo.insertPartsLabor(tempPls);
				returnCode = false;

			} else if (requestType == IssueMethod.TechCheckIn) {
				returnCode = false;

			} else if (requestType == IssueMethod.TechCheckOut) {
				returnCode = false;

			} else if (requestType == IssueMethod.GetIssueHours) {
				// Unlike the other reads, this one is not the safe variant, so a missing message
				// throws into the catch.
				message = response.getPropertyAsString("message");
				returnCode = true;

			}

			dataReady = true;
			Log.d("rmInspection Webservice", "Returning Data - " + requestType);

			if (resultListener != null) {
				// Only the issue hours branch sets returnCode, so only it passes the server
				// message instead of the operation name.
				if (returnCode) {
					resultListener.onResult(webMethod.getValue(), message);
				} else {
					resultListener.onResult(webMethod.getValue(), requestType.toString());
				}
			}
			
		} catch (Exception e) {
			// dataReady is left unchanged here and the normal callback is skipped; the exception
			// text goes out with code 0.
			logger.log("rmService", "PROCESSING SERVER RESPONSE: ERROR! - " + e.getMessage());
			notifyListener(e.toString());
			e.printStackTrace();

		}
	}
	
	/**
	 * Chooses by webMethod. A full list deletes unmodified stored issues, a partial update deletes
	 * the one issue, and GetIssue deletes nothing.
	 */
	private void prepareCache(IssueRepository issueRepo) {
		if (webMethod == IssueCode.GetFullList) {
			issueRepo.deleteUnmodifiedIssues();
			
		} else if (webMethod == IssueCode.UpdatePartialIssue) {
			// issueId holds the server id here, so it is converted to the local row id for the
			// delete.
			int currentId = issueRepo.getIssueRowId(issueId);
			IssueRepository.deleteIssue(currentId, issueId);
		}		
	}
	
	/**
	 * Locally modified issues are skipped so that local edits survive. For example, with response
	 * ids 10, 11 and 12, where 10 is edited locally, 11 is stored unmodified and 12 is new: 10 is
	 * skipped, the stored object for 11 is refilled into deleteIssues, and 12 is filled into
	 * tempIssues. It returns 3.
	 */
	private int cacheIssues(org.ksoap2.serialization.SoapObject response, List<PropertyItem> tempIssues, List<PropertyItem> deleteIssues, IssueRepository issueRepo, int incomplete) {
		List<PropertyItem> modifiedIssues = issueRepo.getIssuesByModified(1, "");
		List<PropertyItem> originals = issueRepo.getIssuesByModified(0, "");
		
		// The returned length counts every response child, including skipped ones; callers loop
		// over it again.
		int length = response.getPropertyCount();
		for (int i = 0; i < length; i++) {
			org.ksoap2.serialization.SoapObject child = (org.ksoap2.serialization.SoapObject)response.getProperty(i);

			PropertyItem issue = new PropertyItem();
			issue.number = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("issueID"));						
			boolean isModified = containsIssue(modifiedIssues, issue.number);
			if(!isModified) {
				boolean skipAdd = false;
				for (PropertyItem prop : originals) {
					if (issue.number == prop.number) {	
						// The stored object is filled in place so that it keeps its propertyId,
						// which the caller uses to delete or save that row.
						fillIssue(child, prop, incomplete);
						skipAdd = true;
						deleteIssues.add(prop);			
						break;
					}
				}
				if(!skipAdd) {						
					fillIssue(child , issue, incomplete);
					tempIssues.add(issue);					
				}
			}
		}
		
		return length;
	}
	
	/**
	 * Linear scan by number; called once per response issue, so the cost grows with both list
	 * sizes.
	 */
	private boolean containsIssue(List<PropertyItem> list, int issueId) {
        for (PropertyItem item : list) {
            if (issueId == item.number) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Response fields are mapped onto PropertyItem fields as written here. buildIssueXml reads the
	 * same fields back, for example displayName as Title and unitCount as CatID, so both must
	 * change together. contactType is always 0.
	 */
	private void fillIssue(org.ksoap2.serialization.SoapObject child , PropertyItem issue, int overdue) {
		issue.building = child.getPrimitivePropertySafelyAsString("assignedTo");
		issue.floor = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("assignedToID"));
		issue.region = child.getPrimitivePropertySafelyAsString("category");
		issue.unitCount = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("categoryID"));
		issue.month = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("concurID"));
		issue.year = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("closed"));
		issue.street = child.getPrimitivePropertySafelyAsString("description");
		issue.city = child.getPrimitivePropertySafelyAsString("dueDate");
		issue.rentAmount = DateFormatter.toDouble(child.getPrimitivePropertySafelyAsString("hours"));
		issue.contactType = 0;
		issue.firstName = child.getPrimitivePropertySafelyAsString("linklist");
		issue.displayName = child.getPrimitivePropertySafelyAsString("title");				
		issue.startDate = child.getPrimitivePropertySafelyAsString("openDate");
		issue.endDate = child.getPrimitivePropertySafelyAsString("priority");
		issue.rooms = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("priorityID"));
		issue.notes =  child.getPrimitivePropertySafelyAsString("project");
		issue.status = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("projectID"));
		issue.email =  child.getPrimitivePropertySafelyAsString("resolution");
		issue.phone =  child.getPrimitivePropertySafelyAsString("status");
		issue.phoneCount = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("statusID"));
		issue.postCode =  child.getPrimitivePropertySafelyAsString("vendor");
		issue.ownerCount = DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("vendorID"));
		// The flag properties go through DateFormatter.toBoolean; isOverdue is true only when the
		// caller passes 1.
		issue.archived =  DateFormatter.toBoolean(child.getPrimitivePropertySafelyAsString("CurrentlyCheckedIn"));
		issue.country =  child.getPrimitivePropertySafelyAsString("createdBy");
		issue.photo =  child.getPrimitivePropertySafelyAsString("createdDate");
		issue.sortOrder =  DateFormatter.toInt(child.getPrimitivePropertySafelyAsString("SignatureFileID"));
		issue.hasPhotos =  DateFormatter.toBoolean(child.getPrimitivePropertySafelyAsString("isAllowedToEnter"));
		issue.isLocked =  DateFormatter.toBoolean(child.getPrimitivePropertySafelyAsString("hasPets"));
		issue.isActive =  DateFormatter.toBoolean(child.getPrimitivePropertySafelyAsString("isSignatureOnFile"));
		issue.isOverdue =  (overdue == 1 ?  true : false);
		
	}
	
	/**
	 * Builds a link for row id currentId from one server link element. propShortName is filled
	 * from linkPropName, the same source as propName.
	 */
	private IssueLink parseLink(org.ksoap2.serialization.SoapObject response, int currentId) {
		IssueLink link = new IssueLink();
		link.issueId = currentId;
		link.linkId =  DateFormatter.toInt(response.getPrimitivePropertySafelyAsString("linkID"));
		link.accountId =  DateFormatter.toInt(response.getPrimitivePropertySafelyAsString("linkAccount"));
		link.accountName =  response.getPrimitivePropertySafelyAsString("linkName");
		link.linkTypeId = DateFormatter.toInt(response.getPrimitivePropertySafelyAsString("linkTypeID"));
		link.linkType = response.getPrimitivePropertySafelyAsString("linkType");
		link.linkOrder = DateFormatter.toInt(response.getPrimitivePropertySafelyAsString("linkOrder"));
		link.propId = DateFormatter.toInt(response.getPrimitivePropertySafelyAsString("linkPropID"));
		link.propName = response.getPrimitivePropertySafelyAsString("linkPropName");
		link.linkAddress = response.getPrimitivePropertySafelyAsString("linkAddress");
		link.phoneNumber = response.getPrimitivePropertySafelyAsString("primaryPhoneNumber");
		link.name = response.getPrimitivePropertySafelyAsString("name");
		// Server links start as Unset; buildIssueXml sends this value as the link's SaveStatus.
		link.saveStatus = ChangeType.Unset;
		link.propShortName = response.getPrimitivePropertySafelyAsString("linkPropName");
		
		return link;
	}
	
	/**
	 * Returns the HTML-encoded issue document, or an empty string after any exception, in which
	 * case notifyListener has already reported it.
	 */
	private String buildIssueXml(IssueRepository repo, PropertyItem issue) {
		try {
			
			// The original is looked up by server number; when none exists, every field is sent in
			// full.
			PropertyItem original = IssueRepository.getOriginalIssueByIssueId(issue.number);
			String xmlData = "";
			xmlData += "<Issue>";
			// ID and ConcurID are always sent, whether or not they changed.
			xmlData += "<ID>" + Integer.toString(issue.number) + "</ID>";						
			xmlData += "<ConcurID>" + Integer.toString(issue.month) + "</ConcurID>";
			
			if(original != null) {					
				// An unchanged field is sent as the literal NULL. Text is compared ignoring case,
				// so changing only "leak" to "Leak" also gives NULL, and a null displayName throws
				// into the catch.
				xmlData += "<Title>" + (!issue.displayName.equalsIgnoreCase(original.displayName) ? issue.displayName : "NULL") +  "</Title>";
				xmlData += "<Description>" + (!issue.street.equalsIgnoreCase(original.street) ? issue.street : "NULL") +  "</Description>";
				xmlData += "<Resolution>" + (!issue.email.equalsIgnoreCase(original.email) ? issue.email : "NULL") +  "</Resolution>";
				// The conditional mixes a double and a String, so the number is boxed and printed;
				// hours changed from 2.0 to 2.5 give <Hours>2.5</Hours>.
				xmlData += "<Hours>" + (issue.rentAmount != original.rentAmount ? issue.rentAmount : "NULL") +  "</Hours>";
				xmlData += "<OpenedDate>" + (!issue.startDate.equalsIgnoreCase(original.startDate) ? DateFormatter.formatOpenDate(issue.startDate) : "NULL") +  "</OpenedDate>";
				// TextUtils.equals copes with a null due date on either side, unlike the
				// equalsIgnoreCase comparisons.
				xmlData += "<DueDate>" + (!TextUtils.equals(issue.city, original.city) ? DateFormatter.formatDueDate(issue.city) : "NULL") +  "</DueDate>";
				xmlData += "<CatID>" + (issue.unitCount != original.unitCount ? issue.unitCount : "NULL") +  "</CatID>";
				xmlData += "<StatusID>" + (issue.phoneCount != original.phoneCount ? issue.phoneCount : "NULL") +  "</StatusID>";
				xmlData += "<AssignID>" + (issue.floor != original.floor ? issue.floor : "NULL") +  "</AssignID>";
				xmlData += "<PriorityID>" + (issue.rooms != original.rooms ? issue.rooms : "NULL") +  "</PriorityID>";
				xmlData += "<VendorID>" + (issue.ownerCount != original.ownerCount ? issue.ownerCount : "NULL") +  "</VendorID>";
				xmlData += "<ProjectID>" + (issue.status != original.status ? issue.status : "NULL") +  "</ProjectID>";
				xmlData += "<Closed>" + (issue.year != original.year ? issue.year : "NULL") +  "</Closed>";
				
			} else {
				xmlData += "<Title>" + issue.displayName +  "</Title>";
				xmlData += "<Description>" + issue.street +  "</Description>";
				xmlData += "<Resolution>" + issue.email +  "</Resolution>";
				xmlData += "<Hours>" + issue.rentAmount +  "</Hours>";
				xmlData += "<OpenedDate>" + DateFormatter.formatOpenDate(issue.startDate) +  "</OpenedDate>";
				xmlData += "<DueDate>" + DateFormatter.formatDueDate(issue.city) +  "</DueDate>";
				xmlData += "<CatID>" + Integer.toString(issue.unitCount) +  "</CatID>";
				xmlData += "<StatusID>" + Integer.toString(issue.phoneCount) +  "</StatusID>";
				xmlData += "<AssignID>" + Integer.toString(issue.floor) +  "</AssignID>";
				xmlData += "<PriorityID>" + Integer.toString(issue.rooms) +  "</PriorityID>";
				xmlData += "<VendorID>" + Integer.toString(issue.ownerCount) +  "</VendorID>";
				xmlData += "<ProjectID>" + Integer.toString(issue.status) +  "</ProjectID>";
				xmlData += "<Closed>" + Integer.toString(issue.year) +  "</Closed>";
			}
			
			xmlData += "<Links>";
			
			// Every link is sent, each with its save status, since this call passes the flag true.
			List<IssueLink> issueLink = repo.getIssueLinks(issueId, true);
			for (IssueLink link : issueLink) {
				xmlData += "<Link>";
				xmlData += "<linktype>" + Integer.toString(link.linkTypeId) + "</linktype>";
				xmlData += "<linkaccount>" + Integer.toString(link.accountId) + "</linkaccount>";
				xmlData += "<order>" + Integer.toString(link.linkOrder)  + "</order>";
				xmlData += "<SaveStatus>" + Integer.toString(link.saveStatus.getValue())+ "</SaveStatus>";
				xmlData += "</Link>";
			}

			xmlData += "</Links>";
			xmlData += "<UDFS>";
			
			// Get FRESH udfs
			List<IssueUdf> udfs = repo.getIssueUdfs(issueId);
			for (IssueUdf udf : udfs) {
				IssueUdf originalUdf = repo.getIssueUdfOriginal(issueId, udf.udfId);
				// A UDF goes out when it has no stored original or its value differs ignoring
				// case.
				if (originalUdf == null || !originalUdf.value.equalsIgnoreCase(udf.value)) {
					xmlData += "<UDF>";
					xmlData += "<udfID>" + Integer.toString(udf.udfId) + "</udfID>";
					xmlData += "<udfValue>" + udf.value + "</udfValue>";
					xmlData += "</UDF>";
				}
			}
			
			xmlData += "</UDFS>";
			xmlData += "<HistNotes>";
			
			List<HistoryNote> notes = repo.getHistoryNotes(issueId);
			for (HistoryNote note : notes) {
				// Notes with a histId of 0 and attached file data are left out. uploadHistImage is
				// the method here that sends note image data together with the note's date,
				// category and regarding text.
				if(note.fileData == null || note.histId != 0) {
					xmlData += "<Note>";
					xmlData += "<NoteID>" + Integer.toString(note.histId) + "</NoteID>";
					xmlData += "<Date>" + note.noteDate + "</Date>";
					xmlData += "<Category>" + Integer.toString(note.categoryId) + "</Category>";
					xmlData += "<Regarding>" + note.regarding + "</Regarding>";
					xmlData += "</Note>";
				}	
			}
			
			xmlData += "</HistNotes>";
			xmlData += "<PLs>";
			
			// Each line is sent with its save status. PLID, Qty, Price and Cost come from
			// sequence, discount, total and price, matching how the full fetch filled them.
			List<InvoiceLine> invoiceLines = repo.getPartsLabor(issueId, true);
			for (InvoiceLine line : invoiceLines) {
				xmlData += "<PL>";
				xmlData += "<PLID>" + Integer.toString(line.sequence) + "</PLID>";
				xmlData += "<PropID>" + Integer.toString(line.type) + "</PropID>";
				xmlData += "<UnitID>" + Integer.toString(line.days) + "</UnitID>";
				xmlData += "<VendorID>" + Integer.toString(line.level) + "</VendorID>";
				xmlData += "<ItemID>" + Integer.toString(line.quantity) + "</ItemID>";
				xmlData += "<Descr>" + line.title + "</Descr>";
				xmlData += "<Qty>" + Double.toString(line.discount) + "</Qty>";
				xmlData += "<Price>" + Double.toString(line.total) + "</Price>";
				xmlData += "<Cost>" + Double.toString(line.price) + "</Cost>";
				xmlData += "<IsPurchaseOrder>" + Boolean.toString(line.enabled) + "</IsPurchaseOrder>";
				xmlData += "<IsInvoiceTenant>" + Boolean.toString(line.visible) + "</IsInvoiceTenant>";
				xmlData += "<IsVendorBill>" + Boolean.toString(line.required) + "</IsVendorBill>";
				xmlData += "<IsOwnerBill>" + Boolean.toString(line.archived) + "</IsOwnerBill>";
				xmlData += "<SaveStatus>" + Integer.toString(line.attachment.getValue()) + "</SaveStatus>";
				xmlData += "</PL>";
			}

			xmlData += "</PLs>";
			xmlData += "</Issue>";
			// The whole document is HTML-encoded, so tags travel as escaped text: <ID> becomes
			// &lt;ID&gt;.
			return TextUtils.htmlEncode(xmlData);
			
		} catch (Exception e) {
			logger.log("rmService", "BUILDING ISSUE DATA SUBMIT: ERROR! - " + e.getMessage());
			notifyListener(e.toString());
			e.printStackTrace();
			return "";
		}		
	}
	

	/**
	 * The message passed on includes the code, the server text and the error_internet string; only
	 * errorListener hears it, not the result listener.
	 */
	public void onRequestError(int errorCode, String errorMessage) {
		logger.log("rmService","ERROR SENDING REQUEST " + errorCode + ": " + errorMessage);		
		notifyError(errorCode, "ERROR SENDING REQUEST " + errorCode + ": " + errorMessage + " " + context.getResources().getString(R.string.error_internet));
	}
}
