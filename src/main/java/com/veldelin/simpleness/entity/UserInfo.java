/*
 * Logged-in user fields. AppContext treats a non-null instance as logged in.
 */
package com.veldelin.simpleness.entity;

public class UserInfo {
	public int accountid;
	public String username, photoUrl, screenName;
}
