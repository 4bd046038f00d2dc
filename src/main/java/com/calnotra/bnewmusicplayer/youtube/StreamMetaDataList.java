/*
 * Collects StreamMetaData entries in the order they are added, along with an optional error
 * message. The one-argument constructor sets the message, while the no-argument constructor leaves
 * it null. Either way the list starts empty.
 */
package com.calnotra.bnewmusicplayer.youtube;

import java.util.ArrayList;
import java.util.List;

public class StreamMetaDataList {
    private List<StreamMetaData> streamMetaDatas;
    private String errorMessage = null;

    StreamMetaDataList(String errorMessage) {
        streamMetaDatas = new ArrayList<>();
        this.errorMessage = errorMessage;
    }

    StreamMetaDataList() {
        streamMetaDatas = new ArrayList<>();
    }

    /**
     * Returns the first entry that was added, or null when the list is empty.
     */
    public StreamMetaData getDesiredStream(boolean preferStandardQuality) {
        return getDesiredStream();
    }

    // TODO implement mechanism - for example: Check for best quality, best bandwidth
    private StreamMetaData getDesiredStream() {
        for (StreamMetaData streamMetaData : streamMetaDatas) {
            return streamMetaData; // TODO Let's just use the first item for now
        }
        // No stream available
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each entry is followed by a dashed separator line, and an empty list gives an empty
        // string.
        for (StreamMetaData streamMetaData : streamMetaDatas) {
            builder.append(streamMetaData.toString());
            builder.append("-----------------\n");
        }
        return builder.toString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void add(StreamMetaData streamMetaData) {
        streamMetaDatas.add(streamMetaData);
    }

    public boolean isEmpty() {
        return streamMetaDatas.isEmpty();
    }

}
