/*
 * A concrete FileDownload whose four callbacks do nothing, so only the base class's toasts,
 * notifications and copy take effect.
 */
package com.calnotra.bnewmusicplayer.autil;

public class Downloader extends FileDownload {
    @Override
    public void onDownloadComplete(String filePath) {
    }

    @Override
    public void onDownloadError() {

    }

    @Override
    public void onDownloading(int total, int soFar) {

    }

    @Override
    public void onFileDownloadStarted() {

    }
}
