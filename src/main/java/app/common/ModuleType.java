package app.common;

/// <summary>
/// Enumeration describing the ModuleType
/// </summary>
public enum ModuleType {
    /**
     * Values are bits 1 and 2, NotSet is 0, and there is no reverse lookup here.
     */
    NotSet(0),
    ServiceManager(1),
    Inspections(1 << 1);
    private int value;

    ModuleType(int value) { this.value = value; }
    public int getValue() { return value; }
}
