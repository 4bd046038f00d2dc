// Stand-in for NewPipe Extractor's ContentNotAvailableException: the video does not exist (HTTP 404).
package org.schabi.newpipe.extractor.exceptions;

public class ContentNotAvailableException extends ExtractionException {
    public ContentNotAvailableException(String message) {
        super(message);
    }
}
