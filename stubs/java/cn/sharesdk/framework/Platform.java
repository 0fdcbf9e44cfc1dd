/*
 * Stand-in for the ShareSDK library's Platform (not the real library): a sign-in and sharing service
 * that accepts the local device's account. authorize, showUser and share sign in (if not yet) as the
 * user made from the platform's name (see PlatformDb) and end in the listener's onComplete, posted to
 * the main thread as an answer that arrives later. authorize and showUser sign in through the
 * authorize page (ShareSDKUIShell); share signs in without one.
 */
package cn.sharesdk.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
	public static final int SHARE_MUSIC = 5;

	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private final int id;
	private final String name;
	private final PlatformDb db;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlatformActionListener listener;
	private Runnable afterSignIn;

	protected Platform(int id, String name) {
		this.id = id;
		this.name = name;
		db = new PlatformDb(name);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.getToken() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** No client app to hand the sign-in to: nothing to set. */
	public void SSOSetting(boolean disable) {
	}

	public void authorize() {
		signIn(new Runnable() {
			@Override
			public void run() {
				complete(ACTION_AUTHORIZING, new HashMap<String, Object>());
			}
		});
	}

	/** Answers the signed-in user, as the platform's own user info keys. */
	public void showUser(String account) {
		// The account argument is ignored here, so every call answers the signed-in local user;
		// the library asks the platform's servers for that account's details.
		signIn(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", db.getUserId());
				res.put("nickname", db.getUserName());
				res.put(iconKey(), db.getUserIcon());
				complete(ACTION_USER_INFOR, res);
			}
		});
	}

	/** Signed in, runs then; else shows the authorize page, which signs in and runs it. */
	private void signIn(Runnable then) {
		if (isValid()) {
			then.run();
			return;
		}
		afterSignIn = then;
		ShareSDK.context.startActivity(new Intent(ShareSDK.context, ShareSDKUIShell.class).putExtra("platform", name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The authorize page was shown: the device's account is signed in. */
	void authorized() {
		db.signIn();
		Runnable then = afterSignIn;
		afterSignIn = null;
		if (then != null) {
			then.run();
		}
	}

	public void share(ShareParams sp) {
		// The ShareParams are ignored and nothing is published here; the library sends them to the
		// platform before reporting completion.
		db.signIn();
		complete(ACTION_SHARE, new HashMap<String, Object>());
	}

	public void removeAccount() {
		db.clear();
	}

	/** The key of the user's picture in showUser's answer. */
	protected String iconKey() {
		return "icon";
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, action, res);
			}
		});
	}

	public static class ShareParams {
		public String text;
		public String imagePath;
		public String title;
		public String titleUrl;
		public String comment;
		public String site;
		public String siteUrl;
		public String imageUrl;
		public String url;
		public String musicUrl;
		public int shareType;

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}
}
