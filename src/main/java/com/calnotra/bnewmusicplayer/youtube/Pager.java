package com.calnotra.bnewmusicplayer.youtube;

import com.calnotra.bnewmusicplayer.model.Music;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Walks the pages of a list extractor: the first getVideos call gives the initial page, each later
 * call the next page, and an empty list once there is no next page. Only stream items become Music.
 */
public class Pager<ITEM extends InfoItem> {
    private final ListExtractor<ITEM> extractor;
    private Page nextPage;
    private boolean started = false;
    private boolean hasNextPage = true;

    Pager(ListExtractor<ITEM> extractor) {
        this.extractor = extractor;
    }

    public List<Music> getVideos() throws IOException, ExtractionException {
        ListExtractor.InfoItemsPage<ITEM> page;
        if (!started) {
            page = extractor.getInitialPage();
            started = true;
        } else if (hasNextPage) {
            page = extractor.getPage(nextPage);
        } else {
            return Collections.emptyList();
        }
        nextPage = page.getNextPage();
        hasNextPage = page.hasNextPage();

        List<Music> musics = new ArrayList<>();
        for (ITEM item : page.getItems()) {
            if (item instanceof StreamInfoItem) {
                musics.add(toMusic((StreamInfoItem) item));
            }
        }
        return musics;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    private Music toMusic(StreamInfoItem item) {
        Music music = new Music();
        music.setSongName(item.getName());
        music.setSingerName(item.getUploaderName());
        // The video id is the "v" parameter of https://www.youtube.com/watch?v=<id>
        String url = item.getUrl();
        music.setSongmid(url.substring(url.indexOf("v=") + 2));
        music.setImageUrl(item.getThumbnailUrl());
        music.setDuration((int) item.getDuration());
        return music;
    }
}
