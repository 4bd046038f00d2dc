// Stand-in for NewPipe Extractor's NewPipe/Downloader pair: the one place the stand-in does HTTP.
// With the system property music.server set, a request goes to <music.server><path>?<query> with
// the original host in the Host header (stubs/server.py tells YouTube and Google suggest apart by it).
// Nothing has to be initialised: there is no NewPipe.init(Downloader).
package org.schabi.newpipe.extractor;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import standin.MusicServer;

public final class NewPipe {
    private static final OkHttpClient client = new OkHttpClient();

    private NewPipe() {
    }


    /**
     * Body of a GET. 404 -> ContentNotAvailableException with the server's "error" text,
     * any other failure status -> ExtractionException.
     */
    public static String get(String url) throws IOException, ExtractionException {
        try (Response response = client.newCall(MusicServer.request(url).build()).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (response.code() == 404) {
                String error = "Content not available";
                try {
                    error = new JSONObject(text).optString("error", error);
                } catch (JSONException ignored) {
                }
                throw new ContentNotAvailableException(error);
            }
            if (!response.isSuccessful()) throw new ExtractionException("HTTP " + response.code() + " for " + url);
            return text;
        }
    }
}
