// Stand-in for the SOAP client library's absent-property marker (ksoap2-android's
// org.ksoap2.serialization.NullSoapObject); SoapObject.getPropertySafely(name) gives one when name
// is missing.
package org.ksoap2.serialization;

public class NullSoapObject {
}
