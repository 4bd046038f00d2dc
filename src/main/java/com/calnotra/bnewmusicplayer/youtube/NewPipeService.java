package com.calnotra.bnewmusicplayer.youtube;

import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.io.IOException;
import java.util.List;

/**
 * Single entry point for NewPipe calls that need no paging. Blocking: call it off the main thread.
 */
public class NewPipeService {
    private static NewPipeService instance;

    private NewPipeService() {
    }

    public static synchronized NewPipeService get() {
        if (instance == null) instance = new NewPipeService();
        return instance;
    }

    /**
     * YouTube search suggestions for the typed text.
     */
    public List<String> getSuggestion(String query) throws IOException, ExtractionException {
        return ServiceList.YouTube.getSuggestionExtractor().suggestionList(query);
    }
}
