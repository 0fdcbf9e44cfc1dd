/*
 * Stand-in for the ShareSDK library's authorize page (not the real library). A platform that signs in
 * shows it; it creates the AuthorizeAdapter that the page's manifest entry names in its meta-data
 * "AuthorizeAdapter", hands it the page's title bar and the platform's name, calls its onCreate, and then
 * signs in with the device's account (see Platform) and closes.
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ShareSDKUIShell extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Platform platform = ShareSDK.getPlatform(this, getIntent().getStringExtra("platform"));
		TitleLayout title = new TitleLayout(this);
		setContentView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		try {
			Bundle meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			String adapterClass = meta == null ? null : meta.getString("AuthorizeAdapter");
			if (adapterClass != null) {
				AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(adapterClass).newInstance();
				adapter.setPage(title, platform.getName());
				adapter.onCreate();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Signs in at once, with no login form, and closes; the library's page waits for the user
		// to log in on the platform.
		platform.authorized();
		finish();
	}
}
