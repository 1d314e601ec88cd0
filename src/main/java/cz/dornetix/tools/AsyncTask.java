/*
 * Runs one unit of work off the caller's thread and hands its result back through the main looper.
 * Three threads share state here: the caller runs onPreExecute and may cancel, a pool thread runs
 * doInBackground, and the main thread delivers the result. A volatile flag and a volatile worker
 * reference are what let cancel skip the work, drop the delivery or interrupt the running thread.
 */
package cz.dornetix.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A background task: onPreExecute runs on the calling thread, doInBackground on the executor,
 * then onPostExecute on the main thread unless the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * Numbers pool threads in creation order, starting at 1, so each thread gets its own name.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTask #" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean cancelled;
    /**
     * Holds a thread only while this task's runnable is running; cancel reads it to know what to
     * interrupt.
     */
    private volatile Thread worker;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        executor.execute(() -> {
            worker = Thread.currentThread();
            Result result = null;
            try {
                // A task cancelled before the executor starts it skips doInBackground, but the
                // post below still runs with a null result.
                if (!cancelled) {
                    result = doInBackground(params);
                }
            } finally {
                // Cleared before posting, so a later cancel(true) cannot interrupt a pooled thread
                // that has moved on to another task.
                worker = null;
                final Result finalResult = result;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked again on the main thread, so a cancel between the end of the work
                    // and delivery still suppresses onPostExecute.
                    if (!cancelled) {
                        onPostExecute(finalResult);
                    }
                });
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        Thread thread = worker;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        // True only for the first call; later calls return false.
        return !wasCancelled;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
