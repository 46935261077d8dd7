/*
 * The file name is fixed when the class loads, so RuntimeInfo.processName must be set before
 * BigPrefs is first touched.
 */
package com.zenvivel.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zenvivel.app.RuntimeInfo;
import com.zenvivel.device.AppContext;
import com.zenvivel.reflect.ReflectUtils;

import java.lang.reflect.Method;

/**
 * Second preferences file, named from RuntimeInfo.processName plus "_big". openBigPrefs must run
 * before prefs is used.
 */
public class BigPrefs {
	
	static SharedPreferences prefs = null;
	static final String bigFileName = RuntimeInfo.processName + "_big";
	
	static Method applyMethod;
	static {
		// Looks up Editor's apply through the system class loader; applyMethod stays null if
		// either the class or the method is not found.
		Class<?> clazz = ReflectUtils.loadClassByName(ClassLoader.getSystemClassLoader(), Editor.class.getName());
		if (clazz != null)
			applyMethod = ReflectUtils.findMethod(clazz, "apply");
		else
			applyMethod = null;
	}
	
	public static void openBigPrefs() {
		synchronized (BigPrefs.class) {
			prefs = AppContext.getContext().getSharedPreferences(bigFileName,
					Context.MODE_PRIVATE);
		}
	}
}
