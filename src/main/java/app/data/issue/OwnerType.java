/*
 * Who owns a record: tenant, sub-entity or entity, coded 1, 2 and 3.
 */
package app.data.issue;

public enum OwnerType {
    NotSet(0),
    Tenant(1),
    SubEntity(1 << 1),
    Entity(3);
    private int value;

    OwnerType(int value) { this.value = value; }
    public int getValue() { return value; }
}
