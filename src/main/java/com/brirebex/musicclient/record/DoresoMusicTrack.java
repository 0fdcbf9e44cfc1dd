/*
 * A Parcelable carrier for one song. DoresoJSON fills it from server JSON, and CREATOR rebuilds it
 * on the receiving side. writeToParcel and createFromParcel must keep the same five-field order.
 */
package com.brirebex.musicclient.record;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recognized or selected song passed between screens. md5 is the server music id; musicpath is
 * empty unless the song is a local or downloaded file.
 */
public class DoresoMusicTrack implements Parcelable {
	private String md5;
	private String name;
	private String artist;
	private String album;
	private String musicpath;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getMusicpath() {
		// Never returns null: an unset path reads as "". The field itself may still be null, and
		// it is parcelled that way.
		return musicpath == null ? "" : musicpath;
	}

	public void setMusicpath(String musicpath) {
		this.musicpath = musicpath;
	}

	public static final Parcelable.Creator<DoresoMusicTrack> CREATOR = new Parcelable.Creator<DoresoMusicTrack>() {
		public DoresoMusicTrack createFromParcel(Parcel source) {
			// Read order must match writeToParcel.
			DoresoMusicTrack track = new DoresoMusicTrack();
			track.md5 = source.readString();
			track.name = source.readString();
			track.artist = source.readString();
			track.album = source.readString();
			// The raw field is read, so a null path survives the round trip and getMusicpath still
			// turns it into "".
			track.musicpath = source.readString();
			return track;
		}

		public DoresoMusicTrack[] newArray(int size) {
			return new DoresoMusicTrack[size];
		}
	};

	/**
	 * 0 because nothing in the parcel is a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(md5);
		dest.writeString(name);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(musicpath);
	}
}
