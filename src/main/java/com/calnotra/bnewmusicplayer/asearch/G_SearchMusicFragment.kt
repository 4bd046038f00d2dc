/*
 * Searches online for songs by the text of a shared search field, scrapes the returned HTML into
 * Music rows and lists them, so a row can be played or downloaded. onCreate builds the adapter and
 * starts and binds the download and background-play services. The search button runs startSearch,
 * which calls getListFromRilds; the request runs on an OkHttp thread and its parsed rows are
 * handed to the adapter on the UI thread. Every click pushes the adapter's list to the play
 * service through the host activity before playback starts. A media controller callback,
 * registered in onStart and removed in onStop, redraws the rows on playback changes.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.calnotra.bnewmusicplayer.G_MainActivity
import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.aui.G_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.Downloader
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.dsfgfgf.vipnewfsmusigfg.R

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup

/**
 * Acts as its own listener for adapter clicks, refresh-layout events and MediaPlayer preparation.
 */
class  G_SearchMusicFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent,MediaPlayer.OnPreparedListener{
    /**
     * Tag passed to every G_LogHelper call in this class.
     */
    val TAG = G_LogHelper.makeLogTag(G_SearchMusicFragment::class.java)
    private var searchKey: String = ""
    private var mMusicListRilds = arrayListOf<Music>()
    private var mMusicListCompany =  arrayListOf<Music>()
    /**
     * Replaced by a new list on each search response; the adapter holds its own data list, which
     * is what the click handlers read.
     */
    private var mMusicList = arrayListOf<Music>()
    /**
     * downloadUrl and songName are overwritten by each row click or download click, so they always
     * describe the last row touched.
     */
    private var downloadUrl = ""
    private var songName = ""
    lateinit private var viewManager: RecyclerView.LayoutManager
    lateinit private var mAdapter: G_MyMusicRecyclerViewAdapter
    private val okhttp = OkHttpClient()
    /**
     * Null until the download service connects; onDestroy checks it before touching the service or
     * unbinding.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private val popupValue = G_MyApplication.mFreeMusic.popupProbability

    /**
     * Assigned in onAttach; click handlers and setMusicListToPlayerService use it to reach
     * playback.
     */
    private lateinit var mainActivity: G_MainActivity

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchButton:Button
    lateinit private var noresult:ImageView
    private lateinit var tvLoadingTip: TextView
    /**
     * Nullable, so every visibility change on the spinner goes through a safe call.
     */
    private var searchLoading: ProgressBar?=null
    lateinit private var ivRvPlaceholder: FrameLayout
    private lateinit var easyLayout: EasyRefreshLayout

    /**
     * Set only by onDownIconClick; startDownloadMusic reads its songName with !!, so a download
     * needs this set first.
     */
    private var musicInfo: Music? = null



    /**
     * Read in onStart to decide whether to register the controller callback; cleared in onDetach.
     */
    private var mMediaFragmentListener: MediaFragmentListener? = null


    companion object {
        /**
         * startSearch reads its text from this shared field set through setEditText, not from the
         * field in this fragment's own layout.
         */
        @SuppressLint("StaticFieldLeak")
        private var editText: EditText? = null

        fun setEditText(text: EditText?) {
            editText = text
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewManager = LinearLayoutManager(context)
        // The adapter is built once per fragment from the list as it is at creation; later results
        // reach it through addAll.
        mAdapter =
            G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()

        // Both services are started and bound here; their binders arrive later through the two
        // ServiceConnection objects.
        startDownloadMusicService()

        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        val editTextSearch = view.findViewById<EditText>(R.id.et_search_qq)

        searchButton = view.findViewById(R.id.btn_search_qq)

        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        noresult =   view.findViewById(R.id.bg_norusult)
        tvLoadingTip = view.findViewById(R.id.tv_tip)
        searchLoading = view.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until a search starts.
        searchLoading?.setVisibility(View.GONE)
        searchButton.setOnClickListener {
            startSearch()
        }
        activity as G_MainActivity
        easyLayout = view.findViewById(R.id.easyLayout)
        // Pull-to-refresh and load-more are turned off, which is why onRefreshing and onLoadMore
        // do nothing.
        easyLayout.setEnablePullToRefresh(false);
        easyLayout.setLoadMoreModel(LoadModel.NONE);
        easyLayout.addEasyEvent(this);

        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }


        return view
    }

