/*
 * Builds the server endpoints from one HOST base: fixed urls for login, the school list and the
 * online check, plus home and find-class urls for a given school id.
 */
package com.veldelin.simpleness.http;

public class UrlHelper {
	private static final String HOST = "http://www.netschool.example/";
	public static final String loginUrl = HOST + "login";
	public static final String netSchoolListUrl = HOST + "netschool/list";
	public static final String checkOnlineUrl = HOST + "checkOnline";

	public static String getHomeUrl(String netschoolId) {
		// The id is appended without encoding; for example, "12" ends the url with
		// netschool/home?netschoolId=12.
		return HOST + "netschool/home?netschoolId=" + netschoolId;
	}

	public static String getFindclassUrl(String netschoolId) {
		return HOST + "netschool/findclass?netschoolId=" + netschoolId;
	}
}
