/*
 * Names the update download folder, under the app's external-storage folder.
 */
package com.brirebex.musicclient.util;

public class MRadarPath {
	/** Folder of the downloaded update packages. */
	public static String UPDATE_DIR = MRadar.SDPath.SDPATH_DORESO + "update/";
}
