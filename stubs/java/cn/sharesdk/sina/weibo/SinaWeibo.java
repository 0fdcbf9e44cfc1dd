/* Stand-in for the ShareSDK library's SinaWeibo platform (not the real library); see Platform. */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo() {
		super(1, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
