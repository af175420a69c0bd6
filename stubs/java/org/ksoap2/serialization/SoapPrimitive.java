// Stand-in for the SOAP client library's primitive value (ksoap2-android's SoapPrimitive,
// org.ksoap2.serialization.SoapPrimitive): the text of an element that has no child elements.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String text;

    SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
