/*
 * Request codes for issue calls: 1xx fetch issues and reference lists, 2xx default fields, 3xx
 * images, 4xx link items, check-in, check-out and hours, 9xx uploads.
 */
package app.data.issue;

public enum IssueCode {
    GetFullList(100),
    GetPartialIssues(101),
    GetIssue(102),
    UpdatePartialIssue(103),
    GetStatuses(110),
    GetPriorities(120),
    GetCategories(130),
    GetPLItems(131),
    GetProjects(132),
    GetUsers(133),
    GetVendors(134),
    GetHistCategories(135),
    GetProperties(136),
    GetUnits(137),
    GetVendorsPL(138),
    GetDefaultUDF(200),
    GetHistImageData(300),
    GetUDFImageData(310),
    GetLinkItems(400),
    GetAutoLinkItems(450),
    TechCheckIn(460),
    TechCheckOut(470),
    GetIssueHours(480),
    /**
     * Unknown holds 500, outside every other band, so it collides with no other request code.
     */
    Unknown(500),
    UploadServiceData(900),
    UploadHistImage(910),
    UploadUDFImage(920);
    private int value;

    IssueCode(int value) { this.value = value; }
    public int getValue() { return this.value; }
}
