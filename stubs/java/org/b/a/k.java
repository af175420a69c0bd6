// Stand-in for the SOAP client library's primitive value (ksoap2-android's SoapPrimitive, called by the
// app under its obfuscated name org.b.a.k): the text of an element that has no child elements.
package org.b.a;

public class k {

    private final String text;

    k(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
