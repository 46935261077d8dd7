package com.zenvivel.device;

import android.os.Environment;

import java.io.File;

/**
 * The log directory sits under "zenvivel" on external storage, in a folder per
 * AppContext.getDirName().
 */
public final class LogDir {
  private static final File storageRoot;
  private static final File appDir;

  private static File cachedLogDir = null;

  static {
    File dcimDir = Environment.getExternalStorageDirectory();
    String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");
    if (emulatedTarget == null || emulatedTarget.length() == 0) {
      emulatedTarget = "/storage/emulated";
    }
    String path = dcimDir.getPath();
    // On emulated storage, the EXTERNAL_STORAGE variable is used as the root instead; new File
    // throws if that variable is unset.
    if (path.startsWith(emulatedTarget)) {
      storageRoot = new File(System.getenv("EXTERNAL_STORAGE"));
    } else {
      storageRoot = dcimDir;
    }
    appDir = new File(storageRoot, "zenvivel");
  }

  /**
   * Creates the ".log" file on demand, so each call may touch the filesystem.
   */
  public static File getLogFile() {
    if (cachedLogDir == null) {
      cachedLogDir = new File(appDir, AppContext.getDirName());
    }
    File logFile = new File(cachedLogDir, ".log");
    FileUtils.ensureFile(logFile.getPath());
    return logFile;
  }
}
