package com.calnotra.bnewmusicplayer.youtube;

import android.os.AsyncTask;

public abstract class AsyncTaskParallel<Params, Progress, Result> extends AsyncTask<Params,Progress,Result> {

    /**
     * Uses the shared thread pool so tasks overlap, unlike execute(). The params are an empty Void
     * array: every subclass takes Void params, whose doInBackground bridge casts to Void[].
     */
    @SuppressWarnings("unchecked")
    public void executeInParallel(){
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) new Void[0]);
    }
}
