/*
 * Shared plumbing for both clients. async runs a request on a new thread and reports to a Handler.
 * query builds URL-encoded name-value lists. get and post open HttpURLConnection requests, and
 * read parses their JSON answers. Parameters always come as alternating name, value varargs, and a
 * null value drops its pair.
 */
package com.tc.weibo;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * HTTP and threading shared by SinaWeibo and TencentWeibo.
 */
class WeiboHttp {
	private static final String TAG = WeiboHttp.class.getSimpleName();

	/**
	 * Work for the background thread: it fills in msg, and throws on any failure.
	 */
	interface Call {
		void run(Message msg) throws Exception;
	}

	/**
	 * Runs call off the UI thread, then answers handler with SUCCESS, or FAILED if call threw.
	 */
	static void async(final Handler handler, final Call call) {
		new Thread() {
			public void run() {
				// The message is taken from the handler before the call runs, so the call can fill
				// obj, arg1 and arg2 directly. what starts as SUCCESS and is replaced only when an
				// Exception is caught.
				Message msg = handler.obtainMessage(BindActivity.SUCCESS);
				try {
					call.run(msg);
				} catch (Exception e) {
					Log.e(TAG, "weibo call failed", e);
					msg.what = BindActivity.FAILED;
				}
				// Sent whether or not the call threw an Exception, so each call yields one
				// message, delivered on the Handler's own thread.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Name, value pairs as a URL-encoded query. Pairs with a null value are left out.
	 */
	static String query(String... params) {
		StringBuilder query = new StringBuilder();
		// params must have an even length. Only the values are encoded; the names are appended as
		// given.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				// For example, ("a", "x y", "b", null) gives a=x%20y.
				query.append(query.length() > 0 ? "&" : "").append(params[i]).append('=').append(Uri.encode(params[i + 1]));
			}
		}
		return query.toString();
	}

	static JSONObject get(String url, String... params) throws IOException, JSONException {
		return read((HttpURLConnection) new URL(url + "?" + query(params)).openConnection());
	}

	/**
	 * A form post, or with picPath a multipart upload that carries the file as "pic".
	 */
	static JSONObject post(String url, String picPath, String... params) throws IOException, JSONException {
		// The file is opened before the connection, so a missing picture fails with
		// FileNotFoundException before anything is sent.
		InputStream pic = picPath == null ? null : new FileInputStream(picPath);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		String boundary = "----" + System.currentTimeMillis();
		connection.setRequestProperty("Content-Type", pic == null ? "application/x-www-form-urlencoded"
				: "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		if (pic == null) {
			out.write(query(params).getBytes("UTF-8"));
		} else {
			StringBuilder head = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] != null) {
					// Multipart field values are written raw rather than URL-encoded, and become
					// UTF-8 through the getBytes below.
					head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n"
							+ params[i + 1] + "\r\n");
				}
			}
			head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
					+ new File(picPath).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			out.write(head.toString().getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			for (int n; (n = pic.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			pic.close();
			// The closing delimiter follows the file bytes on a new line and ends with two dashes.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		out.close();
		return read(connection);
	}

	/**
	 * An HTTP error status makes getInputStream throw, so only a 2xx answer is parsed.
	 */
	private static JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8");
		try {
			// The \\A delimiter makes next() return the entire body as one token.
			return new JSONObject(scanner.useDelimiter("\\A").next());
		} finally {
			scanner.close();
		}
	}
}
