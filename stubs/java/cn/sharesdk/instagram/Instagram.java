/* Stand-in for the ShareSDK library's Instagram platform (not the real library); see Platform. */
package cn.sharesdk.instagram;

import cn.sharesdk.framework.Platform;

public class Instagram extends Platform {
	public static final String NAME = "Instagram";

	public Instagram() {
		super(6, NAME);
	}
}
