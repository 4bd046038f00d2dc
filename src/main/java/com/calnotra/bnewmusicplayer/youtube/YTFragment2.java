/*
 * Searches for music, shows the results in a list that grows page by page, and resolves a tapped
 * item's audio stream either to play it or to download it. startSearch builds a new search source
 * and starts a GetYoutubeMusic task. Each later onLoadMore call reuses that source to fetch the
 * next page. The isLoadMore flag set by these two callers decides how the posted UI step adds a
 * filtered page to the adapter. Item taps and download-icon taps run a GetYoutubeVideoTask on the
 * item's songmid, then pass the first audio format's URL to the host activity's player or to a
 * Downloader. The download service is started and bound in onCreate and unbound in onDestroy.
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
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter;
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener;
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
 * Acts as the adapter's listener for row taps and icon taps, and as the EasyRefreshLayout listener
 * whose onLoadMore fetches further pages.
 */
public class YTFragment2 extends Fragment implements G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent {
    private G_MyMusicRecyclerViewAdapter mAdapter;
    private RecyclerView recyclerView;
    private FrameLayout ivRvPlaceholder;
    private ImageView noResult;
    private ProgressBar searchLoading;
    /**
     * False after startSearch and true after onLoadMore, so the UI step either replaces the rows
     * and scrolls to the top or appends a page.
     */
    private boolean isLoadMore = false;

    /**
     * Kept after startSearch so that onLoadMore calls getNextVideos on the same source and
     * receives the page after the last one fetched.
     */
    private GetYouTubeVideos getYouTubeVideos;
    /**
     * Read on the background thread by Constants.isMatch; when it fails, no item of the page is
     * kept.
     */
    private String searchKey = "";
    /**
     * Handed to the adapter in onCreateView and cleared by startSearch before each new query.
     */
    private ArrayList<Music> musicList = new ArrayList<>();

