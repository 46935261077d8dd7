package com.zenvivel.app;

/**
 * Directory paths, each ending in a separator except rootDir; null until AppBootstrap.initialize
 * runs.
 */
public final class StoragePaths {
	public static String rootDir;// 主目录
	public static String downloadDir;// 下载临时存放地
	public static String tempDir;// 临时文件存放地
	public static String imageDir;// 图片存放地
	public static String dataDir;// 数据存放地
}
