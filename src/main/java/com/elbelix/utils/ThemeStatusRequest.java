/*
 * Sends a GET for a lockscreen query URL on a background task through one shared HttpClient. When
 * the server answers 200 with a JSON body whose "status" is "ok", it opens the store page for the
 * package named in the "text" field.
 */
package com.elbelix.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvivel.thread.TaskRunner;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class ThemeStatusRequest {

	private static HttpClient httpClient;

	public static void sendRequest(final String url) {

		// Created lazily and reused by every later request.
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}

		TaskRunner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response = httpClient.execute(httpGet);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject json = JSON
								.parseObject(StreamReader
										.readStreamToString(response.getEntity()
												.getContent()));
						String retCode = (String) json.get("status");
						String packageName = (String) json.get("text");
						if ("ok".equals(retCode)) {
							ThemeAppUtils.openMarketPage(packageName);
						}
					} else {
						// Frees the client's one connection for the next request.
						EntityUtils.consume(response.getEntity());
					}
				} catch (Exception e) {
					// Network and parse errors are printed, and nothing is retried.
					e.printStackTrace();
				}

			}
		});
	}
}
