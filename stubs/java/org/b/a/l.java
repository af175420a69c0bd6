// Stand-in for the SOAP client library's envelope (ksoap2-android's SoapSerializationEnvelope, called
// by the app under its obfuscated name org.b.a.l): writes the request envelope of a j and reads the
// reply into j (elements with children) and k (text) values. SOAP 1.1 only, the version the app uses.
package org.b.a;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Vector;

public class l {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** dotNet: the parameters are written in the method's namespace. */
    public boolean q;
    private boolean addAdornments = true;
    private j bodyOut;
    private j bodyIn;
    private IOException fault;

    public l(int version) {
    }

    /** Whether the method element carries the id and root adornments. */
    public void a(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /** The request to send. */
    public void a(Object soapObject) {
        bodyOut = (j) soapObject;
    }

    /** The reply: null without result, the result when there is one, a Vector when there are more. */
    public Object a() throws IOException {
        if (fault != null) {
            throw fault;
        }
        int count = bodyIn.e_();
        return count == 0 ? null : count == 1 ? bodyIn.a_(0) : new Vector<Object>(bodyIn.values);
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
        s.setPrefix(q ? "" : "n0", bodyOut.namespace);
        s.startTag(bodyOut.namespace, bodyOut.name);
        if (addAdornments) {
            s.attribute(null, "id", "o0");
            s.attribute(ENC, "root", "1");
        }
        String ns = q ? bodyOut.namespace : "";
        for (int i = 0; i < bodyOut.e_(); i++) {
            Object value = bodyOut.a_(i);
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
        bodyIn = (j) read(p);
        if (isFault) {
            fault = new IOException("SOAP fault " + bodyIn.g("faultcode") + ": " + bodyIn.g("faultstring"));
        }
    }

    /** Reads the element at the parser into a j, or into a k when it has text and no child elements. */
    private static Object read(XmlPullParser p) throws Exception {
        j element = new j(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() == XmlPullParser.START_TAG) {
                String name = p.getName();
                element.b(name, read(p));
            } else if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        return element.e_() == 0 && text.length() > 0 ? new k(text.toString()) : element;
    }
}
