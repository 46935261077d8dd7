/*
 * Stand-in for the xUtils 2 HTTP client (not served by any registry): this project's own small
 * replacement, with only the members the app calls. Downloads over HTTP for real.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
	private static final ExecutorService downloads = Executors.newCachedThreadPool();
	private final int connectTimeout;

	/**
	 * @param connectTimeout milliseconds to wait for a connection; 0 waits as long as it takes
	 */
	public HttpUtils(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Downloads url into target on a background thread. With autoResume a partial target is
	 * continued from its end. autoRename is not taken up by this stand-in: the app always passes
	 * false, so the file keeps the target name. The callback is called on the main thread.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		HttpHandler<File> handler = new HttpHandler<File>(url, new File(target), autoResume, connectTimeout,
				callback);
		downloads.execute(handler);
		return handler;
	}
}
