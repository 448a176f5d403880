/*
 * Plain holder for a friend, filled only by list from a JSON array of user objects. Callers pass
 * the service's key names, so one class serves both services.
 */
package com.tc.weibo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
			JSONObject json = array.getJSONObject(i);
			User user = new User();
			// uid is required: a user without it throws JSONException and the whole list fails.
			// The other fields fall back to an empty string when absent. name and url use the same
			// keys for both services.
			user.uid = json.getString(uidKey);
			user.screen_name = json.optString(screenNameKey);
			user.name = json.optString("name");
			user.gender = json.optString(genderKey);
			user.url = json.optString("url");
			user.profile_image_url = json.optString(imageKey);
			users.add(user);
		}
		return users;
	}
}
