package com.calnotra.bnewmusicplayer.youtube;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.search.SearchExtractor;

import java.io.IOException;

/**
 * YouTube search results for one query, page by page.
 */
public class NewPipeVideoBySearch extends NewPipeVideos<InfoItem> {
    private String query;

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Fetches the first page of the query; the pager hands it out on its first call.
     */
    @Override
    protected Pager<InfoItem> createNewPager() throws ExtractionException, IOException {
        SearchExtractor extractor = ServiceList.YouTube.getSearchExtractor(query);
        extractor.fetchPage();
        return new Pager<>(extractor);
    }
}
