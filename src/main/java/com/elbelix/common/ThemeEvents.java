/*
 * Builds analytics event names once at startup and reports start, finish, apply and failure events
 * through MobclickAgent, with the package name as the value. Each name is a prefix from region and
 * package plus a suffix. initEventNames must run before any report, and ThemeApp does this in
 * onCreate; otherwise the names stay null. First start and first apply also send a one-time event,
 * gated by flags in AppPreferences.
 */
package com.elbelix.common;

import android.content.Context;

import com.zenvivel.device.AppContext;
import com.elbelix.utils.RegionUtils;
import com.umeng.analytics.MobclickAgent;

public final class ThemeEvents {

    /** 国内：c_0_click, 国外：g_0_click*/
    public static String showEvent;
	public static String clickEvent;
	public static String startEvent;
	public static String finishEvent;
	public static String applyEvent;
	public static String themeCenterEvent;
	public static String launchEvent;
    public static String firstInstallEvent;
    public static String singleClickEvent;
    public static String firstDownloadEvent;

    public static String cancelEvent;
    public static String failureEvent;

    public static String clickDialogEvent;

    private static String firstStartEvent;
    private static String firstUseEvent;

    public static void initEventNames(Context context) {
        // The channel prefix is c_ in the China region and g_ elsewhere.
        String channelPrefix = "g_";
		if (RegionUtils.isChinaRegion(context)) {
		    channelPrefix = "c_";
		}

		String appNo = "__";
		if (context.getPackageName().startsWith("com.cydemex.flashlockscreen.theme.")) {
		    appNo = "0_";
		}

		// Packages outside the theme family get the prefix g___ whatever the region. A theme
		// package in China yields c_0_click, one outside China yields g_0_click, and any other
		// package yields g___click.
		if (appNo.equals("__")) {
		    channelPrefix= "g_";
		}

		String eventPrefix = channelPrefix + appNo;
		clickEvent = eventPrefix + "click";
        startEvent = eventPrefix + "start";
        finishEvent = eventPrefix + "finish";
        applyEvent = eventPrefix + "apply";
        themeCenterEvent = eventPrefix + "themeCenter";
        showEvent = eventPrefix + "show";
        launchEvent = eventPrefix + "launch";
        firstInstallEvent = eventPrefix + "f_install";
        singleClickEvent = eventPrefix + "single_c";
        firstDownloadEvent = eventPrefix + "dl_frist";

        cancelEvent = eventPrefix + "cancel";
        failureEvent = eventPrefix + "failure";

        clickDialogEvent = eventPrefix + "click_dialog";

        firstStartEvent = eventPrefix + "f_start";
        firstUseEvent = eventPrefix + "f_use";
	}
	
    public static void reportAppStart() {
        // Clearing the flag first means the one-time event is sent only on the first call; the
        // regular start event follows on every call.
        if (AppPreferences.isFirstStart()) {
            AppPreferences.clearFirstStart();
            MobclickAgent.onEvent(AppContext.getContext(), firstStartEvent, AppContext.getContext().getPackageName()); 
        }

        MobclickAgent.onEvent(AppContext.getContext(), startEvent, AppContext.getContext().getPackageName());
    }

    public static void reportAppFinish() {
        MobclickAgent.onEvent(AppContext.getContext(), finishEvent, AppContext.getContext().getPackageName());
    }

    public static void reportThemeApply() {
        if (AppPreferences.isFirstUse()) {
            AppPreferences.clearFirstUse();
            MobclickAgent.onEvent(AppContext.getContext(), firstUseEvent, AppContext.getContext().getPackageName());
        }

        MobclickAgent.onEvent(AppContext.getContext(), applyEvent, AppContext.getContext().getPackageName());
    }

    public static void reportFailure(){
        MobclickAgent.onEvent(AppContext.getContext(),failureEvent,AppContext.getContext().getPackageName());
    }

}
