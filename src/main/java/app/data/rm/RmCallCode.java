/*
 * Request codes for credential checks, location lookups, license info, locality and endpoint
 * discovery, spaced 25 to 100 apart.
 */
package app.data.rm;

public enum  RmCallCode {
    VerifyRMCreds(100),
    VerifyADCreds(125),
    HasLocations(150),
    GetLocationsForUser(200),
    GetLicenseInfo(300),
    IsLocal(350),
    AvailableEndpoints(400);
    private int value;

    RmCallCode(int value) { this.value = value; }
    public int getValue() { return value; }
}
