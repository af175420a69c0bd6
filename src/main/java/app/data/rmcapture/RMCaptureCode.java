/*
 * Capture request codes for types, sub-items, items, properties and the file upload, counted in
 * hundreds.
 */
package app.data.rmcapture;

public enum RMCaptureCode {
    GetTypes(100),
    GetSubItems(200),
    GetItems(300),
    GetProperties(500),
    RMCaptureUploadFileV2(600);
    private int value;

    RMCaptureCode(int value) {this.value = value;}
    public int getValue() {return value;}
}
