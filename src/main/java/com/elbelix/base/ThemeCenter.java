/*
 * Shows the theme store in a WebView and lays a detail WebView over it when the page opens a
 * window. init loads the store into mWebView with two script bridges, and onCreateWindow hands the
 * page a hidden WebView whose first page start makes handleWebViewLinks build mChildView and load
 * that URL in it. The ThemeWebViewController singleton shares the views and the isChildOpen,
 * isError and download flags, which steer the back key and the back button. Focus changes sync the
 * page's use button, and onDestroy destroys every WebView held here or in the controller.
 */
package com.elbelix.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivel.device.AppContext;
import com.zenvivel.device.DisplayUtils;
import com.zenvivel.thread.TaskRunner;
import com.elbelix.common.ResourceIds;
import com.elbelix.utils.AssetFileUtils;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.RegionUtils;

import java.io.File;

/**
 * 主题中心
 */
public class ThemeCenter extends Activity {

    private ViewGroup mRoot;
    private TextView mTitleText;
    private ImageButton mBackButton;
    private WebView mWebView;
    /**
     * Detail view over mRoot, rebuilt for each opened window and mirrored as the controller's
     * mDetailWebView.
     */
    private WebView mChildView;
    /** The last view handed to a page that opened a window. */
    private WebView mWindowView;
    private WebSettings ws;
    /** 新窗口创建后,只在第一次加载页面时打开详情页 */
    private boolean isFirst;
    /** 用url重载webview */
    private String mChildUrl;
    /**
     * Screen height less 42 dp, matching the detail view's top margin so the view ends at the
     * screen bottom; for example, 1920 px at density 3 gives 1920 - 126 = 1794.
     */
    private int mChildHeight;

