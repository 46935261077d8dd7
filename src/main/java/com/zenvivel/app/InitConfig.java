/*
 * Plain holder of start-up options: application, names, logging switches and sizes, and reporting
 * flags. Any field not set keeps Java's zero, false or null.
 */
package com.zenvivel.app;

import android.app.Application;

/**
 * Start-up settings handed to AppBootstrap.initialize.
 */
public final class InitConfig {
	public Application application;
	public String appName;
	public String processName;
	public String logTagPrefix;
	public boolean debugEnabled;
	public boolean fullLogging;
	public boolean fileLogging;
	public int profilingDelayMs;
	public int traceBufferSize;
	public boolean crashReport;
	public boolean analytics;
	public boolean checkUpdate;
	public int logFlags;
}
