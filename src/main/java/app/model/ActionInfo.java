package app.model;

/**
 * The getter returns the field as is, so it may be null.
 */
public class ActionInfo {
    public String label;
    public String title;
    public String url;
    /** Backup download URL of the item's video, and the link its end card opens. */
    public String backupUrl;
    public String clickUrl;

    public String getTitle() {
        return title;
    }
}
