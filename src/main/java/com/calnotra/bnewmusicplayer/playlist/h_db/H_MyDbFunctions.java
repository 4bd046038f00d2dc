/*
 * Keeps one shared, lazily created handle to a writable SQLite database and runs all playlist
 * reads and writes against two tables, PLAYLIST (names) and SONGS (one row per song entry). Songs
 * point to their playlist by its name as text, not by id, so renaming or deleting a playlist has
 * to update both tables. A single static listener gets change() after a playlist is added, deleted
 * or renamed, and after a song is removed. The context given on the first getInstance call opens
 * the database; contexts passed on later calls are ignored.
 */
package com.calnotra.bnewmusicplayer.playlist.h_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnotra.bnewmusicplayer.playlist.Playlist;
import com.calnotra.bnewmusicplayer.playlist.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class H_MyDbFunctions {
    private SQLiteDatabase db;
    private WeakReference<Context> weakReference;
    /**
     * Volatile, so that a thread skipping the lock in getInstance sees a fully built instance.
     */
    private static volatile H_MyDbFunctions myDbFunctions;

    /**
     * Static, and only one at a time: setListener replaces the previous one, and null turns
     * notifications off.
     */
    private static PlaylistListener listener;

    public interface PlaylistListener {

        void change();
    }

    private H_MyDbFunctions(Context c) {
        weakReference = new WeakReference<>(c);
        // The helper's onCreate builds the tables when the database file is first created.
        H_MyDbHelper myDbHelper = new H_MyDbHelper(weakReference.get(), "Mung_Music", null, 1);
        db = myDbHelper.getWritableDatabase();
    }

    public static H_MyDbFunctions getInstance(Context context) {
        if (myDbFunctions == null) {
            synchronized (H_MyDbFunctions.class) {
                // The second check stops two threads that both passed the first check from each
                // building an instance.
                if (myDbFunctions == null) {
                    myDbFunctions = new H_MyDbFunctions(context);
                }
            }
        }
        return myDbFunctions;
    }

    public static void setListener(PlaylistListener listener) {
        H_MyDbFunctions.listener = listener;
    }

    public List<Playlist> getAllPlaylists() {
        List<Playlist> list = new ArrayList<>();

        try {
            if (db != null) {
                // A null column list returns every column in table order, so column 0 is id.
                Cursor cursor = db.query("PLAYLIST", null, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        list.add(new Playlist(cursor.getInt(0),
                                cursor.getString(cursor.getColumnIndex("name"))));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The insert result is not checked, so true means only that the database was open and nothing
     * threw. No unique constraint exists on name, so adding an existing name adds a second row;
     * isPlaylistExist can be checked first.
     */
    public Boolean addPlaylist(String name) {

        try {
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                db.insert("PLAYLIST", null, values);
                if (listener != null) listener.change();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null or empty name returns false and touches nothing. The SONGS rows stored under that
     * name are removed with the PLAYLIST row.
     */
    public boolean deletePlaylist(String name) {
        try {
            if (!TextUtils.isEmpty(name) && db != null) {
                // Every PLAYLIST row with this name is removed, including duplicates.
                db.delete("PLAYLIST", "name=?", new String[]{name});
                db.delete("SONGS", "playlist=?", new String[]{name});
                if (listener != null) listener.change();
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Nothing checks that playlistName exists, and the same song added twice is stored as two
     * rows.
     */
    public void addToPlaylist(Song song, String playlistName) {
        if (song != null)
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("title", song.getTitle());
                values.put("artist", song.artistName);
                values.put("dataPath", song.data);
                values.put("playlist", playlistName);
                db.insert("SONGS", null, values);
            }
    }

    public List<Song> getPlaylistSongs(String playlistName) {
        List<Song> songList = new ArrayList<>();
        if (db != null) {
            // The selection matches the playlist name exactly, and without an ORDER BY the row
            // order is whatever SQLite returns. The result is empty when nothing matches or db is
            // null.
            Cursor cursor = db.query("SONGS", null, "playlist =?", new String[]{playlistName}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String artist = cursor.getString(cursor.getColumnIndex("artist"));
                    String dataPath = cursor.getString(cursor.getColumnIndex("dataPath"));
                    String playlist = cursor.getString(cursor.getColumnIndex("playlist"));
                    Song song = new Song(title, artist, dataPath, "");
                    if (playlist.equals(playlistName))
                        songList.add(song);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return songList;
    }

    public boolean isPlaylistExist(String name) {
        try {
            if (db != null) {
                Cursor cursor = db.query("PLAYLIST", null, "name=?", new String[]{name}, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        String playlistName = cursor.getString(cursor.getColumnIndex("name"));
                        if (playlistName.equals(name)) {
                            // The cursor is closed on this early return as well as after the loop.
                            cursor.close();
                            return true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The PLAYLIST row is renamed first. Then the song rows under oldName move to newName.
     */
    public void rename(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        // Every row named oldName is renamed, so duplicates all move together.
        db.update("PLAYLIST", values, "name=?", new String[]{oldName});

        // Move all the songs to the new playlist:
        ContentValues songValues = new ContentValues();
        songValues.put("playlist", newName);
        db.update("SONGS", songValues, "playlist=?", new String[]{oldName});

        // One notification covers both updates.
        if (listener != null) listener.change();
    }

    public void remove(Song song, String playlistName) {
        if (song != null)
            if (db != null) {
                // The match is on title and playlist only, so every entry with that title in the
                // playlist is removed, even when artist or path differ.
                db.delete("SONGS", "title=? and playlist=?", new String[]{song.getTitle(), playlistName});
                if (listener != null) listener.change();
            }
    }
}
