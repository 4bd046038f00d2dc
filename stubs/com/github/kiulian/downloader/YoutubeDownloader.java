// Stand-in for the kiulian java-youtube-downloader's YoutubeDownloader: getVideoInfo reads
// https://www.youtube.com/watch?v=<id>, answered by stubs/server.py as {"id",...,"audio":[{"url","format","bitrate"}]}
// (404 {"error":"Video unavailable"} for an unknown id). With the system property music.server set, the
// request goes to <music.server><path>?<query> with the original host in the Host header.
package com.github.kiulian.downloader;

import com.github.kiulian.downloader.downloader.request.RequestVideoInfo;
import com.github.kiulian.downloader.downloader.response.Response;
import com.github.kiulian.downloader.model.videos.VideoInfo;
import com.github.kiulian.downloader.model.videos.formats.AudioFormat;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import standin.MusicServer;

public class YoutubeDownloader {
    private static final OkHttpClient client = new OkHttpClient();


    /** Blocking; any failure comes back as a Response whose ok() is false. */
    public Response<VideoInfo> getVideoInfo(RequestVideoInfo request) {
        String url = "https://www.youtube.com/watch?v=" + request.getVideoId();
        try (okhttp3.Response response = client.newCall(MusicServer.request(url).build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            if (!response.isSuccessful()) {
                return Response.error(new Exception(json.optString("error", "HTTP " + response.code())));
            }
            JSONArray audio = json.getJSONArray("audio");
            List<AudioFormat> formats = new ArrayList<>();
            for (int i = 0; i < audio.length(); i++) {
                JSONObject format = audio.getJSONObject(i);
                formats.add(new AudioFormat(format.getString("url"), format.getInt("bitrate")));
            }
            return Response.data(new VideoInfo(formats));
        } catch (Exception e) {
            return Response.error(e);
        }
    }
}
