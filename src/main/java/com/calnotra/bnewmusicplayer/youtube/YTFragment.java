/*
 * Searches YouTube for music, shows the results page by page in a list, and resolves a stream URL
 * for an item so it can be played or downloaded. startSearch builds a NewPipeVideoBySearch pager
 * and runs GetYoutubeMusic in the background for the first page. onLoadMore reuses the same pager
 * for later pages, and each page is filtered and then added to the adapter on the UI thread. A tap
 * on an item or on its download icon shows a progress dialog and resolves the URL with one of two
 * extractors, chosen by the tube engine setting. The URL then goes to the main activity's player
 * or to Downloader. The download service is started and bound in onCreate and unbound in
 * onDestroy.
 */
package com.calnotra.bnewmusicplayer.youtube;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ajguan.library.EasyRefreshLayout;
import com.ajguan.library.LoadModel;
import com.calnotra.GetYoutubeListener;
import com.calnotra.GetYoutubeVideoTask;
import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter;
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener;
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.Downloader;
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.github.kiulian.downloader.model.videos.VideoInfo;
import com.github.kiulian.downloader.model.videos.formats.AudioFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself receives list taps, download-icon taps and load-more events from the refresh
 * layout.
 */
public class YTFragment extends Fragment implements G_MyMusicRecyclerViewAdapter.OnItemClickListener,
        G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent {

    private RecyclerView recyclerView;
    private G_MyMusicRecyclerViewAdapter mAdapter;
    /**
     * Holds the query of the latest startSearch. The background task reads it to decide whether a
     * page is filtered or dropped.
     */
    private String searchKey = "";
    private FrameLayout ivRvPlaceholder;
    private ImageView noResult;
    private ProgressBar searchLoading;
    private EasyRefreshLayout easyRefreshLayout;
    G_MainActivity mainActivity;
    /**
     * Handed to the adapter when the view is created. startSearch clears it so that a new search
     * starts with no rows.
     */
    private ArrayList<Music> musicList = new ArrayList<>();
    /**
     * Set only in onServiceConnected, so it is null until the service binds. onDestroy checks it
     * to decide whether to unbind.
     */
    private G_DownloadMusicService.DownloadMusicBinder downloadMusicBinder;

    /**
     * Pager from the latest startSearch. onLoadMore passes the same instance so the next page
     * continues that query.
     */
    private GetYouTubeVideos getYouTubeVideos;
    /**
     * Set to false by startSearch and to true by onLoadMore. It is read on the UI thread when a
     * page arrives, and it chooses between appending a page and replacing the list with a scroll
     * to the top.
     */
    private boolean isLoadMore = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, after onAttach, so getContext is available and the binder can arrive
        // before any download tap.
        startDownloadMusicService();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_qq_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        EditText etSearch = view.findViewById(R.id.et_search_qq);
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder);
        noResult = view.findViewById(R.id.bg_norusult);
        TextView tvTip = view.findViewById(R.id.tv_tip);
        searchLoading = view.findViewById(R.id.pb_search_loading);
        searchLoading.setVisibility(View.GONE);

        easyRefreshLayout = view.findViewById(R.id.easyLayout);
        // Only pull-up load-more is used, which is why onRefreshing has an empty body.
        easyRefreshLayout.setEnablePullToRefresh(false);
        easyRefreshLayout.setLoadMoreModel(LoadModel.COMMON_MODEL);
        easyRefreshLayout.addEasyEvent(this);

        mAdapter = new G_MyMusicRecyclerViewAdapter(musicList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnSubIconClickListener(this);
        // Created once the view exists; showLoading reuses it.
        dialog = new ProgressDialog(getContext());
        return view;
    }

    /**
     * Posts work to the host activity's UI thread. When the fragment is detached, getActivity is
     * null and the runnable is dropped, so a page that arrives after the fragment has left is
     * discarded. Exceptions are swallowed.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(runnable);
            }
        } catch (Exception e) {
        }
    }

    ProgressDialog dialog;

    /**
     * Dismisses the dialog only when it exists and is showing. Any exception from dismissing is
     * ignored.
     */
    private void dismissLoading() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }catch (Exception ignored) {

        }


    }
    /**
     * Does nothing while dialog is null. If showing the dialog throws, a new ProgressDialog is
     * built from the current context and shown once. A second failure is ignored.
     */
    private void showLoading(){
        try {
            if (dialog != null) {
                dialog.setMessage("Loading ...");
                dialog.setCancelable(true);
                dialog.show();

            }
        }catch (Exception ignored) {
            try {
                dialog = new ProgressDialog(getContext());
                dialog.setMessage("Loading ...");
                dialog.setCancelable(true);
                dialog.show();

            }catch (Exception igrone) {

            }
        }
    }

    /**
     * Only stores the binder. A disconnect does nothing, so downloadMusicBinder keeps its last
     * value.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadMusicBinder = (G_DownloadMusicService.DownloadMusicBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a G_MainActivity, or this cast throws. mainActivity is later used to
        // start playback and to reach the player service binder.
        mainActivity = (G_MainActivity) context;
    }

    private void startDownloadMusicService() {
        // The service is both started and bound. It keeps running after this fragment unbinds,
        // while the binding supplies downloadMusicBinder. BIND_AUTO_CREATE creates the service if
        // it is not already running.
        Intent intent = new Intent(getContext(), G_DownloadMusicService.class);
        getContext().startService(intent);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadMusicBinder != null) {
            // Dismiss dialog when fragment is destroy
            if (downloadMusicBinder.getService().isDialogShowing()) {
                downloadMusicBinder.getService().dismissDialogWhenActivityDestroy();
            }
        }
        // Unbinds only when the connection has delivered a binder.
        if (downloadMusicBinder != null) getActivity().unbindService(serviceConnection);
    }

    /**
     * Switches the UI to the loading state, clears the old rows, creates a fresh pager and
     * requests the first page asynchronously. A null str leaves the pager without a query.
     */
    public void startSearch(String str) {
        searchKey = str;
        isLoadMore = false;
        try {
            ivRvPlaceholder.setVisibility(View.GONE);
            searchLoading.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (noResult.getVisibility() == View.VISIBLE) {
                noResult.setVisibility(View.GONE);
            }
            if (musicList.size() > 0) {
                musicList.clear();
            }
        } catch (Exception ignored) {

        }

        // If init or setQuery throws an IOException, only the spinner is hidden and no page is
        // requested.
        try {
            getYouTubeVideos = new NewPipeVideoBySearch();
            getYouTubeVideos.init();
            if (str != null) {
                getYouTubeVideos.setQuery(str);
            }
            /* Load the 1st page */
            new GetYoutubeMusic(getYouTubeVideos).executeInParallel();

        } catch (IOException e) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchLoading.setVisibility(View.GONE);

                    }
                });
            } catch (Exception ignored){

            }
        }
    }

    @Override
    public void onLoadMore() {
        isLoadMore = true;
        new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
    }

    @Override
    public void onRefreshing() {
    }

    /**
     * Item of the most recent download tap.
     */
    private Music musicInfo;

    @Override
    public void onItemClick(Music m) {
        // Shows the ad and the dialog, then resolves a play URL for m. After that it pushes the
        // adapter list to the player service and starts playback at m's index in that list.
        // indexOf returns -1 if m is no longer in the list.
        Constants.showAd();
        showLoading();
        if (G_ClickDurationUtil.INSTANCE.isFastDoubleClick()) return;
        if (m == null) {
            return;
        }
        // The engine value must be non-null, since equals is called on it. The value "2" selects
        // GetYoutubeVideoTask, and any other value selects GetVideoStreamTask.
        String tubeEngine = G_MyApplication.Companion.getMFreeMusic().getTubeEngine();
        if(tubeEngine.equals("2")) {
            new GetYoutubeVideoTask(m.getSongmid(), new GetYoutubeListener() {
                @Override
                public void onGet(VideoInfo video) {
                    // get audios formats, if available
                    dismissLoading();
                    try {
                        List<AudioFormat> audioFormats = video.audioFormats();
                        // The first audio format is used; an empty list throws here, and the catch
                        // leaves the item unplayed, with the dialog dismissed and an error toast.
                        m.setPlayUrl(audioFormats.get(0).url());
                        // Runs before start, so the player service holds the list that the index
                        // passed to start refers to.
                        setMusicListToPlayerService();
                        mainActivity.start(m, mAdapter.getDataList().indexOf(m));
                    }catch (Exception ignored){
                        G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                    }

                }

                @Override
                public void onError(String error) {
                    dismissLoading();
                    G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                }
            }).executeInParallel();
        }else {
            new GetVideoStreamTask(m.getSongmid(), new GetDesiredStreamListener() {
                @Override
                public void onGetDesiredStream(StreamMetaData streamMetaData) {
                    dismissLoading();
                    // The stream's URI becomes the play URL. Unlike the other branch, there is no
                    // catch around it.
                    m.setPlayUrl(streamMetaData.getUri().toString());
                    setMusicListToPlayerService();
                    mainActivity.start(m, mAdapter.getDataList().indexOf(m));
                }

                @Override
                public void onGetDesiredStreamError(String errorMessage) {
                    dismissLoading();
                    G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                }
            }, false).executeInParallel();
        }






    }

    /**
     * Last URL resolved for a download. startDownloadMusic reads the URL from the Music object
     * instead.
     */
    private String downloadUrl;

    @Override
    public void onDownIconClick(View view, int position) {
        Constants.showDownload();
        showLoading();
        // musicInfo is a field that a later tap replaces, so the callbacks below use music, the
        // item of this tap.
        musicInfo = mAdapter.getDataList().get(position);
        final Music music = musicInfo;
        String tubeEngine = G_MyApplication.Companion.getMFreeMusic().getTubeEngine();
        // Uses the same engine choice as onItemClick. Both branches give the resolved URL to music
        // and then start the download.
        if(tubeEngine.equals("2")) {

            new GetYoutubeVideoTask(musicInfo.getSongmid(), new GetYoutubeListener() {
                @Override
                public void onGet(VideoInfo video) {
                    // get audios formats, if available
                    dismissLoading();
                    try {
                        List<AudioFormat> audioFormats = video.audioFormats();
                        // The first audio format is used here too. If the list is empty, the
                        // exception lands in the catch, a toast is shown and nothing is
                        // downloaded.
                        downloadUrl = audioFormats.get(0).url();
                        music.setPlayUrl(audioFormats.get(0).url());

                        startDownloadMusic(music, ".mp3");
                    }catch (Exception ignored){
                        G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                    }

                }

                @Override
                public void onError(String error) {
                    dismissLoading();
                    G_ToastUtils.commonToast(getContext(), "Fail, please try again");

                }
            }).executeInParallel();
        }else {
            new GetVideoStreamTask(musicInfo.getSongmid(), new GetDesiredStreamListener() {
                @Override
                public void onGetDesiredStream(StreamMetaData streamMetaData) {
                    dismissLoading();
                    downloadUrl = streamMetaData.getUri().toString();
                    music.setPlayUrl(downloadUrl);
                    startDownloadMusic(music, ".mp3");
                }

                @Override
                public void onGetDesiredStreamError(String errorMessage) {
                    dismissLoading();
                    G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                }
            }, false).executeInParallel();
        }




    }

    /**
     * Does nothing if no play URL was set. Otherwise it builds a Downloader with the context, the
     * URL and the song name as the title.
     */
    private void startDownloadMusic(Music music, String extension) {
        if (music.getPlayUrl() != null) {
            Downloader downloader = new Downloader();
            downloader.setContext(getContext()).setDownloadUrl(music.getPlayUrl())
                    .setTitle(music.getSongName())
                    .download();
        }
    }

    @Override
    public void onPlayIconClick(View view, int position) { // place holder, ignore this
    }

    /**
     * Replaces the player service's playlist only when the activity, its binder and a non-empty
     * adapter list are all present. Otherwise the service keeps its previous list.
     */
    private void setMusicListToPlayerService() {
        if (mainActivity != null && mainActivity.getSimplePlayServiceBinder() != null) {
            if (!mAdapter.getDataList().isEmpty()) {
                mainActivity.getSimplePlayServiceBinder().getService().setPlayList(mAdapter.getDataList());
            }
        }
    }

    /**
     * Fetches one page on a background thread and filters it. Its UI update is posted from
     * doInBackground through runOnUiThread, not done in onPostExecute.
     */
    public class GetYoutubeMusic extends AsyncTaskParallel<Void, Void, List<Music>> {

        private GetYouTubeVideos getYouTubeVideo;

        public GetYoutubeMusic(GetYouTubeVideos getYouTubeVideos) {
            this.getYouTubeVideo = getYouTubeVideos;
        }

        @Override
        protected List<Music> doInBackground(Void... params) {
            // A cancelled task returns null before any network call.
            if (isCancelled()) {
                return null;
            }

            // Raw page from the pager. This local list shadows the fragment's musicList field,
            // which is not changed here.
            List<Music> musicList = getYouTubeVideo.getNextVideos();
            List<Music> lastMusicList = new ArrayList<>();
            // When searchKey passes Constants.isMatch, each item is tagged YT and ONLINE. An item
            // is kept only if its song name and singer both pass their checks. For example, a page
            // of 20 where 3 singers fail the check gives 17 rows. When searchKey fails, no row is
            // kept and the no-result image is shown.
            if (Constants.isMatch(searchKey)) {
                for (int i = 0; i < musicList.size(); i++) {
                    Music item = musicList.get(i);
                    item.setPlatform(Music.Platform.YT);
                    item.setType(Music.Type.ONLINE);
                    if(Constants.isMatch(item.getSongName()) && Constants.isMatchSinger(item.getSingerName())) {
                        lastMusicList.add(item);
                    }
                }
            } else {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setVisibility(View.GONE);
                            noResult.setVisibility(View.VISIBLE);
                        }
                    });
                }catch (Exception ignored){

                }
            }

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchLoading.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // isLoadMore is read when the runnable runs on the UI thread, not when the
                        // task started.
                        if (isLoadMore) {
                            // This method must be called by onLoadMore() when onLoadMore is triggered
                            easyRefreshLayout.closeLoadView();
                            mAdapter.addPage(lastMusicList);
                        } else {

                            // A first page goes through addAll, and then the list scrolls back to
                            // the top.
                            mAdapter.addAll(lastMusicList);


                            recyclerView.scrollToPosition(0);
                        }

                        // Refreshes the list after either path.
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }catch (Exception ignored){

            }

            // Returns the unfiltered page. The rows shown come from lastMusicList.
            return musicList;
        }
    }
}
