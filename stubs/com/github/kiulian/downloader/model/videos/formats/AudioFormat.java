// Stand-in for the kiulian downloader's AudioFormat: stream URL and bitrate (kbit/s).
package com.github.kiulian.downloader.model.videos.formats;

public class AudioFormat {
    private final String url;
    private final int averageBitrate;

    public AudioFormat(String url, int averageBitrate) {
        this.url = url;
        this.averageBitrate = averageBitrate;
    }

    public String url() {
        return url;
    }

    public int averageBitrate() {
        return averageBitrate;
    }
}
