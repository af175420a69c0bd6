/*
 * Each constant's name is its only data; several names, such as TechCheckIn and GetIssueHours,
 * recur in IssueCode as request codes.
 */
package app.data.issue;

/**
 * enumeration describing data access method names
 */
public enum IssueMethod {
    IssueGetFull,
    IssueGetLinkItems,
    IssueGetAutoLinkItems,
    IssueGetList,
    DownloadFileString,
    IssueGetCategories,
    IssueGetLevels,
    IssueGetStatuses,
    IssueGetPLItems,
    IssueGetUDFs,
    IssueSubmit,
    IssueSubmitWithSignatureUpdated,
    IssueGetIDData,
    IssueSaveHistoryImageWithFileName,
    IssueSaveUDFImageWithFileName,
    TechCheckIn,
    TechCheckOut,
    GetIssueHours
}
