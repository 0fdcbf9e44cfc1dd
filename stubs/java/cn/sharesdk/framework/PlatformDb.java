/*
 * Stand-in for the ShareSDK library's PlatformDb (not the real library): the account signed in on one
 * platform. The local device's account has an id and name made from the platform's name, no picture
 * ("") and no gender (null, as the library answers for an unknown one), and a fresh token per sign-in.
 */
package cn.sharesdk.framework;

import java.util.UUID;

public class PlatformDb {
	private final String platformName;
	private String userId;
	private String userName;
	private String userIcon;
	private String token;

	PlatformDb(String platformName) {
		this.platformName = platformName;
	}

	void signIn() {
		if (token == null) {
			userId = "local-" + platformName;
			userName = platformName + " user";
			userIcon = "";
			token = UUID.randomUUID().toString();
		}
	}

	void clear() {
		userId = null;
		userName = null;
		userIcon = null;
		token = null;
	}

	public String getPlatformNname() {
		return platformName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserGender() {
		return null;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getToken() {
		return token;
	}
}
