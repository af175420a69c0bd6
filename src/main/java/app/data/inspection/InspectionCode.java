/*
 * Request codes for inspection calls, grouped by hundreds: 1xx fetch inspections, 2xx reference
 * data, 3xx status updates, 4xx templates and phone lookup, 9xx uploads, images and reports.
 */
package app.data.inspection;

public enum  InspectionCode {
    // get entities
    GetFullList(100),
    GetInspection(105),
    GetUnassigned(110),
    ClaimInspection(120),
    // ref data
    GetItemStatuses(200),
    GetStatuses(210),
    GetTypes(220),
    GetProps(221),
    GetUnitsForProp(222),
    GetCustsForUnit(223),
    // update data
    UpdateInspectionStatus(300),
    CloseInspectionStatus(301),
    // get fill-in templates
    GetTemplateList(400),
    GetTemplate(410),
    InspectionGetCustomerPhone(415),
    // upload data
    UploadInspectionData(900),
    UploadInspectionImage(910),
    UploadInspectionImageWithDirective(911),
    InspectionSaveImageWithFileName(915),
    InspectionEmailReport(950),
    /**
     * Keep each value unique when adding constants, since nothing in the enum checks for
     * collisions.
     */
    InspectionGetAreaItemStatuses(975);
    private int value;

    InspectionCode(int value) {this.value = value;}
    public int getValue() {return this.value;}
}
