/*
 * Inspection data-access method names; no values are attached, so only each constant's name and
 * ordinal carry meaning.
 */
package app.data.inspection;

public enum InspectionMethod {
    InspectionGetFullList,
    InspectionGetList,
    InspectionGetItemStatuses,
    InspectionGetStatuses,
    InspectionGetTypes,
    /**
     * Reordering constants changes their ordinals, which matters wherever ordinal() is stored or
     * compared.
     */
    IssueGetIDData,
    GetUnitWithAddress,
    InspectionClaimUnassigned,
    InspectionUpdateStatus,
    InspectionSubmit,
    InspectionPutMedia,
    InspectionPutMediaWithDirective,
    InspectionSaveImageWithFileName,
    InspectionEmailReport,
    InspectionGetTemplateList,
    InspectionGetTemplate,
    InspectionGetCustomerPhone,
    InspectionGetInspection,
    InspectionGetAreaItemStatuses
}
