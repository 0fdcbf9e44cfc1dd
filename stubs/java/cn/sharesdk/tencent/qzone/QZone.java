/* Stand-in for the ShareSDK library's QZone platform (not the real library); see Platform. */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone() {
		super(2, NAME);
	}

	@Override
	protected String iconKey() {
		return "figureurl_qq_2";
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
