// Stand-in for the SOAP client library's HTTP transport (ksoap2-android's HttpTransportSE, called by
// the app under its obfuscated name org.b.b.b_2): POSTs an envelope with its SOAPAction and reads the
// reply into it. Throws on an HTTP error; a SOAP fault (HTTP 500 with XML) makes the envelope throw.
package org.b.b;

import org.b.a.l;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class b_2 {

    /** debug */
    public boolean d;
    private final String url;
    private final int timeout;

    public b_2(String url) {
        this(url, 20000);
    }

    public b_2(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** call */
    public void a(String soapAction, l envelope) throws Exception {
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
