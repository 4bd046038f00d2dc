/*
 * Main screen of the music player, built on G_BaseMusicMediaPlayerActivity so it inherits the
 * playing-fragment and playback-service handling. onCreate registers notification channels, wires
 * a ViewPager to the bottom navigation bar, fills a side drawer whose entries open other
 * activities or the Play Store, and asks for storage permission. Pager page changes flow back
 * through onPageSelected to keep the bottom bar's checked item in step. Lifecycle callbacks
 * forward to the Umeng analytics and IronSource SDKs. A download-service binder, once received
 * through serviceConnection, is published on G_MyApplication and decides whether onDestroy
 * unbinds.
 */
package com.calnotra.bnewmusicplayer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity
import com.calnotra.bnewmusicplayer.amyfreemp3s.G_MyFreeMp3sFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.g_MyWebDownloadActivity
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity
import com.calnotra.bnewmusicplayer.autil.BarUtils
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.Downloader
import com.calnotra.bnewmusicplayer.autil.G_AppUpdateDialogHelper
import com.calnotra.bnewmusicplayer.autil.G_GooglePlayUtils
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils
import com.calnotra.bnewmusicplayer.autil.G_ProbabilityGenerateUtil
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.calnotra.bnewmusicplayer.playlist.PlaylistActivity
import com.dsfgfgf.vipnewfsmusigfg.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.gyf.barlibrary.ImmersionBar
import com.ironsource.mediationsdk.IronSource
import com.umeng.analytics.MobclickAgent

/**
 * Acts as its own ViewPager listener so that page swipes can update the bottom navigation
 * selection.
 */
class G_MainActivity : G_BaseMusicMediaPlayerActivity(), ViewPager.OnPageChangeListener {

