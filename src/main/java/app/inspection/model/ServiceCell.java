package app.inspection.model;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View holder of an issue row (rmservice_listing_cell). systemId is the issue's local row id,
 * swipeEnabled its ISMODIFIED value, isPartial its ISPARTIALFROMSERVER flag.
 */
public class ServiceCell {

    public TextView headerText;
    public TextView descText;
    public TextView ageText;
    public TextView openedText;
    public TextView priorityText;
    public TextView linksText;
    public TextView statusText;
    public TextView dueText;
    public TextView assignedText;
    public Button swipePanel;
    public LinearLayout contactLayout;

    public int systemId;
    public int issueNumber;
    public int swipeEnabled;
    public int position;
    public boolean isPartial;
    public boolean hasSwipePanel;
}
