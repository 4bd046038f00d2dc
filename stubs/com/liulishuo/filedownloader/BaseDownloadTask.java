// Stand-in for liulishuo FileDownloader's BaseDownloadTask: start() runs a plain HTTP GET on a
// background thread (sent to the `music.server` stand-in server when that system property is set)
// and writes the body to the path, reporting pending, started, progress per chunk, then completed,
// or error for a non-2xx status or an IO error, on the main looper.
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import standin.MusicServer;

public class BaseDownloadTask {
    private static final OkHttpClient client = new OkHttpClient();
    private static final AtomicInteger ids = new AtomicInteger();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String url;
    private String path;
    private FileDownloadListener listener;

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public int start() {
        final BaseDownloadTask task = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.pending(task, 0, 0);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.completed(task);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.error(task, e);
                        }
                    });
                }
            }
        }).start();
        // Each call to start() takes the next number from a shared counter starting at 1, whereas
        // FileDownloader derives a task's id from its URL and path.
        return ids.incrementAndGet();
    }

    private void download() throws IOException {
        final BaseDownloadTask task = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.started(task);
            }
        });
        try (Response response = client.newCall(MusicServer.request(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            final int total = (int) body.contentLength();
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int soFar = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    final int done = soFar;
                    // A progress callback is posted for every buffer read, without the
                    // callback-count limiting that FileDownloader applies.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.progress(task, done, total);
                        }
                    });
                }
            }
        }
    }

}
