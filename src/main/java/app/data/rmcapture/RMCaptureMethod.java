/*
 * Capture method names for types, item search, sub-items and the second-version file upload.
 */
package app.data.rmcapture;

public enum RMCaptureMethod {
    RMCaptureGetTypes,
    RMCaptureGetItemsSearch,
    RMCaptureGetSubItems,
    RMCaptureUploadFileV2
}
