/*
 * Shows the splash screen while it fetches the remote config, then opens G_MainActivity once. Two
 * paths race to open it: a Timer fallback after about seven seconds, and the backend callback. On
 * success the callback parses the JSON into a FreeMusic, publishes it in
 * G_MyApplication.mFreeMusic and opens the main screen; on a network or parse failure it opens the
 * main screen without publishing. The shared AtomicBoolean opened picks the winner, which finishes
 * the splash and cancels the timer.
 */
package com.calnotra.bnewmusicplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calnotra.bnewmusicplayer.afeedback.FreeMusic
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_FileUtils
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils
import com.calnotra.bnewmusicplayer.b_dao.Preferences
import com.dsfgfgf.vipnewfsmusigfg.R
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class G_SplashInitActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.g_activity_splash)




        //——————————————————————————————————————————————————————————————————————————————————————————记录第几次打开
        var idx = Preferences.getIns(this).index + 1
        // Example: a stored index of 0 becomes 1 and nothing more happens; on the next launch it
        // becomes 2, and from then on every launch calls neverShowFeedbackDialog.
        Preferences.getIns(this).putIndex(idx)
        if (idx > 1) {
            G_PreferencesUtils.neverShowFeedbackDialog(this)
        }
        //——————————————————————————————————————————————————————————————————————————————————————命令区
        timer = Timer()
        // Fallback timer, run on the Timer thread. The first tick comes after 50 ms, then one
        // every 1000 ms. count reaches 8 on the 8th tick, about 7.05 s in, and G_MainActivity then
        // opens even if the backend never answers, unless the backend path opened it first.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // count is written only on this Timer thread, and whichever path opens the main
                // screen cancels the timer, so no further ticks follow.
                count++
                if (count == 8 && opened.compareAndSet(false, true)) {
                    startActivity(
                        Intent(
                            this@G_SplashInitActivity,
                            G_MainActivity::class.java
                        )
                    )
                    finish()
                    timer!!.cancel()
                }
            }
        }, 50, 1000)

        Constants.getBackend(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On a network failure the main screen opens with whatever FreeMusic
                // G_MyApplication already holds.
                startShownActivity()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // body()!! throws if the response has no body; string() reads the whole body at
                // once.
                val body = response.body()!!.string()
                val json: JSONObject
                val mFreeMusic: FreeMusic
                try {
                    // Every field read in this block is required: a missing key or a wrong type
                    // throws JSONException, and the main screen opens without any of these values
                    // being published.
                    json = JSONObject(body)
                    mFreeMusic = FreeMusic()
                    mFreeMusic.isJMD = json.getBoolean("isJMD")
                    mFreeMusic.setForcedUpdate(json.getBoolean("forcedUpdate"))
                    mFreeMusic.setPopupProbability(json.getInt("popupProbability"))
                    mFreeMusic.promotionHtml = json.getString("promotionHtml")
                    mFreeMusic.promotionID = json.getString("promotionID")
                    mFreeMusic.isShowAD = json.getBoolean("showAD")
                    mFreeMusic.isShowUpdate = json.getBoolean("showUpdate")
                    mFreeMusic.isTubeDownload = json.getBoolean("tubeDownload")
                    mFreeMusic.versionJMD = json.getInt("VersionJMD")
                    mFreeMusic.tubeEngine = json.getString("TubeEngine")
                } catch (ex : JSONException) {
                    startShownActivity();
                    return;
                }
                try {
                    mFreeMusic.setStrategyAD(json.getInt("strategyAD"))
                } catch (ignored: Exception) {
                    // strategyAD is optional
                }
                try {
                    // Both arrays are fetched before either loop, so a missing song array means no
                    // singer names are added; if a later entry lacks name, the names added before
                    // it are kept.
                    val jsonArraySinger = json.getJSONArray("singer")
                    val jsonArraySong = json.getJSONArray("song")
                    for (i in 0 until jsonArraySinger.length()) {
                        val jsonSinger = jsonArraySinger.getJSONObject(i)
                        mFreeMusic.addSingerNames(jsonSinger.getString("name"))
                    }
                    for (i in 0 until jsonArraySong.length()) {
                        val jsonSong = jsonArraySong.getJSONObject(i)
                        mFreeMusic.addSongNames(jsonSong.getString("name"))
                    }
                } catch (ignored: Exception) {
                    // singer and song lists are optional
                }
                try {
                    // Publishing happens only after every required field parsed, so this response
                    // never leaves G_MyApplication with a FreeMusic missing one of them.
                    G_MyApplication.mFreeMusic = mFreeMusic
                    startShownActivity()
                } catch (ex: JSONException) {
                    startShownActivity()
                }
            }
        })

        markIfNewlyDownloaded()

        initGoneView()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun startShownActivity() {
        // The timer may have opened it already, or be opening it at this moment.
        if (!opened.compareAndSet(false, true)) return
        startActivity(Intent(this, G_MainActivity::class.java))
        finish()
        if (timer != null) {
            timer!!.cancel()
        }
    }

    var timer: Timer? = null
        private set
    /** Set by whichever of the timer and the backend path opens G_MainActivity first. */
    private val opened = AtomicBoolean()
    private var textView: TextView? = null


    private fun initGoneView() {
        textView = findViewById(R.id.g_tv_vip_kg_majia_gone)
        textView!!.setVisibility(View.GONE);
    }

    private fun markIfNewlyDownloaded() {
        val isNew = getSharedPreferences("setting", MODE_PRIVATE).getBoolean("isNewlyDownloaded", false)
        // The flag is set only when it is not already true and the base download directory does
        // not exist; nothing here clears it, and getBaseDirectory()!! throws on null.
        if (isNew || File(G_FileUtils.getBaseDirectory()!!).exists()) {
            return
        }
        val editor = getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
        editor.putBoolean("isNewlyDownloaded", true)
        editor.apply()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) : Boolean {
        // super is not called and false is returned, so Activity's default key handling, Back
        // included, is skipped while the splash shows.
        return false;
    }

    /**
     * Tick counter for the fallback timer, compared against 8.
     */
    var count = 0
}
