// Shared by the stand-ins in stubs/ that do HTTP (not a stand-in itself): the `music.server` setting.
package standin;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class MusicServer {
    private MusicServer() {
    }

    /**
     * A request for url. When `music.server` is set it goes to that server, keeping path and query,
     * with the original host in the Host header; unset, to url itself.
     */
    public static Request.Builder request(String url) {
        String server = System.getProperty("music.server");
        if (server == null || server.isEmpty()) return new Request.Builder().url(url);
        HttpUrl u = HttpUrl.get(url);
        String query = u.encodedQuery();
        return new Request.Builder().url(server + u.encodedPath() + (query == null ? "" : "?" + query))
                .header("Host", u.host());
    }
}
