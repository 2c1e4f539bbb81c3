/*
 * Completes a VersionCheckTask. On status 0 with a JSON result it saves the error list, then
 * records the task's version.
 */
package app.network;

import passport.session.ResultCallback;

import org.json.JSONObject;

public class VersionCheckCallback implements ResultCallback {
	
	public final ErrorCache.VersionCheckTask task;

	public VersionCheckCallback(ErrorCache.VersionCheckTask task) {
		this.task = task;
	}

	@Override
	public void onResult(int status, String message, Object resultObject) {
		
		final JSONObject json = (JSONObject) resultObject;
		if (status == 0 && json != null) {
			// The version is stored only after a successful write, so a failed write keeps the old
			// version and the next check requests again.
			if (ErrorCache.writeErrorCache(ErrorCache.VersionCheckTask.getContext(task), json)) {
				task.errorCache.setCachedVersion(ErrorCache.VersionCheckTask.getContext(task), task.version);
			}
		}
	}

}
