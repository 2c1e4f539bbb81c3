/*
 * Runs one login request on whichever thread calls run. When the request has a config without
 * session info, the session handshake is done first. A failed handshake and the dispatched request
 * both answer through the same wrapped callback.
 */
package app.task;

import android.content.Context;

import app.ads.MainThreadCallback;
import app.network.ApiRequest;
import app.network.Dispatcher;
import app.network.SessionRequest;
import passport.session.ResultCallback;

/**
 * Runs one login request on the calling (worker) thread and gives its outcome to callback on the
 * main thread. Without a session (never made, or dropped by the server) the handshake runs first.
 */
public class LoginRequestTask<T> implements Runnable {

	public final Context context;
	public final ApiRequest<T> request;
	public final ResultCallback<T> callback;

	public LoginRequestTask(Context context, ApiRequest<T> request, ResultCallback<T> callback) {
		this.context = context;
		this.request = request;
		this.callback = callback;
	}

	@Override
	public void run() {
		ResultCallback<T> target = MainThreadCallback.of(callback);
		// A request without a config skips the handshake; a non-zero handshake code ends the task,
		// and the request is never sent.
		if (request.config != null && request.config.getSessionInfo() == null) {
			SessionRequest session = app.config.TaskRunner.handshake(context);
			if (session.resultCode != 0) {
				target.onResult(session.resultCode, session.resultMessage, null);
				return;
			}
		}
		Dispatcher.getInstance().dispatch(request, target);
	}
}
