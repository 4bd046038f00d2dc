/*
 * Searches a remote song catalog by keyword, turns each result row into a Music entry for a
 * RecyclerView, and loads further pages when the user pulls up at the end of the list. Search text
 * comes from an EditText passed in through the companion object. startSearch and onLoadMore both
 * call HttpClient.searchKuGouForList, and their callbacks move to the UI thread to filter rows,
 * strip <em> tags and feed the adapter, with mPageNo carrying the next page number between calls.
 * Tapping a row or its download icon fetches a play URL from a getdata endpoint with OkHttp, then
 * hands the song to G_MainActivity.start or to Downloader. A MediaControllerCompat callback,
 * registered on start and dropped on stop, redraws the list whenever metadata or playback state
 * changes.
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
import android.widget.TextView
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
import com.calnotra.bnewmusicplayer.http.HttpClient
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.calnotra.bnewmusicplayer.model.Music
import com.dsfgfgf.vipnewfsmusigfg.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is itself the adapter's row and sub-icon listener, the refresh layout's event
 * listener and a MediaPlayer prepared listener, so it passes `this` to each of them.
 */
class G_KGSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {

    /**
     * View references stay null until onCreateView fills them; the later `!!` uses assume the view
     * was created.
     */
    private var searchButton: Button? = null
    private var noresult: ImageView? = null
    private var ivRvPlaceholder: FrameLayout? = null
    /**
     * Touching this before onCreateView throws UninitializedPropertyAccessException, and the
     * search callbacks use it.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    private var searchLoading: ProgressBar? = null
    private lateinit var easyLayout: EasyRefreshLayout

    /**
     * Both binders stay null until their ServiceConnection reports a connection; onDestroy unbinds
     * only the ones that were set.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    /**
     * Set in onAttach by casting the host, so attaching to any other activity throws
     * ClassCastException.
     */
    private lateinit var mainActivity: G_MainActivity

    val TAG = G_LogHelper.makeLogTag(G_KGSearchFragment::class.java)

    /**
     * Keyword of the last search; onLoadMore reuses it so later pages belong to the same query.
     */
    private var searchKey = ""

    private val simSet: MutableList<String> = ArrayList()
    /**
     * Raw rows of the most recent page, replaced on every successful callback.
     */
    private var mKuGouSearch = ArrayList<KuGouSearch>()
    /**
     * Holds only the filtered page built last; the accumulated rows live in the adapter's
     * dataList.
     */
    private var mMusicList: ArrayList<Music> = ArrayList<Music>()

    /**
     * Play URL of the item resolved most recently; startDownloadMusic reads this field rather than
     * a parameter.
     */
    private var downloadUrl: String? = ""
    /**
     * A fresh search always asks for page initPageNo, and mPageNo is the page the next load-more
     * requests, mPageSize (20) rows at a time. After a first search succeeds with page 1, mPageNo
     * is 2; each load-more success adds 1, so the third request asks for page 3.
     */
    private val initPageNo = 1
    private var mPageNo = 1
    private var mPageSize = 20

    private val okhttp: OkHttpClient = OkHttpClient()

    private var mMediaFragmentListener: MediaFragmentListener? = null

    private val popupProbability = G_MyApplication.mFreeMusic.popupProbability

    /**
     * Created in onCreateView; loading and dismissLoading share this one dialog.
     */
    private var dialog: ProgressDialog? = null

    /**
     * Row picked by the latest download tap; startDownloadMusic takes the download title from it.
     */
    private var musicInfo: Music? = null