    private var TAG: String = G_LogHelper.makeLogTag(G_MainActivity::class.java)
    /**
     * Kept with its concrete type, unlike the two fragments below, and it is the only one put into
     * the pager in onCreate.
     */
    private var mainFragment: G_MainFragment = G_MainFragment()
    private var freeMp3sFragment: Fragment = G_MyFreeMp3sFragment()
    private var searchFragment: Fragment = G_SearchMusicFragment()
    /**
     * Bottom-bar item last checked by onPageSelected; it stays null until the first page
     * selection.
     */
    private var menuItem: MenuItem? = null
    private lateinit var viewPager: ViewPager
    private lateinit var mBottomNavigationView: BottomNavigationView
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mNavigationView: NavigationView
    private lateinit var ivNavMenu: ImageView
    private lateinit var ivDownload: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.g_activity_main)

        // Three low-importance channels are registered in onCreate, each only on API 26 and above,
        // where channels exist.
        createNotificationChannel()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // An empty title stops the action bar from drawing its default label.
        toolbar.title = ""
        setSupportActionBar(toolbar)


        initNotificationChannel()
        createDownloadNotificationChannel()

        val tvTitle: TextView = findViewById(R.id.iv_title)

        // This list feeds the pager adapter, and the bottom-bar handlers below read its size to
        // decide whether a tab may act.
        val fragmentList = ArrayList<Fragment>()
        fragmentList.add(mainFragment)

        BarUtils.setStatusBarLightMode(this, Constants.isLightMode)
        val adapter = G_BottomViewFragmentAdapter(supportFragmentManager, fragmentList)
        viewPager = findViewById(R.id.viewpager)
        viewPager.adapter = adapter
        // Routes page changes to onPageSelected, which syncs the checked bottom-bar item.
        viewPager.addOnPageChangeListener(this)
        mBottomNavigationView = findViewById(R.id.bottom_nav)
        mBottomNavigationView.setOnNavigationItemSelectedListener { item ->

            when (item.itemId) {
                // A tab acts only while the pager holds at least two fragments; returning false
                // leaves the tab unselected. The search tab maps to page 0.
                R.id.bottom_tab_nav_qq_search -> {
                    if (fragmentList.size < 2) {
                        return@setOnNavigationItemSelectedListener false
                    } else {
                        viewPager.currentItem = 0
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                R.id.bottom_tab_nav_vip_app -> {
                    if (fragmentList.size < 2) {
                        return@setOnNavigationItemSelectedListener false
                    } else {
                        // This tab switches no page: it opens the Play Store entry for the
                        // configured promotion id, and is refused when that id is null or blank.
                        if (G_MyApplication.mFreeMusic.promotionID == null || G_MyApplication.mFreeMusic.promotionID!!.isBlank()) {
                            return@setOnNavigationItemSelectedListener false
                        }
                        G_GooglePlayUtils.goToGooglePlay(this, G_MyApplication.mFreeMusic.promotionID)
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                R.id.bottom_tab_nav_web_search -> {
                    if (fragmentList.size < 2) {
                        return@setOnNavigationItemSelectedListener false
                    } else {
                        // The web-search tab maps to page 1 of the pager.
                        viewPager.currentItem = 1
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                else -> {
                    return@setOnNavigationItemSelectedListener false
                }
            }
        }

        requestPermission()

        mDrawerLayout = findViewById(R.id.drawer_layout)
        mNavigationView = findViewById(R.id.navigation_view)

        val introductionItem = mNavigationView.menu.findItem(R.id.menu_nav_introduction_tip)
        // The introduction entry is hidden whenever Constants.isShowJmd returns true for this
        // context.
        if (Constants.isShowJmd(this)) {
            introductionItem.isVisible = false
        }
        val myDownLoad = mNavigationView.menu.findItem(R.id.menu_nav_my_download)
        val myFreeMp3sDownload = mNavigationView.menu.findItem(R.id.menu_nav_my_free_mp3s_download)
        // The free-mp3s download entry is always hidden here, so its branch in the listener below
        // is unreachable through the drawer.
        myFreeMp3sDownload.isVisible = false

        // A null tint list lets the drawer icons keep their own colours instead of the menu's
        // tint.
        mNavigationView.itemIconTintList = null
        mNavigationView.setNavigationItemSelectedListener {
            when (it.itemId) {

                // Shares a Play Store link for the promotion id, or for this app's package when
                // that id is null or blank; unlike the other entries it leaves the drawer open.
                R.id.menu_nav_share -> {
                    if (G_MyApplication.mFreeMusic.promotionID == null || G_MyApplication.mFreeMusic.promotionID!!.isBlank()) {
                        shareApp("com.dsfgfgf.vipnewfsmusigfg")
                    } else {
                        shareApp(G_MyApplication.mFreeMusic.promotionID!!)
                    }

                }
                // Despite its id, this entry opens PlaylistActivity.
                R.id.menu_nav_feedback -> {

                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    val i = Intent(this, PlaylistActivity::class.java)
                    startActivity(i)
                }
                R.id.menu_nav_introduction_tip -> {

                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    // A null or blank promotion id falls back to this app's own package, as share does.
                    if (!G_MyApplication.mFreeMusic.promotionID.isNullOrBlank()) {
                        G_GooglePlayUtils.goToGooglePlay(applicationContext, G_MyApplication.mFreeMusic.promotionID)
                    } else {
                        G_GooglePlayUtils.goToGooglePlay(applicationContext, "com.dsfgfgf.vipnewfsmusigfg")
                    }
                }
                R.id.menu_nav_my_download -> {

                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    val i = Intent(this, G_MyDownloadActivity::class.java)
                    startActivity(i)
                }
                R.id.menu_nav_my_free_mp3s_download -> {

                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    val i = Intent(this, g_MyWebDownloadActivity::class.java)
                    startActivity(i)
                }
            }
            // Returning false means the tapped drawer item is not marked as selected.
            false
        }

        ///侧拉icon
        ivNavMenu = findViewById(R.id.iv_lf_icon)
        ivNavMenu.setOnClickListener {
            // The second argument animates the drawer open.
            mDrawerLayout.openDrawer(mNavigationView, true)

        }

        ivDownload = findViewById(R.id.iv_download_icon)
        ivDownload.setOnClickListener {
            val i = Intent(this, G_MyDownloadActivity::class.java)
            startActivity(i)
        }

        MobclickAgent.setScenarioType(applicationContext, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // The update dialog appears only when the remote config object on G_MyApplication asks for
        // it.
        if (G_MyApplication.mFreeMusic.isShowUpdate) {
            G_AppUpdateDialogHelper(this).show()
        }

        // The feedback dialog is gated twice: a random draw from G_ProbabilityGenerateUtil and a
        // stored preference flag.
        if (G_ProbabilityGenerateUtil.generateProbability(3)) {
            if (G_PreferencesUtils.isShowFeedbackDialog(this)) {
                showFeedbackDialog()
            }
        }

        Constants.init(this)
    }

    /**
     * Public so that code holding this activity, such as its fragments, can open the drawer
     * without reaching the private views.
     */
    fun openMenu() {
        mDrawerLayout.openDrawer(mNavigationView, true)
    }

    fun openDownload() {
        val i = Intent(this, G_MyDownloadActivity::class.java)
        startActivity(i)
    }

    private fun showFeedbackDialog() {
    }


    /**
     * Registers the channel with id "download"; creating a channel whose id already exists does
     * not add a second one, so repeating this on every onCreate keeps a single channel.
     */
    private fun createDownloadNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "downloadMusic"
            val description = "download"
            val importance = NotificationManager.IMPORTANCE_LOW

            val channelDownload = NotificationChannel("download", name, importance).apply {
                this.description = description
            }

            // Register the channelDownload with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channelDownload)
        }
    }

    override fun start(music: Music, position: Int) {

        super.start(music, position)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        G_LogHelper.d(TAG, "onStop")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Re-registers this activity as a playback listener on each resume; if the service binder
        // or its service is null the safe calls skip it.
        getSimplePlayServiceBinder()?.service?.addMediaPlayBackListener(this)
        // IronSource expects onResume and onPause forwarded from the activity, paired here with
        // the Umeng calls.
        IronSource.onResume(this)
    }

    override fun onPause() {

        super.onPause()
        MobclickAgent.onPause(this)
        IronSource.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
        G_LogHelper.d(TAG, "onDestroy")
        // Unbinds only when serviceConnection actually delivered a binder, since unbinding a
        // connection that was never bound throws.
        if (downloadMusicBinder != null) {
            unbindService(serviceConnection)
        }
    }

    /**
     * Codes 1 and 2 are handled alike: a denial closes the activity, while an empty result array,
     * as when the request is cancelled, leaves it open.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this@G_MainActivity, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            2 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this@G_MainActivity, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Runtime requests exist only from API 23; below that the permission is granted at install.
     * Request code 1 here is the one checked in onRequestPermissionsResult.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "downloadmusic"
            val description = "download"
            val importance = NotificationManager.IMPORTANCE_LOW
            // Uses the channel id held in G_MyApplication.CHANNEL_ID, so notifications posted
            // under that id land on this channel.
            val channel = NotificationChannel(G_MyApplication.CHANNEL_ID, name, importance).apply {
                this.description = description
            }

            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "BackPlayer"
            val description = "Player"
            val importance = NotificationManager.IMPORTANCE_LOW
            // The player channel's id is the literal "CHANELL"; a notification must use this exact
            // spelling to be posted on it.
            val channel = NotificationChannel("CHANELL", name, importance).apply {
                this.description = description
            }

            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onBackPressed() {


        // A visible playing fragment is dismissed first, so back only leaves the screen when
        // nothing is overlaid.
        if (isPlayingFragmentShowed) {
            hidePlayingFragment()
            return
        }


        // Go to the home screen instead of finishing the activity
        val i = Intent(Intent.ACTION_MAIN)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        i.addCategory(Intent.CATEGORY_HOME)
        startActivity(i)
    }

    /**
     * Set only by serviceConnection; onDestroy reads it to decide whether to unbind.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the bound service returns a DownloadMusicBinder; the binder is also
            // stored on G_MyApplication for other screens.
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
            G_MyApplication.setDownloadMusicBinder(downloadMusicBinder)
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Example: the first call with position 0 finds menuItem null, unchecks item 0, then stores
     * item 0 and checks it; a later call with position 1 re-checks the stored item, then stores
     * and checks item 1.
     */
    override fun onPageSelected(position: Int) {
        if (menuItem != null) {
            menuItem!!.isChecked = true
        } else {
            mBottomNavigationView.menu.getItem(0).isChecked = false
        }
        menuItem = mBottomNavigationView.menu.getItem(position)
        menuItem!!.isChecked = true
    }

    /**
     * Example: package "a.b" yields a text/plain message holding the Play Store details link
     * ending in "id=a.b", offered through a chooser.
     */
    private fun shareApp(packageName: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share App")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName)
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, "Share App"))
    }

    override fun downloadCurrentMusic() {
        // Null if the service binder, its service, or the current track is missing; any of these
        // yields the toast below.
        val currentPlayingMusic = getSimplePlayServiceBinder()?.service?.currentPlayingMusic
        if (currentPlayingMusic == null) {
            G_ToastUtils.commonToast(this, "No songs are playing")
        } else {
            // Downloads the track's play URL, with the song name as the title.
            Downloader().setContext(this).setDownloadUrl(currentPlayingMusic.playUrl).setTitle(currentPlayingMusic.songName).download()
        }
    }
}
