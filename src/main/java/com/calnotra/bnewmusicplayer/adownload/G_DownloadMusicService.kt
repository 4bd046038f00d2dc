/*
 * Runs one music download at a time as a bound foreground service and reports it through a
 * notification and a modal progress dialog. A caller binds, gets the single DownloadMusicBinder
 * and calls startDownload, which stores the calling activity, starts a G_DownloadTask and enters
 * the foreground. The task reports through downloadMusicListener: progress updates notification 1
 * and the dialog. Success, failure, pause and cancel each clear downloadUrl and downloadTask,
 * close the dialog and leave the foreground, so the next startDownload can begin. On success a
 * G_WebActivity host is finished and a feedback dialog may appear.
 */
package com.calnotra.bnewmusicplayer.adownload

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.calnotra.bnewmusicplayer.G_MainActivity
import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackDialogFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.G_WebActivity
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils
import com.calnotra.bnewmusicplayer.autil.G_ProbabilityGenerateUtil
import com.dsfgfgf.vipnewfsmusigfg.R

class G_DownloadMusicService : Service() {
    private val TAG: String = G_LogHelper.makeLogTag(G_DownloadMusicService::class.java)
    private var downloadTask: G_DownloadTask? = null
    private var downloadUrl: String? = null
    private var context: Context? = null
    private var dialog: ProgressDialog? = null

