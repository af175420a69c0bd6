// Stand-in for the Base64 codec the SOAP client library brings (kobjects' Base64,
// org.kobjects.base64.Base64).
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
