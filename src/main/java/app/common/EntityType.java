package app.common;

/// <summary>
/// Enumeration for entity access types
/// </summary>
public enum EntityType {
    /**
     * These constants have no numeric codes, so any ordinal use depends on this order.
     */
    Property,
    Unit,
    Tenant,
    rmInspectionStatus,
    rmInspectionType,
    rmServiceStatus,
    rmServiceType
}
