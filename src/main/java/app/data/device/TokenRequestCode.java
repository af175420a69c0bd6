/*
 * Integer request codes for registering or deregistering a token with the server.
 */
package app.data.device;

public enum TokenRequestCode {
    RegisterTokenWithServer(110),
    DeregisterTokenWithServer(120);
    private int value;

    TokenRequestCode(int value) {this.value = value;}
    public int getValue() {return this.value;}
}
