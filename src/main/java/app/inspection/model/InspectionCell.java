package app.inspection.model;

import android.widget.Button;
import android.widget.TextView;

/**
 * View holder of an inspection row (rminspection_listing_cell). systemId is the local row id,
 * claimId the server's inspection id, assigned 0 for an unassigned inspection, swipeEnabled the
 * ISMODIFIED value.
 */
public class InspectionCell {

    public TextView propText;
    public TextView unitText;
    public TextView dateText;
    public TextView statusText;
    public TextView customerText;
    public TextView addressText;
    public TextView typeText;
    public TextView descText;
    public TextView lblCustomer;
    public TextView lblProp;
    public TextView lblUnit;
    public TextView phoneText;
    public Button swipePanel;
    public boolean showDelete;

    public int systemId;
    public int assigned;
    public int claimId;
    public int swipeEnabled;
    public int position;
}
