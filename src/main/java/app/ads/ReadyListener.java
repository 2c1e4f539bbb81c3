/*
 * Defines a callback with one no-argument notification method, onReady.
 */
package app.ads;

public interface ReadyListener {
 
    void onReady();
}
