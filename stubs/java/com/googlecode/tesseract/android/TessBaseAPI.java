/*
 * Stand-in for tess-two's TessBaseAPI, under the obfuscated member names that rmpayment_detail
 * calls: a(datapath, lang) = init, b() = getUTF8Text, a() = end. The OCR engine is native and not
 * here, so it recognises nothing.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;

public class TessBaseAPI {

    /** Fails when <datapath>/tessdata/<lang>.traineddata is missing. */
    public boolean a(String datapath, String lang) {
        return new File(datapath, "tessdata/" + lang + ".traineddata").isFile();
    }

    public void setImage(Bitmap bitmap) {
    }

    public String b() {
        return "";
    }

    public void a() {
    }
}
