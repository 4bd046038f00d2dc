/*
 * Declares a query-driven source that returns Music results in successive batches, with setup done
 * in init.
 */
package com.calnotra.bnewmusicplayer.youtube;

import com.calnotra.bnewmusicplayer.model.Music;

import java.io.IOException;
import java.util.List;

public abstract class GetYouTubeVideos {
    public abstract void init() throws IOException;

    public abstract List<Music> getNextVideos();

    public abstract void setQuery(String query);
}
