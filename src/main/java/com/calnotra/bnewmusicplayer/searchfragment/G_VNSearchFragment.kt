/*
 * Lets the user search an online song catalog, list the hits, and play or download one of them. A
 * tap on the search button reads the keyword from an EditText held in the companion object. It
 * sends an OkHttp request, filters the JSON hits through the Constants checks, and hands them to
 * G_MyMusicRecyclerViewAdapter. Play and download taps fetch a stream URL with a second request,
 * push the adapter's list to the play service reached through G_MainActivity, and then start
 * playback or a Downloader. The download and background play services are started and bound in
 * onCreate and released in onDestroy, while one shared ProgressDialog covers each lookup.
 */
package com.calnotra.bnewmusicplayer.searchfragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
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
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own adapter click listener, refresh-layout event sink and MediaPlayer prepared
 * listener, so all of these callbacks land in this one instance.
 */
class G_VNSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener,
    EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {
    /**
     * Tag for the log lines written by the media controller callback and by
     * setMusicListToPlayerService.
     */
    val TAG = G_LogHelper.makeLogTag(G_VNSearchFragment::class.java)
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var searchButton: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    /**
     * Keyword read by the last startSearch; an empty value means no request was sent.
     */
    private var searchKey = ""
    /**
     * The adapter is built on this initial empty list; each search answer replaces the field with
     * a fresh filtered list.
     */
    private var mMusicList: ArrayList<Music> = ArrayList()
    private var mMediaFragmentListener: MediaFragmentListener? = null
    private lateinit var easyLayout: EasyRefreshLayout
    /**
     * Stays null until serviceConnection receives the binder; onDestroy only unbinds when it is
     * set.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private var dialog: ProgressDialog? = null
    private lateinit var noresult: ImageView
    private lateinit var mainActivity: G_MainActivity
    /**
     * Stream URL that startDownloadMusic passes to Downloader; both onItemClick and
     * onDownIconClick fill it.
     */
    private var downloadUrl: String? = ""
    /**
     * Song picked by the last download tap; startDownloadMusic reads its title.
     */
    private var musicInfo: Music? = null
    /**
     * Handed to getVNSearchList as page and size on every search; the URL that method builds names
     * a fixed row count of 50.
     */
    private val initPageNo = 1
    private var mPageSize = 20
    private lateinit var ivRvPlaceholder: FrameLayout
    private var searchLoading: ProgressBar? = null
    /**
     * Set by playServiceConnection and checked by onDestroy before unbinding;
     * setMusicListToPlayerService uses the activity's own binder instead.
     */
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    /**
     * Builds the layout manager and adapter before any view exists, so onCreateView can attach
     * them; both services are started once per fragment instance here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()

    }

    /**
     * Inflates the list screen and hides the spinner until a search runs. Pull-to-refresh and
     * load-more are switched off, so onRefreshing and onLoadMore are never triggered by the
     * layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        val searchEdit = rootView.findViewById<EditText>(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        val tipView = rootView.findViewById<TextView>(R.id.tv_tip)
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        searchLoading?.visibility = View.GONE

        // Built with the view's context; loading() builds a new one if showing this one throws.
        dialog = ProgressDialog(context)
        searchButton.setOnClickListener {
            startSearch()
        }
        (activity as G_MainActivity)
        easyLayout = rootView.findViewById(R.id.easyLayout)
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.NONE)
        easyLayout.addEasyEvent(this)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }

        return rootView
    }

    /**
     * An empty keyword returns before any request. An exception while switching views is swallowed
     * and the request is still sent.
     */
    fun startSearch() {
        try {
            searchKey = editText?.text.toString()
            if (searchKey == "") return

            // Switch to the loading state if any of the result views is currently shown
            if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
                ivRvPlaceholder.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE
            }
            // The block above never hides the no-result image, so it is cleared here on its own.
            if (noresult.visibility == View.VISIBLE) {

                noresult.visibility = View.GONE
            }
        } catch (ex: Exception) {}
        // Every search asks for the first page only.
        getVNSearchList(searchKey, initPageNo, mPageSize)
    }

    /**
     * Registers the controller callback only when the listener's media browser is already
     * connected; onStop removes it again.
     */
    override fun onStart() {
        super.onStart()
        mMediaFragmentListener?.mediaBrowser?.let {
            if (it.isConnected) {
                onConnected()
            }
        }
    }

    /**
     * Click listeners are attached on each resume, so they are in place whenever the fragment is
     * visible.
     */
    override fun onResume() {
        super.onResume()
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    /**
     * Undoes the registration made in onConnected.
     */
    override fun onStop() {
        super.onStop()
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.unregisterCallback(mMediaControllerCallback)
    }

    /**
     * The host must be a G_MainActivity; any other context makes this cast throw
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    /**
     * Closes a download dialog the service still shows, unbinds each service whose binder arrived,
     * and stops the download service; the play service is only unbound, not stopped.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder?.service?.isDialogShowing == true) {
                downloadMusicBinder?.service?.dismissDialogWhenActivityDestroy()
            }
        }
        // Binders stay null until the connection callbacks run, so a fragment destroyed before
        // then skips the unbind.
        if (downloadMusicBinder != null) activity?.unbindService(serviceConnection)
        if (simplePlayBinder != null) activity?.unbindService(playServiceConnection)
        val intent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(intent)
        super.onDestroy()
    }

    /**
     * Supplies the media browser that onStart checks for a live connection.
     */
    interface MediaFragmentListener : G_MediaBrowserProvider

    /**
     * The keyword is URL-encoded, so "a b" is sent as "a%20b". OkHttp runs the callbacks on a
     * worker thread, so every view change below is posted with runOnUiThread.
     */
    private fun getVNSearchList(keyword: String, pageNo: Int, pageSize: Int) {
        val url = "https://chiasenhac.vn/search/real?q=${Uri.encode(keyword)}&type=json&rows=50&view_all=true"
        val request = Request.Builder().url(url).build()
        val call = Constants.getOkhttp().newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure, or an answer that doesn't parse, ends the spinner with a
                // message.
                activity?.runOnUiThread {
                    searchLoading?.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    G_ToastUtils.commonToast(activity, "Request music list error")
                }

            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val result = response.body()?.string()
                try {
                    // The body must be a JSON array whose first element holds music.data. Any
                    // other shape throws JSONException, which is caught below and handled as a
                    // failed request.
                    val jsonArray = JSONArray(result).getJSONObject(0)
                        .getJSONObject("music")
                        .getJSONArray("data")

                    // Filled inside the UI-thread block below, after the JSON has parsed.
                    val list = ArrayList<Music>()

                    // When the fragment no longer has an activity, activity is null and the answer
                    // is dropped without any view change.
                    activity?.runOnUiThread {
                        searchLoading?.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        // Hits are kept only when Constants.isMatch accepts the keyword itself;
                        // otherwise the no-result image shows.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            if (Constants.isMatch(keyword)) { if (jsonArray != null)
                                for (i in 0..jsonArray.length() - 1) {
                                    // A hit missing one of the fields is skipped.
                                    try {
                                        val music = Music()
                                        val data = jsonArray.getJSONObject(i)
                                        val songId = data.getString("music_id")
                                        val songName = data.getString("music_title")
                                        val singerName = data.getString("music_artist")

                                        music.type = Music.Type.ONLINE
                                        music.songmid = songId
                                        music.platform = Music.Platform.VN
                                        music.songName = songName
                                        music.singerName = singerName

                                        // Each hit must also pass the title check and the singer
                                        // check to be listed.
                                        if (Constants.isMatch(music.songName) && Constants.isMatchSinger(music.singerName)) {
                                            list.add(music)
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                } }else{
                                    noresult.visibility = View.VISIBLE

                            }
                        }
                        // The field now points at this answer's list, not at the one the adapter
                        // was built on.
                        mMusicList = list
                        // The filtered list is handed to the adapter even when it is empty, and
                        // then the no-result image shows.
                        if (list.isEmpty()) noresult.visibility = View.VISIBLE
                        // The whole list is redrawn and scrolled back to the first row.
                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        recyclerView.scrollToPosition(0)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    onFailure(call, IOException(e))
                }
            }
        })
    }

    /**
     * Playback begins as soon as the player reports it is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * The service is started before it is bound, so it keeps running after an unbind until
     * onDestroy stops it.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Passes downloadUrl and the title of musicInfo to Downloader. musicInfo must be set first, as
     * onDownIconClick does, or the !! throws.
     */
    private fun startDownloadMusic(music: Music, extension: String) {
        if (downloadUrl != null) {
            Downloader()
                .setContext(context)
                .setDownloadUrl(downloadUrl)
                .setTitle(musicInfo!!.songName)
                .download()
        }
    }

    /**
     * For request code 1, a denial of the first permission shows a toast and finishes the
     * activity; an empty result array changes nothing.
     */
    @SuppressLint("WrongConstant")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT)
                    .show()
                activity?.finish()
            }
        }
    }

    /**
     * Same start-then-bind order as the download service, but through the activity.
     */
    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Shows an ad and the dialog, then fetches the stream URL for the song id. On the UI thread
     * the URL is stored on the song, the list is pushed to the play service, and playback starts.
     * music must not be null, or the !! throws.
     */
    override fun onItemClick(music: Music?) {
        Constants.showAd()
        loading()
        val singer = music!!.singerName
        val song_name = music.songName
        val songId = music.songmid
        val url = "https://old.chiasenhac.vn/api/listen.php?code=csn22052018&return=json&m=$songId"
        // The request carries a fixed mobile-browser user-agent header.
        val request = Request.Builder().url(url).addHeader("user-agent","Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1").build()
        val call = Constants.getOkhttp().newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showError()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the worker thread; only the parsing and view changes are
                // posted to the UI thread.
                val result = response.body()!!.string()
                activity?.runOnUiThread {
                    try {
                        dismissLoading()
                        // The answer must be an object holding music_info.file_url; any other
                        // shape ends in showNoResult.
                        val fileUrl = JSONObject((result)).getJSONObject("music_info").getString("file_url")
                        music.playUrl = fileUrl
                        downloadUrl = music.getPlayUrl()
                        downloadUrl = music.getPlayUrl()
                        // The list is pushed before start, so the index passed next refers to the
                        // same list the service holds.
                        setMusicListToPlayerService()
                        // indexOf returns -1 when the song is no longer in the adapter's list.
                        mainActivity.start(music, mAdapter.dataList.indexOf(music))
                    } catch (e: JSONException) {
                        showNoResult()
                    }
                }
            }
        })
    }

    /**
     * Picks the song at position. When it has no play URL yet, the URL is fetched the same way as
     * in onItemClick before downloading; otherwise the stored URL is used at once.
     */
    override fun onDownIconClick(view: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showDownload()
        musicInfo = mAdapter.dataList[position]
        musicInfo!!.getSingerName()
        musicInfo!!.songName
        // A blank URL such as " " counts as missing, the same as null.
        if (musicInfo?.getPlayUrl() == null || musicInfo!!.getPlayUrl().isBlank()) {
            loading()
            musicInfo?.getHash()
            val keyGFZD = Constants.getKey(musicInfo?.getHash())
            val url =
                "https://old.chiasenhac.vn/api/listen.php?code=csn22052018&return=json&m=" + musicInfo?.songmid
            val request = Request.Builder().url(url).addHeader("user-agent","Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1").build()
            val call = Constants.getOkhttp().newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showError()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val result = response.body()!!.string()
                    activity?.runOnUiThread {

                        try {
                            dismissLoading()
                            val fileUrl = (JSONObject(result)
                                .getJSONObject("music_info")
                                .getString("file_url"))
                            musicInfo?.playUrl = fileUrl
                            // downloadUrl must hold the fresh URL before startDownloadMusic reads
                            // it.
                            downloadUrl = fileUrl
                            if (musicInfo != null) {
                                downloadUrl = fileUrl
                                startDownloadMusic(mAdapter.dataList[position], ".mp3")
                                startDownload()
                            }
                        } catch (e: JSONException) {
                            showNoResult()
                        }

                    }
                }
            })

        } else {
            // This song already has its URL, so no request is made.
            downloadUrl = musicInfo!!.playUrl
            startDownloadMusic(mAdapter.dataList[position], ".mp3")
            startDownload()
        }

    }

    fun startDownload() {

    }

     /**
      * Called from OkHttp's failure callback, so it posts to the UI thread before closing the
      * dialog and showing the toast.
      */
     fun showError() {
        activity?.runOnUiThread {
            dismissLoading()
            G_ToastUtils.commonToast(activity, "Please try again");}
    }

     /**
      * Callers close the dialog before parsing, so this only shows the message.
      */
     fun showNoResult() {
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(activity, "Song does not exist");
        }
    }

    /**
     * G_ClickDurationUtil drops fast double taps. Otherwise the row's stored song plays directly,
     * with no URL lookup.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position], position)
        }
    }

    /**
     * If showing the current dialog throws, a new one is built and shown once; a second failure is
     * ignored and no dialog appears.
     */
    fun loading() {
        try {
            val mDialog = dialog
            if (mDialog != null) {
                mDialog.setMessage("Loading ...")
                mDialog.setCancelable(true)
                mDialog.show()
            }
        } catch (e: Exception) {
            try {
                dialog = ProgressDialog(context)
                dialog!!.setMessage("Loading ...")
                dialog!!.setCancelable(true)
                dialog!!.show()
            } catch (r: Exception) {
                
            }
        }
    }

    /**
     * Only a dialog that is showing is dismissed, and any exception is swallowed, so calling this
     * twice is harmless.
     */
    private fun dismissLoading() {
        try {
            val md = dialog
            if (md != null) {
                if (md.isShowing) {
                    md.dismiss()
                }
            }
        } catch (e: Exception) {
            
        }
    }

    /**
     * Does nothing once the fragment is detached; otherwise it hooks the callback to the
     * activity's media controller.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.registerCallback(mMediaControllerCallback)
    }

    /**
     * Keeps the download binder; a disconnect leaves the old value in place.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }
    /**
     * Keeps the play binder, which onDestroy uses to decide whether to unbind.
     */
    private val playServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    /**
     * Each metadata or playback-state change redraws the whole list; null metadata is ignored.
     */
    private val mMediaControllerCallback =
        object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                super.onMetadataChanged(metadata)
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
     * Pull-to-refresh is disabled in onCreateView, so this stays empty.
     */
    override fun onRefreshing() {
    }

    override fun onLoadMore() {

    }
    /**
     * Uses the binder held by G_MainActivity, not this fragment's simplePlayBinder. The adapter's
     * whole list goes to the service only when it is non-empty; otherwise an error is logged and
     * nothing is sent.
     */
    private fun setMusicListToPlayerService() {
        val mActivity = mainActivity
        if (mActivity != null && mActivity.simplePlayServiceBinder != null) {
            if (mAdapter.dataList != null && mAdapter.dataList!!.isNotEmpty()) {
                mActivity.simplePlayServiceBinder!!.service.setPlayList(mAdapter.dataList)
                return
            }
        }
        G_LogHelper.e(
            TAG,
            "Set Music List Error, Context or Service or Music List can not be null"
        )    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * editText is shared by every instance of this fragment; the host sets it through setEditText,
     * and startSearch reads it.
     */
    companion object {
        fun setEditText(editText: EditText?) {
            Companion.editText = editText
        }

        // Search input supplied by the host screen
        private var editText: EditText? = null
    }
}
