/*
 * The callback contract for the playback engine's track events. Every callback returns nothing
 * except onTrackError, so onTrackError is the only one that can change what the engine does next.
 */
package com.brirebex.musicclient.player;

/**
 * Events of the PlayerEngine. PlayerService forwards them to PlayerManager, which hands them to
 * every registered listener on its handler's thread.
 */
public interface PlayerEngineListener {

	void onTrackStart(MusicTrack track);

	void onTrackResume(MusicTrack track);

	void onTrackPause(MusicTrack track);

	void onTrackStop(MusicTrack track);

	/**
	 * Returns true when the listener has dealt with the error, so the engine neither records it
	 * nor skips to the next track.
	 */
	boolean onTrackError(int errorNo, MusicTrack track);

	void onTrackProgress(long miliSeconds);

	void onTrackPreparing(MusicTrack track);

	void onTrackBuffering(int percent);

	void onTrackPrepared(MusicTrack track);

	void onTrackCached(MusicTrack track);
}
