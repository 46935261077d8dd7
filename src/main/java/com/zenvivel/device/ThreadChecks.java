/*
 * Throws IllegalStateException unless called on the main thread, including from threads without a
 * Looper.
 */
package com.zenvivel.device;

import android.os.Looper;

public final class ThreadChecks {
  public static void ensureUiThread() {
    final Looper myLooper = Looper.myLooper();
    if (!Looper.getMainLooper().equals(myLooper)) {
      throw new IllegalStateException("ensureUiThread: thread check failed");
    }
  }
}
