package com.calnotra;

import com.calnotra.bnewmusicplayer.youtube.AsyncTaskParallel;
import com.github.kiulian.downloader.YoutubeDownloader;
import com.github.kiulian.downloader.downloader.request.RequestVideoInfo;
import com.github.kiulian.downloader.downloader.response.Response;
import com.github.kiulian.downloader.model.videos.VideoInfo;

/**
 * Looks up one YouTube video through the kiulian downloader and reports the VideoInfo or an error
 * message to the listener on the main thread.
 */
public class GetYoutubeVideoTask extends AsyncTaskParallel<Void, Void, Response<VideoInfo>> {
    private final String videoId;
    private final GetYoutubeListener listener;

    public GetYoutubeVideoTask(String videoId, GetYoutubeListener listener) {
        this.videoId = videoId;
        this.listener = listener;
    }

    /**
     * params is an empty array when started through executeInParallel.
     */
    @Override
    protected Response<VideoInfo> doInBackground(Void... params) {
        return new YoutubeDownloader().getVideoInfo(new RequestVideoInfo(videoId));
    }

    @Override
    protected void onPostExecute(Response<VideoInfo> response) {
        if (response.ok()) {
            listener.onGet(response.data());
        } else {
            listener.onError(String.valueOf(response.error().getMessage()));
        }
    }
}
