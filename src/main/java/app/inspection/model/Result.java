/*
 * Simple outcome holder: a success flag and an accompanying message.
 */
package app.inspection.model;

public class Result {

    public boolean success;
    public String message;

}
