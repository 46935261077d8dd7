/*
 * Shared path settings; rootDir stays null until some caller assigns it.
 */
package com.zenvivel.files;

public class FileConfig {
	public static String rootDir;
	public static String dataSuffix = ".iDoZ";
	public static String archiveSuffix = ".iDoD";
}
