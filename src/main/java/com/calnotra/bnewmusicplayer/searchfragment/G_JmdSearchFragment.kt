/*
 * Searches the Jamendo track API for a typed keyword, shows the matching tracks in a list that
 * grows one page at a time, and passes that list to the play and download paths. A search builds
 * the first request URL in getJmdList. The "next" link in each response is stored in baseUrl, and
 * onLoadMore fetches exactly that link, so pages load strictly in order and a new search restarts
 * the chain. OkHttp callbacks run off the main thread, so the JSON envelope is parsed there, while
 * building Music rows and touching views is posted back through runOnUiThread. onCreate starts and
 * binds two services whose binders arrive later through the ServiceConnection fields; item taps
 * push the adapter's list to the activity's play-service binder before asking the activity to
 * start a track.
 */
package com.calnotra.bnewmusicplayer.searchfragment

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
import android.util.Log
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
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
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

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as its own listener for four roles: row taps and row icon taps from the adapter,
 * load-more gestures from the EasyRefreshLayout, and MediaPlayer preparation.
 */
class G_JmdSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {
    val TAG = G_LogHelper.makeLogTag(
        G_JmdSearchFragment::class.java
    )
    /**
     * Holds the last submitted keyword. The response handlers read it again when they run, so they
     * test the keyword current at that time, not the one the request was built from.
     */
    private var searchKey: String = ""
    /**
     * Replaced by the newest page on every response; the click handlers index into the adapter's
     * dataList instead.
     */
    private var mMusicList = ArrayList<Music>()
    private lateinit var searchButton: Button
    /**
     * Grows by one for each page that onLoadMore loads.
     */
    private var mPageNo = 0
    private val initPageNo = 0
    private var recyclerView: RecyclerView? = null
    private var viewManager: RecyclerView.LayoutManager? = null
    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    private var searchLoading: ProgressBar? = null
    /**
     * Set from the row last tapped or chosen for download; startDownloadMusic goes ahead only
     * while this and songName are non-null.
     */
    private var downloadUrl: String? = ""
    private var songName: String? = ""
    private lateinit var mainActivity: G_MainActivity
    private var mMediaFragmentListener: MediaFragmentListener? = null
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? =  null
    private lateinit var easyLayout: EasyRefreshLayout
    private lateinit var noresult: ImageView
    private lateinit var ivRvPlaceholder: FrameLayout
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    /**
     * Set by onDownIconClick before startDownloadMusic reads the title from it.
     */
    private var musicInfo: Music? = null
    /**
     * URL of the next page to request. It is empty before the first search and after the last
     * page, and onLoadMore checks for exactly that.
     */
    private var baseUrl = ""
    /**
     * The binder arrives asynchronously after bindService, so downloadMusicBinder stays null until
     * then; onDestroy treats non-null as the sign that there is a binding to undo.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            downloadMusicBinder = iBinder as G_DownloadMusicService.DownloadMusicBinder
        }
        override fun onServiceDisconnected(componentName: ComponentName) {}
    }

    /**
     * Same pattern for the playback service; a non-null simplePlayBinder tells onDestroy to
     * unbind.
     */
    private val playServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            simplePlayBinder = iBinder as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(componentName: ComponentName) {}
    }

    private val okhttp = OkHttpClient()
    /**
     * Read once, when the fragment object is constructed, from the application-wide mFreeMusic
     * object.
     */
    private val popupProbability = G_MyApplication.mFreeMusic.popupProbability

    /**
     * The adapter is created here rather than in onCreateView, so it and its rows outlive a
     * recreated view and are simply reattached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        // A started service keeps running after it is unbound, so each service is both started and
        // bound; onDestroy stops only the download service.
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        val searchEditText: EditText = rootView.findViewById(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        val tipText: TextView = rootView.findViewById(R.id.tv_tip)
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener { startSearch() }
        val hostActivity = activity as G_MainActivity
        easyLayout = rootView.findViewById(R.id.easyLayout)
        // Only load-more is enabled, which leaves onRefreshing with nothing to do.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        // Routes the layout's load-more gesture to onLoadMore.
        easyLayout.addEasyEvent(this)
        recyclerView = rootView.findViewById(R.id.list)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = viewManager
        recyclerView!!.setAdapter(mAdapter)
        return rootView
    }

    /**
     * Reads the keyword from the EditText registered in the companion through setEditText. An
     * empty keyword returns before any view or request changes.
     */
    fun startSearch() {
        searchKey = editText?.getText().toString()
        if (searchKey == "") return
        // The spinner replaces the placeholder and list only when one of the three views is
        // showing; the response or failure handler then hides the spinner again.
        if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView!!.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
            ivRvPlaceholder.visibility = View.GONE
            recyclerView!!.visibility = View.GONE
            searchLoading?.visibility = View.VISIBLE
        }
        if (noresult.visibility == View.VISIBLE) noresult.visibility = View.GONE
        val progressBar = ProgressBar(activity)
        // Always fetches the first page, and getJmdList rebuilds baseUrl, so a next link left over
        // from an earlier search is dropped.
        getJmdList(searchKey, initPageNo)
    }

    /**
     * Registers the controller callback only when a connected media browser is available; onStop
     * unregisters it, so registration pairs with start and stop.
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
        // Listeners are set again on every resume, so taps always reach this instance.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        val activity = activity
        val controller = if (activity != null) MediaControllerCompat.getMediaController(
            activity
        ) else null
        controller?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host other than G_MainActivity fails here with a ClassCastException, because
        // mainActivity is used later to start tracks and reach the play service.
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    /**
     * The service dialog is dismissed before unbinding, while downloadMusicBinder still gives
     * access to the service.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing) {
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        if (downloadMusicBinder != null) {
            activity?.unbindService(serviceConnection)
        }
        if (simplePlayBinder != null) {
            activity?.unbindService(playServiceConnection)
        }
        // Stops the download service that onCreate started; without this it would keep running
        // after the unbind.
        val intent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(intent)
        super.onDestroy()
    }

    /**
     * Redraws every row whenever the track metadata or playback state changes, so the list
     * reflects the player. Null metadata is ignored.
     */
    private val mMediaControllerCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                super.onMetadataChanged(metadata)
                if (metadata == null) {
                    return
                }
                G_LogHelper.d(
                    TAG, "Received metadata change to media ",
                    metadata.description.mediaId
                )
                mAdapter.notifyDataSetChanged()
            }

            override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) {
                super.onPlaybackStateChanged(playbackState)
                G_LogHelper.d(TAG, "Received state change: ", playbackState)
                mAdapter.notifyDataSetChanged()
            }
        }

    /**
     * Adds nothing to G_MediaBrowserProvider; onStart uses it only to reach mediaBrowser.
     */
    interface MediaFragmentListener :
        G_MediaBrowserProvider

    /**
     * The page argument does not go into the URL; it is only added to mPageNo. Uri.encode
     * percent-encodes the keyword, so "love song" is sent as "love%20song".
     */
    private fun getJmdList(searchKey: String, page: Int) {
        // The request asks for 20 tracks per page, sorted by total downloads and grouped by
        // artist, with the percent-encoded searchKey as the name filter.
        baseUrl =
            "https://api.jamendo.com/v3.0/tracks/?client_id=" + Constants.getJmd_ID() + "&format=json&limit=20&order=downloads_total&include=stats&imagesize=200&groupby=artist_id&namesearch=" + Uri.encode(searchKey)
        val request = Request.Builder()
            .url(baseUrl)
            .build()
        val call = Constants.getOkhttp().newCall(request)
        call.enqueue(object : Callback {
            // Runs on an OkHttp thread. If the fragment is no longer attached, activity is null
            // and the failure is not shown.
            override fun onFailure(call: Call, e: IOException) {
                val activity = activity
                activity?.runOnUiThread {
                    // A network failure, or an answer that doesn't parse, ends the spinner with a
                    // message.
                    searchLoading?.visibility = View.GONE
                    recyclerView!!.visibility = View.VISIBLE
                    G_ToastUtils.commonToast(activity, "Request music list error")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is copied into a string and parsed from
                // there.
                var responseStr: String? = null
                if (response.body() != null) {
                    responseStr = response.body()!!.string()
                }
                try {
                    // A missing "results" array or "headers" object throws JSONException, and the
                    // catch below turns that into the failure path.
                    val jsonArray: JSONArray = JSONObject(responseStr).getJSONArray("results")
                    val headersObject: JSONObject = JSONObject(responseStr).getJSONObject("headers")
                    // The "next" link from the response headers replaces baseUrl, and onLoadMore
                    // requests exactly this URL. The last page has no "next", which leaves baseUrl
                    // empty.
                    baseUrl = headersObject.optString("next")
                    val musicList = ArrayList<Music>()
                    val activity = activity
                    activity?.runOnUiThread {
                        searchLoading?.visibility = View.GONE
                        recyclerView!!.visibility = View.VISIBLE
                        // The whole page is dropped if the current search key fails
                        // Constants.isMatch, and each track is also filtered by isMatch on its own
                        // name.
                        if (jsonArray != null && jsonArray.length() > 0 && Constants.isMatch(this@G_JmdSearchFragment.searchKey)) {
                            for (i in 0 until jsonArray.length()) {
                                // A track missing one of the fields is skipped.
                                try {
                                    val music = Music()
                                    music.type = Music.Type.ONLINE
                                    val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                    val songidStr = jsonObject.getString("id")
                                    val songName = jsonObject.getString("name")
                                    val singerName = jsonObject.getString("artist_name")
                                    val albumId = jsonObject.getString("album_id")
                                    val albumName = jsonObject.getString("album_name")
                                    val albumImageUrl = jsonObject.getString("album_image")
                                    val audioPlayUrl = jsonObject.getString("audio")
                                    music.playUrl = audioPlayUrl
                                    music.platform = Music.Platform.JMD
                                    music.songName = songName
                                    music.imageUrl = albumImageUrl
                                    music.singerName = singerName
                                    music.albumid = albumId
                                    if (Constants.isMatch(music.songName)) {
                                        musicList.add(music)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // The new page also becomes mMusicList before it is handed to the adapter.
                        mMusicList = musicList
                        // Update Adapter With New Data Source
                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        mPageNo += page
                        recyclerView!!.scrollToPosition(0)
                        // A page with no surviving tracks swaps the list for the no-result image.
                        if (musicList.size <= 0) {
                            recyclerView!!.visibility = View.GONE
                            noresult.visibility = View.VISIBLE
                        }
                    }
                } catch (e: JSONException) {
                    // A response that does not parse as the expected JSON is a failed search.
                    onFailure(call, IOException(e))
                }
            }
        })
    }

    /**
     * Starts playback as soon as the player finishes preparing.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * Called from onCreate, when the fragment is already attached, so context is available to
     * start and bind the service.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * The title comes from musicInfo rather than from the music argument, so musicInfo must be set
     * first, as onDownIconClick does.
     */
    private fun startDownloadMusic(music: Music, musicFormat: String) {
        if (downloadUrl != null && songName != null) {
            val downloadBuilder = Downloader().setContext(context).setDownloadUrl(downloadUrl)
            downloadBuilder.setTitle(musicInfo!!.songName).download()
        }
    }

    /**
     * Only a denial of the first requested permission closes the activity. An empty result array,
     * as on a cancelled request, changes nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    context,
                    "Rejecting the necessary permissions, app will not work",
                    Toast.LENGTH_SHORT
                ).show()
                activity?.finish()
            }

            else -> {}
        }
    }

    /**
     * Starts and binds through the activity; the binder lands in simplePlayBinder through
     * playServiceConnection.
     */
    private fun startSimpleBackgroundPlayService() {
        val playIntent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(playIntent)
        activity?.bindService(
            playIntent, playServiceConnection, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * A null music throws here. A fast second tap skips playback, but the ad call still runs.
     * indexOf gives the first equal row in the adapter, or -1 if there is none.
     */
    override fun onItemClick(music: Music?) {
        val singerName = music!!.singerName
        songName = music.songName
        downloadUrl = music.playUrl
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            setMusicListToPlayerService()
            mainActivity.start(music, mAdapter.dataList.indexOf(music))
        }

        Constants.showAd()
    }

    /**
     * The position indexes the adapter's dataList, which is also the list given to the play
     * service just before.
     */
    override fun onPlayIconClick(view: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position], position)
        }
    }

    /**
     * Not guarded against fast repeat taps, so each tap starts its own download. The current list
     * still goes to the play service first.
     */
    override fun onDownIconClick(view: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showDownload()
        musicInfo = mAdapter.dataList[position]
        val singerName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        downloadUrl = musicInfo!!.playUrl
        startDownloadMusic(mAdapter.dataList[position], ".mp3")
    }

    /**
     * Loads the page at baseUrl, which the previous response supplied.
     */
    override fun onLoadMore() {
        // Before the first search, and after the last page, there is no page to ask for.
        if (baseUrl.isEmpty()) {
            easyLayout.closeLoadView()
            return
        }
        val request = Request.Builder()
            .url(baseUrl)
            .build()
        val call = Constants.getOkhttp().newCall(request)
        call.enqueue(object : Callback {
            // A failed page only closes the load view; the rows already shown stay.
            override fun onFailure(call: Call, e: IOException) {
                val activity = activity
                activity?.runOnUiThread {
                    easyLayout.closeLoadView()
                    Log.d("qqqqq", e.toString())
                }
            }

            override fun onResponse(call: Call, response: Response) {
                var responseStr: String? = null
                if (response.body() != null) {
                    responseStr = response.body()!!.string()
                }
                try {
                    val jsonArray: JSONArray = JSONObject(responseStr).getJSONArray("results")
                    val headersObject: JSONObject = JSONObject(responseStr).getJSONObject("headers")

                    // Moves the paging chain one step on; an empty result ends it, and the next
                    // onLoadMore returns early.
                    baseUrl = headersObject.optString("next")
                    val musicList = ArrayList<Music>()
                    val activity = activity
                    activity?.runOnUiThread {
                        easyLayout.closeLoadView()
                        // Uses searchKey as it is now, so a keyword changed since the first search
                        // is what isMatch checks.
                        if (jsonArray != null && jsonArray.length() > 0 && Constants.isMatch(searchKey)) {
                            for (i in 0 until jsonArray.length()) {
                                // A track missing one of the fields is skipped.
                                try {
                                    val music = Music()
                                    music.type = Music.Type.ONLINE
                                    val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                    val songidStr = jsonObject.getString("id")
                                    val songName = jsonObject.getString("name")
                                    val singerName = jsonObject.getString("artist_name")
                                    val albumId = jsonObject.getString("album_id")
                                    val albumName = jsonObject.getString("album_name")
                                    val albumImageUrl = jsonObject.getString("album_image")
                                    val audioPlayUrl = jsonObject.getString("audio")
                                    music.playUrl = audioPlayUrl
                                    music.platform = Music.Platform.JMD
                                    music.songName = songName
                                    music.imageUrl = albumImageUrl
                                    music.singerName = singerName
                                    music.albumid = albumId
                                    if (Constants.isMatch(music.songName)) {
                                        musicList.add(music)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        mMusicList = musicList
                        // Update Adapter With New Data Source
                        mAdapter.addPage(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        // Counts each page that comes back, even one whose tracks were all
                        // filtered out.
                        mPageNo += 1
                        recyclerView!!.scrollToPosition(mAdapter.dataList.size)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A body that does not parse is handled like a network failure, which closes
                    // the load view.
                    onFailure(call, IOException(e))
                    return
                }
            }
        })
    }

    override fun onRefreshing() {}
    /**
     * Registers the controller callback only while attached and only if the activity has a
     * MediaController set.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val activity = activity
        val controller = if (activity != null) MediaControllerCompat.getMediaController(
            activity
        ) else null
        if (controller != null) {
            controller.registerCallback(mMediaControllerCallback)
        }
    }

    /**
     * Uses the activity's play-service binder, not this fragment's simplePlayBinder. A missing
     * binder or an empty list is only logged, and the caller still goes on to start playback.
     */
    private fun setMusicListToPlayerService() {
        if (mainActivity.simplePlayServiceBinder != null && !mAdapter.dataList.isEmpty()) {
            mainActivity.simplePlayServiceBinder!!.service.setPlayList(mAdapter.dataList)
        } else {
            G_LogHelper.e(
                TAG,
                "Set Music List Error, Context or Service or Music List can not be null"
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * editText lives in the companion, so one registered field serves every instance of this
     * fragment and outlasts any single view.
     */
    companion object {
        /**
         * Must match the request code checked in onRequestPermissionsResult.
         */
        private val PERMISSION_REQUEST_CODE = 1
        private var editText: EditText? = null
        fun setEditText(editText: EditText?) {
            Companion.editText = editText
        }
    }
}
