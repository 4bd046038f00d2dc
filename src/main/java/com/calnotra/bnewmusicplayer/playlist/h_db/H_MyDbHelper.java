/*
 * Creates the playlist database schema the first time the database is opened. SONGS.playlist
 * stores the playlist's name as text rather than its id. onUpgrade is empty, so raising the
 * version number leaves the existing tables unchanged.
 */
package com.calnotra.bnewmusicplayer.playlist.h_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class H_MyDbHelper extends SQLiteOpenHelper {
    private Context mContext;

    public H_MyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSQL = "create table SONGS (id integer primary key autoincrement, title text, artist text, dataPath text, playlist text)";
        db.execSQL(createSQL);
        createSQL = "create table PLAYLIST (id integer primary key autoincrement, name text)";
        db.execSQL(createSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
