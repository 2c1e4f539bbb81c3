package app.ads;

/**
 * Told of a tracked event: its code and the message or URL that goes with it.
 */
public interface TrackingListener {

    void onTrack(int event, String url);
}
