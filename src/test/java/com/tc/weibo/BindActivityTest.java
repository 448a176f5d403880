/*
 * Robolectric tests of BindActivity that drive the real SinaWeibo and TencentWeibo code against
 * WeiboStandIn on localhost. A login loads the page the activity opens and reads its 302 Location.
 * It may alter that URL, then hands it to the WebViewClient. The tests check the result code, the
 * authorised state, the toasts and what the server recorded.
 */
package com.tc.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.fenvotix.cityguide.wz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.WeiboStandIn;

@RunWith(RobolectricTestRunner.class)
public class BindActivityTest {
	/**
	 * Static, so the server starts once per JVM and both system properties point the clients at it
	 * for all later tests.
	 */
	private static String standIn;

	@Before
	public void startStandIn() throws Exception {
		if (standIn == null) {
			standIn = "http://localhost:" + WeiboStandIn.start(0).getAddress().getPort();
			System.setProperty("weibo.sina.url", standIn);
			System.setProperty("weibo.tencent.url", standIn);
		}
		// Logins live in static fields, so each test starts logged out.
		SinaWeibo.logOut(null);
		TencentWeibo.logOut(null);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times every 10 ms, about five seconds in all. Each pass idles the main
		// looper so that messages from the worker threads get delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String toastAfter(Runnable click) throws InterruptedException {
		// Cleared first so that a toast from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		click.run();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static BindActivity start(String type) {
		return Robolectric.buildActivity(BindActivity.class, new Intent().putExtra(BindActivity.BIND_TYPE, type)).setup().get();
	}

	/** Loads the login page from the stand-in and hands its redirect, with from replaced by to, to the WebViewClient. */
	private static BindActivity bind(String type, String from, String to) throws Exception {
		BindActivity activity = start(type);
		WebView webView = activity.findViewById(R.id.bind_webview);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header holds the redirect URL with the code
		// or the token.
		connection.setInstanceFollowRedirects(false);
		// from is a regex: "$" with "" leaves the URL unchanged, "code=.*" replaces Sina's code,
		// and "#.*" strips Tencent's fragment.
		String redirect = connection.getHeaderField("Location").replaceAll(from, to);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
		waitFor(activity::isFinishing);
		return activity;
	}

	@Test
	public void sinaBindsWithTheCodeFromItsRedirectAndNotWithAnother() throws Exception {
		assertEquals(Activity.RESULT_OK, shadowOf(bind("SINA", "$", "")).getResultCode());
		assertTrue(SinaWeibo.isAuthorised());

		SinaWeibo.logOut(null);
		// The server issued no such code, so the token exchange answers 400 and the bind fails
		// with the failure toast.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bind("SINA", "code=.*", "code=forged")).getResultCode());
		assertFalse(SinaWeibo.isAuthorised());
		assertEquals("新浪微博绑定失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tencentBindsWithTheTokenFromItsRedirectAndNotWithout() throws Exception {
		// Without the fragment there is no access_token, so the Tencent bind fails without any
		// request.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bind("TENCENT", "#.*", "")).getResultCode());
		assertFalse(TencentWeibo.isAuthorised());
		assertEquals("腾讯微博绑定失败", ShadowToast.getTextOfLatestToast());

		assertEquals(Activity.RESULT_OK, shadowOf(bind("TENCENT", "$", "")).getResultCode());
		assertTrue(TencentWeibo.isAuthorised());
	}

	@Test
	public void boundMenuPostsListsFriendsAndLogsOut() throws Exception {
		File pic = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			out.write(new byte[1234]);
		}
		for (String type : new String[] { "SINA", "TENCENT" }) {
			boolean sina = type.equals("SINA");
			String name = sina ? "新浪微博" : "腾讯微博";
			bind(type, "$", "");
			// A second activity on an account that is already bound must show the menu instead of
			// loading a login page.
			BindActivity activity = start(type);
			WebView webView = activity.findViewById(R.id.bind_webview);
			assertNull(shadowOf(webView).getLastLoadedUrl());
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());

			assertEquals("分享到" + name + "成功", toastAfter(() -> menu.clickOnItem(0)));
			Map<String, String> post = WeiboStandIn.POSTS.get(WeiboStandIn.POSTS.size() - 1);
			// The server keeps fields under each service's own names, so the expected key depends
			// on the service.
			assertEquals("赞！", post.get(sina ? "status" : "content"));
			assertEquals("40.010765075683594", post.get(sina ? "lat" : "latitude"));
			assertEquals("116.41989135742188", post.get(sina ? "long" : "longitude"));

			assertEquals("分享到" + name + "失败", toastAfter(() -> menu.clickOnItem(1)));

			int[] answer = { -1 };
			// Created on the test thread, which Robolectric runs as the main looper, so waitFor's
			// idling delivers this handler's message.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					answer[0] = msg.what;
				}
			};
			if (sina) {
				SinaWeibo.sendWeibo("图", false, 0, 0, pic.getPath(), handler);
			} else {
				TencentWeibo.sendWeibo("图", false, 0, 0, pic.getPath(), handler);
			}
			waitFor(() -> answer[0] == BindActivity.SUCCESS);
			post = WeiboStandIn.POSTS.get(WeiboStandIn.POSTS.size() - 1);
			assertEquals("图", post.get(sina ? "status" : "content"));
			// The server records a file part as its byte count, so 1234 shows the whole picture
			// arrived. With location off, the latitude field is absent.
			assertEquals("1234", post.get("pic"));
			assertNull(post.get(sina ? "lat" : "latitude"));

			assertEquals("获取" + name + "好友成功", toastAfter(() -> menu.clickOnItem(2)));
			String friends = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			// The paging values come first in the message, then each user's fields under the
			// service's own key names.
			assertTrue(friends, friends.startsWith(sina ? "next_cursor:10\ntotal_number:12\n" : "hasnext:1\nnextstartpos:10\n"));
			assertTrue(friends, friends.contains((sina ? "uid:1010\nscreen_name:lu\n" : "openid:1010\nnick:lu\n")
					+ "name:Lu Xin\n" + (sina ? "gender:f\n" : "sex:f\n") + "url:http://u.example/lu\n"
					+ "profile_image_url:http://u.example/lu.png\n"));
			assertFalse(friends, friends.contains("1011"));

			// Item 3 logs out, so the next post has no token and must fail.
			menu.clickOnItem(3);
			assertFalse(sina ? SinaWeibo.isAuthorised() : TencentWeibo.isAuthorised());
			assertEquals("分享到" + name + "失败", toastAfter(() -> menu.clickOnItem(0)));
		}
		pic.delete();
	}

	@Test
	public void anyOtherTypeLoadsNothing() {
		// An unknown or missing bind type must load no page and show no menu.
		for (String type : new String[] { "QQ", null }) {
			WebView webView = start(type).findViewById(R.id.bind_webview);
			assertNull(shadowOf(webView).getLastLoadedUrl());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}
}
