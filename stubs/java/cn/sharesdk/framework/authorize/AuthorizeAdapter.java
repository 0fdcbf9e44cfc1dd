/*
 * Stand-in for the ShareSDK library's AuthorizeAdapter (not the real library), the customiser of the
 * library's authorize page. The stand-in service signs in without a page, so it never creates one and
 * these describe no page.
 */
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {
	public void onCreate() {
	}

	public String getPlatformName() {
		return null;
	}

	public TitleLayout getTitleLayout() {
		return null;
	}

	public void disablePopUpAnimation() {
	}
}
