/*
 * Tracks one file download through the xUtils RequestCallBack lifecycle and keeps
 * DownloadManager's shared bookkeeping in step with it. The download URL keys an entry in
 * DownloadManager's mMap, and success, failure and cancel each remove that entry. Percent progress
 * goes into the static mDLProgressMap under the key type + "_" + themePkg, and only onSuccess
 * removes it. Failure also shows a short error toast, and subclasses read the protected path,
 * package, id, version and type fields.
 */
package com.elbelix.base;

import android.widget.Toast;

import com.zenvivel.device.AppContext;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.elbelix.common.ResourceIds;
import com.elbelix.utils.DownloadManager;

import java.io.File;

public class BaseRequestCallBack extends RequestCallBack<File> {

    protected String mApkPath;
    protected String themePkg;
    protected String elementId;
    protected String version;
    protected String type;
    protected int progress;
    private String downloadUrl;

    public BaseRequestCallBack(String downloadUrl, String path, String themePkg, String elementId, String version, String type) {
        this.downloadUrl = downloadUrl;
        this.elementId = elementId;
        this.version = version;
        this.themePkg = themePkg;
        this.type = type;
        mApkPath = path;
    }

    /**
     * Leaves type and themePkg null, so onLoading would store progress under the key "null_null".
     */
    public BaseRequestCallBack(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        if (DownloadManager.getInstance().mMap.containsKey(downloadUrl)) {
            DownloadManager.getInstance().mMap.remove(downloadUrl);
        }

        Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(ResourceIds.stringRefs.theme_dl_error), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        super.onLoading(total, current, isUploading);
        // Integer percentage: 30 of 120 bytes gives 3000 / 120 = 25, and a total of 0 or less
        // gives 0. Multiplying before dividing keeps the result from truncating to 0.
        progress = total > 0 ? (int) (current * 100 / total) : 0;
        DownloadManager.mDLProgressMap.put(type + "_" + themePkg, progress);
    }

    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
        if (DownloadManager.getInstance().mMap.containsKey(downloadUrl)) {
            DownloadManager.getInstance().mMap.remove(downloadUrl);
        }

        // Failure and cancel leave the last percentage in the map, and
        // ThemeCenterInterface.CancelDL reads it back after cancelling.
        if (DownloadManager.mDLProgressMap.containsKey(type + "_" + themePkg)) {
            DownloadManager.mDLProgressMap.remove(type + "_" + themePkg);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        if (DownloadManager.getInstance().mMap.containsKey(downloadUrl)) {
            DownloadManager.getInstance().mMap.remove(downloadUrl);
        }
    }

    @Override
    public void onStart() {
        // Sets the xUtils callback rate that paces onLoading calls. This override does not call
        // super.
        setRate(50);
    }

}
