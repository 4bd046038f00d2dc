// Stand-in for liulishuo FileDownloader's entry point: init and the task factory.
package com.liulishuo.filedownloader;

import android.content.Context;

public class FileDownloader {
    private static final FileDownloader impl = new FileDownloader();

    public static void init(Context context) {
    }

    public static FileDownloader getImpl() {
        return impl;
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(url);
    }
}