    /**
     * The adapter is built around the still empty mMusicList before any view exists, so
     * onCreateView can attach it. Both services are started and bound here, once per fragment
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        view.findViewById<EditText>(R.id.et_search_qq)
        searchButton = view.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        noresult = view.findViewById(R.id.bg_norusult)
        view.findViewById<TextView>(R.id.tv_tip)
        searchLoading = view.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until startSearch shows it.
        searchLoading?.visibility = View.GONE
        dialog = ProgressDialog(this.context)
        searchButton!!.setOnClickListener {
            startSearch()
        }

        activity as G_MainActivity
        easyLayout = view.findViewById(R.id.easyLayout)
        // Pull-to-refresh is off, so only the load-more footer fires events, and onRefreshing can
        // stay empty.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)

        // setHasFixedSize tells RecyclerView that content changes do not resize the list itself.
        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = mAdapter

        }

        return view
    }


    /**
     * Reads the shared companion EditText. Blank text returns before any request. Any exception in
     * the try block is swallowed, and the request below still runs with whatever searchKey holds.
     */
    fun startSearch() {
        try {
            searchKey = editText?.text.toString()
            if (searchKey == "") {
                return
            }
            // The spinner is shown only when one of the three views was visible. For example, on a
            // first search the placeholder is visible, so it and the list are hidden and the
            // spinner appears.
            if (ivRvPlaceholder!!.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult!!.visibility == View.VISIBLE) {
                ivRvPlaceholder!!.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE

            }
            if (noresult!!.visibility == View.VISIBLE) {
                noresult!!.visibility = View.GONE
            }
        } catch (exception: Exception) {

        }
        // Always requests page initPageNo, so a new search restarts paging; mPageNo is only
        // updated when the response succeeds.
        getKuGouSearchList(searchKey, initPageNo, mPageSize)
    }

    /**
     * Registers the media controller callback only if the listener's browser is already connected;
     * otherwise nothing is registered here.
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

    /**
     * Pairs with onConnected so the callback does not outlive the visible fragment.
     */
    override fun onStop() {
        super.onStop()
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.unregisterCallback(mMediaControllerCallback)

    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }


    /**
     * The download service's dialog is dismissed before unbinding. Only connections that delivered
     * a binder are unbound, since unbinding one that was never bound throws
     * IllegalArgumentException. The download service is then stopped; the play service is only
     * unbound here.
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
        val stopIntent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(stopIntent)
        super.onDestroy()
    }


    /**
     * Runs one search request for a page and, on success, rebuilds that page's rows and hands them
     * to the adapter.
     */
    private fun getKuGouSearchList(keyword: String, pageNo: Int, pageSize: Int) {
        HttpClient.searchKuGouForList(
            pageNo,
            pageSize,
            keyword,
            object : HttpClient.HttpCallbackForKuGou {
                override fun onSucceed(list: ArrayList<KuGouSearch>) {
                    // Callbacks switch to the UI thread because they touch views; once the
                    // fragment has no activity the result is dropped.
                    activity?.runOnUiThread {
                        searchLoading?.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE

                        // An empty page shows an error toast and leaves the adapter and mPageNo
                        // unchanged.
                        if (list.isEmpty()) {
                            G_ToastUtils.commonToast(activity, "Request music list error")
                            return@runOnUiThread
                        }
                        mKuGouSearch = list

                        val newList: MutableList<Music> = ArrayList()
                        // When Constants.isMatch rejects the keyword, every row is skipped, the
                        // list is hidden and the no-result image shown. The empty newList still
                        // reaches addAll below.
                        if (Constants.isMatch(keyword)) {
                            for (search in mKuGouSearch) {
                                val music = Music()
                                if (search == null) {
                                    continue
                                }
                                // Rows without a song or singer name are dropped before any field is
                                // copied.
                                if (search.songname == null || search.songname!!.isBlank() || search.singername == null) {
                                    continue
                                }
                                // Strips the highlight tags from names. For example,
                                // "<em>Love</em> Song" becomes "Love Song". The patterns hold no
                                // regex metacharacters, so the replacement is literal.
                                if (search.songname!!.contains("</em>")) {
                                    search.songname = search.songname!!.replace("</em>".toRegex(), "")
                                }
                                if (search.songname!!.contains("<em>")) {
                                    search.songname = search.songname!!.replace("<em>".toRegex(), "")
                                }
                                if (search.singername!!.contains("</em>")) {
                                    search.singername =
                                        search.singername!!.replace("</em>".toRegex(), "")
                                }
                                if (search.singername!!.contains("<em>")) {
                                    search.singername = search.singername!!.replace("<em>".toRegex(), "")
                                }
                                music.songName = search.songname
                                music.type = Music.Type.ONLINE
                                music.singerName = search.singername
                                music.duration = search.timeLength
                                // The empty play URL forces onItemClick and onDownIconClick to
                                // resolve one through the getdata endpoint before playback or
                                // download.
                                music.playUrl = ""
                                music.platform = Music.Platform.KG
                                music.hash = search.hash
                                music.hash320 = search.extra?.hash320
                                music.error = search.error
                                music.albumid = search.album_id
                                // A row is kept only if both its song name and its singer name
                                // pass the Constants checks.
                                if (Constants.isMatch(music.songName)) {
                                    if (Constants.isMatchSinger(music.singerName)) {
                                        newList.add(music)
                                    }
                                }
                            }
                        } else {
                            recyclerView.visibility = View.GONE
                            noresult!!.visibility = View.VISIBLE
                        }

                        mMusicList = newList as ArrayList<Music>
                        // A fresh search goes through addAll, while onLoadMore uses addPage.
                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        // The next load-more asks for the page after this one.
                        mPageNo = pageNo + 1
                        // Jumps back to the top so the new results start in view.
                        recyclerView.scrollToPosition(0)
                    }
                }

                // A failure ends the spinner with a message.
                override fun onFailed(e: Exception, list: ArrayList<KuGouSearch>?) {
                    activity?.runOnUiThread {
                        searchLoading?.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        G_ToastUtils.commonToast(activity, "Request music list error")
                    }
                    // Logged outside runOnUiThread, so this runs even when no activity remains.
                    Log.d("qqqqq", e.toString())
                }
            })
    }

