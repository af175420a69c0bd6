/*
 * Labels three permission requests: fine location, camera and reading external storage.
 */
package app.common;

public enum PermissionRequestCode {
    REQUEST_FINE_LOCATION,
    REQUEST_CAMERA,
    REQUEST_READ_EXTERNAL
}
