/*
 * Runs a music search screen. A new search first fills the list with YouTube results, fetched by
 * the inner GetYoutubeMusic task from a NewPipeVideoBySearch object. Each later load-more appends
 * a KuGou page for the same searchKey, with mPageNo counting the pages. Rows live in mAdapter's
 * data list, which is pushed to the host activity's play service before playback. Row clicks
 * resolve a KuGou play URL over OkHttp, then either start playback through G_MainActivity or hand
 * a download to the bound download service. Both services are started and bound in onCreate and
 * released in onDestroy.
 */
package com.calnotra.bnewmusicplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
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

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.aui.G_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.http.HttpClient
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.calnotra.bnewmusicplayer.model.Music
import com.calnotra.bnewmusicplayer.youtube.AsyncTaskParallel
import com.calnotra.bnewmusicplayer.youtube.GetYouTubeVideos
import com.calnotra.bnewmusicplayer.youtube.NewPipeVideoBySearch
import com.dsfgfgf.vipnewfsmusigfg.R

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class G_YTSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener,
    EasyRefreshLayout.EasyEvent,
    MediaPlayer.OnPreparedListener {

    val TAG = G_LogHelper.makeLogTag(G_YTSearchFragment::class.java)

    /**
     * Set only once the download service connects, so a download requested before then is skipped
     * by the safe call in startDownloadMusic.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private lateinit var mainActivity: G_MainActivity
    private lateinit var searchButton: Button
    private var searchLoading: ProgressBar? = null
    /**
     * Holds the last non-empty search text; onLoadMore queries with it, so later pages follow that
     * search even if the edit box is changed.
     */
    var searchKey = ""
        private set
    private lateinit var easyLayout: EasyRefreshLayout

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    /**
     * Replaced wholesale by each successful KuGou response; it never accumulates pages.
     */
    private var mKuGouSearch = ArrayList<KuGouSearch>()
    /**
     * Cleared on detach; onStart registers the controller callback only when this listener yields
     * a connected media browser.
     */
    private var mMediaFragmentListener: MediaFragmentListener?=null
    private var mMusicList = ArrayList<Music>()
    private lateinit var ivRvPlaceholder: FrameLayout
    private lateinit var noresult: ImageView
    /**
     * Scratch values shared by onItemClick and onDownIconClick: each handler fills them right
     * before startDownloadMusic reads them, so the latest click decides what gets downloaded.
     */
    private var downloadUrl: String? =""
    private var artistName: String? = ""
    private var songName: String? = ""
    /**
     * Row chosen by the download icon, kept as a field so the asynchronous response can read it.
     */
    private var musicInfo: Music? = null

    /**
     * Goes back to 1 on a new search and up by 1 after every page is appended, whether from the
     * YouTube task or from onLoadMore. It is sent as the KuGou page number, 20 rows per page.
     */
    private var mPageNo = 1
    /**
     * Rows asked of KuGou per load-more request.
     */
    private var mPageSize = 20

    private val popupProbability = G_MyApplication.mFreeMusic.popupProbability
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    /**
     * The bound download service must return a DownloadMusicBinder, or the cast throws.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }

    }


    /**
     * simplePlayBinder only decides whether onDestroy unbinds; play lists go through
     * mainActivity.simplePlayServiceBinder instead.
     */
    private val playServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Redraws every row on any metadata or playback change, so the playing-row state stays
     * current; registered in onConnected and removed in onStop.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            // A null metadata update is ignored and leaves the list as it is.
            if (metadata == null) {
                return
            }
            G_LogHelper.d(TAG, "Received metadata change to media ", metadata.description.mediaId)
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The adapter is built here, before onCreateView attaches it to the RecyclerView, so this
     * order must hold.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        // Each service is started and then bound, so it keeps running after an unbind until it is
        // explicitly stopped.
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // editText goes into the companion object, so it is shared by every instance and read
        // later by the background task.
        val root = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        editText = root.findViewById(R.id.et_search_qq)
        searchButton = root.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = root.findViewById(R.id.rv_placeholder)
        noresult = root.findViewById(R.id.bg_norusult)
        root.findViewById<TextView>(R.id.tv_tip)
        searchLoading = root.findViewById(R.id.pb_search_loading)
        // The loader stays hidden until a search actually starts.
        searchLoading?.visibility = View.GONE

        searchButton.setOnClickListener {
            startSearch()
        }

        getActivity() as G_MainActivity
        easyLayout = root.findViewById(R.id.easyLayout)
        easyLayout.setEnablePullToRefresh(false) //禁用下拉
        // With pull-down off, onRefreshing stays empty and onLoadMore is the only event from this
        // layout that loads data.
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)

        recyclerView = root.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }
        return root
    }

    private var getYouTubeVideos: GetYouTubeVideos? = null

    /**
     * An empty edit box does nothing. Otherwise the list and placeholders are hidden, the loader
     * is shown, and the text is searched.
     */
    fun startSearch() {
        searchKey = editText?.text.toString()
        if (searchKey == "") {
            return
        }
        // The loader appears only if one of the three views was visible; when all were already
        // hidden, visibility is left untouched.
        if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
            ivRvPlaceholder.visibility = View.GONE
            recyclerView.visibility = View.GONE
            searchLoading?.visibility = View.VISIBLE
        }
        if (noresult.visibility == View.VISIBLE) {
            noresult.visibility = View.GONE
        }
        ProgressBar(activity)
        startSearch(searchKey)
    }

    /**
     * Resets paging for a new query: the list is cleared and mPageNo goes back to 1. A fresh
     * search object is then created and queried on a parallel task.
     */
    fun startSearch(search: String) {
        mMusicList.clear()
        mPageNo = 1
        try {
            // getYouTubeVideos must be set here before the task runs, because doInBackground
            // dereferences it with !!.
            getYouTubeVideos = NewPipeVideoBySearch()
            getYouTubeVideos!!.init()
            getYouTubeVideos!!.setQuery(search)
            GetYoutubeMusic().executeInParallel()
        } catch (e: IOException) {
            try {
                // If the fragment has lost its activity, the !! throws and the catch drops the UI
                // update.
                activity!!.runOnUiThread {
                    searchLoading?.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            } catch (e: Exception) {
            }
        }
    }
    /**
     * Runs off the main thread. Items are collected in a list of its own only when
     * Constants.isMatch accepts the current search text, but the unfiltered page is still
     * returned. Adapter changes are posted to the UI thread. If the fragment is detached, those
     * changes are dropped silently.
     */
    inner  class GetYoutubeMusic: AsyncTaskParallel<Void?, Void?, List<Music>?>() {
       override fun doInBackground(vararg params: Void?): List<Music>? {
            // A task cancelled before it starts returns null without touching the network.
            if (isCancelled()) return null
            val found = ArrayList<Music>()
           // Reads nextVideos from the object created in startSearch, on the background thread.
           val videos = getYouTubeVideos!!.nextVideos
           val songName = editText?.text
           // Matching is checked against the edit box text at this moment, not against searchKey.
           if (Constants.isMatch(songName.toString())) {
               for (i in videos.indices) {
                   val music = videos[i]
                   music.platform = Music.Platform.YT
                   music.type = Music.Type.ONLINE
                   found.add(music)
               }
           }
            try {
                // mPageNo goes from 1 to 2 here, so the first load-more after a search asks KuGou
                // for page 2.
                activity!!.runOnUiThread {
                    searchLoading?.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    mAdapter.addAll(found)
                    mAdapter.notifyDataSetChanged()
                    mPageNo += 1
                    // Jumps to the top because this is the first page of a new search.
                    recyclerView.scrollToPosition(0)
                }
            } catch (e: Exception) {
            }
            return videos
        }
    }



    /**
     * If the browser connects only later, the callback is not registered from here.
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
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Undoes the registration made in onConnected; a missing activity or controller makes this
        // a no-op.
        activity?.let { MediaControllerCompat.getMediaController(it) }?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a G_MainActivity, or this cast throws on attach.
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            // Any open download dialog is dismissed before the service link is dropped.
            if (downloadMusicBinder!!.service.isDialogShowing) downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
        }
        // Each service is unbound only if its connection ever delivered a binder.
        if (downloadMusicBinder != null) activity?.unbindService(serviceConnection)
        if (simplePlayBinder != null) activity?.unbindService(playServiceConnection)
        // Stops the started download service; the play service is unbound but not stopped here.
        val startIntent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(startIntent)
        super.onDestroy()
    }

    override fun onPrepared(mp: MediaPlayer) {
        // Playback begins as soon as the player reports it is prepared.
        mp.start()
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        /**
         * Written only by this class in onCreateView; other code can read it but not replace it.
         */
        var editText: EditText? = null
            private set
    }

    private fun startDownloadMusicService() {
        val startIntent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(startIntent)
        context?.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Uses the field values set by the caller, not the music argument. extraMark is passed
     * through, and both callers pass ".mp3".
     */
    private fun startDownloadMusic(music: Music, extraMark: String) {
        if (downloadUrl != null && songName != null) {
            val myActivity = activity as AppCompatActivity
            downloadMusicBinder?.startDownload(downloadUrl!!, artistName!!, songName!!, extraMark, myActivity, null)
        }
    }

    /**
     * Only request code 1 is handled: a denied first permission shows a toast and finishes the
     * activity. An empty result array is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            1 -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                    return
                }
            }
        }
    }


    private fun startSimpleBackgroundPlayService() {
        val startIntent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(startIntent)
        // Started and bound through the activity, so nothing happens if the fragment is not
        // attached.
        activity?.bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }
    /**
     * Shows an ad and a toast, then looks up the row's play URL by its hash. The first entry of
     * the response's "url" array becomes item.playUrl and downloadUrl. The list is then sent to
     * the play service and playback starts at the item's adapter index.
     */
    override fun onItemClick(item: Music?) {
        Constants.showAd()
        Toast.makeText(context, "Loading Song", Toast.LENGTH_SHORT).show()
        artistName = item!!.singerName
        songName = item.songName
        val hash = item.hash
        val key = Constants.getKey(hash)
        val url = "https://trackercdn.kugou.com/i/v2/?hash=" + item.hash + "&key=" + Constants.getKey(item.hash) + "&pid=3&behavior=play&cmd=25&version=8990"
        val request = Request.Builder().url(url).build()
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure ends with a "Please try again" toast and no playback.
                showError()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread; parsing and UI work are posted
                // to the main thread.
                var json = response.body()!!.string()
                activity?.runOnUiThread {
                    try {
                        val playUrl = JSONObject(json).getJSONArray("url").get(0).toString()
                        item.playUrl = playUrl
                        downloadUrl = item.playUrl
                        downloadUrl = item.playUrl
                        setMusicListToPlayerService()
                        // indexOf returns -1 if the item is no longer in the adapter list.
                        mainActivity.start(item, mAdapter.dataList.indexOf(item))
                    } catch (e: JSONException) {
                        // A missing or empty "url" array lands here as a JSONException and shows
                        // "Song does not exist".
                        showNoResult()
                    }
                }
            }
        })
    }

    /**
     * A row that already has a play URL is downloaded at once. A row without one first gets it
     * from the same KuGou lookup as onItemClick, which also caches it on the row.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showDownload()
        musicInfo = mAdapter.dataList[position]
        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        if (musicInfo?.playUrl.isNullOrBlank()) {
            val url = "https://trackercdn.kugou.com/i/v2/?hash=" + musicInfo?.hash + "&key=" + Constants.getKey(musicInfo?.hash) + "&pid=3&behavior=play&cmd=25&version=8990"
            val request = Request.Builder().url(url).build()
            Constants.getOkhttp().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showError()
                }

                @Throws(java.io.IOException::class)
                override fun onResponse(call: Call, response: okhttp3.Response) {
                    val json = response.body()!!.string()
                    activity?.runOnUiThread {
                        try {
                            val playUrl = JSONObject(json).getJSONArray("url").get(0).toString()
                            musicInfo?.playUrl = playUrl
                            downloadUrl = musicInfo!!.playUrl
                            if (musicInfo != null) {
                                downloadUrl =musicInfo!!.playUrl
                                // The row is read again by position when the response arrives.
                                val music = mAdapter.dataList[position]
                                startDownloadMusic(music, ".mp3")
                                startDownload()
                            }
                        } catch (e: JSONException) {
                            showNoResult()

                        }
                    }
                }

            })
        }else{
            // Cached URL path: no network call is made.
            downloadUrl = musicInfo!!.playUrl
            val music = mAdapter.dataList[position]
            startDownloadMusic(music, ".mp3")
            startDownload()
        }
    }

    /**
     * Each of these three toast helpers posts to the UI thread because OkHttp callbacks call them;
     * when detached, activity is null and nothing is shown.
     */
    fun showError(){
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(getActivity(), "Please try again")
        }
    }
    fun showNoResult(){
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(getActivity(), "Song does not exist")
        }
    }
    fun startDownload(){
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(getActivity(), "Start download")
        }
    }

    override fun onPlayIconClick(v: View, position: Int) {
        // Rapid repeat taps are dropped by G_ClickDurationUtil before anything else runs.
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            Constants.showAd()
            setMusicListToPlayerService()
            // Unlike onItemClick, no URL lookup happens here; the row is handed to the activity as
            // it is.
            mainActivity.start(mAdapter.dataList[position], position);
        }
    }
    /**
     * An empty response closes the loader and shows a toast without advancing mPageNo. Rows with a
     * blank name or no singer, or that fail isMatch or isMatchSinger, are dropped. If searchKey
     * itself fails isMatch, the whole page is dropped but the page number still advances.
     */
    override fun onLoadMore() {
        // Worked example: after a search and its YouTube page, mPageNo is 2, so this asks for page
        // 2 with 20 rows for searchKey.
        HttpClient.searchKuGouForList(mPageNo, mPageSize, searchKey, object : HttpClient.HttpCallbackForKuGou {
            override fun onSucceed(resp: ArrayList<KuGouSearch>) {
                activity?.runOnUiThread {
                    // The loader is closed on every success path, before any check.
                    easyLayout.closeLoadView()
                    if (resp.isEmpty()) {
                        G_ToastUtils.commonToast(getActivity(), "Request music list error")
                        return@runOnUiThread
                    }
                    mKuGouSearch = resp
                    val mMusics = ArrayList<Music>()
                    if (Constants.isMatch(searchKey)) {
                        mKuGouSearch.forEach { mSearch ->
                            if (mSearch == null) return@forEach
                            with(mSearch) {
                                val mMusic = Music()
                                // return@forEach skips only this row, not the rest of the page.
                                if (songname.isNullOrBlank() || singername == null) return@forEach
                                mMusic.let {
                                    it.songName = songname
                                    it.type = Music.Type.ONLINE
                                    it.singerName = singername
                                    it.duration = timeLength
                                    it.playUrl = ""
                                    it.platform = Music.Platform.KG
                                    it.hash = hash
                                    it.hash320 = extra?.hash320
                                    it.error = error
                                    // Rows are kept only when both the song name and the singer
                                    // pass their checks.
                                    if (Constants.isMatch(it.songName) && Constants.isMatchSinger(it.singerName)) mMusics.add(mMusic)
                                }
                            }
                        }
                    }
                    mMusicList = mMusics
                    // The old size marks the first new row; with 20 rows already listed, the view
                    // scrolls to index 20.
                    val start = mAdapter.dataList.size
                    mAdapter.addPage(mMusicList)
                    mAdapter.notifyDataSetChanged()
                    mPageNo += 1
                    recyclerView.scrollToPosition(start)
                    // The service gets the whole adapter list, including the new page.
                    setMusicListToPlayerService()
                }

            }

            override fun onFailed(t: Exception, resp: ArrayList<KuGouSearch>?) {
                // Failure closes the loader without advancing mPageNo, so the next load-more
                // retries the same page.
                activity?.runOnUiThread { easyLayout.closeLoadView() }
                Log.d("qqqqq", t.toString() + "")
            }
        })
    }

    private fun onConnected() {
        // Skips registration once the fragment is detached.
        if (isDetached) return
        activity?.let { MediaControllerCompat.getMediaController(it) }?.registerCallback(mMediaControllerCallback)
    }

    /**
     * Left empty because pull-to-refresh is disabled in onCreateView.
     */
    override fun onRefreshing() {
    }

    private fun setMusicListToPlayerService() {
        // Without the activity's play binder or with an empty list, only an error is logged and
        // the service keeps its old list.
        if (mainActivity.simplePlayServiceBinder == null || mAdapter.dataList.isEmpty()) {
            G_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
            return
        }
        mainActivity.simplePlayServiceBinder!!.service.setPlayList(mAdapter.dataList)
    }


    /**
     * Adds nothing to G_MediaBrowserProvider; onStart only reads its mediaBrowser.
     */
    interface MediaFragmentListener : G_MediaBrowserProvider
}
