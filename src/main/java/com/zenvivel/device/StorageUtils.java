/*
 * Reports free space on external storage in kilobytes, or -1 when the storage is not mounted.
 */
package com.zenvivel.device;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils {
  public static long getAvailableStorageKb() {
    long storageLeftInKb = -1;
    String extStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      final File directory = Environment.getExternalStorageDirectory();
      final StatFs stats = new StatFs(directory.getPath());
      final long availableBlocks = stats.getAvailableBlocks();
      final long blockSizeBytes = stats.getBlockSize();
      // Both factors are long: 1000 blocks of 4096 bytes give 4096000 bytes, which is 4000 KB.
      final long storageLeftInBytes = availableBlocks * blockSizeBytes;
      storageLeftInKb = storageLeftInBytes / 1024;
    }
    return storageLeftInKb;
  }
}
