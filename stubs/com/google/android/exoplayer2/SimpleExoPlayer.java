// Stand-in for ExoPlayer's SimpleExoPlayer: an audio renderer that makes no sound. prepare() opens
// the source on a background thread (a file path / file:// uri, or http(s) through OkHttp, sent to
// the `music.server` stand-in server when that system property is set) and takes the duration from
// the WAV header (or the length at 16000 bytes/s). The position counts on the uptime clock while
// playing; state changes reach Player.EventListener on the main looper (IDLE when the source can't
// be opened, ENDED when the position reaches the duration).
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import standin.MusicServer;

public class SimpleExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final OkHttpClient client = new OkHttpClient();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long duration = TIME_UNSET;
    private long position;
    private long startedAt = -1;
    private int generation;

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            position = duration;
            startedAt = -1;
            setState(Player.STATE_ENDED);
        }
    };

    private SimpleExoPlayer() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        position = 0;
        duration = TIME_UNSET;
    }

    public void prepare() {
        if (mediaItem == null) {
            return;
        }
        final int gen = ++generation;
        final Uri uri = mediaItem.uri;
        setState(Player.STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long d;
                try {
                    d = open(uri);
                } catch (Exception e) {
                    Log.w("SimpleExoPlayer", "Source error: " + uri, e);
                    d = -1;
                }
                final long result = d;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) {
                            return;
                        }
                        if (result < 0) {
                            // A source that can't be opened only yields IDLE plus a log line.
                            // ExoPlayer would also report onPlayerError, which this stub's
                            // listener has no method for.
                            setState(Player.STATE_IDLE);
                        } else {
                            duration = result;
                            setState(Player.STATE_READY);
                        }
                    }
                });
            }
        }).start();
    }

    public void play() {
        playWhenReady = true;
        update();
    }

    public void pause() {
        playWhenReady = false;
        update();
    }

    /**
     * Only moves the position. Unlike ExoPlayer, a seek after ENDED leaves the state at ENDED
     * instead of going back through BUFFERING to READY.
     */
    public void seekTo(long positionMs) {
        startedAt = -1;
        position = positionMs;
        update();
    }

    public void stop() {
        generation++;
        setState(Player.STATE_IDLE);
    }

    public void release() {
        generation++;
        listeners.clear();
        state = Player.STATE_IDLE;
        update();
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return startedAt < 0 ? position : Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    /**
     * Notifies listeners even when the state is unchanged, so stop() while idle reports IDLE
     * again. ExoPlayer reports only real changes.
     */
    private void setState(final int newState) {
        state = newState;
        update();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlaybackStateChanged(newState);
                }
            }
        });
    }

    // Folds the elapsed time into the position, then counts on (and schedules the end) only while
    // ready and asked to play.
    private void update() {
        position = getCurrentPosition();
        handler.removeCallbacks(ended);
        if (playWhenReady && state == Player.STATE_READY) {
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(ended, duration - position);
        } else {
            startedAt = -1;
        }
    }

    private static long open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath());
            try (InputStream in = new FileInputStream(file)) {
                return durationOf(in, file.length());
            }
        }
        try (Response response = client.newCall(MusicServer.request(uri.toString()).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            return durationOf(body.byteStream(), body.contentLength());
        }
    }

    // WAV: data size (offset 40) / byte rate (offset 28); otherwise the length at 16000 bytes/s.
    private static long durationOf(InputStream in, long length) throws IOException {
        byte[] h = new byte[44];
        int n = 0;
        int r;
        while (n < h.length && (r = in.read(h, n, h.length - n)) > 0) {
            n += r;
        }
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        if (n == h.length && b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157 && b.getInt(28) > 0) {
            return (b.getInt(40) & 0xffffffffL) * 1000 / b.getInt(28);
        }
        if (length < 0) {
            length = n;
            while ((r = in.read(h)) > 0) {
                length += r;
            }
        }
        // A non-WAV source gets its duration from its length alone, for example 160000 bytes ×
        // 1000 / 16000 = 10000 ms, where ExoPlayer would read it from the media.
        return length * 1000 / 16000;
    }

}
