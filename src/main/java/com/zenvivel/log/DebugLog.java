/*
 * Writes tagged, sequence-numbered messages to logcat according to the static level and, while
 * file logging is on, also queues each line for a log file on external storage. setFileLogging
 * opens or closes that file, sharing fileWriter and the pendingLines queue with log() and
 * flushTask. flushTask drains the queue to the writer and re-posts itself on TaskRunner every 15
 * seconds until the writer is cleared. Turning file logging on also posts cleanOldLogs, which
 * deletes stale .log files, and installCrashHandler chains a handler that logs an uncaught
 * exception and flushes the queue before passing it on.
 */
package com.zenvivel.log;

import android.os.Environment;

import com.zenvivel.device.DeviceInfo;
import com.zenvivel.device.LogDir;
import com.zenvivel.device.PackageUtils;
import com.zenvivel.device.ProcessUtils;
import com.zenvivel.device.ThreadChecks;
import com.zenvivel.device.TimeUtils;
import com.zenvivel.thread.TaskRunner;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public final class DebugLog {
	/**
	 * 这里请设置为自己的应用名称以标识 LOG
	 */
	public static String logTagPrefix;

	// default: only errors are logged
	public static int level = 2;

	/**
	 * Numbers every log line across threads; the first call gets 0.
	 */
	private static final AtomicInteger sequence = new AtomicInteger();
	/**
	 * fileWriter and pendingLines are set together when a file log opens and cleared together when
	 * it closes; a non-null pendingLines is what makes log() queue lines for the file.
	 */
	private static PrintWriter fileWriter = null;
	private static LinkedList<String> pendingLines = null;

	// 文件输出
	static Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			// Reads the writer once; when it is null the task returns without re-posting itself,
			// which is how the periodic flush stops after a close.
			PrintWriter output = fileWriter;
			if (output != null) {
				boolean ok = false;
				try {
					LinkedList<String> entries = pendingLines;
					if (entries != null) {
						// Holding the queue's lock while draining makes log() callers wait to
						// append, so no line slips in between getFirst and removeFirst.
						synchronized (entries) {
							while (!entries.isEmpty()) {
								String entry = entries.getFirst();
								entries.removeFirst();
								output.println(entry);
							}
						}
					}
					output.flush();
					ok = true;
				} catch (Exception e) {
				}
				// On success the task re-posts itself after 15000 ms; an exception while writing
				// turns file logging off through the asynchronous close path.
				if (ok)
					TaskRunner.postDelayed(flushTask, 15000);
				else {
					android.util.Log.e("LOG", "Unable to flush file log to disk, now disable it");
					setFileLogging(false, false);
				}
			}
		}
	};

	/**
	 * Each thread reuses its own buffer to build messages instead of allocating one per call.
	 */
	static ThreadLocal<StringBuffer> bufferHolder = new ThreadLocal<StringBuffer>();

	/**
	 * Builds "[prefix.seq][N/A.N/A] msg": prefix App, sequence 5 and msg hi give "[App.5][N/A.N/A]
	 * hi"; a null logTagPrefix is appended as the text null.
	 */
	private static void log(int level, String msg) {
		StringBuffer buffer = bufferHolder.get();
		String sMsg;
		if (buffer == null)
			bufferHolder.set(buffer = new StringBuffer());
		synchronized (buffer) {
			buffer.setLength(0);
			// 此处改为自己应用的标识
			buffer.append('[').append(logTagPrefix).append('.').append(sequence.getAndIncrement());
			buffer.append("][").append("N/A").append('.').append("N/A");
			buffer.append("] ").append(msg);
			sMsg = buffer.toString();
		}
		// Level 0 goes to Log.i, 1 to Log.d and 2 to Log.e, all under the tag N/A; any other value
		// reaches no logcat output but is still queued for the file.
		switch (level) {
		case 0:
			android.util.Log.i("N/A", sMsg);
			break;
		case 1:
			android.util.Log.d("N/A", sMsg);
			break;
		case 2:
			android.util.Log.e("N/A", sMsg);
			break;
		}

		// 处理文件输出
		LinkedList<String> entries = pendingLines;
		// The file copy gets one more prefix, so the example above is stored as
		// "[N/A][App.5][N/A.N/A] hi".
		if (entries != null) {
			try {
				synchronized (buffer) {
					buffer.setLength(0);
					buffer.append('[').append("N/A").append(']').append(sMsg);
					sMsg = buffer.toString();
				}
				synchronized (entries) {
					entries.addLast(sMsg);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes only when level is -1 or 0.
	 */
	public static void info(String msg) {
		switch (level) {
		case -1:
		case 0:
			log(0, msg);
			break;
		}
	}

	/**
	 * Writes at level 2 whenever level is -1 through 2, so any other level value silences errors
	 * too.
	 */
	public static void error(String msg) {
		switch (level) {
		case -1:
		case 0:
		case 1:
		case 2:
			log(2, msg);
			break;
		}
	}

	/**
	 * Appends the stack trace after a newline; the trace is empty for a null throwable or for a
	 * cause chain that contains an UnknownHostException.
	 */
	public static void logException(String message, Throwable e) {
		switch (level) {
		case -1:
		case 0:
		case 1:
		case 2:
			log(2, message + "\n" + stackTraceOf(e));
			break;
		}
	}

	/**
	 * The whole cause chain is checked before printing, so a wrapped UnknownHostException also
	 * yields an empty string.
	 */
	private static String stackTraceOf(Throwable e) {
		String sStack = "";
		if (e != null) {
			Throwable t;
			// 通常此处为 DNS 错误，不用记入 LOG
			for (t = e; t != null; t = t.getCause())
				if (t instanceof UnknownHostException)
					return sStack;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			sStack = sw.toString();
		}
		return sStack;
	}

	public static void disableFileLog() {
		setFileLogging(false, false);
	}

	/**
	 * Asking to turn on while external storage is not mounted is handled as a request to turn off.
	 * With immediate true the open or close runs on the calling thread, otherwise through
	 * TaskRunner.execute.
	 */
	public static void setFileLogging(boolean on, boolean immediate) {
		String sdcardState = Environment.getExternalStorageState();
		if (on && !Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			on = false;
			android.util.Log.e("LOG", "ERROR: sdcard not available, could not create log file -- disable it");
		}
		if (on) {
			android.util.Log.e("LOG", " ");
			android.util.Log.e("LOG",
					"#######################################################################################");
			android.util.Log
					.e("LOG", "#  WARNING! WARNING! enabling file based log - this would degrade app performance!!!  #");
			android.util.Log
					.e("LOG", "#######################################################################################");
			android.util.Log.e("LOG", " ");
			Runnable openLog = new Runnable() {
				@Override
				public void run() {
					String packageName = PackageUtils.getPackageName();
					String processName = ProcessUtils.getSafeProcessName();
					processLabel = ProcessUtils.getProcessName();
					int pid = android.os.Process.myPid();
					int uid = android.os.Process.myUid();

					String now = TimeUtils.nowString();
					String compileAt = PackageUtils.getBuildTime();

					// For example uid 10050, pid 1234 and process name main give
					// "<now>_u-10050_p-1234_main.log" inside the log directory.
					String logFileName = now + "_u-" + uid + "_p-" + pid + "_" + processName + ".log";
					File logFile = new File(LogDir.getLogDir(), logFileName);
					try {
						PrintWriter output = new PrintWriter(logFile);
						// A writer left from an earlier enable is closed before it is replaced.
						if (fileWriter != null)
							fileWriter.close();
						// fileWriter is set before the queue exists, and lines logged before
						// pendingLines is assigned are not queued, so they never reach the file.
						fileWriter = output;
						LinkedList<String> entries = new LinkedList<String>();
						pendingLines = entries;
						output.println("+++ LOG start @ " + now);
						output.println("+++ packageName: " + packageName);
						output.println("+++ processName: " + processLabel);
						output.println("+++ processID: " + pid);
						output.println("+++ userID: " + uid);
						output.println("+++ logFileName: " + logFile.getPath());
						output.println("+++ compile at: " + compileAt);
						output.println();
						// 设备信息
						output.println(DeviceInfo.describe());
						output.println();
						// Starts the periodic flush; the header written above is pushed to disk by
						// the first flush.
						TaskRunner.postDelayed(flushTask, 15000);
						android.util.Log.e("LOG",
								"enable file log success @ " + logFile.getCanonicalPath());
						android.util.Log.e("LOG", " ");
					} catch (Exception e) {
						// Both fields are cleared and a close is scheduled through disableFileLog,
						// which then finds no writer to finish.
						fileWriter = null;
						pendingLines = null;
						disableFileLog();
						android.util.Log.e("LOG",
								"Unable to create file log @ " + logFileName, e);
					}
				}
			};
			Runnable cleanLogs = new Runnable() {
				@Override
				public void run() {
					cleanOldLogs();
				}
			};
			// Old-log cleanup is posted to TaskRunner each time file logging is turned on.
			TaskRunner.post(cleanLogs);
			if (immediate)
				openLog.run();
			else
				TaskRunner.execute(openLog);
		} else {
			Runnable closeLog = new Runnable() {
				@Override
				public void run() {
					try {
						// A final flush writes the queued lines first; it re-posts itself, but
						// that later run finds fileWriter null and stops.
						flushTask.run();
					} catch (Exception e) {
					}
					// Dropping the queue here stops log() from adding lines that would no longer
					// be written.
					DebugLog.pendingLines = null;
					try {
						PrintWriter output = fileWriter;
						fileWriter = null;
						if (output != null) {
							String packageName = PackageUtils.getPackageName();
							String processName = ProcessUtils.getProcessName();
							int pid = android.os.Process.myPid();
							int uid = android.os.Process.myUid();
							String now = TimeUtils.nowString();
							output.println("--- LOG stop @ " + now);
							output.println("--- packageName: " + packageName);
							output.println("--- processName: " + processName);
							output.println("--- processID: " + pid);
							output.println("--- userID: " + uid);
							output.println();
							output.flush();
							output.close();
						}
					} catch (Exception e) {
					} finally {
						// The finally block leaves both fields null even if writing the footer
						// throws.
						fileWriter = null;
						pendingLines = null;
					}
				}
			};
			if (immediate)
				closeLog.run();
			else
				TaskRunner.execute(closeLog);
		}
	}

	/**
	 * Becomes false the first time cleanOldLogs finds nothing to delete or cannot list the
	 * directory, after which cleanup does nothing for the rest of the process.
	 */
	static boolean fileLogAllowed = true;
	/**
	 * Replaced by the process name when a file log opens; the crash handler prints it.
	 */
	static String processLabel = "unknown";

	static void cleanOldLogs() {
		if (fileLogAllowed) {
			final StopWatch stopWatch = new StopWatch();
			stopWatch.start();
			File logDir = LogDir.getLogDir();
			String[] logFileNames = logDir.list(new FilenameFilter() {
				// 一天的毫秒数
				final long oneDayMillis = 24 * 60 * 60 * 1000;
				final long startMillis = System.currentTimeMillis();
				// 最多删除的文件数量
				int removeCount = 20;

				@Override
				public boolean accept(File dir, String filename) {
					// Accepts at most 20 .log names per call: files modified more than 1000 ms
					// after the start time, or any entry older than one day; one modified 25 hours
					// ago is 90,000,000 ms old, above 86,400,000, so it is accepted.
					if (removeCount > 0 && filename.endsWith(".log")) {
						File file = new File(dir, filename);
						long lastModifiedMillis = file.lastModified();
						if ((file.isFile() && lastModifiedMillis > startMillis + 1000)
								|| startMillis - lastModifiedMillis > oneDayMillis) {
							removeCount--;
							return true;
						}
					}
					return false;
				}
			});
			// File.list returns null when the directory cannot be read.
			if (logFileNames == null || logFileNames.length == 0) {
				fileLogAllowed = false;
				return;
			}
			for (String logFileName : logFileNames) {
				File logFile = new File(logDir, logFileName);
				// Old entries that are not plain files pass the age test in the filter but are
				// skipped here.
				if (logFile.isFile()) {
					try {
						logFile.delete();
					} catch (Exception ignored) {
					}
				}
			}
			// With a single lap recorded, the average equals the cleanup time in milliseconds.
			stopWatch.lap();
			DebugLog.info("clear: " + stopWatch.average());
		}
	}

	/**
	 * Wraps the calling thread's current handler; ensureUiThread runs first.
	 */
	public static void installCrashHandler() {
		ThreadChecks.ensureUiThread();

		Thread currentThread = Thread.currentThread();
		final Thread.UncaughtExceptionHandler oldHandler = currentThread.getUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				// The report goes through error, so it is written only when level is -1 through 2.
				error("############# [BEGIN] ####################################");
				error(processLabel);
				error("----------------------------------------------------------"
						+ DeviceInfo.describe());
				error("----------------------------------------------------------");
				logException("!!!!!! Uncaught Exception from main thread: " + ex.getClass().getName(), ex);
				error("############# [END] ######################################");
				// Flushes synchronously when a file log is open, so the queued lines, crash report
				// included, reach the file before the previous handler runs.
				if (flushTask != null)
					flushTask.run();
				oldHandler.uncaughtException(t, ex);
			}
		};
		currentThread.setUncaughtExceptionHandler(handler);
	}
}
