package app.ads;

/**
 * Starts a screen from an activity; the started screen's result comes back to that activity's
 * onActivityResult.
 */
public interface Launcher {
}
