/*
 * Keeps process-wide state in static fields: the logged-in session, recognition settings and the
 * app's external-storage folders. Other classes read and write these fields directly.
 */
package com.brirebex.musicclient.util;

import android.os.Environment;

public class MRadar {

	/**
	 * The session of the logged-in user; UID is empty while nobody is logged in.
	 */
	public static class Login {
		/**
		 * Written by JSONLogin and LoginUtil, and reset to empty by clearLoginInfo.
		 */
		public static String UID = "";
		public static String TOKEN = "";
		public static String NAME = "";
		public static String IDESC = "";
		/** 0 male, 1 female */
		public static int GENDER = 0;
		/** Platform of a third-party login */
		public static String SORT = "";
		public static String ICON = "";
	}

	public static class Record {
		/** Screen width in px, 0 until the first screen has measured it. */
		public static int WIDTH = 0;
		/** Options of the recognition client, read once from DoresoUtils.GetOptions. */
		public static String OPTIONS;
		/** True while a recognition runs. */
		public static boolean isStart = false;
	}

	public static class SDPath {
		/**
		 * Computed once when SDPath is first loaded; the other folders are built from it.
		 */
		public static String SDPATH_DORESO = Environment.getExternalStorageDirectory().getPath() + "/Doreso/";
		public static String SDPATH_DORESO_RECORD = SDPATH_DORESO + "record/";
		public static String SDPATH_DORESO_CACHE = SDPATH_DORESO + "cache/";
		public static String SDPATH_DORESO_MUSIC = SDPATH_DORESO + "music/";
	}
}
