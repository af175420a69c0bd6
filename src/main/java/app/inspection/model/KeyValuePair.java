/*
 * Public key and value strings with no methods or checks.
 */
package app.inspection.model;

public class KeyValuePair {
	
	public String key;
	public String value;
}
