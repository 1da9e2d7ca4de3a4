package com.ralleno.jinguanjia.utils;

import com.ralleno.jinguanjia.JinguanjiaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the backend. The stored login token goes in a header named token. The system
 * property jinguanjia.server (for example http://127.0.0.1:8081) replaces the scheme, host and
 * port of every URL. A request that fails returns "".
 */
public class HttpUtils {

	private static final String TAG = HttpUtils.class.getSimpleName();

	/** Posts the JSON text; withToken 1 sends the stored token. */
	public static String getHttpString(String url, String json, int withToken) {
		return request("POST", url, json, "application/json;charset=utf-8", withToken == 1);
	}

	/** Posts the form text; withToken true sends the stored token. */
	public static String getHttpString(String url, String form, boolean withToken) {
		return request("POST", url, form, "application/x-www-form-urlencoded;charset=utf-8", withToken);
	}

	/** Gets the URL with the stored token. */
	public static String getHttpStringGet(String url) {
		return request("GET", url, null, null, true);
	}

	/** The URL with the configured server in place of its own, non-ASCII text percent-encoded. */
	public static URL toServerUrl(String url) throws Exception {
		String server = System.getProperty("jinguanjia.server");
		if (!StringUtils.isBlank(server)) {
			int pathStart = url.indexOf('/', url.indexOf("://") + 3);
			url = server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
		}
		return new URL(new URI(url).toASCIIString());
	}

	private static String request(String method, String url, String body, String contentType, boolean withToken) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) toServerUrl(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (withToken) {
				conn.setRequestProperty("token",
						JinguanjiaApplication.getInstance().mSharedPreferences.getString("token", ""));
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			return readBody(conn);
		} catch (Exception e) {
			LogUtil.e(TAG, method + " " + url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The reply's body as UTF-8 text, also for an error status. */
	public static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
