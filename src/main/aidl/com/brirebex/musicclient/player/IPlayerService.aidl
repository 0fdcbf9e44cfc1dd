package com.brirebex.musicclient.player;

import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.Playlist;

// Remote control of PlayerService; bound with the action IPlayerService.class.getName().
interface IPlayerService {
	void stop();
	boolean skipTo(int index);
	void setRepeatMode(int mode);
	boolean select(int index);
	void seekTo(long miliSenconds);
	void prev();
	void play();
	void pause();
	boolean isPlaying();
	int getRepeatMode();
	long getPosition();
	Playlist getPlaylist();
	long getDuration();
	void setDoDownloadWhilePlay(boolean doDownloadWhilePlay);
	void playFromPosition(int pos);
	void next();
	void donothing1();
	void donothing2();
	MusicTrack getCurTrack();
}
