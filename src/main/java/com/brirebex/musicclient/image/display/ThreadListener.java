/*
 * Results and errors both arrive as plain strings, so the listener parses a result itself.
 */
package com.brirebex.musicclient.image.display;

/**
 * Callback of a background job: its start, its result and its error.
 */
public interface ThreadListener {
	public void threadStart();

	public void onComplete(String result);

	public void onError(String error);
}
