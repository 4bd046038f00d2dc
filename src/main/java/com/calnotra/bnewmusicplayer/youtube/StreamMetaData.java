/*
 * Holds the URI and media format taken from one audio stream. The stream's content string is
 * parsed into a Uri, and toString prints both fields on separate lines.
 */
package com.calnotra.bnewmusicplayer.youtube;

import android.net.Uri;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.AudioStream;

public class StreamMetaData {
    private Uri uri;
    private MediaFormat format;

    public StreamMetaData(AudioStream audioStream) {

        setUri(audioStream.getContent());
        this.format = audioStream.getFormat();

    }

    private void setUri(String content) {
        uri = Uri.parse(content);

    }

    public Uri getUri() {
        return uri;
    }


    @Override
    public String toString() {
        return
                "URI:  " + uri + "\n" +
                        "FORMAT:  " + format + "\n";

    }
}