    /**
     * An empty key returns before any request. An exception thrown while switching views is
     * swallowed, and the request is still sent.
     */
    fun startSearch(){
        try {
            searchKey = editText?.text.toString()
            if (searchKey == "") {
                return
            }


            // The list is hidden and the spinner shown while a request is in flight.
            if (ivRvPlaceholder.visibility==View.VISIBLE || recyclerView.visibility==View.VISIBLE ||  noresult.visibility==View.VISIBLE) {
                ivRvPlaceholder.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.setVisibility(View.VISIBLE)

            }

            // Hiding the no-result image lets a new response decide again whether it is shown.
            if( noresult.visibility==View.VISIBLE){
                noresult.visibility = View.GONE
            }
        }catch (e:Exception){ }
        getListFromRilds(searchKey)
    }

    /**
     * The callback is registered only when a listener supplies a browser that is already
     * connected.
     */
    override fun onStart() {
        super.onStart()

        val mediaBrowser = mMediaFragmentListener?.mediaBrowser
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        // Both click listeners are reattached on every resume.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // If the fragment has no activity, onStop returns before unregistering.
        val controller = MediaControllerCompat.getMediaController(activity ?: return)
        controller?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws if the host activity is not a G_MainActivity.
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()

        mMediaFragmentListener = null
    }

