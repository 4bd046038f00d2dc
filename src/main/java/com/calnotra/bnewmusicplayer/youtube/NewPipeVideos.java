/*
 * Builds getNextVideos on a Pager that subclasses supply through createNewPager. The pager is
 * created on the first call and reused on later ones. Extraction or I/O failures, whether creating
 * the pager or reading it, return an empty list, so callers can't tell a failure from no results.
 */
package com.calnotra.bnewmusicplayer.youtube;

import com.calnotra.bnewmusicplayer.model.Music;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public abstract class NewPipeVideos<ITEM extends InfoItem> extends GetYouTubeVideos {

    private Pager<ITEM> pager;

    @Override
    public void init() throws IOException {

    }

    protected abstract Pager<ITEM> createNewPager() throws ExtractionException, IOException;

    @Override
    public List<Music> getNextVideos() {
        if (pager == null)
            try {
                pager = createNewPager();
            } catch (ExtractionException | IOException e) {
                // Pager stays null here, so the next call tries to create it again.
                return Collections.emptyList();
            }

        try {
            return pager.getVideos();
        } catch (IOException | ExtractionException e) {
            return Collections.emptyList();
        } finally {
            pager.isHasNextPage();
        }
    }
}
