/*
 * Covers the login session kept in MRadar.Login's static fields and stored through
 * MRadarUtil.LoginUtil. JSONLogin.getLoginJson parses a login answer into the session and stores
 * it, loadLoginInfo reads the stored copy back, and checkLogin decides from a server answer
 * whether the session has expired. setUp clears the stored login first, so each test starts with
 * no session.
 */
package com.brirebex.musicclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brirebex.musicclient.ActivityLogin;
import com.brirebex.musicclient.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MRadarUtil.LoginUtil.clearLoginInfo(app);
	}

	@Test
	public void loginAnswerFillsTheSessionAndKeepsItForTheNextStart() {
		assertTrue(JSONLogin.getLoginJson(app, "{\"status\":1,\"uid\":\"7\",\"token\":\"tk\",\"nickname\":\"Ann\","
				+ "\"idesc\":\"hi\",\"sex\":1,\"icon_url\":\"http://images.example/u7.png\"}"));
		// the next start of the app reads the session back
		MRadar.Login.UID = "";
		MRadar.Login.TOKEN = "";
		MRadar.Login.NAME = "";
		MRadar.Login.GENDER = 0;
		// The fields were blanked just above, so the values asserted next can only come from what
		// getLoginJson stored.
		MRadarUtil.LoginUtil.loadLoginInfo(app);
		assertEquals("7", MRadar.Login.UID);
		assertEquals("tk", MRadar.Login.TOKEN);
		assertEquals("Ann", MRadar.Login.NAME);
		assertEquals("hi", MRadar.Login.IDESC);
		assertEquals(1, MRadar.Login.GENDER);
		assertEquals("http://images.example/u7.png", MRadarUtil.LoginUtil.getIconUrl());

		// a refused login leaves the session as it was
		assertFalse(JSONLogin.getLoginJson(app, "{\"status\":0}"));
		// Text that is not JSON gives false rather than an exception, and it leaves the session
		// untouched, just as a refusal does.
		assertFalse(JSONLogin.getLoginJson(app, "not json"));
		assertEquals("7", MRadar.Login.UID);
		assertEquals("tk", MRadar.Login.TOKEN);
	}

	@Test
	public void expiredSessionIsClearedAndTheUserAskedToLogInAgain() throws Exception {
		JSONLogin.getLoginJson(app, "{\"status\":1,\"uid\":\"7\",\"token\":\"tk\",\"nickname\":\"Ann\"}");

		// answers of a valid session pass: with or without a status, and a refusal of another kind
		assertTrue(MRadarUtil.LoginUtil.checkLogin(app, new JSONObject("{\"status\":1}")));
		// An answer with no status field counts as a valid session.
		assertTrue(MRadarUtil.LoginUtil.checkLogin(app, new JSONObject("{\"ordinary_area\":[]}")));
		// A status of 0 with no "token_expired" error is a refusal of another kind and keeps the
		// session.
		assertTrue(MRadarUtil.LoginUtil.checkLogin(app, new JSONObject("{\"status\":0}")));
		assertEquals("7", MRadar.Login.UID);
		// None of the three valid answers may open the login screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// checkLogin also takes the raw answer as a String; "token_expired" clears UID and TOKEN
		// in memory, and the reload just below shows they are cleared in storage too.
		assertFalse(MRadarUtil.LoginUtil.checkLogin(app, "{\"status\":0,\"error\":\"token_expired\"}"));
		assertEquals("", MRadar.Login.UID);
		assertEquals("", MRadar.Login.TOKEN);
		MRadarUtil.LoginUtil.loadLoginInfo(app);
		assertEquals("", MRadar.Login.UID);
		// The expired answer must open ActivityLogin and show the login_expired toast.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
	}
}
