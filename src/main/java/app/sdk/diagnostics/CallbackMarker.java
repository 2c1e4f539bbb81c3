package app.sdk.diagnostics;

/**
 * Marker for the SDK's types that carry a callback or a result back to the caller.
 */
public interface CallbackMarker {
}
