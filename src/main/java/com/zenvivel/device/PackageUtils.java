/*
 * Derives a build time for the running app from the modification time of classes.dex in its
 * installed APK, formats it with TimeUtils and keeps it in a static field after the first call.
 * The package manager is also fetched once and reused.
 */
package com.zenvivel.device;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PackageUtils {
  static int cachedValue = -1;
  static String cachedName = null;
  static PackageManager packageManager = null;
  static String buildTimeText = null;

  public static String getPackageName() {
    return AppContext.getContext().getPackageName();
  }
  
  /**
   * The result is cached even when getDexTime returned -1, so a failed lookup is formatted once
   * and never retried.
   */
  public static String getBuildTime(){
	  if (buildTimeText == null) {
		buildTimeText = TimeUtils.formatTimestamp(getDexTime(AppContext.getContext().getPackageName()));
	}
	  return buildTimeText;
  }
	  
  /**
   * Returns the modification time of classes.dex inside the APK, or -1 on any failure, including a
   * missing entry. The ZipFile is closed either way.
   */
  private static long getDexTime(String packageName) {
      if (packageManager == null) {
          packageManager = AppContext.getContext().getPackageManager();
      }
      ApplicationInfo ai;
      long result = -1;
      try {
          ai = packageManager.getApplicationInfo(packageName, 0);
          ZipFile zf = new ZipFile(ai.sourceDir);
          try {
              ZipEntry ze = zf.getEntry("classes.dex");
              result = ze.getTime();
          } finally {
              zf.close();
          }
      } catch (Exception e) {
      }
      return result;
  }
}
