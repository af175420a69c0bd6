/*
 * Plain holder for one SOAP call: body, method name, timeout and optional endpoint URL.
 */
package app.tasks;

import org.ksoap2.serialization.SoapObject;

public class SoapRequest {

    public SoapObject request;
    public String method;
    public Integer timeout;
    public String url;
}
