/*
 * Turns server JSON into entities. login posts the username and the given password, parses the
 * reply as a LoginResult and reports through the handler: what is 1 with the result, or -1 with a
 * null obj when the request or the parse fails. getNetSchoolList reads result.list and falls back
 * to an empty list on any error, so it never returns null.
 */
package com.veldelin.simpleness.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.veldelin.simpleness.entity.LoginResult;
import com.veldelin.simpleness.entity.MyNetSchoolInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JsonParse {
	public static void login(Context context, String username, String md5Password, Handler h) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", md5Password);
		String result = HttpHelper.doCookiePost(context, UrlHelper.loginUrl, params);
		LoginResult loginResult = null;
		try {
			// A null response makes fromJson return null, and malformed JSON is caught here. Both
			// cases end with what set to -1.
			loginResult = new Gson().fromJson(result, LoginResult.class);
		} catch (Exception e) {
		}
		Message msg = new Message();
		msg.what = loginResult == null ? -1 : 1;
		msg.obj = loginResult;
		h.sendMessage(msg);
	}

	public static List<MyNetSchoolInfo> getNetSchoolList(String json) {
		try {
			// Expects {"result":{"list":[...]}}. A missing result throws and a missing list yields
			// null; both end in an empty list.
			List<MyNetSchoolInfo> list = new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("result").get("list"),
					new TypeToken<List<MyNetSchoolInfo>>() {
					}.getType());
			if (list != null) {
				return list;
			}
		} catch (Exception e) {
		}
		return new ArrayList<MyNetSchoolInfo>();
	}
}
