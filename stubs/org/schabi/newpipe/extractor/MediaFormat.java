// Stand-in for NewPipe Extractor's MediaFormat: the audio formats the stand-in server names.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    M4A, WEBMA
}
