/*
 * Process-wide singleton that holds the theme list's two WebViews and the shared download and view
 * flags. WebDLCallBack reads these to choose which page receives progress and button updates.
 */
package com.elbelix.base;

import android.webkit.WebView;

/**
 * <b>用来记录主题列表内页的ID号，和Pkg包名</b><br>
 * <p>保存信息允许主题列表内页为多层嵌套结构<br>
 * {@link #isWebViewChange} 用来保留不同WebView中的下载信息，在WebView切换时更新相关信息；<br>
 * {@link #isChildOpen} 用来保留同一个WebView在切换展开子层和隐藏子层时更新相关信息；<br>
 * </p>
 */
public class ThemeWebViewController {

    private static ThemeWebViewController instance;
    
    /**
     * Creates the single instance lazily. It is synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized ThemeWebViewController getInstance(){
        if(instance == null){
            instance = new ThemeWebViewController();
        }
        return instance;
    }
   
    private ThemeWebViewController(){}
    
    public WebView mDetailWebView;
    
    public WebView mCenterWebView;
    
    public String mThemeUseId;
    
    public String mThemeUsePkg;
    
    public boolean isDownloading;
    
    public boolean isWebViewChange;
    
    public boolean isError;
    
    public boolean isChildOpen;
    
    
}
