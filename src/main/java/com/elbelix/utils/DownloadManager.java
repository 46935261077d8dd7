/*
 * Starts and cancels file downloads through one lazily created HttpUtils, and keeps each running
 * handler in a shared static map keyed by URL. download() sends lockscreen-query URLs for the
 * Google Play channel to ThemeStatusRequest, which opens a store page instead of fetching a file.
 * Other URLs need a network connection. cancelAll() stops every stored handler and sets a flag
 * that blocks repeat calls until the next download clears it.
 */
package com.elbelix.utils;

import android.widget.Toast;

import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;
import com.zenvivel.device.AppContext;
import com.zenvivel.device.NetworkUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadManager {

	/* 用于渠道分发，区分google play的包和国内渠道包 */
	public static final String GOOGLEPLAY = "googleplay";

	private static DownloadManager mInstance;
	/**
	 * Keyed by download URL, so a second download of the same URL replaces the stored handler.
	 */
	public static Map<String, HttpHandler> mMap = Collections
			.synchronizedMap(new HashMap<String, HttpHandler>());
	public static Map<String, Integer> mDLProgressMap = Collections
			.synchronizedMap(new HashMap<String, Integer>());

	private static boolean isAllCancel;

	HttpUtils mDLHttpUtils;

	public static DownloadManager getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadManager();
		}
		return mInstance;
	}

	public void download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {

		// The URL from ThemeAppUtils.buildDownloadUrl() outside China carries
		// publishType=googleplay and takes this branch.
		if (url
				.startsWith("http://theme.example:16070/getLockScreen?")
				&& url
						.contains("googleplay")) {

			ThemeStatusRequest.sendRequest(url);
			return;
		}

		isAllCancel = false;
		if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {

			if (mDLHttpUtils == null) {
				mDLHttpUtils = new HttpUtils(0);
			}

			// Before a new lockscreen download, any running download of the same URL is stopped
			// and the APK at ThemeConstants.apkPath is deleted.
			if ((url.contains("http://theme.example:16070/getLockScreen?"))) {
				cancel(url);
				ThemeAppUtils.deleteDownloadedApk();
			}

			HttpHandler<File> handler = mDLHttpUtils.download(url,
					target, autoResume, autoRename, callback);

			mMap.put(url, handler);
		} else {
			Toast.makeText(AppContext.getContext(),
					AppContext.getContext().getString(R.string.theme_dl_net_error),
					Toast.LENGTH_SHORT).show();
		}

	}

	public void cancel(String url) {
		if (mMap.containsKey(url)) {
			mMap.get(url).cancel();
			mMap.remove(url);
		}
	}

	public static void cancelAll() {
		// 避免重复停止
		if (mMap.size() == 0 || isAllCancel) {
			return;
		}
		isAllCancel = true;
		// Cancels from a snapshot instead of walking the live synchronized map. The entries
		// themselves stay in mMap.
		Map<String, HttpHandler> copyMap = new HashMap<String, HttpHandler>();
		Iterator<Map.Entry<String, HttpHandler>> itrs = mMap.entrySet().iterator();
		while (itrs.hasNext()) {
			Map.Entry<String, HttpHandler> entry = itrs.next();
			copyMap.put(entry.getKey(), entry.getValue());
		}

		Iterator<Map.Entry<String, HttpHandler>> it = copyMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, HttpHandler> entry = it.next();
			entry.getValue().cancel();
		}
	}
}
