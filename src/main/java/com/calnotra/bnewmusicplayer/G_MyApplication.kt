/*
 * Sets up shared state and libraries once per app process, before any activity runs. The companion
 * object holds mutable state that other classes read and write directly. Among it are the download
 * binder and mFreeMusic, which stays an empty FreeMusic until the splash screen publishes the
 * backend config. onCreate stores the context, gives WebView its per-process directory, then
 * starts the downloader, emulator check, ad, analytics and cover-loader libraries.
 */
package com.calnotra.bnewmusicplayer

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView
import androidx.multidex.MultiDex
import com.applovin.sdk.AppLovinSdk
import com.calnotra.EmulatorDetector
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.afeedback.FreeMusic
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode
import com.calnotra.bnewmusicplayer.aplayview.G_CoverLoader
import com.calnotra.bnewmusicplayer.autil.Constants
import com.liulishuo.filedownloader.FileDownloader
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class G_MyApplication : Application() {

    companion object {
        var mApplicationContext: Context? = null
            private set
        var simpleBackgroundPlayService: G_SimpleBackgroundPlayService? = null
        var playMode: G_PlayMode = G_PlayMode.QUEUE
        private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
        var mFreeMusic: FreeMusic = FreeMusic()
        val CHANNEL_ID: String = "com.calnotra.bnewmusicplayer"
        fun getDownloadMusicBinder(): G_DownloadMusicService.DownloadMusicBinder?{
            return downloadMusicBinder
        }
        fun setDownloadMusicBinder(downloadMusicBinderInstance: G_DownloadMusicService.DownloadMusicBinder?){
            downloadMusicBinder = downloadMusicBinderInstance
        }
    }

    override fun onCreate() {
        super.onCreate()
        mApplicationContext = applicationContext

        FileDownloader.init(this)
        setWebView(this)
        // The result reaches Constants.isEmulator only when this callback runs, so anything
        // reading it earlier sees its previous value.
        EmulatorDetector.with(this).detectSimple {
            isEmulator ->
                Constants.isEmulator = isEmulator
        }
        FileDownloader.init(this)

        val appLovinSdk = AppLovinSdk.getInstance(this)
        // The mediation provider is set on the instance before initializeSdk runs; the completion
        // callback does nothing.
        appLovinSdk.mediationProvider = "max"
        AppLovinSdk.initializeSdk(this) { configuration ->
        }

        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            "GooglePlay",
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

        // Initialize the G_CoverLoader :
        G_CoverLoader.getInstance().init(getApplicationContext());
    }


    /**
     * On API 28+ gives WebView a data directory suffix named after the current process.
     */
    fun setWebView(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(context)

            // Android 9 and later do not let processes share one WebView data directory, and the
            // suffix must be set before the first WebView in the process, hence the early call
            // from onCreate; a null process name makes the !! throw.
            WebView.setDataDirectorySuffix(processName!!)
        }
    }


    fun getProcessName(context: Context?): String? {
        if (null == context) {
            return null
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Finds the entry whose pid is this process's pid; returns null when the context is null
        // or no entry matches.
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == Process.myPid()) {
                return processInfo.processName
            }
        }
        return null
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // MultiDex.install belongs in attachBaseContext, after super, so the secondary dex files
        // load before onCreate uses any class in them.
        MultiDex.install(this);
    }
}
