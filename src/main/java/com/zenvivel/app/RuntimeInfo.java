package com.zenvivel.app;

/**
 * Process-wide values filled once by AppBootstrap.initialize; defaults hold until then.
 */
public final class RuntimeInfo {
	/**
	 * The number of processors on the machine
	 */
	public static int processorCount = 2;

	/**
	 * Name of the current process, "(unknown)" until initialized
	 */
	public static String processName = "(unknown)";
}
