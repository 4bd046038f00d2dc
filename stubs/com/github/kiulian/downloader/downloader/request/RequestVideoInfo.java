// Stand-in for the kiulian downloader's RequestVideoInfo: the video id to look up.
package com.github.kiulian.downloader.downloader.request;

public class RequestVideoInfo {
    private final String videoId;

    public RequestVideoInfo(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }
}
