/*
 * Runs payment web-service calls over SOAP: a payment list, an account's payment history, its open
 * charges, and submitting and confirming a payment. Each request method records its PaymentMethod
 * and PaymentCode in currentType and currentCommand, builds a SoapRequest and sends it through
 * SoapAsyncTask. The constructor routes the reply to handleResponse, which picks a parser by
 * currentType, fills payments, history, or type and message, then calls successListener. Send
 * failures and parsing failures both end in errorListener, and callers read the public result
 * fields after the success callback.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.SimpleAdapter;

import app.data.payment.PaymentCode;
import app.data.payment.PaymentMethod;
import app.tasks.ResultListener;
import app.tasks.SoapAsyncTask;
import app.tasks.SoapRequest;
import app.tasks.SoapRequestHelper;
import app.util.NetworkUtils;
import app.util.DateFormatter;

import java.util.ArrayList;

public class PaymentService extends SoapAsyncTask {

    /**
     * Used only for the network check before each request; detachActivity sets it to null and
     * attachActivity replaces it.
     */
    Activity activity = null;
    public SimpleAdapter listAdapter = null ;
    public KeyValueSpinnerAdapter spinnerAdapter = null;

    /**
     * Rebuilt from scratch by each PaymentGetList reply.
     */
    public ArrayList<PaymentFilterStore.PaymentParcel> payments;
    public int accountNo;
    private String searchXml = "";
    private String sortMode = "";
    private PaymentMethod currentType;
    private PaymentCode currentCommand;

    /**
     * Cleared in onPreExecute and set only after handleResponse parses a reply without throwing.
     */
    public boolean responseReceived = false;

    /**
     * Set from the top-level type and message of a submit or confirm reply.
     */
    public String type, message;
    /**
     * Rebuilt by both history and open-charges replies, so it holds whichever of the two was
     * handled last.
     */
    public ArrayList<PaymentFilterStore.FilterParcel> history;

    /**
     * Inputs for submitPayment and confirmPayment, which read these fields instead of taking
     * arguments, so set them before calling; only submitPayment sends comment, histNote and
     * histNotePicData.
     */
    public String amount;
    public int payType;
    public String payNumber;
    public String comment;
    public String histNote,histNotePicData;

    Context context;

    private DatabaseLog logger;


    public void detachActivity() {
        activity = null;
    }

    public void attachActivity(Activity a) {
        this.activity = a;
    }


    @Override
    protected void onPostExecute(Void o) {
        // Only logs; results reach callers through the listeners called from handleResponse.
        logResult(o);
    }

    @Override
    protected void onPreExecute() {
        responseReceived = false;
    }

    ResultListener errorListener;
    ResultListener successListener;

    public void setErrorListener(ResultListener errorListener){
        this.errorListener = errorListener;
    }
    public void setSuccessListener(ResultListener successListener){
        this.successListener = successListener;
    }

    private void reportError(String errorMsg) {
        if(errorListener!=null) {
            // Errors always reach the listener with code 0, and with no listener set the message
            // is dropped.
            errorListener.onResult(0, errorMsg);
        }
    }

    protected void logResult(Void result) {
        String msg = "Post Execution - " + currentType;
        Log.d("rmService Webservice", msg);
    }

    public void requestPaymentList(String pSearchXml, String pSortMode) {
        // When the network check fails nothing is sent and no listener is called.
        if (NetworkUtils.isNetworkAvailable(activity, true)) {
            logger.log("rmPayment", "Requesting payment list.");
            accountNo = 0;
            searchXml = pSearchXml;
            sortMode = pSortMode;
            // Both fields must be set before sendRequest, because handleResponse reads them when
            // the reply arrives to decide how to parse it and what to pass to successListener.
            currentType = PaymentMethod.PaymentGetList;
            currentCommand = PaymentCode.GetPaymentList;
            SoapRequest request = SoapRequestHelper.createRequest(context, currentType.toString(), currentCommand.getValue(), true);
            request.request.addProperty("searchXML", searchXml);
            request.request.addProperty("sortMode", sortMode);
            super.sendRequest(request);
        }
    }

    public void requestPaymentHistory(int accno) {
        if (NetworkUtils.isNetworkAvailable(activity, true)) {
            logger.log("rmPayment", "Requesting payment history.");
            // The account number goes into accountNo and the accno property, and the search and
            // sort text from an earlier list request is cleared.
            accountNo = accno;
            searchXml = "";
            sortMode = "";
            currentType = PaymentMethod.PaymentGetHistory;
            currentCommand = PaymentCode.GetPaymentHistory;
            SoapRequest request = SoapRequestHelper.createRequest(context, currentType.toString(), currentCommand.getValue(), true);
            request.request.addProperty("accno", accountNo);
            super.sendRequest(request);
        }
    }

    public void requestOpenCharges(int accno) {
        if (NetworkUtils.isNetworkAvailable(activity, true)) {
            logger.log("rmPayment", "Requesting open charges list.");
            accountNo = accno;
            searchXml = "";
            sortMode = "";
            currentType = PaymentMethod.PaymentGetOpenCharges;
            currentCommand = PaymentCode.GetPaymentOpenCharges;
            SoapRequest request = SoapRequestHelper.createRequest(context, currentType.toString(), currentCommand.getValue(), true);
            request.request.addProperty("accno", accountNo);
            super.sendRequest(request);
        }
    }

    public void submitPayment(String lid) {
        if (NetworkUtils.isNetworkAvailable(activity, true)) {
            logger.log("rmPayment", "Submitting payment data.");
            accountNo = 0;
            // The lid argument is stored in searchXml and sent as the accno property, while
            // accountNo is reset to 0.
            searchXml = lid;
            sortMode = "";
            currentType = PaymentMethod.PaymentSubmit;
            currentCommand = PaymentCode.SubmitPayment;
            SoapRequest request = SoapRequestHelper.createRequest(context, currentType.toString(), currentCommand.getValue(), true);
            logger.log("DOWNLOADING FILE",searchXml);
            request.request.addProperty("accno", searchXml);
            request.request.addProperty("amount", amount);
            request.request.addProperty("payType", payType);
            request.request.addProperty("payNumber", payNumber);
            request.request.addProperty("comment", comment);
            request.request.addProperty("histnote", histNote);
            request.request.addProperty("histnotePicData", histNotePicData);
            super.sendRequest(request);
        }
    }

    /**
     * Sends the same first four properties as submitPayment, without comment or the history-note
     * fields.
     */
    public void confirmPayment(String lid) {
        if (NetworkUtils.isNetworkAvailable(activity, true)) {
            logger.log("rmPayment", "Confirming payment data.");
            accountNo = 0;
            searchXml = lid;
            sortMode = "";
            currentType = PaymentMethod.PaymentConfirm;
            currentCommand = PaymentCode.ConfirmPayment;
            SoapRequest request = SoapRequestHelper.createRequest(context, currentType.toString(), currentCommand.getValue(), true);
            logger.log("Payment Confirmation",searchXml);
            request.request.addProperty("accno", searchXml);
            request.request.addProperty("amount", amount);
            request.request.addProperty("payType", payType);
            request.request.addProperty("payNumber", payNumber);
            super.sendRequest(request);
        }
    }

    public void handleResponse(org.ksoap2.serialization.SoapObject result) {
        try {
            // If no request method has run yet, currentType is null and this line throws; the
            // catch below reports that through errorListener.
            logger.log("rmPayment", "PROCESSING SERVER RESPONSE: " + currentType.toString());
            if (currentType == PaymentMethod.PaymentGetList){
                payments = new ArrayList<PaymentFilterStore.PaymentParcel>();
                for(int i = 0; i < result.getPropertyCount(); i++) {
                    // Every top-level property is cast to a row object, so a non-object property
                    // throws and aborts the reply, leaving payments with only the rows read so
                    // far.
                    org.ksoap2.serialization.SoapObject row = (org.ksoap2.serialization.SoapObject)result.getProperty(i);

                    PaymentFilterStore.PaymentParcel p = new PaymentFilterStore.PaymentParcel();
                    // id and displayID are converted with DateFormatter.toInt; the other columns
                    // are copied as strings.
                    p.paymentId = DateFormatter.toInt(row.getPrimitivePropertySafelyAsString("id"));
                    p.leaseId = DateFormatter.toInt(row.getPrimitivePropertySafelyAsString("displayID"));
                    p.reference = row.getPrimitivePropertySafelyAsString("name");
                    p.payer = row.getPrimitivePropertySafelyAsString("phone");
                    p.paymentDate = row.getPrimitivePropertySafelyAsString("bal");
                    p.method = row.getPrimitivePropertySafelyAsString("prop");
                    p.notes = row.getPrimitivePropertySafelyAsString("unit");
                    p.ownerName = row.getPrimitivePropertySafelyAsString("stoppay");
                    p.checkNumber = row.getPrimitivePropertySafelyAsString("hasepay");
                    payments.add(p);
                }
            } else {
                if(currentType == PaymentMethod.PaymentGetHistory) {

                    // History rows are stored in FilterParcel: each reply column goes to the field
                    // shown, and the three fields with no column get empty strings.
                    history = new ArrayList<PaymentFilterStore.FilterParcel>();

                    for(int i = 0; i < result.getPropertyCount(); i++) {
                        org.ksoap2.serialization.SoapObject row = (org.ksoap2.serialization.SoapObject)result.getProperty(i);
                        PaymentFilterStore.FilterParcel p = new PaymentFilterStore.FilterParcel();
                        p.filterId = row.getPrimitivePropertySafelyAsString("trandate");
                        p.location = row.getPrimitivePropertySafelyAsString("reference");
                        p.name = row.getPrimitivePropertySafelyAsString("descr");
                        p.searchText = row.getPrimitivePropertySafelyAsString("comment");
                        p.amountEqual = row.getPrimitivePropertySafelyAsString("isnsf");
                        p.amountGreater = row.getPrimitivePropertySafelyAsString("amount");
                        p.amountLess = "";
                        p.propertyNames = "";
                        p.propertyIds = "";
                        p.sortField = row.getPrimitivePropertySafelyAsString("total");
                        p.sortOrder = row.getPrimitivePropertySafelyAsString("acctbalance");
                        history.add(p);
                    }
                } else {
                    if (currentType == PaymentMethod.PaymentGetOpenCharges) {

                        // Open-charge rows use the same FilterParcel fields as history, but fill
                        // amountLess, propertyNames and propertyIds from amtpaid, amtdue and
                        // amtlatefee and leave amountEqual empty, so a reader of history must know
                        // which request filled it.
                        history = new ArrayList<PaymentFilterStore.FilterParcel>();

                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            org.ksoap2.serialization.SoapObject row = (org.ksoap2.serialization.SoapObject)result.getProperty(i);
                            PaymentFilterStore.FilterParcel p = new PaymentFilterStore.FilterParcel();
                            p.filterId = row.getPrimitivePropertySafelyAsString("trandate");
                            p.location = row.getPrimitivePropertySafelyAsString("reference");
                            p.name = row.getPrimitivePropertySafelyAsString("descr");
                            p.searchText = row.getPrimitivePropertySafelyAsString("comment");
                            p.amountEqual = "";
                            p.amountGreater = row.getPrimitivePropertySafelyAsString("amount");
                            p.amountLess = row.getPrimitivePropertySafelyAsString("amtpaid");
                            p.propertyNames = row.getPrimitivePropertySafelyAsString("amtdue");
                            p.propertyIds = row.getPrimitivePropertySafelyAsString("amtlatefee");
                            p.sortField = row.getPrimitivePropertySafelyAsString("total");
                            p.sortOrder = row.getPrimitivePropertySafelyAsString("acctbalance");
                            history.add(p);
                        }
                    } else {
                        // Submit and confirm replies are read identically, from the top level of
                        // the reply rather than from rows.
                        if (currentType == PaymentMethod.PaymentSubmit) {
                            type = result.getPropertySafelyAsString("type");
                            message = result.getPropertySafelyAsString("message");
                        } else {
                            if (currentType == PaymentMethod.PaymentConfirm) {
                                type = result.getPropertySafelyAsString("type");
                                message = result.getPropertySafelyAsString("message");
                            }
                        }
                    }
                }
            }

            // A currentType matched by none of the branches above still gets here, with no result
            // field changed.
            responseReceived = true;
            String msg = "Returning Data - " + currentType.toString();
            Log.d("rmPayment Webservice", msg);
            if (successListener != null) {
                // The listener gets the command code and the method name, which identify the
                // request just answered.
                successListener.onResult(currentCommand.getValue(), currentType.toString());
            }
        } catch (Exception e) {
            logger.log("rmPayment", "PROCESSING SERVER RESPONSE: ERROR! - " + e.getMessage());
            // On failure successListener is not called, responseReceived keeps its earlier value,
            // and fields already assigned in this pass are not rolled back.
            reportError(e.toString());
            e.printStackTrace();
        }
    }

    public void onRequestError(int code, String failReason) {
        String msg = "ERROR SENDING REQUEST "+code+": "+failReason;
        logger.log("rmPayment", msg);
        // The listener message adds the localized error_internet string, while the log keeps only
        // the code and reason.
        reportError("ERROR SENDING REQUEST "+code+": "+failReason + " " + context.getResources().getString(R.string.error_internet));
    }

    PaymentService(Activity a, Context context) {
        super(a,context);
        activity = a;
        this.context = context;

        // Both listeners forward SoapAsyncTask callbacks to this class's handleResponse and
        // onRequestError.
        super.setResultListener(new SoapAsyncTask.SoapObjectListener() {
            @Override
            public void onResponse(org.ksoap2.serialization.SoapObject result) {
                handleResponse(result);
            }
        });
        super.setRequestErrorListener(new SoapAsyncTask.ErrorListener() {
            @Override
            public void onError(int code, String failReason) {
                onRequestError(code, failReason);
            }
        });
        // logger is created only here, after the listeners are set, and every request method and
        // handleResponse write through it.
        logger = new DatabaseLog();
    }
}
