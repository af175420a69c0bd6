// Stand-in for the SOAP client library's object type (ksoap2-android's SoapObject,
// org.ksoap2.serialization.SoapObject): a named element holding ordered, possibly repeated properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Adds a property. */
    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** The property at an index. */
    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The number of properties. */
    public int getPropertyCount() {
        return values.size();
    }

    /** The first property of that name; throws if there is none. */
    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    /** The first property of that name as text; throws if there is none. */
    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    /** Whether a property of that name exists. */
    public boolean hasProperty(String name) {
        return names.contains(name);
    }

    /** The first property of that name, or an {@link NullSoapObject} if there is none. */
    public Object getPropertySafely(String name) {
        return hasProperty(name) ? getProperty(name) : new NullSoapObject();
    }

    /** The first property of that name as text, or "" if there is none. */
    public String getPropertySafelyAsString(String name) {
        Object value = getPropertySafely(name);
        return value == null || value instanceof NullSoapObject ? "" : value.toString();
    }

    /** The text of a primitive property of that name, or "" if it is absent or not primitive. */
    public String getPrimitivePropertySafelyAsString(String name) {
        Object value = getPropertySafely(name);
        return value instanceof SoapPrimitive ? value.toString() : "";
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            s.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return s.append('}').toString();
    }
}
