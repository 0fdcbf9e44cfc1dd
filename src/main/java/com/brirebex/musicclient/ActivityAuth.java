/*
 * Customizes the authorization page: the title bar shows the platform name at a fixed height of
 * 100 pixels, and the pop-up animation is turned off.
 */
package com.brirebex.musicclient;

import android.view.ViewGroup;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

/** 授权页面 */
public class ActivityAuth extends AuthorizeAdapter {
	@Override
	public void onCreate() {
		String platName = getPlatformName();
		TitleLayout llTitle = getTitleLayout();
		llTitle.getTvTitle().setText(platName); // 这里设置标题为平台的名称
		ViewGroup.LayoutParams layoutParam = llTitle.getLayoutParams();
		layoutParam.height = 100;
		llTitle.setLayoutParams(layoutParam);
		disablePopUpAnimation();
	}
}
