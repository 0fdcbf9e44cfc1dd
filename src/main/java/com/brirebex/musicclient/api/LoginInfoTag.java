/*
 * Holds one profile tag name, set once by the constructor.
 */
package com.brirebex.musicclient.api;

/**
 * A tag the user can pick for the profile.
 */
public class LoginInfoTag {
	private String tag_name;

	public LoginInfoTag(String tag_name) {
		this.tag_name = tag_name;
	}

	public String getTag_name() {
		return tag_name;
	}
}
