package com.calnotra.bnewmusicplayer.playlist;

/**
 * A row of the PLAYLIST table. Songs are tied to a playlist by its name.
 */
public class Playlist {
    private final long id;
    private final String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
