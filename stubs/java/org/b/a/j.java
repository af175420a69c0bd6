// Stand-in for the SOAP client library's object type (ksoap2-android's SoapObject, called by the app
// under its obfuscated name org.b.a.j): a named element holding ordered, possibly repeated properties.
package org.b.a;

import java.util.ArrayList;
import java.util.List;

public class j {

    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public j(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Adds a property. */
    public j b(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** The property at an index. */
    public Object a_(int index) {
        return values.get(index);
    }

    /** The number of properties. */
    public int e_() {
        return values.size();
    }

    /** The first property of that name; throws if there is none. */
    public Object c(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    /** The first property of that name as text; throws if there is none. */
    public String d(String name) {
        return String.valueOf(c(name));
    }

    /** Whether a property of that name exists. */
    public boolean e(String name) {
        return names.contains(name);
    }

    /** The first property of that name, or an {@link h} if there is none. */
    public Object f(String name) {
        return e(name) ? c(name) : new h();
    }

    /** The first property of that name as text, or "" if there is none. */
    public String g(String name) {
        Object value = f(name);
        return value == null || value instanceof h ? "" : value.toString();
    }

    /** The text of a primitive property of that name, or "" if it is absent or not primitive. */
    public String h(String name) {
        Object value = f(name);
        return value instanceof k ? value.toString() : "";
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
