/*
 * Turns a bit set of TimeFrame values into a label with the plural customer label from the
 * application. NotSet gives "No <label>", the sum of all three gives "All <label>", and otherwise
 * the set bits are joined with " | ": Past and Future give "Past | Future Customers" when the
 * label is the default.
 */
package app.util;

import com.talvero.rmappsuite.rmAppSuite;

public class TimeframeLabels {
    public static String buildTimeframeLabel(int timeframes) {
        if (timeframes == app.common.TimeFrame.NotSet.getValue())
            return "No " + ((rmAppSuite) rmAppSuite.getAppContext()).getLabelFour();

        if (timeframes == app.common.TimeFrame.Past.getValue() + app.common.TimeFrame.Current.getValue() + app.common.TimeFrame.Future.getValue())
            return "All " + ((rmAppSuite) rmAppSuite.getAppContext()).getLabelFour();

        // An empty label marks that no name has been added yet, so the first one gets no
        // separator.
        String label = "";
        if ((timeframes & app.common.TimeFrame.Past.getValue()) == app.common.TimeFrame.Past.getValue())
            label = "Past";

        if ((timeframes & app.common.TimeFrame.Current.getValue()) == app.common.TimeFrame.Current.getValue()){
            if (!label.equals(""))
                label += " | ";

            label += "Current";
        }

        if ((timeframes & app.common.TimeFrame.Future.getValue()) == app.common.TimeFrame.Future.getValue()){
            if (!label.equals(""))
                label += " | ";

            label += "Future";
        }
        label += " " + ((rmAppSuite) rmAppSuite.getAppContext()).getLabelFour();
        return label;
    }
}
