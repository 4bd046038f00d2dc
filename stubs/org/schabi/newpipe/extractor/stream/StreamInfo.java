// Stand-in for NewPipe Extractor's StreamInfo: the audio streams of https://www.youtube.com/watch?v=<id>,
// answered by stubs/server.py as {"id",...,"audio":[{"url","format","bitrate"}]}; an unknown id gives
// 404 -> ContentNotAvailableException.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamInfo {
    /**
     * Only audio streams are kept, while the library's StreamInfo also carries the title,
     * uploader, video streams and more.
     */
    private final List<AudioStream> audioStreams;

    private StreamInfo(List<AudioStream> audioStreams) {
        this.audioStreams = audioStreams;
    }

    public static StreamInfo getInfo(String url) throws IOException, ExtractionException {
        try {
            JSONArray audio = new JSONObject(NewPipe.get(url)).getJSONArray("audio");
            List<AudioStream> streams = new ArrayList<>();
            for (int i = 0; i < audio.length(); i++) {
                JSONObject stream = audio.getJSONObject(i);
                streams.add(new AudioStream(stream.getString("url"), MediaFormat.valueOf(stream.getString("format"))));
            }
            return new StreamInfo(streams);
        } catch (JSONException | IllegalArgumentException e) {
            throw new ExtractionException(e.getMessage());
        }
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
