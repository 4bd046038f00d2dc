package com.calnotra.bnewmusicplayer.youtube;

import android.os.AsyncTask;

public abstract class AsyncTaskParallel<Params, Progress, Result> extends AsyncTask<Params,Progress,Result> {

    /**
     * Uses the shared thread pool so tasks overlap, unlike execute(). The params are an empty array.
     */
    public void executeInParallel(){
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
