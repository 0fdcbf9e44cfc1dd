/*
 * A Parcelable value object for one playable track, so tracks can cross Android component
 * boundaries in Intents or Bundles. Both directions of parceling are hand-written and must stay in
 * step, field for field.
 */
package com.brirebex.musicclient.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. musicID is the song md5 for streamed songs and the MD5 of the path for
 * local files; type 1 marks a local file.
 */
public class MusicTrack implements Parcelable {
	private String musicID;
	/**
	 * Starts as the empty string rather than null, so a track built in code without setTopicID
	 * gives "" from getTopicID. After unparceling it holds whatever was written, which is null if
	 * null was set.
	 */
	private String topicID = "";
	private String title;
	private String artist;
	private String album;
	private long duration;
	private String musicPath;
	private int type;

	public String getMusicID() {
		return musicID;
	}

	public void setMusicID(String musicID) {
		this.musicID = musicID;
	}

	public String getTopicID() {
		return topicID;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * CREATOR is the public static field Android looks up by name to rebuild a track. Renaming it,
	 * or making it non-static, breaks unparceling.
	 */
	public static final Parcelable.Creator<MusicTrack> CREATOR = new Parcelable.Creator<MusicTrack>() {
		public MusicTrack createFromParcel(Parcel source) {
			// Read order must match writeToParcel.
			MusicTrack track = new MusicTrack();
			track.musicID = source.readString();
			track.topicID = source.readString();
			track.title = source.readString();
			track.artist = source.readString();
			track.album = source.readString();
			track.duration = source.readLong();
			track.musicPath = source.readString();
			track.type = source.readInt();
			return track;
		}

		// Called when an array or list of tracks is unparceled, to size the result.
		public MusicTrack[] newArray(int size) {
			return new MusicTrack[size];
		}
	};

	/**
	 * 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes eight values in a fixed order. A new field must be added here and in createFromParcel
	 * at the same position; otherwise every later field is read shifted and, for example, duration
	 * would be read from a string slot.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(musicID);
		dest.writeString(topicID);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeLong(duration);
		dest.writeString(musicPath);
		dest.writeInt(type);
	}
}
