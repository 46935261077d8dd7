/*
 * Finds this process's name by matching its pid against the running app processes, and caches the
 * first match.
 */
package com.zenvivel.device;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

public final class ProcessUtils {
	static String cachedProcessName = null;  
    static String processNameAlt = null;  
    /**
     * With no context it returns "unknown" without caching, so a later call retries. If no process
     * matches the pid, it also returns "unknown" and the cache stays empty.
     */
    public static String getProcessName() {  
        if (cachedProcessName != null) {  
            return cachedProcessName;  
        } else if (AppContext.getContext() == null) {  
            return "unknown";  
        }  
          
        if (cachedProcessName == null) {  
            int pid = android.os.Process.myPid();  
            ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);  
            for (RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {  
                if (processInfo.pid == pid) {  
                    cachedProcessName = processInfo.processName;  
                    return cachedProcessName;  
                }  
            }  
        }  
          
        return "unknown";  
    }  
      
    /**
     * Turns a name such as "app:remote" into "app-remote".
     */
    public static String getSafeProcessName() {  
        return getProcessName().replace(':', '-');  
    }  
  
}
