/*
 * Lets the user search an online music catalogue by keyword, shows the matching songs in a paged
 * list, and plays or downloads a chosen song. A search reads the query from the EditText shared
 * through the companion object and requests page initPageNo. The "abslist" array is parsed into
 * Music objects, filtered with Constants.isMatch and isMatchSinger, and handed to the adapter on
 * the UI thread. Load-more requests page mPageNo and appends it with addPage. Tapping a row or its
 * download icon first resolves a playable URL with a second request, then starts playback through
 * the main activity or passes the URL to Downloader. onCreate starts and binds the download and
 * background play services, and onDestroy unbinds them.
 */
package com.calnotra.bnewmusicplayer

import android.app.ProgressDialog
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
import android.widget.Toast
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
import com.calnotra.bnewmusicplayer.autil.Downloader
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.dsfgfgf.vipnewfsmusigfg.R
import java.io.IOException
import java.net.URLEncoder
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the listener for list taps, row icon taps, load-more events and media player
 * preparation, so the adapter, refresh layout and player call back into this one instance.
 */
class G_KWSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {

    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    private var mMediaFragmentListener: MediaFragmentListener? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Holds the last non-empty query; onLoadMore reuses it, so later pages always belong to the
     * most recent search.
     */
    private var searchKey: String = ""
    val TAG: String = G_LogHelper.makeLogTag(G_KWSearchFragment::class.java)

