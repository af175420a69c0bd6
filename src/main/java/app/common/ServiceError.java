/*
 * Error codes for failed service calls, each a fixed integer read through getValue.
 */
package app.common;

public enum ServiceError {
    NoResponseFromServer(100),
    InternetError(110),
    ErrorInSoapResponse(120);
    private int value;
    ServiceError(int value) { this.value = value; }
    public int getValue() { return this.value; }
}
