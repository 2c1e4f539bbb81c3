/*
 * Runs the init-time fetch off the caller's thread and reports it through a TaskCallback. run()
 * starts a thread named bdp-config that calls fetch(). fetch() does the session handshake and,
 * only when that ends with resultCode 0, dispatches a ConfigRequest on the same thread. A nonzero
 * code from either step goes to fail(). Both outcomes are posted through a main-looper Handler, so
 * the callback never runs on the fetch thread.
 */
package app.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.network.ApiConfig;
import app.network.Dispatcher;
import app.network.LoginConfig;
import app.network.SessionRequest;
import passport.session.ClearSessionTask;

/**
 * The init-time fetch, on its own thread: the session handshake (SessionRequest, re-sent after a
 * 1002/1003/1004 answer), then the config (ConfigRequest). The outcome reaches the callback on
 * the main thread.
 */
public class TaskRunner implements Runnable {

	/** Handshake sends at most this many SessionRequests (key exchange, redirect, clear, retry). */
	public static final int MAX_HANDSHAKES = 4;

	public final Context context;
	public final TaskCallback callback;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public TaskRunner(Context context, TaskCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		// fetch() reads resultCode right after each dispatch, so it relies on dispatch finishing
		// the request on this new thread; run() itself returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}, "bdp-config").start();
	}

	public void fetch() {
		SessionRequest session = handshake(context);
		if (session.resultCode != 0) {
			fail(session.resultCode, session.resultMessage);
			return;
		}
		ConfigRequest request = new ConfigRequest(context, ApiConfig.unionUrl, LoginConfig.SingletonHolder.instance);
		Dispatcher.getInstance().dispatch(request, null);
		if (request.resultCode != 0) {
			fail(request.resultCode, request.resultMessage);
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(context);
			}
		});
	}

	public void fail(final int code, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(context, code, msg);
			}
		});
	}

	/**
	 * Runs the handshake on this thread and returns the last SessionRequest sent; resultCode 0
	 * means a session is stored in LoginConfig.
	 */
	public static SessionRequest handshake(Context context) {
		SessionRequest request = SessionRequest.create(context, false);
		// sent counts the requests dispatched so far. Each retry is built from the previous
		// answer's sysRedirected flag, so a redirect seen on one send shapes the next request.
		for (int sent = 1; ; sent++) {
			Dispatcher.getInstance().dispatch(request, null);
			if (request.resultCode == 0) {
				// A new session: a pending "session cleared" mark is settled.
				new ClearSessionTask(context).run();
				return request;
			}
			// Stops when the answer gives no ready session to retry with, or after the fourth
			// send. The last failing request is returned so its code and message reach fail().
			if (!request.sessionReady || sent >= MAX_HANDSHAKES) {
				return request;
			}
			request = SessionRequest.create(context, request.sysRedirected);
		}
	}
}
