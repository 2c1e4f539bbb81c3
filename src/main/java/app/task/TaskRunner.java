/*
 * Queues tasks on one static single-thread executor shared by every TaskRunner, so tasks from all
 * instances run one after another in the order they are submitted.
 */
package app.task;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs login tasks one at a time on a background thread, so two logins never overlap.
 */
public class TaskRunner {

	public static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public final Runnable task;

	public TaskRunner(Context context, Runnable task) {
		this.task = task;
	}

	public void execute() {
		executor.execute(task);
	}
}