    /**
     * The download dialog is dismissed while the binder is still bound. Each service is then
     * unbound only if its binder arrived. Only the download service is stopped; the play service
     * is just unbound.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null && downloadMusicBinder!!.service.isDialogShowing) {
            downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
        }
        if (downloadMusicBinder != null) {
            activity?.unbindService(serviceConnection)
        }
        if (simplePlayBinder != null) {
            activity?.unbindService(playServiceConnection)
        }
        val intent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(intent)

        super.onDestroy()
    }

    /**
     * The request goes through the shared client from Constants, and its callbacks run on a
     * background thread. UI work is therefore posted with runOnUiThread, and it is skipped when
     * the fragment no longer has an activity.
     */
    fun getListFromRilds(q: String) {
        // The key is percent-encoded, so a slash, question mark or hash stays part of it.
        val url = "https://rilds.com/song/215526588-${Uri.encode(q)}/"
        val request = Request.Builder().url(url).build()
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // A network failure ends the spinner with a message.
                activity?.runOnUiThread {
                    searchLoading?.setVisibility(View.GONE)
                    recyclerView.visibility = View.VISIBLE
                    G_ToastUtils.commonToast(activity, "Request music list error")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread before posting, and it is null when
                // the response has no body.
                val html = response.body()?.string()
                try {
                    activity?.runOnUiThread {
                        tvLoadingTip.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        searchLoading?.setVisibility(View.GONE)

                        val doc = Jsoup.parse(html)
                        // Each li under a ul.playlist element is treated as one song row.
                        val liSet = doc.select("ul.playlist li")
                        val mMusicList = mutableListOf<Music>()

                        // When the query fails Constants.isMatch, no rows are parsed and the
                        // no-result image replaces the list. The empty list is still stored and
                        // passed to the adapter.
                        if(Constants.isMatch(q)) {


                        for (i in liSet.indices) {
                            val li = liSet[i]
                            val m = Music()
                            m.type = Music.Type.ONLINE
                            m.platform = Music.Platform.VK
                            m.songName =
                                li.select("div.playlist-name span.playlist-name-title a em").text()
                            m.imageUrl = ""
                            m.singerName =
                                li.select("div.playlist-name span.playlist-name-artist a").text()
                            // The play URL comes from the data-url attribute, and Jsoup returns an
                            // empty string when that attribute is missing.
                            m.playUrl = li.select("div.playlist-btn a.playlist-play").attr("data-url")

                            // A row is kept only when both its title and its singer pass the
                            // Constants checks.
                            if(Constants.isMatch(m.songName) && Constants.isMatchSinger(m.singerName)) {
                                mMusicList.add(m)
                            }
                        }
                        }else{
                            recyclerView.visibility = View.GONE
                            noresult.visibility = View.VISIBLE
                        }
                        // mutableListOf creates an ArrayList on the JVM, so this cast succeeds.
                        this@G_SearchMusicFragment.mMusicList = mMusicList as ArrayList<Music>


                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()

                        // Scrolling back to the top makes the first result visible after a new
                        // search.
                        recyclerView.scrollToPosition(0)

                    }

                } catch (e: IOException) {
                }
            }


        })

    }


    private val serviceConnection = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder is kept until onDestroy; onServiceDisconnected leaves it set.
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Playback starts as soon as the player reports it is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start();
    }



    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        // Started before binding, so the service keeps running after it is unbound, until
        // stopService runs in onDestroy.
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun startDownloadMusic(data: Music, type: String) {
        if (downloadUrl != null && songName != null) {
            // The URL comes from the downloadUrl field and the title from musicInfo, so the caller
            // must set both first, as onDownIconClick does.
            val downloader = Downloader().setContext(context).setDownloadUrl(downloadUrl)
            downloader.setTitle(musicInfo!!.songName)
                .download()

        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // For request code 1, a denied first permission shows a toast and closes the activity. An
        // empty result array, as from a cancelled request, is ignored.
        when (requestCode) {
            1 ->
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        context, "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    activity?.finish()
                }
        }
    }

    // Service Connection
    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // This binder is checked only in onDestroy to decide whether to unbind; playback uses
            // the main activity's binder instead.
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        // This service is started and bound through the activity, and onDestroy unbinds it through
        // the activity as well.
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }


    /**
     * The item must be non-null because of the !!. The position comes from indexOf on the adapter
     * list, which gives -1 if the item is not in it. The ad is shown even when a fast repeat click
     * skips playback.
     */
    override fun onItemClick(music: Music?) {

        this.songName = music!!.songName
        this.downloadUrl = music.playUrl

        if (!G_ClickDurationUtil.isFastDoubleClick) {
                setMusicListToPlayerService()
                // The play list is sent to the service first, so the index given to start refers
                // to the list the service now holds.
                mainActivity.start(music, mAdapter.dataList.indexOf(music))
                G_ToastUtils.commonToast(G_MyApplication.mApplicationContext, "Loading Song")

        }
        Constants.showAd()

    }

    /**
     * Unlike onItemClick, the ad is shown here only when the click is not a fast repeat.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            Constants.showAd()


                setMusicListToPlayerService()
                mainActivity.start(mAdapter.dataList[position], position)
                G_ToastUtils.commonToast(G_MyApplication.mApplicationContext, "Loading Song")



        }
    }

    /**
     * The position indexes the adapter's list; the play service list is also synced before the
     * download starts.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showDownload()
        this.musicInfo=mAdapter.dataList[position]
        this.songName = musicInfo!!.songName
        this.downloadUrl = musicInfo!!.playUrl
        startDownloadMusic(mAdapter.dataList[position], ".mp3")
    }

    /**
     * Both events redraw the whole list, so rows can reflect the current track and state. Null
     * metadata is ignored.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) {
                return
            }
            G_LogHelper.d(
                TAG,
                "Received metadata change to media ",
                metadata.description.mediaId
            )
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Registration is skipped when the fragment is detached or has no activity.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }

        val controller = MediaControllerCompat.getMediaController(activity ?: return)
        controller?.registerCallback(mMediaControllerCallback)
    }
    /**
     * When the main activity's binder is missing or the adapter list is empty, an error is logged
     * and the service keeps its previous play list.
     */
    private fun setMusicListToPlayerService() {
        if (mainActivity == null || mainActivity.simplePlayServiceBinder == null || mAdapter.dataList.isEmpty()) {
            G_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
            return
        }
        mainActivity.simplePlayServiceBinder!!.service.setPlayList(mAdapter.dataList)
    }

    /**
     * Listener定义了MediaFragment需要从MainActivity获取的方法
     */
    interface MediaFragmentListener : G_MediaBrowserProvider
    /**
     * Empty because pull-to-refresh and load-more are disabled in onCreateView.
     */
    override fun onRefreshing() {
    }

    override fun onLoadMore() {
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
