package com.zenvivel.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zenvivel.app.RuntimeInfo;
import com.zenvivel.device.AppContext;
import com.zenvivel.reflect.ReflectUtils;
import com.zenvivel.thread.TaskRunner;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-through cache over one preferences file named from RuntimeInfo.processName. openPrefs must
 * run before any getter or setter, or prefs is null.
 */
public class SharedPrefs {
	static final String prefFileName = RuntimeInfo.processName + "_pref";

	// In-memory cache of values read or written
	private static Map<String, Object> cache;

	static SharedPreferences prefs = null;
	/**
	 * Stays null when Editor cannot be loaded or has no apply method; setters then run commit on a
	 * TaskRunner thread instead.
	 */
	static Method applyMethod;
	static {
		Class<?> clazz = ReflectUtils.loadClassByName(ClassLoader.getSystemClassLoader(), Editor.class.getName());
		if (clazz != null)
			applyMethod = ReflectUtils.findMethod(clazz, "apply");
		else
			applyMethod = null;
		cache = Collections.synchronizedMap(new HashMap<String, Object>());
	}
	
	public static void openPrefs() {
		synchronized (SharedPrefs.class) {
			prefs = AppContext.getContext().getSharedPreferences(prefFileName,
					Context.MODE_PRIVATE);
		}
	}

	public static String getString(String stringKey, String def) {
		// Cache lookups happen outside the lock, so only the disk read and cache fill are guarded.
		Object ret = cache.get(stringKey);
		String retVal;
		if (ret != null) {
			retVal = ret.toString();
		} else {
			synchronized (SharedPrefs.class) {
				retVal = prefs.getString(stringKey, def);
				// Only a stored value is cached; a default is not, so contains stays false for it.
				if (prefs.contains(stringKey))
					cache.put(stringKey, retVal);
			}
		}
		return retVal;
	}

	public static void putString(String stringKey, String stringValue) {
		boolean skip = false;
		// A write is skipped when the stored value already equals the new one. A null value is
		// never skipped, because the previous value must be non-null to compare.
		if (contains(stringKey)) {
			String preValue = getString(stringKey, null);
			if (preValue != null && preValue.equals(stringValue))
				skip = true;
		}
		if (skip)
			return;
		// Proactively commit to cache for faster write/read access
		cache.put(stringKey, stringValue);
		synchronized (SharedPrefs.class) {
			final Editor editor = prefs.edit().putString(stringKey, stringValue);
			if (applyMethod != null) {
				editor.apply();
			} else {
				TaskRunner.execute(new Runnable() {
					public final void run() {
						editor.commit();
					}
				});
			}
		}
	}

	/**
	 * The value read from disk is not cached here, unlike getString, so each miss reads prefs
	 * again.
	 */
	public static boolean getBoolean(String booleanKey, boolean def) {
		Object ret = cache.get(booleanKey);
		boolean retVal;
		if (ret != null) {
			// Unboxing assumes the cache holds a Boolean under this key; a String cached by the
			// same key would throw ClassCastException.
			retVal = (boolean) ret;
		} else {
			synchronized (SharedPrefs.class) {
				retVal = prefs.getBoolean(booleanKey, def);
			}
		}
		return retVal;
	}

	public static void putBoolean(String booleanKey, boolean booleanValue) {
		if (contains(booleanKey)) {
			// The default false is never used here, because contains has already confirmed the key
			// exists.
			boolean preValue = getBoolean(booleanKey, false);
			if (preValue == booleanValue)
				return;
		}
		cache.put(booleanKey, booleanValue);

		synchronized (SharedPrefs.class) {
			final Editor editor = prefs.edit();
			editor.putBoolean(booleanKey, booleanValue);
			if (editor != null) {
				if (applyMethod != null){
					editor.apply();
				}
					
				else {
					TaskRunner.execute(new Runnable() {
						public final void run() {
							editor.commit();
						}
					});
				}
			}
		}
	}

	/**
	 * True when the key is cached or stored.
	 */
	private static boolean contains(String key) {
		boolean retval = false;
		// First try and retrieve from cache
		if (cache.containsKey(key))
			retval = true;
		else {
			synchronized (SharedPrefs.class) {
				retval = prefs.contains(key);
			}
		}
		return retval;
	}
}
