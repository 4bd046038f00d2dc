/*
 * Searches an online song catalogue by keyword and shows the results in a list that grows page by
 * page as the user pulls to load more. The search button runs startSearch, which swaps the list
 * for a spinner, and getQQList then fetches the first page with OkHttp. Its callback parses the
 * JSON into Music rows, fills the adapter on the UI thread and sets mPageNo for onLoadMore.
 * Tapping a row or its play icon pushes the adapter's whole list to the player service before the
 * activity starts that song. The download icon copies the row's fields into the shared fields that
 * startDownloadMusic reads, and media-controller callbacks redraw the list when playback changes.
 */
package com.calnotra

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

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.calnotra.bnewmusicplayer.G_MainActivity
import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService
import com.calnotra.bnewmusicplayer.R
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.aui.G_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.dsfgfgf.vipnewfsmusigfg.R as AppR

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own adapter click listener, load-more listener and MediaPlayer prepared listener, so
 * every callback lands in this class and shares the fields below.
 */
class QQSearchFragment : Fragment(), G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {

  /**
   * Set in onAttach from the host context and used by the click handlers to start songs and reach
   * the play service binder.
   */
  private lateinit var mainActivity: G_MainActivity
  var TAG: String = G_LogHelper
          .makeLogTag(QQSearchFragment::class.java)
    private set
  private lateinit var recyclerView: RecyclerView
  private lateinit var searchButton: Button
  private lateinit var ivRvPlaceholder: FrameLayout
  private lateinit var noresult: ImageView
  private lateinit var easyLayout: EasyRefreshLayout
  /**
   * Last submitted keyword; onLoadMore reuses it, so later pages follow the search that was run,
   * not whatever is typed in the box now.
   */
  private var searchKey = ""
  /**
   * Reassigned to the newest parsed page on each response rather than extended, so it holds one
   * page at a time while the adapter holds the rows shown.
   */
  private var musicList: MutableList<Music> = ArrayList()
  /**
   * Together with artistName and songName, filled from the last tapped row by onItemClick or
   * onDownIconClick and read by startDownloadMusic.
   */
  private var downloadUrl: String? = ""
  private var artistName: String? = ""
  private var songName: String? = ""
  private val initPageNo = 1
  /**
   * Page number that the next load-more asks for; pages start at initPageNo, which is 1, and each
   * request asks for mPageSize rows, 20 by default.
   */
  private var mPageNo = 1
  private var mPageSize = 20
  private val okHttpClient = OkHttpClient()
  private val popupProbability = G_MyApplication.mFreeMusic.popupProbability
  /**
   * Supplies the media browser that onStart checks; cleared in onDetach.
   */
  private var miMediaFragmentListener: MediaFragmentListener? = null

  private lateinit var viewManager: RecyclerView.LayoutManager
  private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter

  /**
   * Both binders stay null until their service connects; onDestroy unbinds only the services whose
   * binder has arrived.
   */
  private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
  private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
  private var musicInfo: Music? = null
  private var searchLoading: ProgressBar? = null

  companion object {
    /**
     * Held in the companion object, so one field is shared by every instance of this fragment and
     * each onCreateView overwrites it.
     */
    private var editText: EditText? = null
  }

