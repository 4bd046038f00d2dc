/*
 * Searches an online music API by keyword, lists the results in a paged RecyclerView, and hands
 * chosen tracks to the activity for playback or to a downloader. The search button calls
 * startSearch, which hides the old views, shows a spinner and posts page initPageNo through
 * getJucList. The answer is parsed on the UI thread into Music rows, which go to the adapter, and
 * it sets mPageNo. Reaching the bottom fires onLoadMore, which posts mPageNo for the same
 * searchKey and appends the parsed rows. A download service and a background play service are
 * started and bound in onCreate and released in onDestroy, while a media controller callback,
 * registered in onStart and removed in onStop, redraws the list on playback changes.
 */
package com.calnotra.bnewmusicplayer.searchfragment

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
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own listener for row taps, row icon taps, load-more events and MediaPlayer
 * preparation; the two adapter listeners are set in onResume.
 */
class JucSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {
    val TAG: String = G_LogHelper.makeLogTag(JucSearchFragment::class.java)
    private var recyclerView: RecyclerView? = null
    private var ivRvPlaceholder: FrameLayout? = null
    private var noresult: ImageView? = null
    private var viewManager: RecyclerView.LayoutManager? = null
    private var searchLoading: ProgressBar? = null
    private var searchButton: Button? = null
    private var mAdapter: G_MyMusicRecyclerViewAdapter? = null
    /**
     * Key of the current search; onLoadMore reuses it, so later pages follow the last submitted
     * query even if the field text has changed since.
     */
    private var searchKey: String = ""
    private var musicList: MutableList<Music>? = null
    /**
     * Set by row and download clicks from the chosen Music; startDownloadMusic proceeds only when
     * both these fields are non-null.
     */
    private var downloadUrl: String? = ""
    private var songName: String? = ""

    init {
        OkHttpClient()
        G_MyApplication.mFreeMusic.popupProbability
    }

    /**
     * Row picked by the last download click; startDownloadMusic takes the download title from it.
     */
    private var musicInfo: Music? = null

    /**
     * Filled once the play service binds; onDestroy unbinds only if it is set.
     */
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null

    private var mMediaFragmentListener: MediaFragmentListener? = null

    /**
     * Rows parsed from the latest answer; the adapter is built over this list in onCreate, and
     * each answer replaces the reference before handing the new rows to the adapter.
     */
    private var mMusicList = ArrayList<Music>()


    /**
     * Set in onAttach by casting the host, so the fragment works only inside G_MainActivity; any
     * other host throws ClassCastException there.
     */
    private lateinit var mainActivity: G_MainActivity

    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null

