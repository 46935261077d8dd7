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
    File externalDir = Environment.getExternalStorageDirectory();
    String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");
    if (emulatedTarget == null || emulatedTarget.length() == 0) {
      emulatedTarget = "/storage/emulated";
    }
    String path = externalDir.getPath();
    // On emulated storage, the EXTERNAL_STORAGE variable is used as the root instead; new File
    // throws if that variable is unset.
    if (path.startsWith(emulatedTarget)) {
      storageRoot = new File(System.getenv("EXTERNAL_STORAGE"));
    } else {
      storageRoot = externalDir;
    }
    appDir = new File(storageRoot, "zenvivel");
  }

  /**
   * Creates the ".log" folder on demand, so each call may touch the filesystem.
   */
  public static File getLogDir() {
    if (cachedLogDir == null) {
      cachedLogDir = new File(appDir, AppContext.getDirName());
    }
    File logDir = new File(cachedLogDir, ".log");
    FileUtils.ensureDirectory(logDir.getPath());
    return logDir;
  }
}
