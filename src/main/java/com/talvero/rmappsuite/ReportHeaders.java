/*
 * Builds column header arrays for two report tables, mixing fixed titles with configurable display
 * labels read from the rmAppSuite application object.
 */
package com.talvero.rmappsuite;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ReportHeaders {

    /**
     * The context's application must be an rmAppSuite or the cast throws ClassCastException. Array
     * order is column order: label two, three, then one follow the date.
     */
    public static String[] inspectionColumns(Context ctx) {

        List<String> headers = new ArrayList<String>();
        headers.add("Inspection Date");
        headers.add(((rmAppSuite)ctx.getApplicationContext()).getLabelTwo());
        headers.add(((rmAppSuite)ctx.getApplicationContext()).getLabelThree());
        headers.add(((rmAppSuite)ctx.getApplicationContext()).getLabelOne());
        headers.add("Status");
        headers.add("Type");
        headers.add("Description");

        return headers.toArray(new String[headers.size()]);
    }

    public  static String[] accountColumns(Context ctx) {

        List<String> headers = new ArrayList<String>();
        headers.add("Account #");
        headers.add("Balance Due");
        headers.add(((rmAppSuite)ctx.getApplicationContext()).getLabelTwo());
        headers.add(((rmAppSuite)ctx.getApplicationContext()).getLabelThree());
        headers.add("Name");

        return headers.toArray(new String[headers.size()]);
    }
}
