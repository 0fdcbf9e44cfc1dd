/* Stand-in for the ShareSDK library's Facebook platform (not the real library); see Platform. */
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {
	public static final String NAME = "Facebook";

	public Facebook() {
		super(4, NAME);
	}
}
