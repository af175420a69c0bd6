/*
 * Public fields grouping an index and total, an RmType and a TaskStatus, and name, email and phone
 * strings.
 */
package app.inspection.model;

import app.common.RmType;
import app.common.TaskStatus;

public class ScheduleEntry {

    public int index;
    public int total;

    public RmType schedule;
    public TaskStatus address;

    public String name;
    public String email;
    public String phone;
}
