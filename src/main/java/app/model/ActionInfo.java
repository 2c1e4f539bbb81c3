package app.model;

/**
 * The getter returns the field as is, so it may be null.
 */
public class ActionInfo {
    public String label;
    public String title;
    public String url;

    public String getTitle() {
        return title;
    }
}
