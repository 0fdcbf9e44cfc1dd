/* Stand-in for the ShareSDK library's Renren platform (not the real library); see Platform. */
package cn.sharesdk.renren;

import cn.sharesdk.framework.Platform;

public class Renren extends Platform {
	public static final String NAME = "Renren";

	public Renren() {
		super(3, NAME);
	}
}
