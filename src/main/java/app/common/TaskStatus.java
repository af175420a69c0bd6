/*
 * Task lifecycle states with integer codes; fromValue turns a stored code back into a state.
 */
package app.common;

public enum TaskStatus {
    None(0),
    New(1),
    InProgress(1 << 1),
    /**
     * Done is 3, which equals New and InProgress OR-ed together, so these codes work as distinct
     * values, not combinable flags.
     */
    Done(3),
    Error(1 << 2);
    private int value;

    TaskStatus(int value) { this.value = value; }

    public int getValue() {
        return this.value;
    }

    /**
     * Codes 1 to 4 map to New, InProgress, Done and Error; 0 and any unknown code fall to None.
     */
    public static TaskStatus fromValue(int value) {
        TaskStatus status;

        switch(value) {
            case 1:
                status = TaskStatus.New;
                break;
            case 2:
                status = TaskStatus.InProgress;
                break;
            case 3:
                status = TaskStatus.Done;
                break;
            case 4:
                status = TaskStatus.Error;
                break;
            default:
                status = TaskStatus.None;
        }

        return status;
    }
}
