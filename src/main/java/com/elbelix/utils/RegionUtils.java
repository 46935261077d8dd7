/*
 * Decides whether the device counts as being in China. It prefers the SIM country, or the last one
 * saved in preferences when no SIM reports one, and falls back to the configured locale's country.
 * detectChinaRegion() fills the static locale and simCountry that the getters return, so those
 * stay empty or null until it has run.
 */
package com.elbelix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elbelix.common.AppPreferences;

import java.util.Locale;

public final class RegionUtils {

	private static boolean chinaRegion = false;
	private static Locale locale;
	private static String simCountry;
	
	public static boolean detectChinaRegion(Context context) {
		locale = context.getResources().getConfiguration().locale;
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		simCountry = manager.getSimCountryIso();
		//当前没有插入sim卡
		if(TextUtils.isEmpty(simCountry)) {
			simCountry = AppPreferences.getSimCountryIso();
		}
		// When no SIM country is known, chinaRegion keeps its previous value, which is false on
		// first use.
		if ( !TextUtils.isEmpty(simCountry) ) {
			chinaRegion = simCountry.equalsIgnoreCase(Locale.CHINA.getCountry());
			AppPreferences.setSimCountryIso(simCountry);
		}
		return chinaRegion;
	}
	
	public static boolean isChinaRegion(Context context) {
		if( detectChinaRegion(context)) {
			return true;
		}
		return locale.getCountry().equals(Locale.CHINA.getCountry());
	}
	
	public static String getLocaleCountry() {
		return locale != null ? locale.getCountry() : "";
	}
	
	public static String getSimCountry() {
		return TextUtils.isEmpty(simCountry) ? "" : simCountry;
	}
	
	public static Locale getLocale() {
		return locale;
	}
}
