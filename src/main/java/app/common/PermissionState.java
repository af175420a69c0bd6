/*
 * Three outcomes of a permission check: granted, denied, or still to ask.
 */
package app.common;

public enum PermissionState {
    PERMISSION_GRANTED,
    PERMISSION_DENIED,
    ASK_FOR_PERMISSION
}
