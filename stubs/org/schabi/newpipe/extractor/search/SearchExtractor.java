// Stand-in for NewPipe Extractor's YouTube SearchExtractor: pages of
// https://www.youtube.com/results?search_query=<q>&page=<n>, answered by stubs/server.py as
// {"items":[{"id","title","uploader","duration","thumbnail"}],"nextPage":<n+1 or null>}.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SearchExtractor extends ListExtractor<InfoItem> {
    private final String query;
    private InfoItemsPage<InfoItem> initialPage;

    public SearchExtractor(String query) {
        this.query = query;
    }

    public void fetchPage() throws IOException, ExtractionException {
        initialPage = getPage(new Page(pageUrl(1)));
    }

    @Override
    public InfoItemsPage<InfoItem> getInitialPage() throws IOException, ExtractionException {
        // The first page is fetched on demand if fetchPage has not run, while the library expects
        // fetchPage to be called first.
        if (initialPage == null) fetchPage();
        return initialPage;
    }

    @Override
    public InfoItemsPage<InfoItem> getPage(Page page) throws IOException, ExtractionException {
        try {
            JSONObject json = new JSONObject(NewPipe.get(page.getUrl()));
            JSONArray array = json.getJSONArray("items");
            List<InfoItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Every result becomes a stream item, while the library's search can also return
                // channel and playlist items.
                items.add(new StreamInfoItem(item.getString("title"),
                        "https://www.youtube.com/watch?v=" + item.getString("id"),
                        item.optString("thumbnail"), item.getString("uploader"), item.getLong("duration")));
            }
            Page next = json.isNull("nextPage") ? null : new Page(pageUrl(json.getInt("nextPage")));
            return new InfoItemsPage<>(items, next);
        } catch (JSONException e) {
            throw new ExtractionException(e.getMessage());
        }
    }

    private String pageUrl(int page) throws UnsupportedEncodingException {
        return "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page;
    }
}