    /**
     * Starts playback as soon as a player reports that it is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * The service is started and then bound with BIND_AUTO_CREATE. The binder arrives
     * asynchronously through serviceConnection, so downloadMusicBinder is null until then.
     */
    private fun startDownloadMusicService() {
        val downloadServiceIntent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(downloadServiceIntent)
        context?.bindService(downloadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun startDownload() {
    }


    /**
     * Builds a Downloader from the downloadUrl field and the title of musicInfo, so both must be
     * set first, as onDownIconClick does. A null downloadUrl skips the download, and a null
     * musicInfo throws.
     */
    private fun startDownloadMusic(music: Music, extension: String) {
        downloadUrl?.let { downloadUrl ->
            Downloader().setContext(context).setDownloadUrl(downloadUrl)
                .setTitle(musicInfo!!.songName).download()
        }

    }

    /**
     * For request code 1, a denied first permission shows a toast and finishes the host activity.
     * An empty result array, as from a cancelled request, is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 ->
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
        }
    }



    /**
     * Started and bound like the download service, but through the activity rather than the
     * context.
     */
    private fun startSimpleBackgroundPlayService() {
        val playServiceIntent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(playServiceIntent)
        activity?.bindService(playServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Shows the ad and the loading dialog, then resolves the tapped song's play URL before
     * starting it. The URL is built from the song's hash and album id, with the current time in
     * milliseconds appended so each request URL differs.
     */
    override fun onItemClick(music: Music?) {
        Constants.showAd()
        loading()
        music!!.singerName
        music.songName
        music.hash
        Constants.getKey(music.hash)
        music.hash
        Constants.getKey(music.hash)
        music.hash
        Constants.getKey(music.hash)
        val url =
            "https://wwwapi.kugou.com/yy/index.php?r=play/getdata&hash=" + (music.hash) + "&album_id=" + music.albumid + "&dfid=YOUR_DFID&mid=YOUR_MID&platid=&_=" + System.currentTimeMillis()
        val request: Request = Request.Builder()
            .url(url)
            .addHeader(
                "user-agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1"
            )
            .build()
        // enqueue runs the call on OkHttp's own thread; a network failure goes to showError, which
        // closes the dialog.
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showError()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread before posting, because string() does
                // blocking I/O.
                val responsedata = response.body()!!.string()

                activity?.runOnUiThread(object : Runnable {
                    override fun run() {

                        try {
                            dismissLoading()
                            // Malformed JSON, or a missing data object or play_url, throws
                            // JSONException and shows the no-result toast. The dialog was already
                            // dismissed first.
                            val jsonObject = JSONObject(responsedata)
                            val data = jsonObject.getJSONObject("data")
                            val playUrl = data.getString("play_url")
                            music.playUrl = playUrl
                            downloadUrl = music.playUrl
                            downloadUrl = music.playUrl
                            // The play list is pushed to the service before start. indexOf returns
                            // -1 when the song is no longer in dataList.
                            setMusicListToPlayerService()
                            mainActivity.start(music, mAdapter.dataList.indexOf(music))
                        } catch (e: JSONException) {
                            showNoResult()
                            return
                        }


                    }
                })
            }
        })

    }

    /**
     * Pushes the current list to the player, shows the download notice and the loading dialog, and
     * records the tapped row in musicInfo. A blank play URL is resolved through the getdata
     * endpoint first; a known one is downloaded at once.
     */
    override fun onDownIconClick(view: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showDownload()
        loading()
        musicInfo=mAdapter.dataList[position]
        musicInfo!!.singerName
        musicInfo!!.songName
        if (musicInfo?.playUrl.isNullOrBlank()) {
            val url =
                "https://wwwapi.kugou.com/yy/index.php?r=play/getdata&hash=" + (musicInfo?.hash) + "&album_id=" + musicInfo?.albumid + "&dfid=YOUR_DFID&mid=YOUR_MID&platid=&_=" + System.currentTimeMillis()

            val request: Request = Request.Builder()
                .url(url)
                .addHeader(
                    "user-agent",
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1"
                )
                .build()
            Constants.getOkhttp().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showError()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val responsedata = response.body()!!.string()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                dismissLoading()
                                val jsonObject = JSONObject(responsedata)
                                val data = jsonObject.getJSONObject("data")
                                val playUrl = data.getString("play_url")
                                musicInfo?.playUrl = playUrl
                                downloadUrl = musicInfo!!.playUrl
                                if (musicInfo != null) {
                                    downloadUrl = musicInfo!!.playUrl
                                    // Runs only after downloadUrl holds the freshly fetched play
                                    // URL, because startDownloadMusic reads that field.
                                    startDownloadMusic(mAdapter.dataList[position], ".mp3")
                                    startDownload()


                                }
                            } catch (e: JSONException) {
                                showNoResult()
                                return
                            }

                        }
                    })
                }
            })
        } else {
            // With a cached URL no request is made, so the dialog is closed right away.
            dismissLoading()
            downloadUrl = musicInfo!!.playUrl
            startDownloadMusic(mAdapter.dataList[position], ".mp3")

            startDownload()

        }

    }

    /**
     * Posts to the UI thread because OkHttp's onFailure arrives on a background thread.
     */
    fun showError() {
        activity?.runOnUiThread {
            dismissLoading()
            G_ToastUtils.commonToast(activity, "Please try again")

        }
    }


    /**
     * Leaves the dialog alone; both callers dismiss it before calling this.
     */
    fun showNoResult() {
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(activity, "Song does not exist")

        }
    }

    /**
     * Fast repeat taps are ignored. Otherwise the row is started directly with whatever playUrl it
     * already holds.
     */
    override fun onPlayIconClick(view: View, position: Int) {
        if (G_ClickDurationUtil.isFastDoubleClick){
            return
        }
        Constants.showAd()
        setMusicListToPlayerService()
        mainActivity.start(mAdapter.dataList[position], position)
    }


    /**
     * Reuses the one dialog. If showing it throws, a new ProgressDialog is built from the current
     * context and shown, and a second failure is ignored. setCancelable lets the back key close
     * it.
     */
    fun loading() {
        try {
            if (dialog != null) {
                dialog!!.setMessage("Loading ...")
                dialog!!.setCancelable(true)
                dialog!!.show()
            }

        } catch (e: Exception) {
            try {

                dialog = ProgressDialog(context)
                dialog!!.setMessage("Loading ...")
                dialog!!.setCancelable(true)
                dialog!!.show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing; any exception, such as one thrown after its window
     * is gone, is swallowed.
     */
    private fun dismissLoading() {
        try {
            if (dialog != null && dialog!!.isShowing()) {
                dialog!!.dismiss()

            }
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onRefreshing() {
    }

    /**
     * Requests page mPageNo with the stored searchKey, so each page matches the original query.
     */
    override fun onLoadMore() {
        HttpClient.searchKuGouForList(
            mPageNo,
            mPageSize,
            searchKey,
            object : HttpClient.HttpCallbackForKuGou {
                override fun onSucceed(list: ArrayList<KuGouSearch>) {
                    activity?.runOnUiThread {
                        // The footer closes before the empty check, so a later pull can retry the
                        // same page.
                        easyLayout.closeLoadView()

                        if (list.isEmpty()) {
                            G_ToastUtils.commonToast(activity, "Request music list error")
                            return@runOnUiThread
                        }
                        mKuGouSearch = list

                        val newList: MutableList<Music> = ArrayList()
                        // Uses the same filter as the first search, but a rejected keyword here
                        // adds nothing and shows no no-result view.
                        if (Constants.isMatch(searchKey)) {
                            for (search in mKuGouSearch) {
                                val music = Music()
                                if (search == null) {
                                    continue
                                }
                                if (search.songname == null || search.songname!!.isBlank() || search.singername == null) {
                                    continue
                                }
                                if (search.songname!!.contains("</em>")) {
                                    search.songname = search.songname!!.replace("</em>".toRegex(), "")
                                }
                                if (search.songname!!.contains("<em>")) {
                                    search.songname = search.songname!!.replace("<em>".toRegex(), "")
                                }
                                if (search.singername!!.contains("</em>")) {
                                    search.singername =
                                        search.singername!!.replace("</em>".toRegex(), "")
                                }
                                if (search.singername!!.contains("<em>")) {
                                    search.singername = search.singername!!.replace("<em>".toRegex(), "")
                                }
                                music.songName = search.songname
                                music.type = Music.Type.ONLINE
                                music.singerName = search.singername
                                music.duration = search.timeLength
                                music.albumid = search.album_id
                                music.playUrl = ""
                                music.platform = Music.Platform.KG
                                music.hash = search.hash
                                music.hash320 = search.extra?.hash320
                                music.error = search.error
                                if (Constants.isMatch(music.songName)) {
                                    if (Constants.isMatchSinger(music.singerName)) {
                                        newList.add(music)
                                    }
                                }
                            }
                        }

                        mMusicList = newList as ArrayList<Music>
                        // The size is taken before addPage so the scroll lands on the first new
                        // row. For example, with 20 rows already listed, the list scrolls to
                        // position 20.
                        val startInsertPos = mAdapter.dataList.size
                        mAdapter.addPage(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        // Advances paging only after a non-empty page was handled.
                        mPageNo += 1
                        recyclerView.scrollToPosition(startInsertPos)
                        // Keeps the player's queue in step with the longer list.
                        setMusicListToPlayerService()
                    }
                }

                override fun onFailed(e: Exception, list: ArrayList<KuGouSearch>?) {
                    // Closes the footer, on the UI thread, so another pull can retry.
                    activity?.runOnUiThread { easyLayout.closeLoadView() }
                    Log.d("qqqqq", e.toString())
                }
            })
    }

    /**
     * Registers the controller callback unless the fragment is detached; onStop removes it again.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }

        controller?.registerCallback(mMediaControllerCallback)

    }

    /**
     * Both events redraw every row, so rows reflect the current metadata and playback state. Null
     * metadata is ignored.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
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
     * Stores the download binder. onServiceDisconnected does nothing, so the field keeps its last
     * value.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Stores the play binder, which onDestroy uses to decide whether to unbind.
     */
    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Uses the activity's play-service binder, not this fragment's simplePlayBinder. When that
     * binder is null or the list is empty, it only logs an error.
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

    /**
     * Extends G_MediaBrowserProvider; onStart reads the media browser through it.
     */
    interface MediaFragmentListener : G_MediaBrowserProvider

    companion object {

        /**
         * Static, so every instance of this fragment reads the same EditText; setEditText must be
         * called before startSearch can see any text.
         */
        private var editText: EditText? = null

        fun setEditText(editText: EditText) {
            this.editText = editText
        }
    }


}
