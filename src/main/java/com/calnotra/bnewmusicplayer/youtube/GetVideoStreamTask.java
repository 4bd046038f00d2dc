package com.calnotra.bnewmusicplayer.youtube;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;

import java.io.IOException;

/**
 * Looks up the audio streams of one YouTube video through NewPipe and hands the desired one to the
 * listener on the main thread. A failure or a video without audio streams gives the error callback.
 */
public class GetVideoStreamTask extends AsyncTaskParallel<Void, Void, StreamMetaDataList> {
    private final String videoId;
    private final GetDesiredStreamListener listener;
    private final boolean preferStandardQuality;

    public GetVideoStreamTask(String videoId, GetDesiredStreamListener listener, boolean preferStandardQuality) {
        this.videoId = videoId;
        this.listener = listener;
        this.preferStandardQuality = preferStandardQuality;
    }

    /**
     * params is an empty array when started through executeInParallel.
     */
    @Override
    protected StreamMetaDataList doInBackground(Void... params) {
        try {
            StreamInfo streamInfo = StreamInfo.getInfo("https://www.youtube.com/watch?v=" + videoId);
            StreamMetaDataList list = new StreamMetaDataList();
            for (AudioStream audioStream : streamInfo.getAudioStreams()) {
                list.add(new StreamMetaData(audioStream));
            }
            return list;
        } catch (IOException | ExtractionException e) {
            return new StreamMetaDataList(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    protected void onPostExecute(StreamMetaDataList list) {
        if (list.getErrorMessage() != null) {
            listener.onGetDesiredStreamError(list.getErrorMessage());
        } else if (list.isEmpty()) {
            listener.onGetDesiredStreamError("No audio stream found");
        } else {
            listener.onGetDesiredStream(list.getDesiredStream(preferStandardQuality));
        }
    }
}
