/*
 * Collects startup messages, each with the milliseconds of uptime elapsed since this class
 * initialized, appending under a lock on the shared list.
 */
package com.zenvivel.log;

import android.os.SystemClock;

import java.util.LinkedList;

public final class StartupLog {

	final static long startTime = SystemClock.uptimeMillis();
	static LinkedList<Entry> entries = new LinkedList<Entry>();

	static {
		// Adds the first entry during class initialization, so its elapsed time is near zero.
		log("startup log start");
	}

	public static void log(String msg) {
		long elapsedMillis = SystemClock.uptimeMillis() - startTime;
		Entry entry = new Entry();
		entry.message = msg;
		entry.timeMillis = elapsedMillis;
		synchronized (entries) {
			entries.addLast(entry);
		}
	}

	final static class Entry {
		public String message;
		public long timeMillis;
	}
}
