/*
 * Defines callbacks that report a fetched video's info or an error message.
 */
package com.calnotra;

import com.github.kiulian.downloader.model.videos.VideoInfo;

public interface GetYoutubeListener {
    void onGet(VideoInfo info);
    void onError(String errorMsg);
}
