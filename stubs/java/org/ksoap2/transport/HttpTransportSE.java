// Stand-in for the SOAP client library's HTTP transport (ksoap2-android's HttpTransportSE,
// org.ksoap2.transport.HttpTransportSE): POSTs an envelope with its SOAPAction and reads the
// reply into it. Throws on an HTTP error; a SOAP fault (HTTP 500 with XML) makes the envelope throw.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    /** debug */
    public boolean debug;
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** call */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        byte[] body = envelope.write().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            boolean fault = status == 500 && String.valueOf(connection.getContentType()).contains("xml");
            if (status != 200 && !fault) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            InputStream in = fault ? connection.getErrorStream() : connection.getInputStream();
            envelope.parse(in);
            in.close();
        } finally {
            connection.disconnect();
        }
    }
}
