/*
 * Kind of change made to a record, add, update or delete, with integer codes that fromValue maps
 * back.
 */
package app.data.issue;

public enum ChangeType {
    Unset(0),
    Add(1),
    Update(1 << 1),
    Delete(3);
    private int value;

    ChangeType(int value) { this.value = value; }
    public int getValue() { return value; }
    /**
     * Codes 1, 2 and 3 map to Add, Update and Delete; 0 and anything else give Unset.
     */
    public static ChangeType fromValue(int value) {
        ChangeType returnVal;
        switch(value) {
            case 1:
                returnVal = Add;
                break;
            case 1 << 1:
                returnVal = Update;
                break;
            case 3:
                returnVal = Delete;
                break;
            default:
                returnVal = Unset;
                break;
        }
        return returnVal;
    }
}
