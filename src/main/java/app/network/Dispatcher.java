/*
 * Sends API requests as HTTP POSTs and reports each outcome to the request itself. dispatch does
 * the whole run on the calling thread. send and execute wrap the request in a Job on a
 * three-thread pool, whose priority queue hands out higher request priorities first. On every
 * failure path the request gets onFailure and then deliver(null); unreachable-server and
 * unexpected errors also go to the config's NetworkCallback. Pending flags in the "bdp_pref"
 * shared preferences record that the server dropped the session, and they stay set after the
 * request has returned.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import passport.session.ResultCallback;

/**
 * Sends ApiRequests: dispatch runs one on the calling thread, send/execute queue one on worker
 * threads (higher priority first). Callbacks run on the thread that ran the request.
 */
public class Dispatcher {

	/** Pending-flag key set when the server drops the session (code 1003). */
	public static final String CLEAR_SESSION_KEY = "pending_clear_session";

	/**
	 * A holder class means INSTANCE is built by class initialization on the first getInstance
	 * call, and the JVM runs that initialization only once even when threads race.
	 */
	public static class InstanceHolder {
		public static final Dispatcher INSTANCE = new Dispatcher();
	}

	public static Dispatcher getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Core and maximum size are both 3, so at most three requests run at once. The unbounded
	 * PriorityBlockingQueue never fills, so extra work waits instead of starting more threads. The
	 * queue orders its elements by Job.compareTo, so only Jobs are submitted to it.
	 */
	public final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>());

	private Dispatcher() {
		// With core timeout enabled, all three threads end after 30 idle seconds, so an idle
		// dispatcher holds no threads.
		executor.allowCoreThreadTimeOut(true);
	}

	/** Queued run of one request; the queue orders by the request's priority. */
	public class Job implements Runnable, Comparable<Job> {
		public final ApiRequest request;
		public final ResultCallback callback;

		public Job(ApiRequest request, ResultCallback callback) {
			this.request = request;
			this.callback = callback;
		}

		@Override
		public void run() {
			dispatch(request, callback);
		}

		@Override
		public int compareTo(Job other) {
			// The arguments are swapped so that higher priorities sort first. For example, this
			// priority 5 against other priority 1 gives compare(1, 5) = -1, so the priority-5 job
			// leaves the queue first. Equal priorities have no defined order.
			return Integer.compare(other.request.priority, request.priority);
		}
	}

	/**
	 * Same as execute; it only forwards.
	 */
	public <T> void send(ApiRequest<T> request, ResultCallback<T> callback) {
		execute(request, callback);
	}

	public <T> void execute(ApiRequest<T> request, ResultCallback<T> callback) {
		// Returns at once; the request and its callback run later on a pool thread.
		executor.execute(new Job(request, callback));
	}

	/** Runs the request on this thread and delivers its outcome to callback (may be null). */
	public <T> void dispatch(ApiRequest<T> request, ResultCallback<T> callback) {
		// The callback is stored before anything else, so every path below, including the early
		// failures, reports to it.
		request.callback = callback;
		String url = request.getUrl();
		// Without a URL the request fails with -1 before the network check or any connection
		// attempt.
		if (url == null) {
			request.onFailure(-1, request.buildMessage("no url"));
			request.deliver(null);
			return;
		}
		// The network check runs only when the request has a context; without one, dispatch goes
		// straight to the connection attempt.
		if (request.context != null && !app.util.ApkChannelReader.isNetworkAvailable(request.context)) {
			request.onFailure(-1, request.formatMessage("Net not connected."));
			request.deliver(null);
			return;
		}
		// Uses the config's client when one is set; otherwise each request gets a new default
		// HttpClient.
		HttpClient client = request.config != null && request.config.httpClient != null
				? request.config.httpClient : new HttpClient();
		HttpURLConnection connection = null;
		try {
			connection = client.open(url);
			// Encoding happens after the connection is opened, so a failed encode still passes
			// through finally, which disconnects it. A null body fails with Integer.MIN_VALUE, the
			// same code used for unexpected exceptions.
			byte[] body = request.encode();
			if (body == null) {
				request.onFailure(Integer.MIN_VALUE, request.buildMessage("encode error"));
				request.deliver(null);
				return;
			}
			request.prepareConnection(connection);
			int status = client.post(connection, body);
			// Only 2xx counts as an answer. For example, a 500 is logged with the request's act
			// and fails with -1 and the message "http 500".
			if (status >= 200 && status < 300) {
				request.onResponse(client.readBody(connection));
				// resultCode is read only after onResponse has handled the body. SessionRequest
				// answers are excluded, and a request without a config cannot clear anything.
				if (request.resultCode == 1003 && !(request instanceof SessionRequest) && request.config != null) {
					// The server no longer knows the session: drop it, a new handshake is due.
					request.config.clear(request.context);
					// The flag lives in shared preferences, so it outlives this request and the
					// process until clearPending removes it.
					setPending(request.context, CLEAR_SESSION_KEY);
				}
			} else {
				Log.d("BaiduPlatformSDK", "REQUEST ACT: " + request.act + " HTTP ERR: " + status);
				request.onFailure(-1, request.formatMessage("http %d", status));
				request.deliver(null);
			}
		} catch (IOException e) {
			Log.i(Dispatcher.class.getSimpleName(), e.toString());
			handleNetworkError(request, callback);
		} catch (Exception e) {
			Log.i(Dispatcher.class.getSimpleName(), e.toString());
			handleError(request, callback, e.getMessage());
		} finally {
			// Runs on every exit, including the early return after a failed encode, so the
			// connection is always disconnected.
			closeConnection(connection);
		}
	}

	/** Fails the request with -1 (unreachable server) and delivers it. */
	public <T> void handleNetworkError(ApiRequest<T> request, ResultCallback<T> callback) {
		// A null callback keeps whatever callback dispatch already stored on the request.
		if (callback != null) {
			request.callback = callback;
		}
		request.onFailure(-1, request.buildMessage("network error"));
		notifyFailure(request);
		request.deliver(null);
	}

	/** Fails the request with Integer.MIN_VALUE and the given message, and delivers it. */
	public <T> void handleError(ApiRequest<T> request, ResultCallback<T> callback, String message) {
		if (callback != null) {
			request.callback = callback;
		}
		// String.valueOf turns a null exception message into the text "null" instead of failing.
		request.onFailure(Integer.MIN_VALUE, request.buildMessage(String.valueOf(message)));
		notifyFailure(request);
		request.deliver(null);
	}

	private void notifyFailure(ApiRequest<?> request) {
		if (request.config != null && request.config.networkCallback != null) {
			request.config.networkCallback.onRequestFailed(request);
		}
	}

	public void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	public static void setPending(Context context, String key) {
		// commit writes synchronously and blocks the caller until the value is stored; dispatch
		// calls this on the thread running the request.
		context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
	}

	public static boolean hasPending(Context context, String key) {
		return context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public static void clearPending(Context context, String key) {
		context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
