/*
 * Fills a container with one horizontal row per tenant link of a PropertyItem, each row showing
 * the account name followed by the phone number in black text.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.inspection.model.IssueLink;
import app.inspection.model.PropertyItem;

public class DetailTableBuilder {
    public static void populate(PropertyItem record, LinearLayout tenantDetail, Context context){
        // Clearing first keeps repeated calls from stacking rows; a record with no tenants leaves
        // the container empty.
        tenantDetail.removeAllViews();

        for (IssueLink link : record.getTenants()) {
            //This holds a single label - value combo
            LinearLayout child = new LinearLayout(context);

            //LABEL
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // The label's zero width with weight 1 makes the name take whatever width the number
            // leaves, so a long name is cut by the one-line ellipsis instead of pushing the number
            // out of the row.
            labelParams.leftMargin = 3;

            TextView text = new TextView(context);
            text.setText(link.accountName);
            text.setLayoutParams(labelParams);
            text.setTextColor(Color.BLACK);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setLines(1);

            child.addView(text);

            //VALUE
            LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            valParams.leftMargin = 3;

            text = new TextView(context);
            // The mask is set before setText, so the phone number is turned into a tappable link
            // when the text is applied.
            text.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            text.setText(link.phoneNumber);
            text.setLayoutParams(valParams);
            text.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            text.setTextColor(Color.BLACK);

            child.addView(text);

            //Add label-value combo to layout
            tenantDetail.addView(child);
        }
    }
}
