package com.zenvivel.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background worker for ordered and delayed jobs, a pool for one-off background jobs, and the
 * main thread.
 */
public final class TaskRunner {
	private static HandlerThread workerThread;
	/**
	 * Null until start() runs, so post and postDelayed need start first.
	 */
	private static Handler worker;
	/**
	 * A cached pool adds threads as jobs overlap, so jobs passed to execute run in no fixed order.
	 */
	private static final ExecutorService background = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts the worker; later calls keep the one already running.
	 */
	public static synchronized void start() {
		if (workerThread == null) {
			workerThread = new HandlerThread("TaskRunner");
			workerThread.start();
			worker = new Handler(workerThread.getLooper());
		}
	}

	public static void post(Runnable task) {
		postDelayed(task, 0);
	}

	public static void postDelayed(Runnable task, long delayMillis) {
		// All worker jobs run one at a time on a single thread, in post order when their delays
		// match.
		worker.postDelayed(task, delayMillis);
	}

	public static void execute(Runnable task) {
		background.execute(task);
	}

	public static void executeAsync(Runnable task) {
		// Same as execute.
		execute(task);
	}

	public static void runInBackground(Runnable task) {
		// Same as execute.
		execute(task);
	}

	/**
	 * Runs at once when called on the main thread, else posts to it.
	 */
	public static void runOnMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// Runs synchronously, so the task finishes before this returns; use
			// runOnMainThreadLater to always defer.
			task.run();
		} else {
			mainHandler.post(task);
		}
	}

	public static void runOnUiThread(Runnable task) {
		runOnMainThread(task);
	}

	public static void runOnMainThreadLater(Runnable task) {
		// Always posted, even from the main thread, so the task runs after the current message.
		mainHandler.post(task);
	}
}
