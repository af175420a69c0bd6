package app.inspection.model;

import app.data.issue.ChangeType;

/**
 * One ISSUELINKS row: an account (tenant, unit or property) linked to an issue. linkTypeId is the
 * OwnerType value, linkId the server's id (0 until the server has the link).
 */
public class IssueLink {

    public int rowId;
    public int issueId;
    public int linkId;

    public int accountId;
    public String accountName;
    public int linkTypeId;
    public String linkType;
    public int linkOrder;

    public int propId;
    public String propName;
    public String propShortName;
    public String linkAddress;
    public double latitude;
    public double longitude;

    public String phoneNumber;
    public String name;
    public ChangeType saveStatus;
}