    /**
     * Keeps the download binder once bound; a disconnect leaves the old binder in place, and
     * onDestroy treats a non-null binder as the sign to unbind.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * Posts a search for one page as form fields (query, page, sort, count, performer_only) and
     * fills the list from the answer later; the call itself returns at once.
     */
    private fun getJucList(query: String, page: Int) {
        val requestBody: MultipartBody =
            MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("q", query)
            .addFormDataPart("page", java.lang.String.valueOf(page))
            .build()

        val formBody: FormBody =
            FormBody.Builder()
                .add("q", query)
                .add("page", java.lang.String.valueOf(page))
                .add("sort", "2")
                .add("count", "300")
                .add("performer_only", "0")
                .build()
        // The form body is posted with a fixed desktop browser user-agent header.
        val request = Request
            .Builder()
            .url("https://myfreemp3juices.cc/api/search.php")
            .addHeader("user-agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.89 Safari/537.36")
            .post(formBody)
            .build()

        // Uses the shared client from Constants; enqueue runs the callbacks on an OkHttp worker
        // thread, not the UI thread.
        val call = Constants.getOkhttp().newCall(request)
        call.enqueue(object : okhttp3.Callback{

            override fun onFailure(call: Call, e: IOException) {
                if (activity != null) {
                    // The OkHttp callback runs off the main thread and may finish after the
                    // fragment is detached. The activity null check avoids the call when detached,
                    // and view changes are posted to the UI thread. A network failure, or an
                    // answer that doesn't parse, ends the spinner with a message.
                    activity?.runOnUiThread {
                        if (searchLoading != null) {
                            searchLoading!!.visibility = View.GONE;
                        }
                        recyclerView!!.visibility = View.VISIBLE;
                        G_ToastUtils.commonToast(activity, "Request music list error")
                    };
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // Constants.getJson turns the raw body into the JSON text parsed below. A missing
                // top-level object or "response" array throws JSONException, which is routed to
                // onFailure so the user sees the error toast.
                val json = Constants.getJson(response.body()?.string())
                try {
                    val jsonObject = JSONObject(json);
                    val array = jsonObject.getJSONArray("response")

                    val searchMusicList = ArrayList<Music>()

                    // The array is parsed before this check, but rows are built only on the UI
                    // thread; with no activity the answer is dropped and the views are left
                    // untouched.
                    if (activity != null) {
                        activity?.runOnUiThread {
                            if (searchLoading != null) {
                                searchLoading!!.visibility = View.GONE;
                            }
                            recyclerView!!.visibility = View.VISIBLE;

                            // Rows are read only when the array has entries and Constants.isMatch
                            // accepts the search key; otherwise searchMusicList stays empty and
                            // the no-result image is shown below. Example: an array of 5 entries
                            // gives j = 1..4, four candidate rows; an array of 1 gives the empty
                            // range 1..0.
                            if (array != null && array.length() > 0 && Constants.isMatch(searchKey)) {
                                        // the first entry of the response is skipped
                                        for (j in 1..array.length() - 1) {
                                            // A row missing one of the fields is skipped.
                                            try {
                                                var music = Music()
                                                music.type = Music.Type.ONLINE
                                                val item = array.getJSONObject(j)

                                                val title = item.getString("title")
                                                val artist = item.getString("artist")
                                                music.playUrl = item.getString("url")
                                                music.platform = Music.Platform.JMD

                                                music.songName = title
                                                music.singerName = artist
                                                        // Each row must also pass Constants.isMatch on its
                                                        // title to be listed.
                                                        if (Constants.isMatch(music.songName)) {
                                                            searchMusicList.add(music)
                                                        }
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }

                                        }
                                }

                            mMusicList = searchMusicList

                            // The adapter receives the new rows and the whole list is redrawn; the
                            // view then jumps to the top so a new search starts at its first
                            // result.
                            mAdapter!!.addAll(mMusicList)
                            mAdapter!!.notifyDataSetChanged()
                            // The next load-more asks for the page after this one.
                            mPageNo = page + 1
                            recyclerView!!.scrollToPosition(0)

                            // An empty result, whether from a rejected key, no rows or every row
                            // failing, swaps the list for the no-result image.
                            if (searchMusicList.size <= 0) {
                                recyclerView!!.visibility = View.GONE
                                noresult!!.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: JSONException) {
                    onFailure(call, IOException(e))
                }
            }
        })
    }



    /**
     * Starts playback as soon as a MediaPlayer using this listener finishes preparing.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * Creates the layout manager and adapter before any view exists, so onCreateView can attach
     * them. Both services are started here, once per fragment instance, and released in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter =
            G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter!!.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        val et_search_qq = view.findViewById<EditText>(R.id.et_search_qq)
        searchButton = view.findViewById<Button>(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById<FrameLayout>(R.id.rv_placeholder)
        noresult = view.findViewById<ImageView>(R.id.bg_norusult)
        val tvTip: TextView = view.findViewById(R.id.tv_tip)
        searchLoading = view.findViewById<ProgressBar>(R.id.pb_search_loading)
        // The spinner starts hidden and is shown by startSearch while a search request is pending.
        if (searchLoading != null) {
            searchLoading!!.visibility = View.GONE
        }
        searchButton!!.setOnClickListener {
            startSearch()
        }
        val mainActivity = activity as G_MainActivity
        easyLayout = view.findViewById<EasyRefreshLayout>(R.id.easyLayout)
        // Pull-to-refresh is off, so only load-more is used; registering this fragment as the
        // event listener routes that gesture to onLoadMore.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)

        recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = viewManager
        recyclerView!!.adapter = mAdapter
        return view
    }

    /**
     * Starts a new search from the shared companion EditText, not from the field inflated in
     * onCreateView. The visibility steps hide the list or no-result image, show the spinner and
     * hide the placeholder; an exception in them is printed and the request is still sent.
     */
    fun startSearch() {
        searchKey = java.lang.String.valueOf(editText?.getText())
        // An empty field ends the call before any view changes or request.
        if (searchKey == "") return

        try {
            // The spinner is shown only when the list or the no-result image was visible at the
            // time of the search.
            if (recyclerView!!.visibility == View.VISIBLE || noresult!!.visibility == View.VISIBLE) {
                recyclerView!!.visibility = View.GONE
                if (searchLoading != null) {
                    searchLoading!!.visibility = View.VISIBLE
                }
            }

            if (ivRvPlaceholder!!.visibility == View.VISIBLE) {
                ivRvPlaceholder!!.visibility = View.GONE
            }

            if (noresult!!.visibility == View.VISIBLE) {
                noresult!!.visibility = View.GONE
            }


            if (musicList!!.size > 0) {
                musicList!!.clear()
                mAdapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val searchPb = ProgressBar(
            activity
        )

        // A new search always requests initPageNo; its answer sets mPageNo to the page after it.
        getJucList(searchKey, initPageNo)
    }

    /**
     * Registers the controller callback only when a media browser is present and already
     * connected; onStop removes it, pairing the two per start/stop cycle.
     */
    override fun onStart() {
        super.onStart()
        val mediaBrowser =
            if (mMediaFragmentListener != null) mMediaFragmentListener!!.mediaBrowser else null
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        // Listeners are set on every resume, after the adapter already exists from onCreate.
        mAdapter!!.setOnItemClickListener(this)
        mAdapter!!.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // getMediaController returns the controller set on the activity, or null when none is set,
        // in which case nothing is unregistered.
        val controllerCompat = activity?.let { MediaControllerCompat.getMediaController(it) }
        controllerCompat?.unregisterCallback(mMediaControllerCallback)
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
     * Releases in order: a download dialog still on screen is dismissed through the binder before
     * unbinding, each connection is unbound only if its binder arrived, and then the download
     * service is stopped. The play service is unbound but not stopped here.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing) {
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        if (downloadMusicBinder != null) {
            getActivity()?.unbindService(serviceConnection)
        }
        if (simplePlayBinder != null) {
            getActivity()?.unbindService(playServiceConnection)
        }

        // stop the download service
        val stopService = Intent(getActivity(), G_DownloadMusicService::class.java)
        getActivity()?.stopService(stopService)
        super.onDestroy()
    }

    /**
     * Plays the tapped row. The player service gets the adapter's list first, so the index passed
     * to start refers to that same list; indexOf gives the first equal element, or -1 if the row
     * is absent. The ad call runs on every tap, even when the fast-double-click guard blocks
     * playback.
     */
    override fun onItemClick(music: Music?) {
        val artistName = music!!.singerName
        songName = music.songName
        downloadUrl = music.playUrl
        if (!G_ClickDurationUtil.isFastDoubleClick) {
             setMusicListToPlayerService()
                            mainActivity.start(music, mAdapter!!.dataList.indexOf(music))
        }

        Constants.showAd()
    }

    /**
     * Same flow as onItemClick but with the position given by the row, and here the ad is shown
     * only when the tap passes the double-click guard.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter!!.dataList.get(position), position)
        }
    }

    /**
     * Starts a download for the row at position. The musicInfo, songName and downloadUrl fields
     * must be set before startDownloadMusic, which reads these fields.
     */
    override fun onDownIconClick(v: View, position: Int) {

        setMusicListToPlayerService()
        Constants.showDownload()
        musicInfo = mAdapter!!.dataList.get(position)
        val artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        downloadUrl = musicInfo!!.playUrl

        startDownloadMusic(mAdapter!!.dataList.get(position), ".mp3")
    }

    /**
     * Fetches the next page for the stored searchKey. The request matches getJucList except that
     * the page is mPageNo; the answer is unwrapped differently and appended with addPage. Example:
     * after a search at page 0 sets mPageNo to 1, the first load-more sends page 1 and leaves
     * mPageNo at 2.
     */
    override fun onLoadMore() {
        val requestBody: MultipartBody =
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("q", searchKey)
                .addFormDataPart("page", java.lang.String.valueOf(mPageNo))
                .build()

        val formBody: FormBody =
            FormBody.Builder()
                .add("q", searchKey)
                .add("page", java.lang.String.valueOf(mPageNo))
                .add("sort", "2")
                .add("count", "300")
                .add("performer_only", "0")
                .build()
        val request = Request
            .Builder()
            .url("https://myfreemp3juices.cc/api/search.php")
            .addHeader("user-agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.89 Safari/537.36")
            .post(formBody)
            .build()

        val call = Constants.getOkhttp().newCall(request)
        call.enqueue(object : okhttp3.Callback{
            override fun onResponse(call: Call, response: Response) {
                // The body minus its first character is cut at the first occurrence of the
                // delimiter, matched as literal text since split takes a String here, and the part
                // before it is parsed as JSON; with no occurrence the whole remainder is used.
                var  str = response.body()?.string()!!;
                str = str.substring(1);
                val split : List<String> = str.split("\\);")

                val json = split[0]

                try {
                    val jsonObject = JSONObject(json);
                    val array = jsonObject.getJSONArray("response")
                    val searchMusicList = ArrayList<Music>()
                    if (activity != null) {
                        activity!!.runOnUiThread {

                            // The load-more indicator is closed first, so it ends even when the
                            // page yields no rows.
                            easyLayout.closeLoadView()

                                        if (array != null && array.length() > 0 && Constants.isMatch(searchKey)) {
                                            // the first entry of the response is skipped
                                            for (j in 1..array.length() - 1) {
                                                try {
                                                    var music = Music()
                                                    music.type = Music.Type.ONLINE
                                                    val item = array.getJSONObject(j)

                                                    val title = item.getString("title")
                                                    val artist = item.getString("artist")
                                                    music.playUrl = item.getString("url")
                                                    music.platform = Music.Platform.JMD

                                                    music.songName = title
                                                    music.singerName = artist
                                                            if (Constants.isMatch(music.songName)) {
                                                                searchMusicList.add(music)
                                                            }
                                                } catch (e: JSONException) {
                                                    e.printStackTrace()
                                                }


                                            }                                }


                            mMusicList = searchMusicList

                            // addPage takes the new rows, mPageNo advances by one for the next
                            // request, and the view scrolls to the position equal to the list
                            // size, at its end.
                            mAdapter!!.addPage(mMusicList)
                            mAdapter!!.notifyDataSetChanged()
                            mPageNo += 1
                            recyclerView!!.scrollToPosition(mAdapter!!.dataList.size)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    onFailure(call, IOException(e))
                }
            }

            // Failures, network or parse, close the load-more indicator and log the exception.
            // Unlike the search path no toast is shown, and mPageNo is not advanced, so the next
            // load-more asks for the same page again.
            override fun onFailure(call: Call, e: IOException) {
                if (activity != null) {
                    activity!!.runOnUiThread {
                        easyLayout.closeLoadView()
                        Log.d("qqqqq",e.toString())
                    }
                }
            }
        })
    }
    /**
     * Both counters start at 0. A search's answer sets mPageNo to the page after it; onLoadMore
     * sends mPageNo and then increments it.
     */
    private var initPageNo = 0
    private var mPageNo = 0
    /**
     * Set in onCreateView; the load-more callbacks use it, so it must be initialised before any
     * load-more answer arrives.
     */
    private lateinit var easyLayout: EasyRefreshLayout
    /**
     * Empty because pull-to-refresh is disabled in onCreateView.
     */
    override fun onRefreshing() {}
    /**
     * Both starts and binds the download service: starting keeps it alive past unbinding, which is
     * why onDestroy stops it explicitly. With no context nothing happens and no binder ever
     * arrives.
     */
    private fun startDownloadMusicService() {
        val startIntent = Intent(getContext(), G_DownloadMusicService::class.java)
        if (getContext() != null) {
            getContext()!!.startService(startIntent)
            getContext()!!.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Runs only when both clicked-row fields are non-null; the download title comes from the
     * musicInfo field, so that field must be set first, as onDownIconClick does.
     */
    private fun startDownloadMusic(musicInfo: Music, suf: String) {
        if (downloadUrl != null && songName != null) {
            Downloader()
                .setContext(getContext())
                .setDownloadUrl(downloadUrl!!)
                .setTitle(this.musicInfo!!.songName).download()
        }
    }

    /**
     * Handles request code 1 only: when the first permission is denied, the user is told and the
     * host activity is closed. An empty result array, as from a cancelled request, changes
     * nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    getContext(),
                    "Rejecting the necessary permissions, app will not work",
                    Toast.LENGTH_SHORT
                ).show()
                if (getActivity() != null) {
                    getActivity()!!.finish()
                }
            }
        }
    }

    /**
     * Keeps the play binder once bound; like the download connection, it is not cleared on
     * disconnect.
     */
    private val playServiceConnection: ServiceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }

    /**
     * Starts and binds the background play service through the activity; with no activity attached
     * nothing is started.
     */
    private fun startSimpleBackgroundPlayService() {
        val startIntent = Intent(getContext(), G_SimpleBackgroundPlayService::class.java)
        if (getActivity() != null) {
            getActivity()!!.startService(startIntent)
            getActivity()!!
                .bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Skips registration once the fragment is detached; the controller comes from the activity and
     * may be absent.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val controllerCompat = activity?.let { MediaControllerCompat.getMediaController(it) }
        controllerCompat?.registerCallback(mMediaControllerCallback)
    }

    /**
     * Redraws the whole list on any non-null metadata change and on every playback-state change,
     * logging each event first.
     */
    private val mMediaControllerCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                super.onMetadataChanged(metadata)
                if (metadata == null) {
                    return
                }
                G_LogHelper.d(
                    TAG,
                    "Received metadata change to media ",
                    metadata.getDescription().getMediaId()
                )
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                super.onPlaybackStateChanged(state)
                G_LogHelper.d(TAG, "Received state change: ", state)
                mAdapter!!.notifyDataSetChanged()
            }
        }

    /**
     * Gives the play service the adapter's current list through the activity's binder, not this
     * fragment's own. It returns early on success; a missing binder or an empty list falls through
     * to the error log.
     */
    private fun setMusicListToPlayerService() {
        if ((mainActivity.simplePlayServiceBinder != null)) {
            if (!mAdapter!!.dataList.isEmpty()) {
                (mainActivity.simplePlayServiceBinder!!.getService())
                    .setPlayList(mAdapter!!.dataList)
                return
            }
        }
        G_LogHelper.e(
            TAG,
            "Set Music List Error, Context or Service or Music List can not be null"
        )
    }

    /**
     * Host-side contract that supplies the media browser read in onStart.
     */
    interface MediaFragmentListener : G_MediaBrowserProvider
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The EditText is held at class level, so every instance reads the same field; it is set from
     * outside through setEditText and read in startSearch.
     */
    companion object {
        private var editText: EditText? = null
        fun setEditText(et: EditText?) {
            editText = et
        }
    }
}
