/*
 * Past, current and future periods, each a distinct single-bit integer, plus NotSet at zero.
 */
package app.common;

public enum TimeFrame {
    NotSet(0),
    Past(1),
    Current(1 << 1),
    Future(1 << 2);
    private int value;

    TimeFrame(int value) { this.value = value; }
    public int getValue() { return this.value; }
}