    public ThemeCenter() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layoutRefs.theme_web_layout);

        mRoot = findViewById(ResourceIds.idRefs.root);
        mTitleText = findViewById(ResourceIds.idRefs.theme_title_text);
        mBackButton = findViewById(ResourceIds.idRefs.theme_title_back);
        mWebView = findViewById(ResourceIds.idRefs.theme_webview);

        // 初始化参数
        init();
    }

    @SuppressLint("JavascriptInterface")
    private void init() {

        mTitleText.setText(getResources().getString(ResourceIds.stringRefs.theme_lockscreen_landscaping));
        mChildHeight = DisplayUtils.getScreenHeight() - DisplayUtils.dpToPx(42);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.cancelAll();
                finish();
            }
        });

		ws = mWebView.getSettings();
		webViewCommonSetting(mWebView, ws);
        mWebView.setWebViewClient(new ThemeWebViewClient());
        mWebView.setWebChromeClient(new ThemeChromeClient());
        mWebView.loadUrl("http://theme-server.example:16070/themes" + getQueryParams());
        // onDestroy later destroys this view through the controller reference as well as through
        // mWebView.
        ThemeWebViewController.getInstance().mCenterWebView = mWebView;
    }

    private String getQueryParams() {

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("?simCIso=" + RegionUtils.getSimCountry());
        sBuilder.append("&localC=" + RegionUtils.getLocaleCountry());
        sBuilder.append(
                "&market=" + (RegionUtils.isChinaRegion(AppContext.getContext()) ? "china" : "googleplay"));
        return sBuilder.toString();
    }

    /**
     * Shared setup for the main and detail views. The app cache and database live in h5Cache and
     * h5DBCache under the cache dir, and the quota callbacks delete those folders when full.
     * Multiple windows plus automatic window opening route the page's window.open to
     * onCreateWindow.
     */
    private void webViewCommonSetting(WebView webView, WebSettings ws) {
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setAppCacheEnabled(true);
        ws.setAppCachePath(this.getCacheDir().getAbsolutePath() + File.separator + "h5Cache");
        ws.setAppCacheMaxSize(8 * 1024 * 1024);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setDatabaseEnabled(true);
        ws.setGeolocationEnabled(true);
        ws.setDatabasePath(this.getCacheDir().getAbsolutePath() + File.separator + "h5DBCache");
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Exposes this activity to script as errorPage; its reload method is annotated for script
        // calls.
        webView.addJavascriptInterface(this, "errorPage");
        // Each view gets its own bridge object, but all of them share the activity's title text
        // and root.
        webView.addJavascriptInterface(new ThemeCenterInterface(mTitleText, mRoot, this), "android_theme_itfc");
        webView.setBackgroundColor(Color.TRANSPARENT);

        try {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
        }
    }

    /**
     * Back with a detail page open: after a load error the view is removed directly and
     * isChildOpen is cleared; otherwise script window.close() is sent so that onCloseWindow tears
     * the view down. With no detail page open, downloads are cancelled and the activity finishes.
     * Back is always consumed, and exceptions fall back to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 如果子页面存在,则执行window.close();
                if (ThemeWebViewController.getInstance().isChildOpen) {
                    if (ThemeWebViewController.getInstance().isError) {
                        if (mChildView != null && mChildView.getParent() != null) {
                            if (mRoot != null) {
                                mRoot.removeView(mChildView);
                            }
                        }
                        ThemeWebViewController.getInstance().isChildOpen = false;
                    } else {
                        mChildView.loadUrl("javascript:window.close()");
                    }
                } else {
                    TaskRunner.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.cancelAll();
                            finish();
                        }
                    });
                }

                return true;
            }

            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each focus change reads the type string for the used_theme content URI and treats it as the
     * package in use. If use() stored a theme and the reported package differs, setButton is
     * called with the stored id, 'use' and 'theme' on whichever view is showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Uri uri = Uri.parse("content://com.zenvivel.flashlockscreen/used_theme");
        String usingTheme = getContentResolver().getType(uri);

        if (ThemeWebViewController.getInstance().mThemeUseId != null
                && ThemeWebViewController.getInstance().mThemeUsePkg != null && usingTheme != null
                && !"".equals(usingTheme)
                && !ThemeWebViewController.getInstance().mThemeUsePkg.equals(usingTheme)) {
            if (ThemeWebViewController.getInstance().isChildOpen) {
                mChildView.loadUrl("javascript:setButton('" + ThemeWebViewController.getInstance().mThemeUseId + "','use','theme')");
            } else {
                mWebView.loadUrl("javascript:setButton('" + ThemeWebViewController.getInstance().mThemeUseId + "','use','theme')");
            }

        }
    }

    // 重载webview至首页
    @JavascriptInterface
    public String reload() {
        // Called from script as errorPage.reload(). With a detail page open it returns the last
        // URL the detail window started; otherwise it returns the store root without the
        // getQueryParams query.
        if (ThemeWebViewController.getInstance().isChildOpen) {
            return mChildUrl;
        }

        return "http://theme-server.example:16070/themes";

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases views through both the local fields and the controller's references.
        destroyWebView(mWebView);
        destroyWebView(mChildView);
        destroyWebView(mWindowView);
        destroyWebView(ThemeWebViewController.getInstance().mCenterWebView);
        destroyWebView(ThemeWebViewController.getInstance().mDetailWebView);
    }

    private void destroyWebView(WebView w) {
        if (w != null) {
            w.destroy();
        }
    }

    private class ThemeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the theme server's pages get the JavaScript interfaces; other links open outside.
            if (!url.startsWith("http://theme-server.example:16070/")) {
                // Links off the server go to an app that handles ACTION_VIEW; if none exists, the
                // exception is only printed.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Server links load in the same view and clear isError, so the next back press sends
            // window.close() instead of removing the view.
            view.loadUrl(url);
            ThemeWebViewController.getInstance().isError = false;
            return true;
        }

        /**
         * Shows the bundled error page with deviceLang zh in the China region or en otherwise, and
         * rewires the back button. The new handler sets isError, then removes an attached detail
         * view and clears isChildOpen, or else finishes without cancelling downloads.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            String params = "";
            if (RegionUtils.isChinaRegion(AppContext.getContext())) {
                params = "?deviceLang=zh";
            } else {
                params = "?deviceLang=en";
            }

            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeWebViewController.getInstance().isError = true;
                    if (ThemeWebViewController.getInstance().isChildOpen && mChildView != null && mChildView.getParent() != null) {
                        mRoot.removeView(mChildView);
                        ThemeWebViewController.getInstance().isChildOpen = false;
                    } else {
                        finish();
                    }
                }
            });

            view.loadUrl("file:///android_asset/errorPage.html" + params);
        }
    }

    private class ThemeChromeClient extends WebChromeClient {

        /**
         * Reached when the detail page calls window.close(), because mChildView uses this client.
         * During a download only isWebViewChange is set; otherwise the main page runs flushStatus
         * and the flag is cleared. The view is then removed, and the title and back button are
         * restored.
         */
        @Override
        public void onCloseWindow(WebView window) {
            if (ThemeWebViewController.getInstance().isDownloading) {
                ThemeWebViewController.getInstance().isWebViewChange = true;
            } else {
                mWebView.loadUrl("javascript:flushStatus()");
                ThemeWebViewController.getInstance().isWebViewChange = false;
            }

            // The view is removed but not destroyed here; the next handleWebViewLinks or onDestroy
            // destroys it.
            mRoot.removeView(mChildView);
            mTitleText.setText(ResourceIds.stringRefs.theme_lockscreen_landscaping);
            ThemeWebViewController.getInstance().isChildOpen = false;
            mBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DownloadManager.cancelAll();
                    finish();
                }
            });

        }

        /**
         * Gives the page a WebView that is never added to the layout; it only reports URLs through
         * onPageStarted, and the first URL is reopened in a real detail view. The previous hidden
         * view is destroyed, and isFirst arms that single handover.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            isFirst = true;
            final WebView newWebView = new WebView(ThemeCenter.this);
            destroyWebView(mWindowView);
            mWindowView = newWebView;
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    handleWebViewLinks(url);
                    // Every page start updates mChildUrl, which reload() returns.
                    mChildUrl = url;

                    super.onPageStarted(view, url, favicon);
                }
            });
            return true;
        }

        /**
         * Acts once per created window. It destroys any previous detail view and builds a new one
         * with the shared settings, this chrome client and a ThemeWebViewClient. The view sits 42
         * dp down at mChildHeight tall, loads the URL, and the back button is set to send
         * window.close().
         */
        private void handleWebViewLinks(String url) {
            if (isFirst) {
                isFirst = false;

                RelativeLayout.LayoutParams lp = null;

                // 销毁之前的详情webview
                destroyWebView(mChildView);
                destroyWebView(ThemeWebViewController.getInstance().mDetailWebView);

                ThemeWebViewController.getInstance().isChildOpen = true;
                mChildView = new WebView(ThemeCenter.this);
                ThemeWebViewController.getInstance().mDetailWebView = mChildView;
                WebSettings settings = mChildView.getSettings();
                webViewCommonSetting(mChildView, settings);
                mChildView.setWebChromeClient(this);
                mChildView.setWebViewClient(new ThemeWebViewClient());
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mChildHeight);
                lp.topMargin = DisplayUtils.dpToPx(42);
                mChildView.setLayoutParams(lp);
                mChildView.loadUrl(url);
                mRoot.addView(mChildView);
                if (ThemeWebViewController.getInstance().isDownloading) {
                    ThemeWebViewController.getInstance().isWebViewChange = true;
                } else {
                    ThemeWebViewController.getInstance().isWebViewChange = false;
                }

                mBackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mChildView.loadUrl("javascript:window.close()");
                    }
                });
            }
        }

        /**
         * A full app cache is handled by deleting the whole h5Cache folder, and quotaUpdater is
         * not called. The database callback below does the same for h5DBCache.
         */
        @Override
        @Deprecated
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            AssetFileUtils.deleteDirectory(getCacheDir().getAbsolutePath() + File.separator + "h5Cache");
        }

        @Override
        @Deprecated
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            AssetFileUtils.deleteDirectory(getCacheDir().getAbsolutePath() + File.separator + "h5DBCache");
        }
    }

}