    private var musicInfo: Music? = null
    private var songName: String? = ""
    private lateinit var mainActivity: G_MainActivity
    private lateinit var searchButton: Button
    private var mMusicList: ArrayList<Music> = ArrayList()
    /**
     * Every new search starts at this page index.
     */
    private var initPageNo = 0
    /**
     * The page the next load-more asks for. A search for page 0 sets it to 1, and each load-more
     * then advances it by one: 1, then 2, and so on.
     */
    private var mPageNo = 0
    /**
     * Sent as the row count only by load-more requests.
     */
    private var mPageSize = 20
    private lateinit var ivRvPlaceholder: FrameLayout
    private lateinit var easyLayout: EasyRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var noresult: ImageView
    private val okhttp: OkHttpClient = OkHttpClient()
    private val mFreeMusic = G_MyApplication.mFreeMusic
    private val popup = mFreeMusic.popupProbability

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        // The adapter is built over mMusicList before any view exists, so onCreateView can attach
        // it to the RecyclerView directly.
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        // The services are started here rather than in onCreateView, so their binders arrive
        // asynchronously and stay null until each connection's onServiceConnected runs.
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        searchButton = view.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        noresult = view.findViewById(R.id.bg_norusult)
        searchLoading = view.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until startSearch shows it.
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener {
            startSearch()
        }
        val act = activity as G_MainActivity
        easyLayout = view.findViewById(R.id.easyLayout)
        // Pull-to-refresh is off, so onRefreshing is never needed and only load-more reaches
        // onLoadMore.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.loadMoreModel = LoadModel.COMMON_MODEL
        easyLayout.addEasyEvent(this)
        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter

        }
        // Created here so that loading() always has a dialog to show; loading() rebuilds it if
        // showing fails.
        dialog = ProgressDialog(context)
        return view
    }

    /**
     * Hides stale results, shows the spinner and then requests the first page. It returns early on
     * an empty query, because the return inside the try exits the whole method.
     */
    fun startSearch(){
        try {
            searchKey = editText?.text.toString()
            if (searchKey.equals("")){
                return
            }
            // The spinner is shown only when one of the three result views was showing. The list
            // and the placeholder are hidden together, while the no-result image is cleared
            // separately below.
            if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE){
                ivRvPlaceholder.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE
            }
            if (noresult.visibility == View.VISIBLE){
                noresult.visibility = View.GONE
            }
        }catch (e: Exception){

        }
        // Runs outside the try, so the request is still sent even if one of the view updates above
        // threw.
        getKuWoList(searchKey, initPageNo, mPageSize)
    }

    /**
     * Shows a cancelable "Loading ..." dialog. If showing throws, for example because the dialog
     * holds an old context, a new dialog is built from the current context and shown once more; a
     * second failure is ignored.
     */
    fun loading(){
        try {
            dialog?.apply {
                setMessage("Loading ...")
                setCancelable(true)
                show()
            }
        }catch (err: Exception){
            try {
                dialog = ProgressDialog(context)
                dialog?.apply {
                    setMessage("Loading ...")
                    setCancelable(true)
                    show()
                }

            }catch (e: Exception){

            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The controller callback is registered only when a listener exists and its media browser
        // is already connected; onStop unregisters it.
        if (mMediaFragmentListener != null) {
            val browser = mMediaFragmentListener!!.getMediaBrowser()
            if (browser != null && browser.isConnected) {
                onConnected()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context : Context) {
        super.onAttach(context)
        // The cast fails if the host is not G_MainActivity, so this fragment can only live in that
        // activity.
        mainActivity = (context as G_MainActivity)
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    override fun onDestroy() {
        // Any dialog owned by the download service is closed before unbinding, while the binder
        // can still reach the service.
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing){
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        // A null binder means onServiceConnected never ran, so there is no binding to undo.
        if (downloadMusicBinder != null) {
            activity?.unbindService(serviceConnection)
        }
        if (simplePlayBinder != null) {
            activity?.unbindService(playServiceConnection)
        }
        // The download service is stopped, while the play service is only unbound, so a started
        // play service keeps running after this fragment is gone.
        val serviceIntent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(serviceIntent)

        super.onDestroy()
    }

    /**
     * Builds the search URL with the URL-encoded keyword and the page number, and enqueues it on
     * the shared client from Constants.getOkhttp(). The callbacks run on an OkHttp worker thread,
     * so every view change is posted with runOnUiThread.
     */
    private fun getKuWoList(kw: String, page: Int, pageSize: Int){
        val url="https://search.kuwo.cn/r.s?all=${URLEncoder.encode(kw, "UTF-8")}&ft=music&itemset=web_2013&client=kt&pn=$page&rn=20&rformat=json&encoding=utf8"
        //request okhttp请求数据
        val request: Request = Request.Builder().url(url).build()

        Constants.getOkhttp().newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure, or an answer that doesn't parse, ends the spinner with a
                // message.
                activity?.runOnUiThread {
                    searchLoading?.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    G_ToastUtils.commonToast(activity, "Request music list error")
                }
                Log.d("qqqqq", e.toString())
            }

            override fun onResponse(call: Call, resp: Response) {
                //子线程内返回的数据赋值对象
                val result = resp.body()?.string()
                try {
                    //获取result中“abslist”元素里的值
                    val content: JSONObject = JSONObject(result)
                    // A body without "abslist", or a null body, throws JSONException. That is
                    // caught below and handled as a failed request.
                    val song: JSONArray = content.getJSONArray("abslist")
                    // Filled inside the UI-thread block below, so it is complete before the
                    // adapter receives it.
                    val musicList:MutableList<Music> = mutableListOf()
                    activity?.runOnUiThread {
                        searchLoading?.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        if (song.length() > 0) {
                            // If the query itself fails isMatch, no rows are parsed, the no-result
                            // image is shown and an empty list reaches the adapter.
                            if (Constants.isMatch(kw)){
                                for (i in 0..song.length()-1) {
                                    // A row missing one of the fields is skipped.
                                    try {
                                        val songObj = Music()
                                        songObj.type = Music.Type.ONLINE
                                        val jsonobj: JSONObject = song.getJSONObject(i)
                                        songObj.songmid = jsonobj?.getString("DC_TARGETID")
                                        songObj.platform = Music.Platform.KW
                                        songObj.songName = jsonobj?.getString("NAME")
                                        songObj.singerName = jsonobj?.getString("ARTIST")
                                        songObj.albumid = jsonobj?.getString("ALBUMID")
                                        // Only rows whose song name and singer both pass the
                                        // Constants filters are kept.
                                        if (Constants.isMatch(songObj.songName) && Constants.isMatchSinger(songObj.singerName)) {
                                            musicList.add(songObj)
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            }else{
                                noresult.visibility = View.VISIBLE
                            }

                        }

                        // musicList comes from mutableListOf, which on the JVM produces an
                        // ArrayList, so this cast succeeds.
                        mMusicList = musicList as ArrayList<Music>
                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        // The next load-more asks for the page after this one.
                        mPageNo = page + 1
                        // Returns the view to the first row so the new results are seen from the
                        // top.
                        recyclerView.scrollToPosition(0)

                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Routes a parse failure through onFailure, so the spinner is hidden and the
                    // error toast is shown just as for a network error.
                    onFailure(call, IOException(e))
                }
            }
        })
    }

    /**
     * Starts playback as soon as the player reports that it is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    private var dialog: ProgressDialog? = null

    // 下载音乐
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    /**
     * Keeps the binder of the download service. onDestroy tests it for null to decide whether
     * there is a binding to undo and a dialog to close.
     */
    private var serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder =
                service as G_DownloadMusicService.DownloadMusicBinder
        }
    }

    /**
     * The service is both started and bound, so it keeps running after unbinding until onDestroy
     * stops it explicitly.
     */
    private fun startDownloadMusicService() {
        val downloadServiceIntent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(downloadServiceIntent)  // 启动服务
        context?.bindService(
            downloadServiceIntent, serviceConnection,
            Context.BIND_AUTO_CREATE
        ) // 绑定服务
    }

    /**
     * The most recently resolved song URL, set by onItemClick and onDownIconClick before any
     * download.
     */
    var downloadUrl: String? = ""
    /**
     * Passes downloadUrl and the title of musicInfo to Downloader. musicInfo must already be set,
     * as onDownIconClick does, or the !! throws.
     */
    private fun startDownloadMusic(data: Music, extension: String) {
        if (downloadUrl != null && songName != null) {
                Downloader()
                    .setContext(context)
                    .setDownloadUrl(downloadUrl)
                    .setTitle(musicInfo!!.songName)
                    .download()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 1 is handled. An empty result array, as when the request is cancelled,
        // changes nothing; a denial of the first permission shows a toast and closes the activity.
        when (requestCode) {
            1 -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                activity?.finish()
            }
            else -> {
            }
        }
    }

    // 启动SimpleBackgroundPlayService
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    /**
     * Stores the play service binder so that onDestroy can unbind it; playback itself goes through
     * the binder held by the main activity.
     */
    private var playServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }
    }

    /**
     * Started as well as bound, so the play service outlives this binding.
     */
    private fun startSimpleBackgroundPlayService() {
        val playServiceIntent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(playServiceIntent)  // 启动服务
        activity?.bindService(
            playServiceIntent, playServiceConnection,
            Context.BIND_AUTO_CREATE
        ) // 绑定服务
    }

    /**
     * Redraws the whole list on every metadata or playback change, so rows can reflect the current
     * song and state.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            // A null metadata update is ignored and does not trigger a redraw.
            if (metadata == null) {
                return
            }
            G_LogHelper.d(
                TAG,
                "Received metadata change to media ",
                metadata!!.description.mediaId
            )
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    private var searchLoading: ProgressBar? = null

    /**
     * The EditText is shared by every instance and must be set from outside with setEditText
     * before startSearch can read a query.
     */
    public companion object {
        private var editText: EditText? = null
        fun setEditText(editText: EditText?) {
            G_KWSearchFragment.editText = editText
        }
    }

    /**
     * Dismisses only a dialog that is showing, and ignores any exception, so it is harmless to
     * call more than once.
     */
    internal fun dismissLoading() {
        try {
            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }
        }catch (e: Exception){
        }
    }

    fun startDownload(){
    }

    /**
     * Shows an ad and the loading dialog, then asks the resolve endpoint for a 128k mp3 URL for
     * the row's songmid. The row must be non-null because of the !!.
     */
    override fun onItemClick(item: Music?) {
        Constants.showAd()
        loading()
        songName = item!!.songName
        val url="https://antiserver.kuwo.cn/anti.s?response=url&type=convert_url&br=128kmp3&format=mp3&rid=MUSIC_${item.songmid}"
        //request okhttp请求数据
        val request: Request = Request.Builder().url(url).build()

        Constants.getOkhttp().newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {

                // On a network failure the URL is cleared so a later tap resolves it again.
                // showError also closes the loading dialog.
                item.playUrl = ""
                showError()
            }

            override fun onResponse(call: Call, resp: Response) {
                // The whole body is taken as plain text and used as the URL itself, not parsed as
                // JSON.
                var result = resp.body()!!.string()
                activity?.runOnUiThread {
                    dismissLoading()
                    try {
                        item.playUrl = result
                        downloadUrl = item.playUrl
                        // The adapter's list is pushed to the play service before start, so the
                        // index passed next refers to the same list.
                        setMusicListToPlayerService()
                        // indexOf returns -1 if the row is no longer in the adapter's list.
                        mainActivity.start(item, mAdapter.dataList.indexOf(item))
                    }catch (err: JSONException){

                        item.playUrl = ""
                        showNoResult()
                    }

                }

            }

        })
    }
    /**
     * Uses !! on dialog, which onCreateView creates, so it must not be called before the view
     * exists.
     */
    fun showError(){
        activity?.runOnUiThread {
            dialog!!.dismiss()
            G_ToastUtils.commonToast(activity, "Please try again")
        }
    }
    fun showNoResult(){
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(activity, "Song does not exist")
        }
    }

    /**
     * The double-click guard drops repeated taps. The row is played with whatever playUrl it
     * already has, since no URL is resolved here.
     */
    override fun onPlayIconClick(view: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            Constants.showAd()

            setMusicListToPlayerService()
            mainActivity.start(
                mAdapter.dataList[position],
                position
            )
        }

    }

    /**
     * Pushes the play list and shows the download notice, then downloads the row. A URL is
     * resolved first only when playUrl is blank, so a row already played through onItemClick skips
     * the second request.
     */
    override fun onDownIconClick(view: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showDownload()
        musicInfo = mAdapter.dataList[position]
        songName = musicInfo!!.songName
        if (musicInfo?.playUrl.isNullOrBlank()){
            loading()
            val url="https://antiserver.kuwo.cn/anti.s?response=url&type=convert_url&br=128kmp3&format=mp3&rid=MUSIC_${musicInfo!!.songmid}"
            //request okhttp请求数据
            val request: Request = Request.Builder().url(url).build()

            Constants.getOkhttp().newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On a network failure only the dialog is closed and an error is shown,
                    // leaving playUrl blank so a later tap resolves it again.
                    showError()
                }

                override fun onResponse(call: Call, resp: Response) {
                    val  result = resp.body()!!.string()
                    activity?.runOnUiThread {

                        dismissLoading()

                        try {
                            // As in onItemClick, the raw body becomes the stored URL, so later
                            // taps on this row go straight to the download branch.
                            musicInfo!!.playUrl = result
                            downloadUrl = musicInfo!!.playUrl
                            startDownloadMusic(mAdapter.dataList[position], ".mp3")
                            startDownload()
                        }catch (err: JSONException){
                            showNoResult()
                        }
                    }


                }
            })
        }else{
            downloadUrl = musicInfo!!.playUrl
            startDownloadMusic(mAdapter.dataList[position], ".mp3")
            startDownload()
        }

    }

    interface MediaFragmentListener : G_MediaBrowserProvider {
    }
    /**
     * Left empty because pull-to-refresh is disabled in onCreateView.
     */
    override fun onRefreshing() {
    }

    /**
     * Requests page mPageNo for searchKey with a different set of query parameters from the first
     * search, and appends the result. Unlike the first search, a query that fails isMatch shows no
     * no-result image; it just appends an empty page.
     */
    override fun onLoadMore() {
            val url=
                "https://search.kuwo.cn/r.s?client=kt&all=${URLEncoder.encode(searchKey, "UTF-8")}&pn=$mPageNo&rn=$mPageSize&uid=YOUR_KUWO_UID&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1"

            val request: Request = Request.Builder().url(url).build()

            Constants.getOkhttp().newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        // Closing the load view lets the user try loading more again after a
                        // failure.
                        easyLayout.closeLoadView()
                        Log.d("qqqqq", e.toString())
                    }
                }

                override fun onResponse(call: Call, resp: Response) {
                    val result = resp.body()?.string()
                    try {
                        val content: JSONObject = JSONObject(result)
                        val song: JSONArray = content.getJSONArray("abslist")
                        val musicList:MutableList<Music> = mutableListOf()
                        activity?.runOnUiThread {
                            easyLayout.closeLoadView()
                            if (song.length() > 0) {
                                if (Constants.isMatch(searchKey)){
                                    for (i in 0..song.length()-1) {
                                        // A row missing a field, or with a duration that is not a
                                        // whole number, is skipped.
                                        try {
                                            val songObj = Music()
                                            songObj.type = Music.Type.ONLINE
                                            songObj.platform = Music.Platform.KW
                                            val jsonobj: JSONObject = song.getJSONObject(i)
                                            // Keeps only the digits of MUSICRID, so a value such
                                            // as "MUSIC_12345" becomes "12345", which matches how
                                            // onItemClick adds the MUSIC_ prefix again.
                                            songObj.songmid = Pattern.compile("\\D").matcher(jsonobj?.getString("MUSICRID")).replaceAll("").trim()
                                            Log.e("", songObj.songmid!!)
                                            songObj.songName = jsonobj?.getString("SONGNAME")
                                            songObj.singerName = jsonobj?.getString("ARTIST")
                                            // toInt throws NumberFormatException on a non-integer
                                            // value, which the Exception catch below handles by
                                            // skipping that row.
                                            songObj.duration = jsonobj.getString("DURATION").toInt()
                                            songObj.albumid = jsonobj?.getString("MVPIC")
                                            if (Constants.isMatch(songObj.songName) && Constants.isMatchSinger(songObj.singerName)) {
                                                musicList.add(songObj)
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }

                                }
                            }
                            mMusicList = musicList as ArrayList<Music>
                            // Appends to the adapter, where a new search uses addAll instead.
                            mAdapter.addPage(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // Advances even when the page was empty, so the next load-more asks
                            // for the following page.
                            mPageNo++
                            //将最后一行显示在视图中
                            val lastSongIndex = mAdapter.dataList.size
                            // Scrolls to the adapter's size, which brings the end of the list into
                            // view after the append.
                            recyclerView.scrollToPosition(lastSongIndex)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Closes the load view through onFailure when the body is not valid JSON
                        // or has no "abslist".
                        onFailure(call, IOException(e))
                    }
                }
        })
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it registers the callback that onStop
     * removes.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.registerCallback(mMediaControllerCallback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Uses the play binder held by the main activity, not this fragment's simplePlayBinder. It
     * sets the adapter's current list as the play list, and only logs an error when that binder is
     * null or the list is empty.
     */
    fun setMusicListToPlayerService() {
        if (mainActivity.getSimplePlayServiceBinder() != null && !mAdapter!!.dataList.isEmpty()) { // 设置播放列表
            val service = mainActivity.getSimplePlayServiceBinder()!!.service
            service.setPlayList(mAdapter!!.dataList)
        } else {
            G_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
        }
    }

}
