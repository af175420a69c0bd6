// Stand-in for the SOAP client library's absent-property marker (ksoap2-android's NullSoapObject,
// called by the app under its obfuscated name org.b.a.h); j.f(name) gives one when name is missing.
package org.b.a;

public class h {
}
