/*
 * Walks a new user from the Personal tab through the login screen, the register form and the
 * profile editor, then back to the main activity. The editor gets a name, a signature, the female
 * option, two tags and a gallery avatar that the test crops itself. It then saves with the done
 * button. The save is checked three ways: in the MRadar.Login fields, in the display info the
 * server returns for the new UID, and on the main screen's Personal tab after a pause and resume.
 * startMain, open, waitFor, post and app are inherited from AppTestBase.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** Sign up from the Personal tab, complete the profile, see it on the tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends AppTestBase {
	@Test
	public void signUpOpensTheProfileEditorWhoseSaveShowsOnThePersonalTab() throws Exception {
		ActivityMain main = startMain();
		main.findViewById(R.id.frame_personal).performClick();
		// Running the main looper lets the work posted by the tab switch finish before the
		// Personal tab's icon is looked up.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.icon).performClick();
		open(ActivityLogin.class).findViewById(R.id.btn_register).performClick();
		ActivityRegister register = open(ActivityRegister.class);
		((EditText) register.findViewById(R.id.edit_account)).setText("ann@example.com");
		((EditText) register.findViewById(R.id.edit_password1)).setText("secret1");
		((EditText) register.findViewById(R.id.edit_password2)).setText("secret1");
		register.findViewById(R.id.btn_start).performClick();
		// The register screen finishing marks the sign-up as done, and only then is the profile
		// editor expected to have been started.
		waitFor(() -> register.isFinishing());
		ActivityLoginInfo info = open(ActivityLoginInfo.class);
		ShadowActivity shadow = shadowOf(info);
		((EditText) info.findViewById(R.id.edit_name)).setText("Ann");
		((EditText) info.findViewById(R.id.edit_sign)).setText("Songs all day");
		// The assertion at the save expects this option to be stored as GENDER 1.
		info.findViewById(R.id.rb_female).performClick();
		GridView grid = (GridView) info.findViewById(R.id.gridview);
		// The tag names are read before clicking so that cells 0 and 2 can be matched later
		// against the server's comma-separated tag string.
		String[] tags = app.getResources().getStringArray(R.array.logininfo_tags);
		grid.getChildAt(0).findViewById(R.id.frame).performClick();
		grid.getChildAt(2).findViewById(R.id.frame).performClick();
		// Two cells were clicked, so the counter must show the formatted text for 2.
		assertEquals(app.getString(R.string.logininfo_tag_num, 2), ((TextView) info.findViewById(R.id.tv_num)).getText().toString());

		// a new avatar from the gallery, cropped into the editor's file
		info.findViewById(R.id.icon).performClick();
		// The icon opens a popup, and its gallery button starts the pick request.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pics).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(PopupWindowPhoto.PHOTO, pick.requestCode);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// Answering the pick with a content URI makes the editor ask for a crop as its next
		// request.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(PopupWindowPhoto.CROP, crop.requestCode);
		// The crop request names the output file in EXTRA_OUTPUT, so the test writes a 40x40 PNG
		// there in place of a cropper and then answers with an empty intent.
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream png = new FileOutputStream(new File(out.getPath()));
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The icon URL is captured after the crop but before done, so the check after saving shows
		// that the save itself changed it.
		String iconBefore = MRadarUtil.LoginUtil.getIconUrl();

		info.findViewById(R.id.done).performClick();
		waitFor(() -> info.isFinishing());
		assertEquals("Ann", MRadar.Login.NAME);
		assertEquals("Songs all day", MRadar.Login.IDESC);
		assertEquals(1, MRadar.Login.GENDER);
		assertNotEquals(iconBefore, MRadarUtil.LoginUtil.getIconUrl());
		JSONObject stored = new JSONObject(post("/apptest/sns/user/get_display_info?obj_uid=" + MRadar.Login.UID, ""));
		// The tags are compared as sets because the order of the stored tag string is not
		// asserted.
		assertEquals(new HashSet<String>(Arrays.asList(tags[0], tags[2])),
				new HashSet<String>(Arrays.asList(stored.getString("tag").split(","))));

		// back on the main screen
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// The pause and resume stand for returning to the main screen, so that the Personal tab
		// refreshes from the new login data.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// The tab may refresh asynchronously, so the test waits until tv_name exists and already
		// shows the new name.
		waitFor(() -> main.findViewById(R.id.tv_name) != null
				&& "Ann".equals(((TextView) main.findViewById(R.id.tv_name)).getText().toString()));
		assertEquals("Songs all day", ((TextView) main.findViewById(R.id.tv_sign)).getText().toString());
		View sex = main.findViewById(R.id.gender);
		assertEquals(View.VISIBLE, sex.getVisibility());
		// The two backgrounds are different drawable instances, so their fill colours are compared
		// instead.
		assertEquals(((GradientDrawable) app.getDrawable(R.drawable.personal_female)).getColor().getDefaultColor(),
				((GradientDrawable) sex.getBackground()).getColor().getDefaultColor());
	}
}
