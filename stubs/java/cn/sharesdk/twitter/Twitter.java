/* Stand-in for the ShareSDK library's Twitter platform (not the real library); see Platform. */
package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
	public static final String NAME = "Twitter";

	public Twitter() {
		super(5, NAME);
	}
}
