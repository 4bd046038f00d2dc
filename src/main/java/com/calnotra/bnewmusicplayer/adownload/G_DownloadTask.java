/*
 * Downloads the URL given as the first execute argument into fileRoot/songName.mp3 on a background
 * thread, using the shared OkHttp client. A separate request first fetches the server's content
 * length. A zero length fails, and a file already on disk with exactly that length counts as done
 * without downloading. The body is then copied in 1024-byte chunks with a percentage published per
 * chunk. The returned status becomes a listener call on the main thread: 100 success, 101 fail,
 * 102 paused, 103 canceled.
 */
package com.calnotra.bnewmusicplayer.adownload;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Request;
import okhttp3.Response;

public class G_DownloadTask extends AsyncTask<String, Integer, Integer> {

    private G_ADownloadMusicListener downloadMusicListener;

    private boolean isCanceled = false;
    private boolean isPaused = false;
    /**
     * Suffix appended to songName to form the saved file's name.
     */
    private String extension = ".mp3";
    private String downloadUrl;
    private String songName;
    private String TAG = getClass().getSimpleName();
    private String fileRoot = G_FileUtils.getKugouBaseDirectory();//保存的根目录

    /**
     * Highest percentage passed to the listener so far; starts at 0.
     */
    private int lastProgress;

    public G_DownloadTask(G_ADownloadMusicListener listener, String artistName, String songName, String extension, AppCompatActivity activity, String downloadFileRootPath) {
        this.downloadMusicListener = listener;
        this.songName = songName;
        // A null root keeps the default from G_FileUtils.
        if (downloadFileRootPath != null) {
            fileRoot = downloadFileRootPath;
        }
    }


    @Override
    protected Integer doInBackground(String... params) {
        InputStream is = null;
        RandomAccessFile savedFile = null;
        File file = null;
        try {
            long downloadLength = 0;
            downloadUrl = params[0];

            String fileName = songName + extension;
            File directory = new File(fileRoot);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            file = new File(fileRoot, fileName);
            // Compares canonical paths, so a songName holding separators or ".." that would land
            // outside fileRoot fails with 101 before any network request.
            if (!isInsideDirectory(directory, file)) {
                Log.e(TAG, "doInBackground: invalid file name");
                return 101;
            }
            if (file.exists()) {
                downloadLength = file.length();
            }


            long contentLength = getContentLength(downloadUrl);

            // The probe returns 0 for a non-successful response, which ends the task as a failure.
            if (contentLength == 0L) {
                Log.e(TAG, "doInBackground: 文件长度为空");
                return 101;
            } else if (contentLength == downloadLength) {
                return 100;
            }

            // A file whose length differs from the server's is removed, and writing starts at byte
            // 0. If deletion fails, downloadLength keeps the old size and the seek below starts
            // writing after the existing bytes.
            if (file.exists() && file.delete()) {
                downloadLength = 0;
            }


            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();

            Response response = Constants.getOkhttp().newCall(request).execute();

            if (response != null) {

                is = response.body().byteStream();
                savedFile = new RandomAccessFile(file, "rw");
                savedFile.seek(downloadLength);//跳过已下载的字节
                byte[] buffer = new byte[1024];
                int total = 0;
                int len;
                // Cancel is checked before pause, and either one returns without writing the chunk
                // just read, leaving the partial file on disk. The finally block still closes both
                // streams.
                while ((len = is.read(buffer)) != -1) {
                    if (isCanceled) {
                        return 103;
                    } else if (isPaused) {
                        return 102;
                    } else {
                        total += len;
                        savedFile.write(buffer, 0, len);
                        //计算已下载的百分比
                        int progress = (int) ((total + downloadLength) * 100 / contentLength);
                        publishProgress(progress);
                    }
                }
                response.body().close();
                return 100;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {


                    is.close();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (savedFile != null) {
                    savedFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached after any exception caught above, so the caller sees a failure.
        return 101;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread. Many 1024-byte chunks round to the same percentage, so only
        // increases reach the listener.
        int progress = values[0];
        if (progress > lastProgress) {
            downloadMusicListener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {

        // Runs on the main thread; a code outside 100 to 103 calls nothing.
        switch (status) {
            case 100:
                downloadMusicListener.onSuccess();
                break;
            case 101:
                downloadMusicListener.onFail();
                break;
            case 102:
                downloadMusicListener.onPaused();
                break;
            case 103:
                downloadMusicListener.onCanceled();
            default:
                break;
        }


    }


    /**
     * Appending the separator stops a sibling such as /music2/a.mp3 from passing as inside /music.
     * Canonical paths also resolve ".." segments and symbolic links.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Uses a full GET and closes the response without reading its body. OkHttp reports -1 when the
     * server sends no length, and a non-successful response gives 0.
     */
    private long getContentLength(String url) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = Constants.getOkhttp().newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.close();
            return contentLength;
        }
        if (response != null) response.close();
        return 0L;
    }

}
