/*
 * Holds an ordered track list and one selected index, -1 meaning none. prev and next wrap around
 * the ends, the remove methods shift the index so it follows the list, and getSelectedIndex clamps
 * it before use. The state goes through a Parcel as the index, the track count, then each track,
 * and is read back in that order.
 */
package com.brirebex.musicclient.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

public class Playlist implements Parcelable {

    private int selected = -1;
    private ArrayList<MusicTrack> mPlaylist = new ArrayList<MusicTrack>();

    public boolean isEmpty() {
        return mPlaylist.size() == 0 ? true : false;
    }
    public void clear() {
        mPlaylist.clear();
        selected = -1;
    }

    /**
     * An empty list or an out-of-range index returns false and leaves the selection unchanged.
     */
    public boolean select(int index) {

        boolean result = false;

        if (!isEmpty() && index >= 0 && index <= mPlaylist.size() - 1) {
            selected = index;
            result = true;
        }

        return result;
    }

    public void prev() {

        if (!isEmpty()) {
            // From -1 this gives -2 and wraps, so prev with nothing selected picks the last track.
            selected -= 1;
            if (selected < 0) {
                selected = mPlaylist.size() - 1;
            }
        }
    }

    public void next() {

        if (!isEmpty()) {
            selected += 1;
            if (selected > mPlaylist.size() - 1) {
                selected = 0;
            }
        }
    }

    public void random() {

        if (!isEmpty()) {
            selected = new Random().nextInt(mPlaylist.size());
        }
    }

    public int getSelectedIndex() {

        // The clamp is written back to selected, e.g. selected 7 with 5 tracks becomes 4.
        if (isEmpty()) {
            selected = -1;
        }

        if (selected > mPlaylist.size() - 1) {
            selected = mPlaylist.size() - 1;
        }

        return selected;
    }

    public MusicTrack getSelectedTrack() {

        MusicTrack track = null;

        if (!isEmpty() && getSelectedIndex() >= 0) {
            track = mPlaylist.get(getSelectedIndex());
        }

        return track;
    }

    /**
     * Returns -2 for a duplicate music ID, else -1; a swallowed exception, such as from a new
     * track with a null ID, also gives -1 without adding.
     */
    public int addTrack(MusicTrack track) {
       try{
          for(int i = 0; i < mPlaylist.size(); i++){
             if(track.getMusicID().equals(mPlaylist.get(i).getMusicID()))
                return -2;
          }

          mPlaylist.add(track);
          return -1;
       }catch(Exception e){}

       return -1;
    }

    /**
     * A non-empty localPath is matched against track paths only and md5 is ignored; md5 is tried
     * against music IDs only when localPath is empty.
     */
    public int isHadSong(String md5, String localPath) {
       if(!TextUtils.isEmpty(localPath)) {
          for(int i=0; i<mPlaylist.size(); i++) {
             String mpath = mPlaylist.get(i).getMusicPath();
             if(!(TextUtils.isEmpty(mpath)) && mpath.equals(localPath)) return i;
          }
       } else {
          if(!TextUtils.isEmpty(md5)) {
             for(int i=0; i<mPlaylist.size(); i++) {
                String mmd5 = mPlaylist.get(i).getMusicID();
                if(!TextUtils.isEmpty(mmd5) && mmd5.equals(md5)) return i;
             }
          }
       }
       return -1;
    }

    public int size() {
        return mPlaylist == null ? 0 : mPlaylist.size();
    }

    public MusicTrack getTrack(int index) {
        // Throws IndexOutOfBoundsException for a bad index.
        return mPlaylist.get(index);
    }

    public int  getTrackIndex(String musicID){
       if(!TextUtils.isEmpty(musicID)) {
          int size = mPlaylist.size();
          for(int i = 0; i < size; i++){
             if(mPlaylist.get(i).getMusicID().equals(musicID))
                return i;
          }
       }

       return -1;
    }

    public void remove(int position) {
        if (mPlaylist != null && position < mPlaylist.size() &&
              position >= 0) {
           // Keeps the selected track: with selected 3, removing 1 gives 2; removing the selected
           // track moves the selection to the previous one, or to -1 from index 0.
           if(selected >= position)
              selected -= 1;

           mPlaylist.remove(position);
        }
    }

    public void remove(MusicTrack track){
       if(mPlaylist != null){
          // Read before removal, as the list shifts afterwards; removing the selected track itself
          // keeps the index, so the following track becomes selected unless it was last.
          int position = mPlaylist.indexOf(track);
          mPlaylist.remove(track);
          // The selection stays on the same track when an earlier one is removed, and is pulled
          // back when it now falls past the new end.
          if((position >= 0 && position < selected) || selected >= mPlaylist.size())
             selected -= 1;
       }
    }

    public static final Parcelable.Creator<Playlist> CREATOR =
            new Parcelable.Creator<Playlist>() {
                public Playlist createFromParcel(Parcel source) {

                    Playlist list = new Playlist();
                    // selected is restored as written while tracks pass through addTrack, so a
                    // dropped duplicate can leave it past the end until getSelectedIndex clamps
                    // it.
                    list.selected = source.readInt();
                    int size = source.readInt();
                    for (int i = 0; i < size; i++) {

                        MusicTrack mt = source.readParcelable(MusicTrack.class.getClassLoader());
                        list.addTrack(mt);
                    }

                    return list;
                }

                public Playlist[] newArray(int size) {
                    return new Playlist[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        int size = mPlaylist.size();
        // Order must match createFromParcel.
        dest.writeInt(selected);
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {

            MusicTrack mt = mPlaylist.get(i);
            dest.writeParcelable(mt, flags);
        }
    }
}