  /**
   * Stores the download binder once the bind completes; a disconnect leaves the old binder in
   * place.
   */
  private val serviceConnection: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
    }

    override fun onServiceDisconnected(name: ComponentName) {}
  }

  /**
   * Stores the play binder once bound; like the download connection, it ignores disconnects.
   */
  private val playServiceConnection: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
    }

    override fun onServiceDisconnected(name: ComponentName) {}
  }


  /**
   * Builds the layout manager and adapter before any view exists, so the view setup, onResume and
   * the network callbacks can use mAdapter. It also starts and binds both services, and their
   * binders arrive asynchronously after this returns.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewManager = LinearLayoutManager(context)
    // The cast holds because musicList starts as an ArrayList; the adapter receives that first
    // list object.
    mAdapter = G_MyMusicRecyclerViewAdapter(musicList as ArrayList<Music>)
    mAdapter.notifyDataSetChanged()
    startDownloadMusicService()
    startSimpleBackgroundPlayService()
  }

  /**
   * Inflates the search layout and wires the search button, the load-more layout and the list to
   * the adapter built in onCreate.
   */
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    val rootView = inflater.inflate(AppR.layout.g_fragment_qq_list, container, false)
    editText = rootView.findViewById<EditText>(R.id.et_search_qq)
    searchButton = rootView.findViewById<Button>(R.id.btn_search_qq)
    ivRvPlaceholder = rootView.findViewById<FrameLayout>(R.id.rv_placeholder)
    noresult = rootView.findViewById<ImageView>(R.id.bg_norusult)
    val tip: TextView = rootView.findViewById(R.id.tv_tip)
    searchLoading = rootView.findViewById(R.id.pb_search_loading)
    searchLoading?.visibility = View.GONE

    searchButton!!.setOnClickListener { startSearch() }

    val mainActivity = activity as G_MainActivity

    easyLayout = rootView.findViewById<EasyRefreshLayout>(R.id.easyLayout)
    // Pull-to-refresh is off and load-more uses the common model, so onLoadMore is the callback
    // expected from this layout.
    easyLayout.setEnablePullToRefresh(false)
    easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
    easyLayout.addEasyEvent(this)

    recyclerView = rootView.findViewById<RecyclerView>(AppR.id.list)
    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = viewManager
    recyclerView.adapter = mAdapter

    return rootView
  }

  /**
   * Empty text returns without a request. Otherwise the first page is requested with the current
   * page size, so typing rain piano sends p=1, n=20 and w=rain%20piano.
   */
  fun startSearch() {
    searchKey = editText?.text.toString()
    if (searchKey == "") {
      return
    }
    // When any of the three views is showing, the placeholder and the list hide and the spinner
    // shows until the response arrives.
    if (ivRvPlaceholder.visibility == View.VISIBLE
      || recyclerView.visibility == View.VISIBLE
      || noresult.visibility == View.VISIBLE
    ) {
      ivRvPlaceholder.visibility = View.GONE
      recyclerView.visibility = View.GONE
      searchLoading?.visibility = View.VISIBLE
    }
    // The first block leaves the no-result image untouched, so it is hidden here on its own.
    if (noresult.visibility == View.VISIBLE) {
      noresult.visibility = View.GONE

    }
    var progressBar = ProgressBar(activity)
    getQQList(searchKey, initPageNo, mPageSize)
  }

  /**
   * Registers media-controller callbacks only when a listener is set and its browser is already
   * connected.
   */
  override fun onStart() {
    super.onStart()
    val mediaBrowser = miMediaFragmentListener?.mediaBrowser
    if (mediaBrowser != null && mediaBrowser.isConnected) {
      onConnected()
    }
  }

  override fun onResume() {
    super.onResume()
    mAdapter.setOnItemClickListener(this); // 设置Item的监听
    mAdapter.setOnSubIconClickListener(this); // 设置Item的监听
  }

  /**
   * Undoes the registration made in onConnected, pairing with onStart.
   */
  override fun onStop() {
    super.onStop()
    var controller = activity?.let { MediaControllerCompat.getMediaController(it) }
    controller?.unregisterCallback(mMediaControllerCallback)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast throws ClassCastException if the host is not a G_MainActivity.
    mainActivity = context as G_MainActivity
  }

  override fun onDetach() {
    super.onDetach()
    miMediaFragmentListener = null
  }

  /**
   * Dismisses a download dialog that is still showing, then unbinds each service whose binder
   * arrived, and finally stops the download service.
   */
  override fun onDestroy() {
    if (downloadMusicBinder != null
      && downloadMusicBinder!!.service.isDialogShowing
    ) {
      downloadMusicBinder!!.service
        .dismissDialogWhenActivityDestroy()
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
   * Enqueues a GET on the shared client. Callbacks run on an OkHttp worker thread, so every view
   * change is posted through runOnUiThread, and if the fragment has no activity when the answer
   * comes, nothing updates.
   */
  private fun getQQList(keyword: String?, page: Int, pageSize: Int) {
    val url =
      "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=62388703593611842&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=" + page + "&n=" + pageSize + "&w=" + Uri.encode(keyword) + "&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
    val request: Request = Request.Builder().url(url).build()
    Constants.getOkhttp().newCall(request)
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          // A network failure, or an answer that doesn't parse, ends the spinner with a message.
          activity?.runOnUiThread {
            searchLoading?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            G_ToastUtils.commonToast(activity, "Request music list error")
          }
          Log.d("qqqqq", e.toString())
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
          val responseData = response.body()?.string()
          var jsonObject: JSONObject?
          try {
            jsonObject = JSONObject(responseData)
            // Any missing data, song or list key throws JSONException here, and the search fails.
            var items = jsonObject.getJSONObject("data").getJSONObject("song")
                .getJSONArray("list")

            var mList: MutableList<Music> = ArrayList()
            // The row loop runs inside this UI-thread block, so the rows are parsed on the main
            // thread.
            activity?.runOnUiThread {
              searchLoading?.visibility = View.GONE
              recyclerView.visibility = View.VISIBLE

              // An empty list still reaches the adapter as an empty page, and mPageNo still
              // advances.
              if (items.length() > 0) {
                for (i in 0 until items.length()) {
                  // A row missing a field, or with another singer shape, is skipped.
                  try {
                    var music = Music()
                    // Each parsed row is marked as an online song on the QQ platform, with the
                    // row's mid kept as songmid.
                    music.type = Music.Type.ONLINE
                    music.songmid = items.getJSONObject(i).getString("mid")
                    music.platform = Music.Platform.QQ
                    var item = items.getJSONObject(i)
                    music.songName = item.getString("title")
                    var singer: JSONObject = item.getJSONObject("singer")
                    music.singerName = singer.getString("name")
                    mList.add(music)
                  } catch (e: JSONException) {
                    e.printStackTrace()
                  }
                }
              }
              musicList = mList
              mAdapter.addAll(musicList)
              mAdapter.notifyDataSetChanged()
              // The next load-more asks for the page after this one, so a new search pages on
              // from its own first page.
              mPageNo = page + 1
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
   * Starts playback as soon as preparation finishes, for any MediaPlayer given this fragment as
   * its listener.
   */
  override fun onPrepared(mp: MediaPlayer) {
    mp.start()
  }

  /**
   * Starting the service before binding keeps it running after an unbind, until onDestroy calls
   * stopService.
   */
  private fun startDownloadMusicService() {
    val intent = Intent(context, G_DownloadMusicService::class.java)
    context?.startService(intent)
    context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
  }

  /**
   * Needs downloadUrl and songName set from a tapped row, and does nothing while the binder is
   * null; artistName must also be non-null, or the !! throws.
   */
  private fun startDownloadMusic(music: Music?, musicType: String) {
    if (downloadUrl != null && songName != null) {
      val activity: AppCompatActivity = this.activity as AppCompatActivity
      if (downloadMusicBinder != null) downloadMusicBinder!!.startDownload(
        downloadUrl!!,
        artistName!!,
        songName!!,
        musicType,
        activity,
        null
      )
    }
  }

  /**
   * For request code 1, a denied first permission shows a toast and closes the activity; an empty
   * result array or any other code does nothing.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<String>,
    grantResults: IntArray
  ) {
    when (requestCode) {
      1 -> if (grantResults.isNotEmpty()) {
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(
            context,
            "Rejecting the necessary permissions, app will not work",
            Toast.LENGTH_SHORT
          ).show()
          activity?.finish()
        }
      }
    }
  }

  /**
   * Starts and binds the play service through the activity; the binder arrives later through
   * playServiceConnection.
   */
  private fun startSimpleBackgroundPlayService() {
    val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
    activity?.startService(intent)
    activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
  }

  /**
   * The row's fields are copied even on a fast double click. Only a click that is not too soon
   * after the last one pushes the list to the player and starts the song at its index, and indexOf
   * gives -1 for a row the adapter lacks. showAd runs on every click, throttled or not.
   */
  override fun onItemClick(music: Music?) {
    artistName = music!!.singerName
    songName = music.songName
    downloadUrl = music.playUrl


    if (!G_ClickDurationUtil.isFastDoubleClick) {
      setMusicListToPlayerService()
      mainActivity.start(music, mAdapter.dataList.indexOf(music))
      Toast.makeText(context, "Loading Song", Toast.LENGTH_SHORT).show()
    }

    Constants.showAd()
  }


  /**
   * Starts the song at the tapped position; unlike onItemClick, the ad is shown only when the
   * click is not throttled.
   */
  override fun onPlayIconClick(v: View, position: Int) {

    if (!G_ClickDurationUtil.isFastDoubleClick) {
      Constants.showAd()
      setMusicListToPlayerService()
      mainActivity.start(mAdapter.dataList[position], position)
    }
  }

  /**
   * Not throttled: every tap copies that row's fields into the shared ones and asks for a download
   * typed ".mp3".
   */
  override fun onDownIconClick(v: View, position: Int) {
    setMusicListToPlayerService()
    Constants.showDownload()
    musicInfo = mAdapter.dataList[position]
    artistName = musicInfo!!.singerName
    songName = musicInfo!!.songName
    downloadUrl = musicInfo!!.playUrl
    startDownloadMusic(mAdapter.dataList[position], ".mp3")
  }

  /**
   * Left empty because pull-to-refresh is disabled in onCreateView.
   */
  override fun onRefreshing() {

  }

  /**
   * Requests page mPageNo for the saved searchKey. After a first search sets mPageNo to 2, loads
   * ask for p=2, then 3. On failure only the load view closes and mPageNo stays, so the next pull
   * asks for the same page again.
   */
  override fun onLoadMore() {
    val url =
      "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=62388703593611842&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=" + mPageNo + "&n=" + mPageSize + "&w=" + Uri.encode(searchKey) + "&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
    val request: Request = Request.Builder().url(url).build()
    Constants.getOkhttp().newCall(request)
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          activity?.runOnUiThread {
            easyLayout.closeLoadView()
            Log.d("qqqqq", e.toString())
          }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
          val responseData = response.body()?.string()
          var jsonObject: JSONObject?
          try {
            jsonObject = JSONObject(responseData)
            var items = jsonObject.getJSONObject("data").getJSONObject("song")
                .getJSONArray("list")

            var mList: MutableList<Music> = ArrayList()
            activity?.runOnUiThread {
              easyLayout.closeLoadView()
              if (items.length() > 0) {
                for (i in 0 until items.length()) {
                  try {
                    var music = Music()
                    music.type = Music.Type.ONLINE
                    music.platform = Music.Platform.KW
                    var itemsJSONObject: JSONObject = items.getJSONObject(i)
                    music.songmid = itemsJSONObject.getString("mid")
                    music.platform = Music.Platform.QQ
                    music.songName = itemsJSONObject.getString("title")
                    var singer: JSONObject = itemsJSONObject.getJSONObject("singer")
                    music.singerName = singer.getString("name")
                    mList.add(music)
                  } catch (e: JSONException) {
                    e.printStackTrace()
                  }
                }
              }
              musicList = mList
              // New rows go to the adapter through addPage, where a fresh search uses addAll.
              mAdapter.addPage(musicList)
              mAdapter.notifyDataSetChanged()
              mPageNo += 1
              var lastSongIndex = mAdapter.dataList.size
              recyclerView.scrollToPosition(lastSongIndex)
            }
          } catch (e: JSONException) {
            e.printStackTrace()
            onFailure(call, IOException(e))
          }
        }
      })
  }

  /**
   * Returns early when detached; otherwise registers the callback on the activity's media
   * controller, which is skipped if there is no activity.
   */
  private fun onConnected() {
    if (this.isDetached) {
      return
    }
    var mediaControllerCompat = activity?.let { MediaControllerCompat.getMediaController(it) }
    mediaControllerCompat?.registerCallback(mMediaControllerCallback)
  }

  /**
   * Redraws every row on a metadata or playback-state change so that rows bind again against the
   * new state; null metadata is ignored.
   */
  private val mMediaControllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
    override fun onMetadataChanged(mediaMetadataCompat: MediaMetadataCompat?) {
      super.onMetadataChanged(mediaMetadataCompat)
      if (mediaMetadataCompat == null) {
        return
      }
      G_LogHelper.d(
        TAG, "Received metadata change to media ",
        mediaMetadataCompat.description.mediaId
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
   * Uses the activity's play binder, not this fragment's simplePlayBinder, and hands it the
   * adapter's full list; a missing binder or an empty list only logs an error.
   */
  private fun setMusicListToPlayerService() {
    if (mainActivity.getSimplePlayServiceBinder() != null) {
      if (!mAdapter.dataList.isEmpty()) {
        val simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder = mainActivity.getSimplePlayServiceBinder()!!
        val service = simplePlayBinder.service
        service.setPlayList(mAdapter.dataList)
        return
      }
    }
    G_LogHelper.e(
      TAG, "Set Music List Error, Context or Service or Music List can not be null"
    )
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Host contract that exposes a media browser; onStart reads it through miMediaFragmentListener.
   */
  interface MediaFragmentListener : G_MediaBrowserProvider
}
