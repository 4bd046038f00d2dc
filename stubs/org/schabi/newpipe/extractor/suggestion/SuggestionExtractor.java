// Stand-in for NewPipe Extractor's YouTube SuggestionExtractor: Google suggest
// (https://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q=<q>), answered by
// stubs/server.py as ["<q>", ["<suggestion>", ...]].
package org.schabi.newpipe.extractor.suggestion;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class SuggestionExtractor {

    public List<String> suggestionList(String query) throws IOException, ExtractionException {
        // No language or country parameter is sent, while the library's YouTube extractor adds its
        // configured localization.
        String url = "https://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q="
                + URLEncoder.encode(query, "UTF-8");
        List<String> suggestions = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(NewPipe.get(url));
            if (json.length() < 2) return suggestions;
            JSONArray array = json.getJSONArray(1);
            for (int i = 0; i < array.length(); i++) suggestions.add(array.getString(i));
        } catch (JSONException e) {
            throw new ExtractionException(e.getMessage());
        }
        return suggestions;
    }
}
