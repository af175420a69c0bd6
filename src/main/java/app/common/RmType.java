/*
 * Tags a record as service, inspection or neither, each with a bit-style integer code that
 * fromValue turns back into a constant.
 */
package app.common;

public enum RmType {
    None(0),
    rmService(1),
    rmInspection(1 << 1);
    private int value;

    RmType(int value) { this.value = value; }
    public int getValue() { return value; }
    /**
     * Any code other than 1 or 2, including 0, 3 or a negative number, yields None rather than an
     * exception.
     */
    public static RmType fromValue(int value) {
        RmType rmType;
        switch(value) {
            case 1:
                rmType = RmType.rmService;
                break;
            case 1 << 1:
                rmType = RmType.rmInspection;
                break;
            default:
                rmType = RmType.None;
                break;
        }
        return rmType;
    }
}
