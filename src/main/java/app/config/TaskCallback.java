/*
 * Receives the outcome of the init-time config fetch; TaskRunner posts onSuccess or onFailure to
 * the main thread with the stored context.
 */
package app.config;

import android.content.Context;

/**
 * Outcome of the init-time config fetch (TaskRunner), called on the main thread.
 */
public abstract class TaskCallback {

	public final Context context;

	public TaskCallback(Context context) {
		this.context = context;
	}

	public abstract void onSuccess(Context context);

	public abstract void onFailure(Context context, int code, String msg);
}
