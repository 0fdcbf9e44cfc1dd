/* Stand-in for the ShareSDK library's WechatMoments platform (not the real library); see Platform. */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public WechatMoments() {
		super(7, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
