/*
 * Stand-in for the ShareSDK library's entry point (not the real library): one Platform object per
 * platform for the whole process, so a sign-in lasts until removeAccount.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static Platform[] platforms;
	/** The application, which shows the authorize page. */
	static Context context;

	/** Nothing to configure: the stand-in reads no app keys. */
	public static void initSDK(Context context) {
	}

	/** Nothing to release. */
	public static void stopSDK(Context context) {
	}

	public static synchronized Platform[] getPlatformList(Context context) {
		ShareSDK.context = context.getApplicationContext();
		if (platforms == null) {
			// A fixed list of seven platforms, whatever the app configures; the library lists the
			// platforms set up in its configuration.
			platforms = new Platform[] { new SinaWeibo(), new QZone(), new Renren(), new Facebook(), new Twitter(),
					new Instagram(), new WechatMoments() };
		}
		return platforms;
	}

	public static Platform getPlatform(Context context, String name) {
		for (Platform p : getPlatformList(context)) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
