// Stand-in for the SOAP client library's envelope (ksoap2-android's
// org.ksoap2.serialization.SoapSerializationEnvelope): writes the request envelope of a SoapObject
// and reads the reply into SoapObject (elements with children) and SoapPrimitive (text) values.
// SOAP 1.1 only, the version the app uses.
package org.ksoap2.serialization;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Vector;

public class SoapSerializationEnvelope {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** dotNet: the parameters are written in the method's namespace. */
    public boolean dotNet;
    private boolean addAdornments = true;
    private SoapObject bodyOut;
    private SoapObject bodyIn;
    private IOException fault;

    public SoapSerializationEnvelope(int version) {
    }

    /** Whether the method element carries the id and root adornments. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /** The request to send. */
    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The reply: null without result, the result when there is one, a Vector when there are more. */
    public Object getResponse() throws IOException {
        if (fault != null) {
            throw fault;
        }
        int count = bodyIn.getPropertyCount();
        return count == 0 ? null : count == 1 ? bodyIn.getProperty(0) : new Vector<Object>(bodyIn.values);
    }

    /** The request envelope as XML text. */
    public String write() throws IOException {
        XmlSerializer s = Xml.newSerializer();
        StringWriter out = new StringWriter();
        s.setOutput(out);
        s.setPrefix("i", XSI);
        s.setPrefix("d", XSD);
        s.setPrefix("c", ENC);
        s.setPrefix("v", ENV);
        s.startTag(ENV, "Envelope");
        s.startTag(ENV, "Header");
        s.endTag(ENV, "Header");
        s.startTag(ENV, "Body");
        s.setPrefix(dotNet ? "" : "n0", bodyOut.namespace);
        s.startTag(bodyOut.namespace, bodyOut.name);
        if (addAdornments) {
            s.attribute(null, "id", "o0");
            s.attribute(ENC, "root", "1");
        }
        String ns = dotNet ? bodyOut.namespace : "";
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            Object value = bodyOut.getProperty(i);
            s.startTag(ns, bodyOut.names.get(i));
            if (value == null) {
                s.attribute(XSI, "null", "true");
            } else {
                s.text(value.toString());
            }
            s.endTag(ns, bodyOut.names.get(i));
        }
        s.endTag(bodyOut.namespace, bodyOut.name);
        s.endTag(ENV, "Body");
        s.endTag(ENV, "Envelope");
        s.endDocument();
        return out.toString();
    }

    /** Reads a reply envelope. */
    public void parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if (p.getName().equals("Header")) {
            read(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        p.nextTag();
        boolean isFault = ENV.equals(p.getNamespace()) && p.getName().equals("Fault");
        bodyIn = (SoapObject) read(p);
        if (isFault) {
            fault = new IOException("SOAP fault " + bodyIn.getPropertySafelyAsString("faultcode") + ": " + bodyIn.getPropertySafelyAsString("faultstring"));
        }
    }

    /** Reads the element at the parser into a SoapObject, or into a SoapPrimitive when it has text and no child elements. */
    private static Object read(XmlPullParser p) throws Exception {
        SoapObject element = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() == XmlPullParser.START_TAG) {
                String name = p.getName();
                element.addProperty(name, read(p));
            } else if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        return element.getPropertyCount() == 0 && text.length() > 0 ? new SoapPrimitive(text.toString()) : element;
    }
}
