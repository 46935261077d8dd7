/*
 * Static lazy cache over SharedPrefs for four settings: the SIM country ISO and three first-time
 * flags. Each getter reads storage only while its cache is null. Each setter or clear skips the
 * write when the cached value is already the new one.
 */
package com.elbelix.common;

import com.zenvivel.prefs.SharedPrefs;

/**
 * 应用配置类，注意要用代码实现懒加载
 */
public final class AppPreferences {

    private static String simCountryIsoKey = "sim_county_iso";
    /**
     * null marks a value that has not yet been loaded.
     */
    private static String simCountryIsoCache;

    public static String getSimCountryIso() {
        if (null == simCountryIsoCache) {
            simCountryIsoCache = SharedPrefs.getString(simCountryIsoKey, "");
        }
        return simCountryIsoCache;
    }
    
    public static void setSimCountryIso(String iso) {
        // Compares against the cache, so a set before any get writes even if storage already holds
        // iso; iso must not be null.
        if (!iso.equals(simCountryIsoCache)) {
            simCountryIsoCache = iso;
            SharedPrefs.putString(simCountryIsoKey, iso);
        }
    }

    private static String firstStartKey = "first_start";
    private static Boolean firstStartCache = null;

    /**
     * Defaults to true when nothing is stored, so a fresh install counts as a first start.
     */
    public static boolean isFirstStart() {
        if (null == firstStartCache) {
            firstStartCache = SharedPrefs.getBoolean(firstStartKey, true);
        }
        return firstStartCache;
    }
    
    public static void clearFirstStart() {
        // Also writes when the cache was never loaded, since the stored value is unknown then.
        if (null == firstStartCache || firstStartCache.booleanValue()) {
            firstStartCache = false;
            SharedPrefs.putBoolean(firstStartKey, false);
        }
    }

    private static String firstUseKey = "first_use";
    private static Boolean firstUseCache = null;

    public static boolean isFirstUse() {
        if (null == firstUseCache) {
            firstUseCache = SharedPrefs.getBoolean(firstUseKey, true);
        }
        return firstUseCache;
    }
    
    public static void clearFirstUse() {
        if (null == firstUseCache || firstUseCache.booleanValue()) {
            firstUseCache = false;
            SharedPrefs.putBoolean(firstUseKey, false);
        }
    }
    
    private static String firstLaunchKey = "first_launch";
    private static Boolean firstLaunchCache;
    
    public static Boolean getFirstLaunch() {
        if(null == firstLaunchCache) {
            firstLaunchCache = SharedPrefs.getBoolean(firstLaunchKey, true);
        }
        return firstLaunchCache;
    }
    
    public static void setFirstLaunch(Boolean firstLaunch) {
        // firstLaunch must be non-null; because the cache starts null, the first call always
        // writes.
        if(!firstLaunch.equals(firstLaunchCache)) {
            firstLaunchCache = firstLaunch;
            SharedPrefs.putBoolean(firstLaunchKey, firstLaunch);
        }
    }
}