    private fun getNotificationManager(): NotificationManager {
        return getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {
        // Low importance, so the channel's notifications make no sound.
        val channel = NotificationChannel(G_MyApplication.CHANNEL_ID, "MP3 Download", NotificationManager.IMPORTANCE_LOW)
        channel.setDescription("MP3 Download")
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return channel
    }

    private fun getNotification(title: String?, progress: Int): Notification {
        // On Android 8 and later the channel is rebuilt, its sound cleared and registered again on
        // every call, which includes every progress update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel = createNotificationChannel()
            channel.setSound(null, null)
            getNotificationManager().createNotificationChannel(channel)
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, G_MainActivity::class.java), Constants.getPendingFlag()
        )
        val channelId: String = G_MyApplication.CHANNEL_ID
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setContentTitle(title)
        // Only a positive progress gets text and a bar: onProgress(42) shows 42% with a bar at 42
        // of 100, while 0 at start and -1 on failure show the title alone.
        if (progress > 0) {
            // 当progress大于0为正在下载
            notificationBuilder.setContentText("$progress%")
            notificationBuilder.setProgress(100, progress, false)
        }
        return notificationBuilder.build()
    }

    private val downloadMusicListener: G_ADownloadMusicListener = object : G_ADownloadMusicListener() {
        override fun onProgress(progress: Int) {
            // Same id 1 as startForeground, so each update replaces the foreground notification in
            // place.
            getNotificationManager().notify(1, getNotification("Downloading...", progress))
            if (dialog != null) {
                dialog!!.setProgress(progress)
            }
        }

        override fun onSuccess() {
            downloadTask = null
            downloadUrl = null
            // Here and in onFail the dialog is dismissed only while the host activity is not
            // finishing; onPaused and onCanceled dismiss it without that check.
            if (appCompatActivity != null && !appCompatActivity!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
            stopForeground(true)
            Toast.makeText(this@G_DownloadMusicService, "Download Complete", Toast.LENGTH_SHORT).show()
            getNotificationManager().cancel(1)
            if (appCompatActivity != null && !appCompatActivity!!.isFinishing && !appCompatActivity!!.isDestroyed) {
                // Only a G_WebActivity host is finished; other activities stay open.
                if (appCompatActivity is G_WebActivity) (appCompatActivity as G_WebActivity).finish()
            }
            // The feedback dialog needs both generateProbability(3) and isShowFeedbackDialog to
            // return true, plus a non-null activity to host it that is not stopped or destroyed.
            val shouldShow: Boolean = G_ProbabilityGenerateUtil.generateProbability(3)
            val canShow: Boolean = G_PreferencesUtils.isShowFeedbackDialog(getApplicationContext())
            if (shouldShow && canShow) {
                val feedbackDialogFragment : G_FeedbackDialogFragment = G_FeedbackDialogFragment()
                if (appCompatActivity != null && !appCompatActivity!!.supportFragmentManager.isStateSaved) {
                    feedbackDialogFragment.show(appCompatActivity!!.getSupportFragmentManager(), "AAFeedbackDialogFragment")
                }
            }
        }

        override fun onFail() {
            downloadUrl = null
            downloadTask = null
            if (appCompatActivity != null && !appCompatActivity!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
            stopForeground(true)
            getNotificationManager().notify(1, getNotification("Download Failed", -1))
            Toast.makeText(this@G_DownloadMusicService, "Download failed,please try again", Toast.LENGTH_SHORT).show()
            getNotificationManager().cancel(1)
            if (appCompatActivity is G_WebActivity) (appCompatActivity as G_WebActivity).finish()
        }

        override fun onPaused() {
            downloadTask = null
            // Clearing downloadUrl lets the next startDownload call begin a new download.
            downloadUrl = null
            dialog?.dismiss()
            stopForeground(true)
            Toast.makeText(this@G_DownloadMusicService, "Paused", Toast.LENGTH_SHORT).show()
        }

        override fun onCanceled() {
            downloadTask = null
            downloadUrl = null
            dialog?.dismiss()
            stopForeground(true)
            Toast.makeText(this@G_DownloadMusicService, "Canceled", Toast.LENGTH_SHORT).show()
        }
    }

    fun createDialog() {
        // The dialog is built on the activity given to startDownload, so context must be non-null
        // or the !! below throws. It cannot be cancelled by the user and closes only through the
        // listener, onDestroy or dismissDialogWhenActivityDestroy.
        dialog = ProgressDialog(context)
        dialog!!.setTitle("downloading")
        dialog!!.setProgress(0)
        dialog!!.setMax(100)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        dialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog!!.setProgressDrawable(context!!.resources.getDrawable(R.drawable.g_custom_progress_bar))
        dialog!!.show()
    }

    override fun onDestroy() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        stopSelf()
        super.onDestroy()
    }

    /**
     * True only when a dialog exists and is on screen.
     */
    val isDialogShowing: Boolean
        get() {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    return true
                }
            }
            return false
        }

    /**
     * Lets the host activity close the dialog before its window goes away, since the dialog
     * belongs to that activity.
     */
    fun dismissDialogWhenActivityDestroy(){
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    inner class DownloadMusicBinder : Binder() {
        /**
         * The activity references are replaced on every call. A download starts only when
         * downloadUrl is null, so a call made while one runs just swaps in its activity, and the
         * listener then reports to that newest activity.
         */
        fun startDownload(url: String, artistName: String, songName: String, extension: String?, activity: AppCompatActivity?, downloadFileRootPath: String?) {
            context = activity
            appCompatActivity = activity
            if (downloadUrl == null) {
                downloadUrl = url
                downloadTask = G_DownloadTask(downloadMusicListener, artistName, songName, extension, activity, downloadFileRootPath)
                downloadTask!!.execute(url)
                // Starts with progress 0, so only the Downloading... title shows until onProgress
                // reports a positive value.
                startForeground(1, getNotification("Downloading...", 0))
                createDialog()
            }
        }

        /**
         * Hands callers the service itself, for isDialogShowing and
         * dismissDialogWhenActivityDestroy.
         */
        val service: G_DownloadMusicService
            get() = this@G_DownloadMusicService
    }

    /**
     * Activity from the latest startDownload call; the listener uses it to guard dismissal, finish
     * a G_WebActivity and host the feedback dialog.
     */
    private var appCompatActivity: AppCompatActivity? = null
    /**
     * One binder instance, returned to every client that binds.
     */
    private val mDownloader: DownloadMusicBinder = DownloadMusicBinder()
    override fun onBind(intent: Intent): IBinder {
        return mDownloader
    }
}
