/*
 * Process-wide queue that batches performance tags and uploads them off the main thread. Tags go
 * into a pending list guarded by a lock. A RetryTask posted on the main-thread handler passes the
 * work to the executor, which swaps out the whole list and uploads it in one request. When an
 * upload fails, its tags go back into the list and a new task is posted with the next delay from
 * RETRY_DELAYS, until the delays run out.
 */
package app.report;

import app.network.ApiRequest;
import app.network.Dispatcher;
import app.network.LoginConfig;
import app.sdk.diagnostics.ThreadPools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Queues performance tags and uploads them with retries.
 */
public class TagManager {
    /**
     * Delay in milliseconds before each attempt, indexed by failure count: 0, 1 s, 3 s and 9 s. A
     * fourth failure has no entry, so scheduleRetry gives up.
     */
    public static List<Long> RETRY_DELAYS = new ArrayList<>(4);

    static {
        Collections.addAll(RETRY_DELAYS, 0L, 1000L, 3000L, 9000L);
    }

    /**
     * flush replaces this executor once it has terminated; RetryTask does no work while it is
     * terminated.
     */
    public ExecutorService executor = ThreadPools.createExecutor();

    /**
     * Every read and replacement of pendingTags happens while holding this lock.
     */
    public Object lock = new Object();
    public List<PerformanceTag> pendingTags = new ArrayList<>();

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Monotonic time of the last upload attempt made with a credential; scheduleRetry uses it to
     * decide whether new tags need their own task.
     */
    public volatile long lastFlushTime = SystemClock.elapsedRealtime();

    private TagManager() {
    }

    /**
     * Passes on the application context, so the posted task holds that context and not the
     * caller's.
     */
    public static void addTag(Context context, PerformanceTag tag) {
        InstanceHolder.INSTANCE.enqueue(context.getApplicationContext(), tag);
    }

    public static void flushAll() {
        InstanceHolder.INSTANCE.scheduleFlush();
    }

    /**
     * Adds a tag with id 1 to the pending list without posting a task, so it goes out with the
     * next batch.
     */
    public final void flush() {
        if (executor.isTerminated()) {
            executor = ThreadPools.createExecutor();
        }
        InstanceHolder.INSTANCE.addPendingTag(PerformanceTag.create(1));
    }

    /**
     * Runs flush on the main thread, posting it there when the caller is on another thread.
     */
    public final void scheduleFlush() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        } else {
            flush();
        }
    }

    /**
     * A null tag still schedules an immediate RetryTask, which uploads whatever is already
     * pending.
     */
    public final void enqueue(Context context, PerformanceTag tag) {
        List<PerformanceTag> tagList = null;
        if (tag != null) {
            tagList = new ArrayList<>(1);
            tagList.add(tag);
        }
        scheduleRetry(context, 0, tagList);
    }

    /**
     * Swapping under the lock gives the caller a list that no other thread touches during the
     * upload, while new tags collect in the fresh list.
     */
    public final List<PerformanceTag> swapPending() {
        List<PerformanceTag> tags;
        synchronized (lock) {
            tags = pendingTags;
            pendingTags = new ArrayList<>();
        }
        return tags;
    }

    /**
     * Returns true only when the list was empty before this add.
     */
    public final boolean addPendingTag(PerformanceTag tag) {
        synchronized (lock) {
            boolean first = pendingTags.size() == 0;
            pendingTags.add(tag);
            return first;
        }
    }

    public final boolean addPendingTags(List<PerformanceTag> tags) {
        synchronized (lock) {
            boolean first = pendingTags.size() == 0;
            pendingTags.addAll(tags);
            return first;
        }
    }

    /**
     * New tags (newFailures 0) get a task only if the list was empty or the last upload was 25 s
     * or more ago; otherwise they wait in the list for the next task. Example: two tags are
     * already pending and the last upload was 10 s ago, so the tags are added and nothing is
     * posted. Retries always add the tags back and post a task.
     */
    public final void scheduleRetry(Context newContext, int newFailures, List<PerformanceTag> tags) {
        // Beyond the last delay the tags are dropped instead of being queued again.
        if (newFailures >= RETRY_DELAYS.size()) {
            return;
        }

        boolean pending = true;
        if (tags != null && tags.size() > 0) {
            if (newFailures == 0) {
                boolean first = addPendingTags(tags);
                if (first || (SystemClock.elapsedRealtime() - lastFlushTime) < 25 * 1000) {
                    pending = first;
                }
            } else {
                addPendingTags(tags);
            }
        }

        if (!pending) {
            return;
        }

        handler.postDelayed(new RetryTask(newContext, newFailures), RETRY_DELAYS.get(newFailures));
    }

    /**
     * Success means the request's resultCode is 0 after dispatch returns; no callback is passed.
     */
    public static boolean uploadTags(Context context, int failCount,
                                     List<PerformanceTag> tags) {
        Dispatcher dispatcher = Dispatcher.getInstance();
        ApiRequest<Void> tagUploadRequest = TagUploadRequest.create(context, tags);
        dispatcher.dispatch(tagUploadRequest, null);
        return (tagUploadRequest.resultCode == 0);
    }

    public static class InstanceHolder {
        public static final TagManager INSTANCE = new TagManager();
    }

    /**
     * Posted on the main handler with a delay, then moved onto the executor, so the upload runs
     * off the main thread.
     */
    public class RetryTask implements Runnable {
        public int failCount;
        public Context context;

        public RetryTask(Context context, int failCount) {
            this.context = context;
            this.failCount = failCount;
        }

        @Override
        public void run() {
            if (executor.isTerminated()) {
                return;
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    retry(RetryTask.this);
                }
            });
        }

        private TagManager getOuter() {
            return TagManager.this;
        }

        /**
         * Without a credential, the batch goes back into the list and no retry is posted. On
         * failure, failCount rises and the same tags are rescheduled: after the first failure the
         * retry waits 1000 ms, after the second 3000 ms, after the third 9000 ms, and after the
         * fourth the tags are dropped.
         */
        public static void retry(RetryTask retryTask) {
            if (retryTask.isCancelled()) {
                return;
            }
            List<PerformanceTag> pendingTags = retryTask.getOuter().swapPending();
            if (pendingTags.size() > 0) {
                if (LoginConfig.SingletonHolder.instance.getCredential() == null) {
                    retryTask.getOuter().addPendingTags(pendingTags);
                } else {
                    retryTask.getOuter().lastFlushTime = SystemClock.elapsedRealtime();
                    boolean uploaded = uploadTags(retryTask.context, retryTask.failCount, pendingTags);
                    if (!uploaded && !retryTask.isCancelled()) {
                        int count = ++retryTask.failCount;
                        retryTask.getOuter().scheduleRetry(retryTask.context, count, pendingTags);
                    }
                }
            }
        }

        /**
         * True when the executor thread running this task has been interrupted.
         */
        public final boolean isCancelled() {
            return Thread.currentThread().isInterrupted();
        }
    }
}
