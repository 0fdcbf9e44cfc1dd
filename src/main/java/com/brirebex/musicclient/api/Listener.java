/*
 * Looks up and removes player listeners by key in the shared ActivityBase.listener list, where one
 * key may appear more than once.
 */
package com.brirebex.musicclient.api;

import com.brirebex.musicclient.ActivityBase;
import com.brirebex.musicclient.player.PlayerEngineListener;

/**
 * A player listener registered in ActivityBase.listener under its key.
 */
public class Listener {
	public int key;
	public PlayerEngineListener listener;

	public static boolean containsKey(int key) {
		for (Listener l : ActivityBase.listener) {
			if (l.key == key) {
				return true;
			}
		}
		return false;
	}

	public static void remove(int key) {
		// Walking backwards keeps the unvisited indices valid after a removal, so every entry with
		// the key goes, duplicates included.
		for (int i = ActivityBase.listener.size() - 1; i >= 0; i--) {
			if (ActivityBase.listener.get(i).key == key) {
				ActivityBase.listener.remove(i);
			}
		}
	}
}
