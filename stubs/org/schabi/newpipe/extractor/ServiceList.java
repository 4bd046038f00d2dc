// Stand-in for NewPipe Extractor's ServiceList: only the YouTube service.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {
    }
}
