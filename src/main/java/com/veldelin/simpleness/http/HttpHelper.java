/*
 * Blocking HTTP helper that carries one session cookie through SpUtils. Each request sends the
 * saved cookie, and a Set-Cookie reply replaces it. doCookiePost form-encodes its params as UTF-8,
 * doCookieGet sends a plain GET, and both return the body text for a 200 reply or null for any
 * other status or any exception. The calls block, so they must run off the main thread.
 */
package com.veldelin.simpleness.http;

import android.content.Context;

import com.veldelin.simpleness.utils.SpUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHelper {
	public static String doCookiePost(Context context, String url, HashMap<String, String> params) {
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// Exceptions thrown by execute, such as timeouts, are caught here and turned into
			// null.
			return execute(context, post);
		} catch (Exception e) {
			return null;
		}
	}

	public static String doCookieGet(Context context, String url) {
		try {
			return execute(context, new HttpGet(url));
		} catch (Exception e) {
			return null;
		}
	}

	private static String execute(Context context, HttpUriRequest request) throws Exception {
		String cookie = SpUtils.getInstance(context).get("cookie", "");
		// The header is sent only after a cookie has been saved.
		if (cookie.length() > 0) {
			request.setHeader("Cookie", cookie);
		}
		// Each call builds a new client, with a 10 second connect timeout and a 20 second read
		// timeout.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10 * 1000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 20 * 1000);
		HttpResponse response = client.execute(request);
		// Only the first Set-Cookie header is used, and it is saved even when the status is not
		// 200. For example, "sid=abc; Path=/" saves "sid=abc".
		Header header = response.getFirstHeader("Set-Cookie");
		if (header != null) {
			// 只保留 name=value
			SpUtils.getInstance(context).put("cookie", header.getValue().split(";")[0]);
		}
		// Any non-200 status gives null, the same result as a network failure.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return null;
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
