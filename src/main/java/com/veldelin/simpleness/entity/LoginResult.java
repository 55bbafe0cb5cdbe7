/*
 * Gson target for the login reply, sent on by JsonParse.login through its handler. toString prints
 * every field.
 */
package com.veldelin.simpleness.entity;

public class LoginResult {
	public boolean success;
	public int id;
	public String username, screenName, message, alertMessage;

	@Override
	public String toString() {
		return "LoginResult [success=" + success + ", id=" + id + ", username=" + username + ", screenName=" + screenName
				+ ", message=" + message + ", alertMessage=" + alertMessage + "]";
	}
}
