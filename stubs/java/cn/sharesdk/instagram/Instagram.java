package cn.sharesdk.instagram;

import cn.sharesdk.framework.Platform;

/** Stand-in for the ShareSDK library's Instagram platform (not the real library); see Platform. */
public class Instagram extends Platform {
	public static final String NAME = "Instagram";

	public Instagram() {
		super(6, NAME);
	}
}
