// Stand-in for NewPipe Extractor's StreamInfoItem: a video search result with uploader and duration (seconds).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;

    public StreamInfoItem(String name, String url, String thumbnailUrl, String uploaderName, long duration) {
        super(name, url, thumbnailUrl);
        this.uploaderName = uploaderName;
        this.duration = duration;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getDuration() {
        return duration;
    }
}
