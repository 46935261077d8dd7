package com.zenvivel.device;

import android.app.Application;
import android.content.Context;

import com.zenvivel.compat.MissedApi;

/**
 * Holds the application and its names for the whole process; set once by AppBootstrap.
 */
public final class AppContext {
	private static Application application;
	private static String appName;
	private static String processName;

	/**
	 * Each call replaces all three values.
	 */
	public static void init(Application app, String name, String process) {
		application = app;
		appName = name;
		processName = process;
	}

	public static Context getContext() {
		// Null until init has run; callers must check.
		return application == null ? null : application.getApplicationContext();
	}

	/**
	 * The folder, under the log root, that holds this app's logs.
	 */
	public static String getDirName() {
		// Null before init.
		return appName;
	}

	public static void initSystemDelegates() {
		MissedApi.init();
	}

	public static void startSystemDelegates() {
		// Nothing in this app has a system delegate that needs starting.
	}
}
