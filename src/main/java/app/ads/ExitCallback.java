/*
 * A single-method callback, so it can be given as a lambda.
 */
package app.ads;

/**
 * Told when the user confirms leaving the game in the exit dialog.
 */
public interface ExitCallback {

    void onExit();
}
