// Stand-in for the Base64 codec the SOAP client library brings (kobjects' Base64, called by the app
// under its obfuscated name org.a.a.a_2).
package org.a.a;

import android.util.Base64;

public class a_2 {

    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] a(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
