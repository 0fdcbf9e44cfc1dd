/*
 * Sends every GET and POST through one shared asynchronous client, first passing the url through
 * getAbsoluteUrl so that a system property can redirect all requests to another server.
 */
package com.brirebex.musicclient.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;

/**
 * The one HTTP client of the app.
 */
public class MRadarRestClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * urlParams go on the query string, postParams in the form body.
	 */
	public static void post(String url, RequestParams urlParams, RequestParams postParams,
			AsyncHttpResponseHandler responseHandler) {
		client.post(AsyncHttpClient.getUrlWithQueryString(true, getAbsoluteUrl(url), urlParams), postParams,
				responseHandler);
	}

	/**
	 * With the system property mradar.server (e.g. http://127.0.0.1:8080) set, the scheme and host
	 * of the url are replaced by it; without it the url stays as written.
	 */
	public static String getAbsoluteUrl(String url) {
		String server = System.getProperty("mradar.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
	}
}
