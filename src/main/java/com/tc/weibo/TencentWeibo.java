/*
 * Keeps one Tencent login in static fields. The authorize page returns the token itself in the
 * redirect URL's fragment, so setAuthorizeCode only parses that URL and makes no request. Every
 * API call sends the app key, the token and the openid with oauth_version 2.a. Each answer goes
 * through checked, because failures arrive as a ret code rather than an HTTP status.
 */
package com.tc.weibo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Tencent weibo through its OAuth2 token flow: the token comes back in the redirect URL's
 * fragment. The API's address is the system property weibo.tencent.url.
 */
public class TencentWeibo {
	/**
	 * Placeholder for the key that the app registers with Tencent.
	 */
	private static final String APP_KEY = "APP_KEY";
	private static final String REDIRECT_URL = "https://open.t.qq.com/cgi-bin/oauth2/default.html";

	private static String accessToken;
	private static long expiresAt;
	private static String openId;

	private static String api() {
		return System.getProperty("weibo.tencent.url", "https://open.t.qq.com");
	}

	public static String getQuickAccessTokenUrl() {
		// response_type token asks for the OAuth2 implicit flow, which is why no client secret
		// appears anywhere.
		return api() + "/cgi-bin/oauth2/authorize?" + WeiboHttp.query("client_id", APP_KEY, "response_type", "token",
				"redirect_uri", REDIRECT_URL);
	}

	public static boolean isRedirectUrl(String url) {
		return url.startsWith(REDIRECT_URL);
	}

	/**
	 * Reads access_token, expires_in and openid from the redirect URL's fragment.
	 */
	public static void setAuthorizeCode(Context context, final String url, Handler handler) {
		WeiboHttp.async(handler, new WeiboHttp.Call() {
			public void run(Message msg) throws Exception {
				// The fragment is turned into a query so that getQueryParameter can parse it. For
				// example, #access_token=t&expires_in=60&openid=o becomes
				// ?access_token=t&expires_in=60&openid=o. A URL without a fragment gives ?null,
				// which has no access_token and so fails.
				Uri fragment = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
				if (fragment.getQueryParameter("access_token") == null) {
					throw new IOException("no access_token");
				}
				// A missing or non-numeric expires_in makes parseLong throw before the token is
				// stored, giving FAILED.
				expiresAt = System.currentTimeMillis() + Long.parseLong(fragment.getQueryParameter("expires_in")) * 1000;
				openId = fragment.getQueryParameter("openid");
				accessToken = fragment.getQueryParameter("access_token");
			}
		});
	}

	public static boolean isAuthorised() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	public static void logOut(Context context) {
		accessToken = null;
	}

	/**
	 * Tencent answers errors with HTTP 200 and a non-zero ret.
	 */
	private static JSONObject checked(JSONObject answer) throws IOException {
		// A missing or non-numeric ret counts as -1, so an answer without ret is also treated as
		// an error.
		if (answer.optInt("ret", -1) != 0) {
			throw new IOException("ret " + answer.optInt("ret", -1) + ": " + answer.optString("msg"));
		}
		return answer;
	}

	public static void sendWeibo(final String text, final boolean withLocation, final double latitude,
			final double longitude, final String picPath, Handler handler) {
		WeiboHttp.async(handler, new WeiboHttp.Call() {
			public void run(Message msg) throws Exception {
				// Nothing from the answer is passed back; only its ret decides between SUCCESS and
				// FAILED.
				checked(WeiboHttp.post(api() + (picPath == null ? "/api/t/add" : "/api/t/add_pic"), picPath,
						"format", "json", "oauth_consumer_key", APP_KEY, "access_token", accessToken, "openid", openId,
						"oauth_version", "2.a", "content", text,
						"latitude", withLocation ? String.valueOf(latitude) : null,
						"longitude", withLocation ? String.valueOf(longitude) : null));
			}
		});
	}

	/**
	 * Answers with the users in obj, hasnext in arg1 and nextstartpos in arg2.
	 */
	public static void getFriends(final int reqnum, final int startindex, Handler handler) {
		WeiboHttp.async(handler, new WeiboHttp.Call() {
			public void run(Message msg) throws Exception {
				JSONObject data = checked(WeiboHttp.get(api() + "/api/friends/idollist", "format", "json",
						"oauth_consumer_key", APP_KEY, "access_token", accessToken, "openid", openId,
						"oauth_version", "2.a", "reqnum", String.valueOf(reqnum), "startindex",
						String.valueOf(startindex))).getJSONObject("data");
				// Tencent's key names are passed so that friends from both services come back as
				// the same User shape.
				msg.obj = User.list(data.getJSONArray("info"), "openid", "nick", "sex", "head");
				msg.arg1 = data.getInt("hasnext");
				msg.arg2 = data.getInt("nextstartpos");
			}
		});
	}
}