    private G_DownloadMusicService.DownloadMusicBinder downloadMusicBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set only once the asynchronous connection arrives; until then it is null, which
            // onDestroy checks before using it.
            downloadMusicBinder = (G_DownloadMusicService.DownloadMusicBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private EasyRefreshLayout easyRefreshLayout;
    G_MainActivity mainActivity;
    private Music musicInfo;
    private String downloadUrl;

    public YTFragment2() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling startService before bindService keeps the service running on its own after
        // onDestroy unbinds it.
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
        // Only the load-more gesture is enabled, so onLoadMore is the only EasyEvent callback that
        // does work.
        easyRefreshLayout.setEnablePullToRefresh(false);
        easyRefreshLayout.setLoadMoreModel(LoadModel.COMMON_MODEL);
        easyRefreshLayout.addEasyEvent(this);

        mAdapter = new G_MyMusicRecyclerViewAdapter(musicList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnSubIconClickListener(this);
        // A single dialog is created per view and reused by showLoading and dismissLoading.
        dialog = new ProgressDialog(getContext());
        return view;
    }

    /**
     * Background tasks use this to post view updates; when the fragment is detached and
     * getActivity() is null, the runnable is dropped rather than run.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(runnable);
        } catch (final Exception e) {
        }
    }

    private void dismissLoading() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * If show() throws, for example on a stale context, a new dialog is built from the current
     * context and shown once more; a second failure is ignored.
     */
    private void showLoading() {
        try {
            if (dialog != null) {
                dialog.setMessage("Loading ...");
                dialog.setCancelable(true);
                dialog.show();
            }
        } catch (Exception e) {
            try {
                dialog = new ProgressDialog(getContext());
                dialog.setMessage("Loading ...");
                dialog.setCancelable(true);
                dialog.show();
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be G_MainActivity, otherwise the cast throws ClassCastException when the
        // fragment is attached.
        mainActivity = (G_MainActivity) context;
    }

    private void startDownloadMusicService() {
        Intent intent = new Intent(getContext(), G_DownloadMusicService.class);
        getContext().startService(intent);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the service close a dialog it is still showing before this fragment goes away.
        if (downloadMusicBinder != null && downloadMusicBinder.getService().isDialogShowing()) {
            downloadMusicBinder.getService().dismissDialogWhenActivityDestroy();
        }

        // A null binder means the connection never completed, so the service is not unbound.
        if (downloadMusicBinder != null) {
            getActivity().unbindService(serviceConnection);
        }
    }

    /**
     * Resets the view to its loading state, drops the previous results, and starts fetching the
     * first page of a new query. If init() throws IOException, the spinner is hidden and no task
     * runs.
     */
    public void startSearch(String keyword) {
        this.searchKey = keyword;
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
        } catch (Exception e) {
        }
        try {
            getYouTubeVideos = new NewPipeVideoBySearch();
            getYouTubeVideos.init();
            // With a null keyword, setQuery is skipped and the source keeps whatever state init()
            // left it in.
            if (keyword != null) {
                getYouTubeVideos.setQuery(keyword);
            }
            new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
        } catch (IOException e) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchLoading.setVisibility(View.GONE);
                    }
                });
            } catch (Exception exception) {

            }
        }
    }


    /**
     * Fetches one page from the given source on a background thread, filters it, and posts the
     * display update itself from doInBackground.
     */
    public class GetYoutubeMusic extends AsyncTaskParallel<Void, Void, List<Music>> {
        private GetYouTubeVideos getYouTubeVideo;

        public GetYoutubeMusic(GetYouTubeVideos getYouTubeVideo) {
            this.getYouTubeVideo = getYouTubeVideo;
        }

        @Override
        protected List<Music> doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            // Each call advances the source, so repeated tasks on one source return successive
            // pages.
            List<Music> videos = getYouTubeVideo.getNextVideos();
            List<Music> filtered = new ArrayList<>();
            // The whole page is kept or dropped by the search key check. When the key fails,
            // filtered stays empty and the no-result image is shown.
            if (Constants.isMatch(searchKey)) {
                for (int i = 0; i < videos.size(); i++) {
                    Music m = videos.get(i);
                    m.setPlatform(Music.Platform.YT2);
                    m.setType(Music.Type.ONLINE);
                    // Each item is tagged YT2 and ONLINE before the check, then kept only if both
                    // its song name and its singer pass.
                    if (Constants.isMatch(m.getSongName()) && Constants.isMatchSinger(m.getSingerName())) {
                        filtered.add(m);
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
                } catch (Exception e) {
                }
            }
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchLoading.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // On load-more the footer spinner is closed and the page is appended. A
                        // first page goes through addAll and the list jumps back to row 0.
                        if (isLoadMore) {
                            easyRefreshLayout.closeLoadView();
                            mAdapter.addPage(filtered);
                        } else {
                            mAdapter.addAll(filtered);
                            recyclerView.scrollToPosition(0);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception exception) {

            }
            // The unfiltered page is returned, but the view has already been updated through the
            // posted runnable above.
            return videos;
        }
    }

    @Override
    public void onLoadMore() {
        // Appends the next page of the current search to the list, not a fresh result set.
        isLoadMore = true;
        new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
    }

    /**
     * Shared by showLoading and dismissLoading; each resolve callback dismisses it on success and
     * on error.
     */
    ProgressDialog dialog;

    @Override
    public void onItemClick(final Music music) {
        Constants.showAd();
        showLoading();
        // The loading dialog is shown before this check, so a fast double tap or a null item
        // returns with the dialog already up.
        if (G_ClickDurationUtil.INSTANCE.isFastDoubleClick() || music == null) {
            return;
        }
        // The item's songmid is used as the video id, and the resolved VideoInfo supplies the
        // stream URL.
        new GetYoutubeVideoTask(music.getSongmid(), new GetYoutubeListener() {
            @Override
            public void onGet(VideoInfo video) {
                dismissLoading();
                try {
                    List<AudioFormat> audioFormats = video.audioFormats();
                    // The first audio format is used. An empty list throws here, and nothing plays
                    // but an error toast.
                    music.setPlayUrl(audioFormats.get(0).url());
                    // set Playlist
                    setMusicListToPlayerService();
                    // The queue index comes from indexOf in the adapter's list, the same list just
                    // handed to the player service, so the index and the queue match; an item
                    // missing from the list gives -1.
                    mainActivity.start(music, mAdapter.getDataList().indexOf(music));
                } catch (Exception e) {
                    G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                }
            }

            @Override
            public void onError(String message) {
                dismissLoading();
                G_ToastUtils.commonToast(getContext(), "Fail, please try again");
            }
        }).executeInParallel();

    }

    /**
     * Play-icon taps do nothing; playback starts only through onItemClick.
     */
    @Override
    public void onPlayIconClick(View view, int position) {
    }

    @Override
    public void onDownIconClick(View view, int position) {
        // The position indexes the adapter's current data list, so it must be read before a new
        // search or page changes that list.
        Constants.showDownload();
        showLoading();
        // The field musicInfo is replaced by a later tap, so the callback uses music, the item of
        // this tap.
        musicInfo = mAdapter.getDataList().get(position);
        final Music music = musicInfo;
        String artist = musicInfo.getSingerName();
        String song = musicInfo.getSongName();
        new GetYoutubeVideoTask(musicInfo.getSongmid(), new GetYoutubeListener() {
            @Override
            public void onGet(VideoInfo video) {
                dismissLoading();
                try {
                    List<AudioFormat> audioFormats = video.audioFormats();
                    // The same first-format URL is stored in downloadUrl and as the item's play
                    // URL, and startDownloadMusic then reads it back from the item.
                    downloadUrl = audioFormats.get(0).url();
                    music.setPlayUrl(audioFormats.get(0).url());
                    startDownloadMusic(music, ".mp3");

                } catch (Exception e) {
                    G_ToastUtils.commonToast(getContext(), "Fail, please try again");
                }
            }

            @Override
            public void onError(String message) {
                dismissLoading();
                G_ToastUtils.commonToast(getContext(), "Fail, please try again");
            }
        }).executeInParallel();

    }

    /**
     * Downloads by the item's play URL and uses the song name as the title; when the play URL is
     * null, nothing happens.
     */
    private void startDownloadMusic(Music musicInfo, String fileType) {
        if (musicInfo.getPlayUrl() == null) {

        } else {
            Downloader downloader = new Downloader();
            downloader.setContext(getContext())
                    .setDownloadUrl(musicInfo.getPlayUrl())
                    .setTitle(musicInfo.getSongName()).download();
        }
    }

    private void setMusicListToPlayerService() {
        // The playlist is replaced only when the activity and its play-service binder exist and
        // there is at least one row, so a tap before the player service connects plays without
        // updating the queue.
        if (mainActivity != null && mainActivity.getSimplePlayServiceBinder() != null && !mAdapter.getDataList().isEmpty()) {
            mainActivity.getSimplePlayServiceBinder().getService().setPlayList(mAdapter.getDataList());
        }
    }

    /**
     * Never triggered while pull-to-refresh stays disabled in onCreateView.
     */
    @Override
    public void onRefreshing() {

    }
}
