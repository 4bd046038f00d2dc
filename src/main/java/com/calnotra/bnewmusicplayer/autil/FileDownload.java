/*
 * Downloads one URL as an MP3. Callers chain setContext, setTitle and setDownloadUrl, then call
 * download. FileDownloader writes a temp file under the app's own music directory and reports
 * progress in a notification keyed by downloadTaskId. On completion, CopyAsy copies the file into
 * downloadDir, deletes the temp file and media-scans the result. A file already at the output path
 * ends the call early with a toast and onDownloadComplete.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.calnotra.FileUtil;
import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackActivity;
import com.calnotra.bnewmusicplayer.b_dao.Preferences;
import com.calnotra.bnewmusicplayer.youtube.AsyncTaskParallel;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;

public abstract class FileDownload implements Serializable {
    private String downloadUrl;
    private String title;
    /**
     * Evaluated when the object is built; checkParentExists creates it if it is missing.
     */
    private String downloadDir = Environment.getExternalStorageDirectory() + "/Music";
    private transient BroadcastReceiver onComplete;
    private Context context;
    /**
     * Starts at 1 and is replaced by the id that start() returns; it also serves as the
     * notification id.
     */
    private int downloadTaskId = 1;
    private long downloadId;
    private Pattern invalidCharacters;

    {
        // Matches runs of anything other than letters, digits and underscore, in any script. setTitle
        // turns each run into one space, so "A/B: C" becomes "A B C".
        invalidCharacters = Pattern.compile("[^\\p{L}\\p{N}_]+");
    }


    /**
     * Requires setContext, setTitle and setDownloadUrl beforehand, because context, title and
     * downloadUrl are read here.
     */
    public void download() {

        // The temp file sits in app-specific external storage, and only the later copy writes to
        // the shared Music folder.
        final String tmp_path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/" + title + ".mp3";
        checkParentExists();
        final String out_path = downloadDir + "/" + title + ".mp3";

        if (new File(out_path).exists()) {
            onDownloadComplete(out_path);
            G_ToastUtils.commonToast(context, "You have already downloaded the song");
            return;
        } else {
            // The listener reads this field, so its notifications use the task id once start() has
            // returned.
            downloadTaskId = FileDownloader.getImpl().create(this.downloadUrl)
                    .setPath(tmp_path)
                    .setListener(new FileDownloadListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        }

                        @Override
                        protected void started(BaseDownloadTask task) {
                            onFileDownloadStarted();
                            G_ToastUtils.commonToast(context, "Start Download");
                        }

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            // Swaps the order: subclasses receive (total, soFar).
                            onDownloading(totalBytes, soFarBytes);

                            // Reusing the same id replaces the previous progress notification
                            // instead of stacking new ones.
                            getNotificationManager().notify(downloadTaskId, getNotification(soFarBytes, totalBytes, false, "Downloading...").build());
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            // Receives the final path, where CopyAsy puts the file.
                            onDownloadComplete(out_path);
                            G_ToastUtils.commonToast(context, title + " Download Complete");
                            getNotificationManager().cancel(downloadTaskId);
                            // Passing -1 makes getNotification skip the percentage and bar, and
                            // finished=true makes the notification dismissible.
                            getNotificationManager().notify(downloadTaskId, getNotification(-1, 1, true, title + " Download Complete").build());
                            new CopyAsy(tmp_path, out_path).executeInParallel();

                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            // Only cancels the notification and toasts; no copy runs, so nothing
                            // reaches downloadDir.
                            onDownloadError();
                            getNotificationManager().cancel(downloadTaskId);
                            G_ToastUtils.commonToast(context, "Download Error Please try again");
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {

                        }
                    }).start();
        }

    }




    /**
     * Runs off the main thread: copy first, then delete the temp file, then media-scan the result.
     * A failed copy keeps the temp file and reports the error. Toasts go through showToastLooper.
     * Failures while opening feedback are swallowed.
     */
    public class CopyAsy extends AsyncTaskParallel<Void, Void, Boolean> {
        String input, out;

        public CopyAsy(String input, String out) {
            this.input = input;
            this.out = out;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (!FileUtil.copyFiles(input, out)) {
                showToastLooper("Download Error Please try again");
                return false;
            }
            FileUtil.deleteFiles(input);
            // The scan lets other apps see the MP3 as audio/mpeg.
            MediaScannerConnection.scanFile(getContext(), new String[]{out}, new String[]{"audio/mpeg"}, null);
            showToastLooper("Download Complete");
            try {
                // Runs on the background thread with the context from setContext. Any exception is
                // swallowed, so the copy still returns true.
                if (Preferences.getIns(context).getIndex() <= 1&& G_PreferencesUtils.isShowFeedbackDialog(context)) {
                    context.startActivity(new Intent(context, G_FeedbackActivity.class));
                }
            }catch (Exception ignored){

            }


            return true;
        }


    }

    /**
     * Queries DownloadManager for downloadId and toasts an error for any status other than
     * success. It then unregisters onComplete, calls onDownloadComplete with the title rather than
     * a path, and toasts "Download Complete" whatever the status was.
     */
    private void fileDownloadStatus() {
        //判断是否下载成功
        DownloadManager dm = getDownloadManager();
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = dm.query(query.setFilterById(downloadId));
        if (cursor != null && cursor.moveToFirst()) {
            //取出下载状态
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                //下载后的文件路径
                Uri fileUri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            } else {
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                showToastLooper("Download Error Please try again");
            }
            cursor.close();
        }

        context.unregisterReceiver(onComplete);
        onDownloadComplete(title);
        showToastLooper("Download Complete");
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }


    /**
     * Posts to the main Looper because CopyAsy calls this from a background thread.
     */
    private void showToastLooper(String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                G_ToastUtils.commonToast(context, text);

            }
        });
    }

    private NotificationCompat.Builder getNotification(int downloaded, int total, boolean finished, String content) {
        Intent intent = new Intent(getContext(), G_MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every download notification shares one
        // PendingIntent that opens G_MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, Constants.getPendingFlag());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "download").setOngoing(!finished).setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(pendingIntent).setContentTitle(content);
        if (downloaded > 0) {
            // The float cast avoids integer division: 512 of 2048 gives 0.25 × 100 = 25, shown as
            // "25%", where int math would give 0.
            int percent = (int) ((float) downloaded / total * 100);
            builder.setContentText(percent + "%");
            builder.setProgress(total, downloaded, false);
        }
        return builder;
    }

    NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public abstract void onDownloadComplete(String filePath);

    public abstract void onDownloadError();

    public abstract void onDownloading(int total, int downloaded);

    public abstract void onFileDownloadStarted();


    /**
     * Application context, used for notifications and media scanning; it is separate from the
     * context set by setContext.
     */
    private Context getContext() {
        return G_MyApplication.Companion.getMApplicationContext();
    }


    public void checkParentExists() {

        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }


    /**
     * Returns this so setters can be chained.
     */
    public FileDownload setContext(Context context) {
        this.context = context;
        return this;
    }

    public FileDownload setTitle(String title) {
        // trim drops the spaces left at the ends: "(Live)" becomes " Live " and then "Live". A
        // null title throws NullPointerException.
        this.title = invalidCharacters.matcher(title).replaceAll(" ").trim();
        return this;
    }

    public FileDownload setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;

        return this;
    }
}
