/*
 * Method names matching each RmCallCode constant, but listed in another order, so ordinals differ.
 */
package app.data.rm;

public enum RmMethod {
    GetLocationsForUser,
    VerifyRMCreds,
    VerifyADCreds,
    HasLocations,
    GetLicenseInfo,
    IsLocal,
    AvailableEndpoints
}
