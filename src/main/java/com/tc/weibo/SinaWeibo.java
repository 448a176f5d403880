/*
 * Keeps one Sina login in static fields shared across the process. getAuthorizeUrl gives the page
 * to load, and isRedirectUrl spots the return to the redirect address. setAuthorizeCode then
 * trades the code for a token on a worker thread. sendWeibo and getFriends read those fields, so
 * they need a successful setAuthorizeCode first. Each call answers its Handler with SUCCESS or
 * FAILED through WeiboHttp.async.
 */
package com.tc.weibo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Sina weibo through its OAuth2 authorization-code flow. The API's address is the system
 * property weibo.sina.url.
 */
public class SinaWeibo {
	/**
	 * Placeholders for the key and secret that the app registers with Sina.
	 */
	private static final String CLIENT_ID = "CLIENT_ID";
	private static final String CLIENT_SECRET = "CLIENT_SECRET";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	private static String accessToken;
	private static long expiresAt;
	private static String uid;

	/**
	 * The property is read on every call rather than cached, so it can be set at run time before
	 * any request, as the tests do.
	 */
	private static String api() {
		return System.getProperty("weibo.sina.url", "https://api.weibo.com");
	}

	public static String getAuthorizeUrl() {
		return api() + "/oauth2/authorize?" + WeiboHttp.query("client_id", CLIENT_ID, "redirect_uri", REDIRECT_URL,
				"response_type", "code", "display", "mobile");
	}

	public static boolean isRedirectUrl(String url) {
		return url.startsWith(REDIRECT_URL);
	}

	/**
	 * Exchanges the code in the redirect URL for an access token.
	 */
	public static void setAuthorizeCode(Context context, String url, Handler handler) {
		// The URL is parsed on the caller's thread. A URL without a code parameter yields null,
		// which the worker turns into FAILED.
		final String code = Uri.parse(url).getQueryParameter("code");
		WeiboHttp.async(handler, new WeiboHttp.Call() {
			public void run(Message msg) throws Exception {
				if (code == null) {
					throw new IOException("no code");
				}
				JSONObject token = WeiboHttp.post(api() + "/oauth2/access_token", null, "client_id", CLIENT_ID,
						"client_secret", CLIENT_SECRET, "grant_type", "authorization_code", "code", code,
						"redirect_uri", REDIRECT_URL);
				uid = token.getString("uid");
				// expires_in counts seconds, so 604800 puts the deadline 604800000 ms (one week)
				// after now.
				expiresAt = System.currentTimeMillis() + token.getLong("expires_in") * 1000;
				// The token is stored only after expires_in was read, so a new token is never kept
				// without its new deadline.
				accessToken = token.getString("access_token");
			}
		});
	}

	public static boolean isAuthorised() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	public static void logOut(Context context) {
		// Only the token is cleared; uid and expiresAt stay until the next login overwrites them.
		accessToken = null;
	}

	/**
	 * Posts text, with the location when withLocation is set, and uploads the picture when
	 * picPath is not null.
	 */
	public static void sendWeibo(final String text, final boolean withLocation, final double latitude,
			final double longitude, final String picPath, Handler handler) {
		WeiboHttp.async(handler, new WeiboHttp.Call() {
			public void run(Message msg) throws Exception {
				// Without a picture, the update endpoint gets a form post; with one, the upload
				// endpoint gets a multipart post. Null lat and long values are dropped by
				// WeiboHttp, so with withLocation false those fields are not sent at all.
				WeiboHttp.post(api() + (picPath == null ? "/2/statuses/update.json" : "/2/statuses/upload.json"),
						picPath, "access_token", accessToken, "status", text,
						"lat", withLocation ? String.valueOf(latitude) : null,
						"long", withLocation ? String.valueOf(longitude) : null);
			}
		});
	}

	/**
	 * Answers with the users in obj, next_cursor in arg1 and total_number in arg2.
	 */
	public static void getFriends(final int count, final int cursor, final int trimStatus, Handler handler) {
		WeiboHttp.async(handler, new WeiboHttp.Call() {
			public void run(Message msg) throws Exception {
				JSONObject page = WeiboHttp.get(api() + "/2/friendships/friends.json", "access_token", accessToken,
						"uid", uid, "count", String.valueOf(count), "cursor", String.valueOf(cursor),
						"trim_status", String.valueOf(trimStatus));
				// Sina's own key names are passed so that friends from both services come back as
				// the same User shape.
				msg.obj = User.list(page.getJSONArray("users"), "id", "screen_name", "gender", "profile_image_url");
				msg.arg1 = page.getInt("next_cursor");
				msg.arg2 = page.getInt("total_number");
			}
		});
	}
}
