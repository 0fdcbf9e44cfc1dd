/*
 * Caches one SocialHelper per user id: asking for another id closes the current helper and opens a
 * new one, and release closes it for good.
 */
package com.brirebex.musicclient.orm.social;

import android.content.Context;

public class SocialHelperAware {

	private Context mContext;
	private SocialHelper mSocialHelper;
	private String mCurrentKey;

	public SocialHelperAware(Context context, String uid) {
		this.mContext = context;
		this.mCurrentKey = uid;
		this.mSocialHelper = SocialHelper.getHelper(mContext, mCurrentKey);
	}

	public SocialHelper getHelper(String uid) {
		if (!mCurrentKey.equals(uid)) {
			// Closed before replacement so at most one helper stays open.
			mSocialHelper.close();
			mCurrentKey = uid;
			mSocialHelper = SocialHelper.getHelper(mContext, mCurrentKey);
		}
		return mSocialHelper;
	}

	public void release() {
		mSocialHelper.close();
		mSocialHelper = null;
	}

}
