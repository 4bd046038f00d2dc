// Stand-in for NewPipe Extractor's StreamingService (YouTube only): search and suggestion extractors.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.suggestion.SuggestionExtractor;

public class StreamingService {
    StreamingService() {
    }

    public SearchExtractor getSearchExtractor(String query) {
        return new SearchExtractor(query);
    }

    public SuggestionExtractor getSuggestionExtractor() {
        return new SuggestionExtractor();
    }
}
