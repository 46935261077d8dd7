/*
 * Download callback for theme list pages. It keeps the shared isDownloading flag in
 * ThemeWebViewController in step with the download, and pushes progress and completion into the
 * detail or center WebView by calling JavaScript functions on the page. Each value placed into a
 * script string passes through jsEscape first.
 */
package com.elbelix.base;

import android.content.Context;

import com.zenvivel.files.CacheFiles;
import com.zenvivel.thread.TaskRunner;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.util.Locale;

/**
 * <b>主题列表页面的下载回调</b><br>
 * <p>继承{@link com.elbelix.base.BaseRequestCallBack}</p>
 * <p>在对象构造的时候设置主题详情页显示的ID和包名</p>
 * @see com.elbelix.base.BaseRequestCallBack
 */
public class WebDLCallBack extends BaseRequestCallBack {


    public WebDLCallBack(Context context,String url, String path,
            String themePkg,String elementId, String version, String type) {
        super(url, path, themePkg, elementId,version, type);
    }

    private static String jsEscape(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        ThemeWebViewController.getInstance().isDownloading = false;
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        super.onFailure(error, msg);
        ThemeWebViewController.getInstance().isDownloading = false;
    }

    /**
     * In every branch the target is decided by isChildOpen alone: the detail WebView when true and
     * the center WebView when false. The other flags only choose which branch makes that call. The
     * progress is inserted as a bare number, while elementId and type are escaped strings.
     */
    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        // Sets this.progress: a percentage, 0 while the total is not known.
        super.onLoading(total, current, isUploading);
        if (ThemeWebViewController.getInstance().isDownloading&&ThemeWebViewController.getInstance().isWebViewChange&&ThemeWebViewController.getInstance().isChildOpen) {
            ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:setProgress('" + jsEscape(this.elementId) + "',"+this.progress+",'"+jsEscape(this.type)+"')");
        } else if(ThemeWebViewController.getInstance().isDownloading&&ThemeWebViewController.getInstance().isWebViewChange&&!ThemeWebViewController.getInstance().isChildOpen){
            ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:setProgress('" + jsEscape(this.elementId) + "',"+this.progress+",'"+jsEscape(this.type)+"')");
        } else{
            if (ThemeWebViewController.getInstance().isChildOpen) {
                ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:setProgress('" + jsEscape(this.elementId) + "',"+this.progress+",'"+jsEscape(this.type)+"')");
            } else {
                ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:setProgress('" + jsEscape(this.elementId) + "',"+this.progress+",'"+jsEscape(this.type)+"')");
            }
        }
    }

    @Override
    public void onStart() {
        // The flag is set before super.onStart runs.
        ThemeWebViewController.getInstance().isDownloading = true;
        super.onStart();
    }

    /**
     * Clears the flag, then imports the apk in the background. Only after the import finishes does
     * the UI thread switch the page button to "use" and call statDownload. super.onSuccess runs
     * straight away without waiting for the import.
     */
    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
        ThemeWebViewController.getInstance().isDownloading = false;
        TaskRunner.runInBackground(new Runnable() {
            
           @Override
            public void run() {
                CacheFiles.importFile(new File(mApkPath), themePkg);
                TaskRunner.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (ThemeWebViewController.getInstance().isChildOpen) {
                            ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:setButton('" + jsEscape(elementId) + "','use','"+jsEscape(type)+"')");
                            ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:statDownload('" + jsEscape(elementId) + "','"+jsEscape(type)+"')");
                        } else {
                            ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:setButton('" + jsEscape(elementId) + "','use','"+jsEscape(type)+"')");
                            ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:statDownload('" + jsEscape(elementId) + "','"+jsEscape(type)+"')");
                        }
                    }
                });
            }
        });
        super.onSuccess(responseInfo);
    }
}
