/*
 * Binds the account named by the BIND_TYPE extra, either "SINA" or "TENCENT". If that account is
 * not yet authorised, the WebView loads its authorization page. The WebViewClient checks each page
 * start for the account's redirect URL. On a match it passes the URL to setAuthorizeCode with a
 * Handler, stops loading, and finishes with a result chosen from msg.what. If the account is
 * already authorised, a menu offers test actions instead: posting, posting with an image, listing
 * friends, or logging out. Each action shows progressDialog before the call and dismisses it in
 * its Handler.
 */
package com.tc.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenvotix.cityguide.wz.R;

import java.util.ArrayList;

public class BindActivity extends Activity {
	/**
	 * Values expected in msg.what from the SinaWeibo and TencentWeibo callbacks.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	/**
	 * Intent extra key. Any value other than "SINA" or "TENCENT", or no value at all, leaves the
	 * WebView blank with no menu.
	 */
	public static final  String BIND_TYPE = "BIND_TYPE";
	
	private WebView webView;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_activity);
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so it stays up until a Handler dismisses it.
		progressDialog.setCancelable(false);
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are cleared so the authorization page cannot reuse a session stored from an
		// earlier login.
		cookieManager.removeAllCookie();
		webView = (WebView) findViewById(R.id.bind_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The WebView keeps neither typed form data nor passwords.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
					// Only the recognised redirect URL is intercepted; every other page loads
					// normally through the super call below.
					if (SinaWeibo.isRedirectUrl(url)) {
						progressDialog.show();
						SinaWeibo.setAuthorizeCode(BindActivity.this, url, new Handler() {
									public void handleMessage(Message msg) {
										progressDialog.dismiss();
										switch (msg.what) {
										case SUCCESS:
											setResult(Activity.RESULT_OK);
											break;
										case FAILED:
											setResult(Activity.RESULT_CANCELED);
											Toast.makeText(BindActivity.this, getString(R.string.bind_failed, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
											break;
										default:
											break;
										}
										// The activity finishes for any msg.what, including
										// unknown values. In that case the result keeps its
										// default, which is RESULT_CANCELED.
										BindActivity.this.finish();
									}
								});
						// Loading is stopped and the method returns before super, so the WebView
						// does not go on to load the redirect target.
						webView.stopLoading();
						return;
					}
				} else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
					if (TencentWeibo.isRedirectUrl(url)) {
						progressDialog.show();
						TencentWeibo.setAuthorizeCode(BindActivity.this, url, new Handler() {
							public void handleMessage(Message msg) {
								progressDialog.dismiss();
								// For msg.what values other than SUCCESS and FAILED, this raw
								// value stays as the result code, unlike the SINA handler, which
								// leaves the result unset.
								setResult(msg.what);
								switch (msg.what) {
								case SUCCESS:
									setResult(Activity.RESULT_OK);
									break;
								case FAILED:
									setResult(Activity.RESULT_CANCELED);
									Toast.makeText(BindActivity.this, getString(R.string.bind_failed, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
									break;
								default:
									break;
								}
								BindActivity.this.finish();
							}
						});
						webView.stopLoading();
						return;
					}
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
			if (SinaWeibo.isAuthorised()) {
				// The menu indexes 0 to 3 map directly to the switch cases below, so reordering
				// the items array also requires changing the switch.
				new AlertDialog.Builder(this)
						.setItems(new String[] { "发微博", "发图片", "展示好友列表（部分）", "注销" },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											testSendWeibo();
											break;
										case 1:
											testSendWeiboWithPic();
											break;
										case 2:
											testGetFriends();
											break;
										case 3:
											SinaWeibo.logOut(BindActivity.this);
											break;
										default:
											break;
										}
									}
								}).show();
			} else {
				webView.loadUrl(SinaWeibo.getAuthorizeUrl());
			}
		} else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
			if (TencentWeibo.isAuthorised()) {
				new AlertDialog.Builder(this)
						.setItems(new String[] { "发微博", "发图片", "展示好友列表（部分）", "注销" },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											testSendWeibo();
											break;
										case 1:
											testSendWeiboWithPic();
											break;
										case 2:
											testGetFriends();
											break;
										case 3:
											TencentWeibo.logOut(BindActivity.this);
											break;
										default:
											break;
										}
									}
								}).show();
			} else {
				// The TENCENT branch loads the URL from getQuickAccessTokenUrl rather than an
				// authorize URL.
				webView.loadUrl(TencentWeibo.getQuickAccessTokenUrl());
			}
		}
	}
	
	/**
	 * Posts a fixed text with a fixed pair of numbers and null as the image argument, through
	 * whichever account BIND_TYPE names. SUCCESS or FAILED in msg.what picks the toast.
	 */
	private void testSendWeibo() {
		progressDialog.show();
		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
			SinaWeibo.sendWeibo("赞！", true, 40.010765075683594, 116.41989135742188, null, new Handler() {
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					switch (msg.what) {
					case SUCCESS:
						Toast.makeText(BindActivity.this, getString(R.string.share_success, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
						break;
					case FAILED:
						Toast.makeText(BindActivity.this, getString(R.string.share_failed, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			});
		} else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
			TencentWeibo.sendWeibo("赞！", true, 40.010765075683594, 116.41989135742188, null, new Handler() {
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					switch (msg.what) {
					case SUCCESS:
						Toast.makeText(BindActivity.this, getString(R.string.share_success, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
						break;
					case FAILED:
						Toast.makeText(BindActivity.this, getString(R.string.share_failed, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Same as testSendWeibo, but with a different fixed text and a fixed image path on external
	 * storage in place of null.
	 */
	private void testSendWeiboWithPic() {
		progressDialog.show();
		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
			SinaWeibo.sendWeibo("屌得一逼！", true, 40.010765075683594, 116.41989135742188, "/sdcard/FenvoTix/TT/screenshot.jpg", new Handler() {
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					switch (msg.what) {
					case SUCCESS:
						Toast.makeText(BindActivity.this, getString(R.string.share_success, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
						break;
					case FAILED:
						Toast.makeText(BindActivity.this, getString(R.string.share_failed, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			});
		} else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
			TencentWeibo.sendWeibo("屌得一逼！", true, 40.010765075683594, 116.41989135742188, "/sdcard/FenvoTix/TT/screenshot.jpg", new Handler() {
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					switch (msg.what) {
					case SUCCESS:
						Toast.makeText(BindActivity.this, getString(R.string.share_success, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
						break;
					case FAILED:
						Toast.makeText(BindActivity.this, getString(R.string.share_failed, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	/**
	 * On SUCCESS, msg.obj must be an ArrayList<User>, or the loop throws ClassCastException. The
	 * SINA call passes 10, 0, 1 and the TENCENT call 10, 0. The two integers in arg1 and arg2 are
	 * shown under each account's own labels, followed by one block per user.
	 */
	private void testGetFriends() {
		progressDialog.show();
		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
			SinaWeibo.getFriends(10, 0, 1, new Handler() {
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					switch (msg.what) {
					case SUCCESS:
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("next_cursor:" + msg.arg1 + "\n");
						stringBuilder.append("total_number:" + msg.arg2
								+ "\n\n\n\n");
						for (User user : (ArrayList<User>) msg.obj) {
							stringBuilder.append("uid:" + user.uid + "\n");
							stringBuilder.append("screen_name:" + user.screen_name + "\n");
							stringBuilder.append("name:" + user.name + "\n");
							stringBuilder.append("gender:" + user.gender + "\n");
							stringBuilder.append("url:" + user.url + "\n");
							stringBuilder.append("profile_image_url:"
									+ user.profile_image_url + "\n\n");
						}
						new AlertDialog.Builder(BindActivity.this)
								.setMessage(stringBuilder).show();
						Toast.makeText(BindActivity.this, getString(R.string.get_friends_success, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
						break;
					case FAILED:
						Toast.makeText(BindActivity.this, getString(R.string.get_friends_failed, getString(R.string.sina_weibo)), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}

			});
		} else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
			TencentWeibo.getFriends(10, 0, new Handler() {
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					switch (msg.what) {
					// The braces keep this case's StringBuilder local to the case.
					case SUCCESS: {
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("hasnext:" + msg.arg1 + "\n");
						stringBuilder.append("nextstartpos:" + msg.arg2 + "\n\n\n\n");
						for (User user : (ArrayList<User>) msg.obj) {
							stringBuilder.append("openid:" + user.uid + "\n");
							stringBuilder.append("nick:" + user.screen_name + "\n");
							stringBuilder.append("name:" + user.name + "\n");
							stringBuilder.append("sex:" + user.gender + "\n");
							stringBuilder.append("url:" + user.url + "\n");
							stringBuilder.append("profile_image_url:" + user.profile_image_url + "\n\n");
						}
						new AlertDialog.Builder(BindActivity.this).setMessage(stringBuilder).show();
						Toast.makeText(BindActivity.this, getString(R.string.get_friends_success, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
						break;
					}
					case FAILED:
						Toast.makeText(BindActivity.this, getString(R.string.get_friends_failed, getString(R.string.tencent_weibo)), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}

			});
		}
	}
}
