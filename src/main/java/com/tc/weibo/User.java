package com.tc.weibo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * A friend from either service. Tencent's openid, nick, sex and head go into uid, screen_name,
 * gender and profile_image_url.
 */
public class User {
	public String uid;
	public String screen_name;
	public String name;
	public String gender;
	public String url;
	public String profile_image_url;

	/**
	 * Reads each user of the array, with the service's own keys for uid, screen_name, gender and
	 * profile_image_url.
	 */
	static ArrayList<User> list(JSONArray array, String uidKey, String screenNameKey, String genderKey,
			String imageKey) throws JSONException {
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; i < array.length(); i++) {
			User user = new User();
			user.uid = array.getJSONObject(i).getString(uidKey);
			user.screen_name = array.getJSONObject(i).optString(screenNameKey);
			user.name = array.getJSONObject(i).optString("name");
			user.gender = array.getJSONObject(i).optString(genderKey);
			user.url = array.getJSONObject(i).optString("url");
			user.profile_image_url = array.getJSONObject(i).optString(imageKey);
			users.add(user);
		}
		return users;
	}
}
