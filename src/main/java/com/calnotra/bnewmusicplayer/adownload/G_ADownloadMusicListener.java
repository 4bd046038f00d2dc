package com.calnotra.bnewmusicplayer.adownload;

/**
 * Results of a G_DownloadTask, delivered on the main thread.
 */
public abstract class G_ADownloadMusicListener {
    public abstract void onProgress(int progress);

    public abstract void onSuccess();

    public abstract void onFail();

    public abstract void onPaused();

    public abstract void onCanceled();
}
