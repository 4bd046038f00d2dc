// Stand-in for ExoPlayer's Player interface: the playback state constants (ExoPlayer's values) and
// the state-change listener.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlaybackStateChanged(int state) {
        }
    }
}
