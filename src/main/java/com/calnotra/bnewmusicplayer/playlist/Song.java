package com.calnotra.bnewmusicplayer.playlist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song of a playlist: title, artist and the path of its file. Parcelable so dialogs can keep it
 * in their arguments.
 */
public class Song implements Parcelable {
    public final String title;
    public final String artistName;
    public final String data;
    public final long id;

    public Song(String title, String artistName, String data, long id) {
        this.title = title;
        this.artistName = artistName;
        this.data = data;
        this.id = id;
    }

    /**
     * Used for songs read back from the playlist database, which keeps no id.
     */
    public Song(String title, String artistName, String data, String id) {
        this(title, artistName, data, 0L);
    }

    protected Song(Parcel in) {
        title = in.readString();
        artistName = in.readString();
        data = in.readString();
        id = in.readLong();
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeString(data);
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
