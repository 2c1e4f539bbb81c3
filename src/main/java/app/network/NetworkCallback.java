/*
 * A failure listener that Dispatcher calls on the thread that ran the request.
 */
package app.network;

/**
 * Told by Dispatcher when a request fails before the server answered (unreachable, bad answer).
 */
public interface NetworkCallback {
	void onRequestFailed(ApiRequest<?> request);
}
