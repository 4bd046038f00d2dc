// Stand-in for the kiulian downloader's VideoInfo: the audio formats of one video.
package com.github.kiulian.downloader.model.videos;

import com.github.kiulian.downloader.model.videos.formats.AudioFormat;

import java.util.List;

public class VideoInfo {
    private final List<AudioFormat> audioFormats;

    public VideoInfo(List<AudioFormat> audioFormats) {
        this.audioFormats = audioFormats;
    }

    public List<AudioFormat> audioFormats() {
        return audioFormats;
    }

    /** Highest bitrate, or null when there is no audio format. */
    public AudioFormat bestAudioFormat() {
        AudioFormat best = null;
        for (AudioFormat format : audioFormats) {
            if (best == null || format.averageBitrate() > best.averageBitrate()) best = format;
        }
        return best;
    }
}
