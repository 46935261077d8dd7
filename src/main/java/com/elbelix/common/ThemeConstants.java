/*
 * Shared constant paths, preference keys and a package name. apkPath is the same download location
 * that ThemeCenterInterface.use builds for the lockscreen APK.
 */
package com.elbelix.common;

import java.io.File;

import com.zenvivel.app.StoragePaths;

public final class ThemeConstants {
    public static final String apkPath = StoragePaths.downloadDir + File.separator + "flashlockscreen.apk";
    public static String commonConfigKey = "common_config";
    public static String firstLaunchKey = "first_launch";
    public static String detailPackage = "com.idotools.theme_detail";
}
