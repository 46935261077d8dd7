/*
 * Script bridge registered on both store WebViews as android_theme_itfc. It turns page calls into
 * downloads, cancels, theme use, market links and title changes. Download state is shared with
 * BaseRequestCallBack through DownloadManager, and the chosen theme is stored in
 * ThemeWebViewController for ThemeCenter's focus check. Bridge methods run on the WebView's bridge
 * thread, so UI work is posted to the main thread.
 */
package com.elbelix.base;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.zenvivel.app.StoragePaths;
import com.zenvivel.device.AppContext;
import com.zenvivel.thread.TaskRunner;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeAppUtils;

import java.io.File;

/**
 * 主题中心JS接口.
 */
public class ThemeCenterInterface {

    private Activity mThemeCenterActivity;
    private ViewGroup mThemeCenterRootView;
    private TextView mThemeTitle;

    public ThemeCenterInterface(TextView titleText, ViewGroup vg, Activity activity) {
        mThemeTitle = titleText;
        mThemeCenterRootView = vg;
        mThemeCenterActivity = activity;
    }

    @JavascriptInterface
    public void dlByWeb(String url,String path,String themePkg,String id,String type) {
        // The file is saved to the package's theme APK path rather than to the path argument; path
        // is passed on to WebDLCallBack in a later position.
        DownloadManager.getInstance().download(url, ThemeAppUtils.getThemeApkPath(themePkg), true, false,
                new WebDLCallBack(AppContext.getContext(), url, ThemeAppUtils.getThemeApkPath(themePkg), themePkg, id, path, type));
    }

    @JavascriptInterface
    public String getInitJson() {
        return ThemeAppUtils.buildInfoJson(AppContext.getContext());
    }
    
    /**
     * Stores the chosen package and id for ThemeCenter.onWindowFocusChanged, and only type theme
     * does anything further. If the lockscreen package is installed and its version is supported,
     * the theme is applied on the main thread. If the package is missing, an install dialog is
     * shown, flagged true when a valid APK is already at the download path. If the package is
     * installed but too old, the stale APK is deleted and an update dialog is shown.
     */
    @JavascriptInterface
    public void use(String type, String themePkg, String id) {
        ThemeWebViewController.getInstance().mThemeUsePkg = themePkg;
        ThemeWebViewController.getInstance().mThemeUseId = id;

        String downloadPath = StoragePaths.downloadDir + File.separator + "flashlockscreen.apk";

        if (type.equals("theme")) {
            if (ThemeAppUtils.isPackageInstalled("com.zenvivel.flashlockscreen") && ThemeAppUtils.isLockscreenVersionSupported()) {
                // 应用主题
                TaskRunner.runOnMainThreadLater(new Runnable() {
                    @Override
                    public void run() {
                        ThemeAppUtils.applyTheme(themePkg);
                    }
                });
            }

            if (!ThemeAppUtils.isPackageInstalled("com.zenvivel.flashlockscreen")) {
                if (ThemeAppUtils.isValidApk(downloadPath)) {
                    ThemeAppUtils.showActionDialog("install", true, mThemeCenterActivity);
                } else {
                    ThemeAppUtils.showActionDialog("install", false, mThemeCenterActivity);
                }
            } else if (ThemeAppUtils.isPackageInstalled("com.zenvivel.flashlockscreen") && !ThemeAppUtils.isLockscreenVersionSupported()) {
                File file = new File(downloadPath);
                if (file.exists() && file.isFile())
                    file.delete();
                ThemeAppUtils.showActionDialog("update", false, mThemeCenterActivity);
            }
        }

    }

    /**
     * Cancels the download, then returns the last stored percentage for it, or -1 when none was
     * recorded; a download stopped at 40% returns 40.
     */
    @JavascriptInterface
    public int CancelDL(String url, String id, String type, String themePkg) {
        DownloadManager.getInstance().cancel(url);
        if (DownloadManager.mDLProgressMap.get(type + "_" + themePkg) == null)
            return -1;

        return DownloadManager.mDLProgressMap.get(type + "_" + themePkg);
    }

    @JavascriptInterface
    public void openGooglePlay(String packageName) {
        ThemeAppUtils.openMarketPage(packageName);
    }

    /**
     * Posted to the main thread because the title view must be changed there, not on the bridge
     * thread.
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        TaskRunner.runOnMainThreadLater(new Runnable() {

            @Override
            public void run() {
                if (mThemeTitle != null) {
                    mThemeTitle.setText(title);
                }
            }
        });
        
    }
}
