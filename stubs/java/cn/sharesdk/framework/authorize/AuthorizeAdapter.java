/*
 * Stand-in for the ShareSDK library's AuthorizeAdapter (not the real library), the customiser of the
 * library's authorize page (ShareSDKUIShell), which hands it the page's title bar and the platform's name.
 */
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {
	private TitleLayout titleLayout;
	private String platformName;

	/** Called by the page before onCreate. */
	public void setPage(TitleLayout titleLayout, String platformName) {
		this.titleLayout = titleLayout;
		this.platformName = platformName;
	}

	public void onCreate() {
	}

	public String getPlatformName() {
		return platformName;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	/** The stand-in page opens without a pop-up animation: nothing to turn off. */
	public void disablePopUpAnimation() {
	}
}
