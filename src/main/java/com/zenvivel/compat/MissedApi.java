/*
 * Resolves, once when the class initializes, platform constants, styleable attribute indices and
 * method handles that the public Android SDK may not expose, by reading them through reflection.
 * Each constant starts from a literal fallback and is overwritten only when its reflective lookup
 * succeeds, and lookup failures are swallowed so one missing member does not stop the others.
 * Method handles stay null when the method is not found, so code using them has to check for null
 * before invoking. Calling init() forces this loading at a chosen moment.
 */
package com.zenvivel.compat;

import android.appwidget.AppWidgetHost;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.zenvivel.log.DebugLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MissedApi {

	/**
	 * The final fields are each assigned exactly once in the static block, from their fallback or
	 * from a successful lookup; the non-final attribute fields keep 0, or null for the array, when
	 * their lookup fails.
	 */
	public static final String manageAllAppsAction;
	public static int[] providerInfoStyleable;
	public static int configureAttr;
	public static int initialLayoutAttr;
	public static int minHeightAttr;
	public static int minWidthAttr;
	public static int updatePeriodAttr;
	public static final String mobileDataSetting;
	public static final int brightnessOn;
	public static final int wifiApStateEnabling;
	public static final int wifiApStateEnabled;
	public static final int wifiApStateFailed;
	public static String changedPackageListExtra;
	public static String externalAppsAvailableAction;
	public static String externalAppsUnavailableAction;
	public static int pointerIndexShift;
	public static int pointerIndexMask;

	/**
	 * Reflective handles filled in by the static block; each remains null when its method cannot
	 * be found on the running platform.
	 */
	static Method bitmapSameAsMethod;
	static Method xVelocityWithIdMethod;
	static Method xVelocityMethod;
	static Method currentToCanonicalMethod;
	static Method globalSearchActivityMethod;
	static Method getMobileDataEnabledMethod;
	static Method setMobileDataEnabledMethod;
	static Method getWifiApStateMethod;
	static Method setWifiApEnabledMethod;
	static Method clearViewsMethod;

	static {
		// One loader serves the internal styleable lookup and the mobile-data lookups below.
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		Class<?> clazz;
		// The styleable fields are read in order inside one try, so a failure stops the rest:
		// fields read before it keep their values and later ones stay at their defaults.
		try {
			clazz = classLoader.loadClass("com.android.internal.R$styleable");
			providerInfoStyleable = (int[]) clazz.getDeclaredField("AppWidgetProviderInfo").get(null);
			configureAttr = (Integer) clazz.getDeclaredField("AppWidgetProviderInfo_configure").get(null);
			initialLayoutAttr = (Integer) clazz.getDeclaredField("AppWidgetProviderInfo_initialLayout").get(null);
			minHeightAttr = (Integer) clazz.getDeclaredField("AppWidgetProviderInfo_minHeight").get(null);
			minWidthAttr = (Integer) clazz.getDeclaredField("AppWidgetProviderInfo_minWidth").get(null);
			updatePeriodAttr = (Integer) clazz.getDeclaredField("AppWidgetProviderInfo_updatePeriodMillis").get(
					null);
		} catch (Exception e) {
		}

		// The literal is kept when the Settings field is absent or unreadable; get(null) reads a
		// static field, so no instance is needed.
		String setting = "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS";
		try {
			setting = (String) Settings.class.getDeclaredField("ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS").get(null);
		} catch (Exception ignored) {
		}
		manageAllAppsAction = setting;

		// Kept as the setting name when neither lookup succeeds; the Global lookup is tried only
		// after the Secure one throws.
		String hidden_settingName = "mobile_data";
		try {
			Field field = classLoader.loadClass("android.provider.Settings.Secure").getDeclaredField("MOBILE_DATA");
			hidden_settingName = (String) field.get(null);
		} catch (Exception ex) {
			try {
				Field field = classLoader.loadClass("android.provider.Settings.Global").getDeclaredField("MOBILE_DATA");
				hidden_settingName = (String) field.get(null);
			} catch (Exception ignored) {
			}
		}
		mobileDataSetting = hidden_settingName;

		// Fallback kept when neither class yields the field; only a ClassNotFoundException for the
		// first class leads to the PowerManager attempt, so a missing field on a found class ends
		// the search.
		int hidden_brightnessOn = 255;
		try {
			Class<?> c = Class.forName("android.os.Power");
			Field f = c.getDeclaredField("BRIGHTNESS_ON");
			hidden_brightnessOn = f.getInt(null);
		} catch (ClassNotFoundException e) {
			try {
				Class<?> c = Class.forName("android.os.PowerManager");
				Field f = c.getDeclaredField("BRIGHTNESS_ON");
				hidden_brightnessOn = f.getInt(null);
			} catch (ClassNotFoundException ignored) {
			} catch (NoSuchFieldException ignored) {
			} catch (IllegalArgumentException ignored) {
			} catch (IllegalAccessException ignored) {
			}
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		brightnessOn = hidden_brightnessOn;

		// Each hotspot state below follows the same pattern: the literal fallback is replaced by
		// the WifiManager field only when it can be read.
		int hidden_wifiApStateEnabling = 12;
		try {
			hidden_wifiApStateEnabling = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING").getInt(null);
		} catch (Exception ignored) {
		}
		wifiApStateEnabling = hidden_wifiApStateEnabling;

		// The next state after enabling: the hotspot is on (WIFI_AP_STATE_ENABLED).
		int hidden_wifiApStateEnabled = 13;
		try {
			hidden_wifiApStateEnabled = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLED").getInt(null);
		} catch (Exception ignored) {
		}
		wifiApStateEnabled = hidden_wifiApStateEnabled;

		int hidden_wifiApStateFailed = 14;
		try {
			hidden_wifiApStateFailed = WifiManager.class.getDeclaredField("WIFI_AP_STATE_FAILED").getInt(null);
		} catch (Exception ignored) {
		}
		wifiApStateFailed = hidden_wifiApStateFailed;

		// The Intent extra and both action names below fall back to their literal strings when the
		// matching Intent field cannot be read.
		String hidden_changedPackageListExtra = "android.intent.extra.changed_package_list";
		try {
			hidden_changedPackageListExtra = (String) Intent.class.getDeclaredField("EXTRA_CHANGED_PACKAGE_LIST").get(
					null);
		} catch (Exception ignored) {
		}
		changedPackageListExtra = hidden_changedPackageListExtra;

		String hidden_externalAppsAvailableAction = "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE";
		try {
			hidden_externalAppsAvailableAction = (String) Intent.class.getDeclaredField(
					"ACTION_EXTERNAL_APPLICATIONS_AVAILABLE").get(null);
		} catch (Exception ignored) {
		}
		externalAppsAvailableAction = hidden_externalAppsAvailableAction;

		String hidden_externalAppsUnavailableAction = "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE";
		try {
			hidden_externalAppsUnavailableAction = (String) Intent.class.getDeclaredField(
					"ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE").get(null);
		} catch (Exception ignored) {
		}
		externalAppsUnavailableAction = hidden_externalAppsUnavailableAction;

		// Both MotionEvent values fall back to their literals; the cast to Integer unboxes the
		// static int that get(null) returns.
		int hidden_pointerIndexShift = 8;
		try {
			hidden_pointerIndexShift = (Integer) MotionEvent.class.getDeclaredField("ACTION_POINTER_INDEX_SHIFT").get(
					null);
		} catch (Exception ignored) {
		}
		pointerIndexShift = hidden_pointerIndexShift;

		int hidden_pointerIndexMask = 0xff00;
		try {
			hidden_pointerIndexMask = (Integer) MotionEvent.class.getDeclaredField("ACTION_POINTER_INDEX_MASK").get(
					null);
		} catch (Exception ignored) {
		}
		pointerIndexMask = hidden_pointerIndexMask;

		try {
			bitmapSameAsMethod = Bitmap.class.getDeclaredMethod("sameAs", Bitmap.class);
		} catch (Exception ignored) {
		}

		// Both lookups share one try, so if the int overload is missing the no-argument
		// getXVelocity is not looked up either and both handles stay null.
		try {
			xVelocityWithIdMethod = VelocityTracker.class.getDeclaredMethod("getXVelocity", int.class);
			xVelocityMethod = VelocityTracker.class.getDeclaredMethod("getXVelocity");
		} catch (Exception ignored) {
		}

		try {
			currentToCanonicalMethod = PackageManager.class.getDeclaredMethod("currentToCanonicalPackageNames",
					String[].class);
		} catch (Exception ignored) {
		}

		try {
			globalSearchActivityMethod = PackageManager.class.getDeclaredMethod("getGlobalSearchActivity");
		} catch (Exception ignored) {
		}

		// Unlike the lookups above, the next four catch only NoSuchMethodException.
		try {
			getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
		} catch (NoSuchMethodException ignored) {
		}

		try {
			setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",
					boolean.class);
		} catch (NoSuchMethodException ignored) {
		}

		try {
			getWifiApStateMethod = WifiManager.class.getDeclaredMethod("getWifiApState");
		} catch (NoSuchMethodException ignored) {
		}

		try {
			setWifiApEnabledMethod = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class,
					boolean.class);
		} catch (NoSuchMethodException ignored) {
		}

		try {
			clearViewsMethod = AppWidgetHost.class.getDeclaredMethod("clearViews");
			// Only this handle is made accessible, so invoke can reach clearViews even if it is
			// not public.
			clearViewsMethod.setAccessible(true);
		} catch (NoSuchMethodException ignored) {
		}
	}

	/**
	 * Calling this triggers class initialization, which runs the static block once; the log line
	 * appears only when DebugLog.level is -1 or 0.
	 */
	public static void init() {
		DebugLog.info("Init MissedAPI");
	}
}
