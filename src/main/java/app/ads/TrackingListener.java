package app.ads;

/**
 * Declares no methods, so nothing is callable through this type.
 */
public interface TrackingListener {
}
