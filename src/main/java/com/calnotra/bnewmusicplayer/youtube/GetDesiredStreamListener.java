package com.calnotra.bnewmusicplayer.youtube;

/**
 * Result of a GetVideoStreamTask, delivered on the main thread: a stream or an error message.
 */
public interface GetDesiredStreamListener {
    void onGetDesiredStream(StreamMetaData desiredStreamMetaData);

    void onGetDesiredStreamError(String errorMessage);
}
