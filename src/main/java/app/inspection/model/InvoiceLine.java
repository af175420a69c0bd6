/*
 * Public, mutable data holder for one invoice line. It carries ordering and text, counts and money
 * amounts, type and level values, four flags, offset and size values, a reference and a
 * ChangeType. It has no methods and does no validation.
 */
package app.inspection.model;

import app.data.issue.ChangeType;

public class InvoiceLine {	

    public int id;
    public int sequence;
    public String title;

    public String description;
    public String code;
    public int count;

    public double price;
    public double discount;
    public double total;

    public int type;
    public String label;

    public int level;
    public int quantity;
    public int days;

    public boolean visible;
    public boolean enabled;
    public boolean required;
    public boolean archived;

    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    public String reference;
    public ChangeType attachment;

}
