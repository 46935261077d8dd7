/*
 * Stand-in for the xUtils 2 download handler (not served by any registry): part of this project's
 * own small replacement in stubs/xutils. It runs one download and reports to its callback on the
 * main thread.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final String url;
	private final File target;
	private final boolean autoResume;
	private final int connectTimeout;
	private final RequestCallBack<T> callback;
	private volatile boolean cancelled;
	/** Touched on the main thread only: true once a final callback was made. */
	private boolean finished;

	public HttpHandler(String url, File target, boolean autoResume, int connectTimeout, RequestCallBack<T> callback) {
		this.url = url;
		this.target = target;
		this.autoResume = autoResume;
		this.connectTimeout = connectTimeout;
		this.callback = callback;
	}

	/** Cancels the download: it stops reading, and onCancelled comes instead of any later call. */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		deliver(new Runnable() {
			public void run() {
				callback.onStart();
			}
		});
		HttpURLConnection conn = null;
		try {
			long existing = autoResume && target.isFile() ? target.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			if (existing > 0) {
				conn.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			int code = conn.getResponseCode();
			if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new HttpException(code, code + " " + conn.getResponseMessage());
			}
			long current = code == HttpURLConnection.HTTP_PARTIAL ? existing : 0;
			long total = current + conn.getContentLengthLong();
			current = save(conn.getInputStream(), current, total, code == HttpURLConnection.HTTP_PARTIAL);
			loading(total, current);
			finish(target, null);
		} catch (HttpException e) {
			finish(null, e);
		} catch (IOException e) {
			finish(null, new HttpException(e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private long save(InputStream in, long current, long total, boolean append) throws IOException {
		File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(target, append);
		try {
			byte[] buffer = new byte[8192];
			long lastReport = 0;
			int count;
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				current += count;
				long now = System.currentTimeMillis();
				if (now - lastReport >= callback.getRate()) {
					lastReport = now;
					loading(total, current);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		return current;
	}

	private void loading(final long total, final long current) {
		deliver(new Runnable() {
			public void run() {
				callback.onLoading(total, current, false);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void finish(final File result, final HttpException error) {
		deliver(new Runnable() {
			public void run() {
				finished = true;
				if (error != null) {
					callback.onFailure(error, error.getMessage());
				} else {
					callback.onSuccess(new ResponseInfo<T>((T) result));
				}
			}
		});
	}

	/** Runs the call on the main thread, unless the download was cancelled; then onCancelled comes, once. */
	private void deliver(final Runnable call) {
		main.post(new Runnable() {
			public void run() {
				if (finished) {
					return;
				}
				if (cancelled) {
					finished = true;
					callback.onCancelled();
					return;
				}
				call.run();
			}
		});
	}
}
