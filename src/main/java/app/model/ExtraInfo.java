/*
 * Plain label, key and value triple with public, mutable fields.
 */
package app.model;

public class ExtraInfo {
    public String label;
    public String key;
    public String value;
}
