// Stand-in for NewPipe Extractor's AudioStream: playable URL (getContent) and format of one audio stream.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class AudioStream {
    private final String content;
    private final MediaFormat format;

    AudioStream(String content, MediaFormat format) {
        this.content = content;
        this.format = format;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
