/*
 * Abstract base activity that starts and binds the background play service, registers itself as
 * that service's playback listener, and drives a bottom control bar with play/pause, next,
 * play-mode and download buttons. Once the binding arrives, onConnected copies the service's
 * current song, progress and play state into the bar. Later the service's callbacks (play, pause,
 * onStart, onChange, updateProgress, onBufferingUpdate) refresh the bar and are forwarded to
 * whichever of the two player UIs exist: a G_NowPlayingFragment placed over the content view, and
 * a PlayerActivity shown through its own show call. Subclasses must call setContentView with a
 * layout holding the control-bar ids, because the connection and the callbacks write straight into
 * those views.
 */
package com.calnotra.bnewmusicplayer.aui.amediaplaerui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService;
import com.calnotra.bnewmusicplayer.GlideApp;
import com.calnotra.bnewmusicplayer.PlayerActivity;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.G_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.aplayview.G_NowPlayingFragment;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_StatusBarUtil;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.dsfgfgf.vipnewfsmusigfg.R;

public abstract class G_BaseMusicMediaPlayerActivity extends AppCompatActivity implements G_MediaPlayerPlayBack {
    private static final String TAG = G_LogHelper.makeLogTag(G_BaseMusicMediaPlayerActivity.class);
    /**
     * True while the now-playing fragment is visible; it gates showPlayer, showPlayingFragment and
     * back handling.
     */
    protected boolean isPlayingFragmentShowed = false;
    protected ImageView mAlbumArt;
    /**
     * Album art source chosen in setMediaMetadata: an image URL for online songs or a local album
     * path for local ones.
     */
    private String mArtUrl;
    /**
     * Created lazily on first showPlayingFragment, then only shown or hidden, so the same instance
     * keeps receiving playback callbacks.
     */
    private G_NowPlayingFragment playingFragment;
    private PlayerActivity playerFragment;
    /**
     * Null until the service connection delivers the binder; the pausePlayer, resumePlayer,
     * skipNextMusic and showPlayer paths read it without a null check.
     */
    private G_SimpleBackgroundPlayService.SimplePlayBinder simplePlayBinder;
    private boolean isConnectPlayService;
    private ConstraintLayout mControlsBarContainer;
    private ImageButton mPlayPause;
    private TextView mTitle;
    private TextView mSubtitle;
    private ProgressBar mProgressBar;
    private ImageButton mNext;
    private ImageButton mPlayMode;
    private ImageButton mDownload;
    /**
     * Last song accepted by setMediaMetadata; setMusicProgress needs it for the duration.
     */
    private Music music;
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            simplePlayBinder = (G_SimpleBackgroundPlayService.SimplePlayBinder) iBinder;
            // Registering here lets the service call back this activity's G_MediaPlayerPlayBack
            // methods; onDestroy removes the listener again.
            simplePlayBinder.getService().addMediaPlayBackListener(G_BaseMusicMediaPlayerActivity.this);
            isConnectPlayService = true;
            // onConnected fills the bar first, then the onMediaControllerConnected hook gives
            // subclasses a chance to react.
            onConnected();
            onMediaControllerConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before the binding exists would reach the service through a null binder, so
            // they only show a toast.
            if (!isConnected() || getSimplePlayServiceBinder() == null) {
                G_ToastUtils.commonToast(v.getContext(), "Encountered some problems，please change song or feedback");
                return;
            }
            G_SimpleBackgroundPlayService.PlayStateEnum playState = getSimplePlayServiceBinder().getService().getPlayState();
            G_LogHelper.d(TAG, "Button pressed, in state " + playState);
            switch (v.getId()) {
                //控制栏播放模式
                case R.id.ib_play_mode:
                    // Each press cycles QUEUE to SINGLE to RANDOM and back to QUEUE, updating the
                    // icon and the app-wide mode together.
                    G_PlayMode playMode = G_MyApplication.Companion.getPlayMode();
                    switch (playMode) {
                        case QUEUE: {
                            mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_single);
                            G_MyApplication.Companion.setPlayMode(G_PlayMode.SINGLE);
                            break;
                        }
                        case SINGLE: {
                            mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_random);
                            G_MyApplication.Companion.setPlayMode(G_PlayMode.RANDOM);
                            break;
                        }
                        // Reached from RANDOM and from any other mode value, both of which reset
                        // to QUEUE.
                        default: {
                            mPlayMode.setImageResource(R.drawable.g_ic_control_bar_play_mode_queue);
                            G_MyApplication.Companion.setPlayMode(G_PlayMode.QUEUE);
                            break;
                        }
                    }
                    break;
                //下载音乐
                case R.id.ib_download:
                    if (getSimplePlayServiceBinder().getService().getCurrentPlayingMusic() == null) {
                        G_ToastUtils.commonToast(G_BaseMusicMediaPlayerActivity.this, "No songs are playing");
                    } else {
                        downloadCurrentMusic();
                    }
                    break;
                // Tapping the bar itself, outside the buttons, opens the now-playing fragment.
                case R.id.play_controls_bar_container:
                    showPlayingFragment();
                    break;
                case R.id.play_pause:
                    G_LogHelper.d(TAG, "Play button pressed, in state " + playState);
                    // Paused, stopped or not-yet-started states resume; playing or preparing
                    // states pause; any other state, such as an error, is ignored.
                    if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED ||
                            playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_STOPPED ||
                            playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_NONE) {
                        resumePlayer();
                    } else if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING ||
                            playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PREPARING) {
                        pausePlayer();
                    }
                    break;
                case R.id.skip_next:
                    skipNextMusic(G_MyApplication.Companion.getPlayMode());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G_LogHelper.d(TAG, "Activity onCreate");
        // The binder field is always null in a fresh instance, so every onCreate starts and binds
        // the service.
        if (simplePlayBinder == null) {
            startSimpleBackgroundPlayService();
        }
        G_StatusBarUtil.transparencyBar(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Wires the control bar right after each layout inflation, so every subclass layout must
        // contain all the bar views.
        setControlsBarView();
    }

    /***
     * 底部播放控制栏设置
     */

    public void setControlsBarView() {
        mControlsBarContainer = findViewById(R.id.play_controls_bar_container);
        mControlsBarContainer.setOnClickListener(mButtonListener);
        mPlayPause = findViewById(R.id.play_pause);
        mPlayPause.setEnabled(true);
        mPlayPause.setOnClickListener(mButtonListener);
        mNext = findViewById(R.id.skip_next);
        mNext.setEnabled(true);
        mNext.setOnClickListener(mButtonListener);
        mTitle = findViewById(R.id.song_name);
        mSubtitle = findViewById(R.id.artist);
        mAlbumArt = findViewById(R.id.album_art);
        mProgressBar = findViewById(R.id.progressBar);
        mPlayMode = findViewById(R.id.ib_play_mode);
        mPlayMode.setEnabled(true);
        mPlayMode.setOnClickListener(mButtonListener);
        mDownload = findViewById(R.id.ib_download);
        mDownload.setEnabled(true);
        mDownload.setOnClickListener(mButtonListener);
        // The download button is kept only on G_MainActivity and hidden in every other subclass.
        if (!(this instanceof G_MainActivity)) {
            mDownload.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        G_LogHelper.d(TAG, "Activity onStart");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        G_LogHelper.d(TAG, "Activity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        G_LogHelper.d(TAG, "Activity onDestroy");
        // Only unbinds if a binder was delivered; onServiceDisconnected leaves the field as it
        // was.
        if (simplePlayBinder != null) {
            simplePlayBinder.getService().removePlayBackListener(this);
            unbindService(playServiceConnection);
            isConnectPlayService = false;
        }
    }

    /**
     * 启动并绑定后台播放服务
     */

    private void startSimpleBackgroundPlayService() {
        Intent intent = new Intent(this, G_SimpleBackgroundPlayService.class);
        // Starting the service as well as binding it keeps playback alive after this activity
        // unbinds in onDestroy.
        startService(intent);
        bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 从指定位置开始播放列表
     */
    private void startPlayMusicAndListLoop(int position) {
        // Hands the list position to the service, which plays the list from there.
        simplePlayBinder.getService().playMusicList(position);
    }

    public void onPlay(final Music music) {
        if (music == null) {
            return;
        }
        // Posting to the main looper keeps the view updates on the UI thread whatever thread the
        // callback arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setMediaMetadata(music);
                // While paused no progress updates may arrive, so the bar's progress is set once
                // from the service's stored position.
                if (simplePlayBinder != null &&
                        simplePlayBinder.getService().getPlayState().equals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED)) {
                    setMusicProgress(simplePlayBinder.getService().getPlayingProgress());
                }
            }
        });
    }

    /**
     * 暂停播放
     */

    public void pausePlayer() {
        simplePlayBinder.getService().pausePlayer();
    }

    /**
     * 继续播放
     */

    public void resumePlayer() {
        simplePlayBinder.getService().resumePlayer();
    }


    /**
     * 跳转到下一首
     */

    public void skipNextMusic(G_PlayMode playMode) {
        simplePlayBinder.getService().skipNextMusic(playMode);
    }

    public G_SimpleBackgroundPlayService.SimplePlayBinder getSimplePlayServiceBinder() {
        return simplePlayBinder;
    }

    /**
     * 显示播放界面
     */

    public void showPlayer() {
        // Nothing is shown when the service has no current song.
        if (simplePlayBinder.getService().getCurrentPlayingMusic() == null) {
            return;
        }
        if (!isPlayingFragmentShowed) {
            if (playerFragment == null) {
                playerFragment = new PlayerActivity();
            }
            // Guards against calling show twice on a fragment that is already added.
            if (!playerFragment.isAdded()) {
                playerFragment.show(this.getSupportFragmentManager(), "");
            }
        }
    }


    protected void showPlayingFragment() {
        if (simplePlayBinder.getService().getCurrentPlayingMusic() == null) {
            return;
        }
        if (!isPlayingFragmentShowed) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.g_fragment_slide_up, 0);
            // The first time, the fragment replaces the content view's children; later calls only
            // show the hidden instance.
            if (playingFragment == null) {
                playingFragment = new G_NowPlayingFragment();
                transaction.replace(android.R.id.content, playingFragment);
            } else {
                transaction.show(playingFragment);
            }
            // Allowing state loss lets the commit go ahead even after the activity state has been
            // saved.
            transaction.commitAllowingStateLoss();
            isPlayingFragmentShowed = true;
            // The screen is kept on while the now-playing fragment is visible; hidePlayingFragment
            // clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Assumes showPlayingFragment has already created playingFragment; onBackPressed only calls
     * this when that field is set and the fragment is shown.
     */
    protected void hidePlayingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(0, R.anim.g_fragment_slide_down);
        transaction.hide(playingFragment);
        transaction.commitAllowingStateLoss();
        isPlayingFragmentShowed = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onPlaybackStateChanged(G_SimpleBackgroundPlayService.PlayStateEnum playState) {
        G_LogHelper.d(TAG, "onPlaybackStateChanged ", playState);
        // STATE_NONE and null leave the button icon unchanged.
        if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_NONE || playState == null) {
            return;
        }
        // Paused and stopped states show the play icon; every other handled state, error included,
        // shows the pause icon.
        boolean enablePlay = false;
        switch (playState) {
            case STATE_PAUSED:
            case STATE_STOPPED:
                enablePlay = true;
                break;
            case STATE_ERROR:
                G_LogHelper.e(TAG, "error playbackstate: ", "ERROR_STATE");
                Toast.makeText(this, "Play error,please restart app", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        if (enablePlay) {
            mPlayPause.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.g_ic_controls_play));
        } else {
            mPlayPause.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.g_ic_controls_pause));
        }

    }


    public void setMediaMetadata(Music music) {
        if (music == null) {
            return;
        }
        mTitle.setText(music.getSongName());
        mSubtitle.setText(music.getSingerName());
        // A song with no type is treated as local, and the field is written back onto the Music
        // object.
        if (music.getType() == null) {
            music.setType(Music.Type.LOCAL);
        }
        switch (music.getType()) {
            case ONLINE:
                mArtUrl = music.getImageUrl();
                break;
            case LOCAL:
                mArtUrl = music.getAlbumLocalPath();
                break;
            default:
                break;
        }
        // Glide loads the art with a default cover placeholder; any exception it throws is
        // rethrown as a NullPointerException naming this activity class.
        try {
            GlideApp.with(getApplicationContext())
                    .load(mArtUrl)
                    .placeholder(R.drawable.g_ic_music_default_cover)
                    .into(mAlbumArt);
        } catch (Exception e) {
            throw  new NullPointerException ("Glide Error Because： "+ this.getClass().getSimpleName()+" is Destroyed");
        }
        // Stored only after the views are updated, so a null song leaves the previous one in
        // place.
        this.music = music;


    }

    /**
     * The maximum is the song duration times 1000, so a duration of 200 gives a bar range of 0 to
     * 200000 for the progress value; without a stored song nothing changes.
     */
    public void setMusicProgress(int progress) {
        if (music != null) {
            mProgressBar.setMax(music.getDuration() * 1000);
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * Syncs the bar with the service in order: song text and art, then progress (which needs the
     * song just stored), then the play/pause icon, and finally publishes the service through the
     * application companion.
     */
    public void onConnected() {
        if (simplePlayBinder == null) {
            return;
        }
        setMediaMetadata(simplePlayBinder.getService().getCurrentPlayingMusic());
        setMusicProgress(simplePlayBinder.getService().getPlayingProgress());
        Log.e(TAG, "onConnected" + this);
        onPlaybackStateChanged(simplePlayBinder.getService().getPlayState());
        G_MyApplication.Companion.setSimpleBackgroundPlayService(simplePlayBinder.getService());
    }

    /**
     * Empty hook called right after onConnected; subclasses override it to act once the service is
     * bound.
     */
    protected void onMediaControllerConnected() {

    }

    public boolean isConnected() {
        return isConnectPlayService;
    }

    /**
     * A null song shows an error toast and returns before anything is played; otherwise the list
     * starts at position, online songs open the player, and the button is switched to the pause
     * icon right away instead of waiting for a callback.
     */
    public void start(Music music, int position) {
        try {

            if (music != null) {
                startPlayMusicAndListLoop(position);
            } else {
                G_ToastUtils.playingSongError(this);
                return;
            }

            if (music.getType() == Music.Type.ONLINE) {
                showPlayer();
            }

            // The player is only told about the song if it has been created by an earlier or the
            // current showPlayer call.
            if (playerFragment != null) {
                playerFragment.start(music);
            }
            onPlaybackStateChanged(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            G_LogHelper.e(TAG, e);
        }
    }

    @Override
    public void play() {
        onPlaybackStateChanged(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING);
        if (playingFragment != null) {
            playingFragment.onPlayerResume();
        }
        if (playerFragment != null) {
            playerFragment.onPlayerResume();
        }

    }

    @Override
    public void pause() {
        onPlaybackStateChanged(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED);
        if (playingFragment != null) {
            playingFragment.onPlayerPause();
        }
        if (playerFragment != null) {
            playerFragment.onPlayerPause();
        }
    }

    @Override
    public void onStart(Music music) {
        onPlay(music);
        if (playingFragment != null) {
            playingFragment.onChange(music);
        }
        if (playerFragment != null) {
            playerFragment.onStartPlay(music);
        }
        // Reading the state from the service instead of assuming playing keeps the icon right if
        // the song is still preparing or failed.
        onPlaybackStateChanged(simplePlayBinder.getService().getPlayState());
    }

    @Override
    public void onChange(Music music) {
        onPlay(music);
        if (playingFragment != null) {
            playingFragment.onChange(music);
        }
        if (playerFragment != null) {
            playerFragment.onChange(music);
        }
        onPlaybackStateChanged(simplePlayBinder.getService().getPlayState());
    }

    @Override
    public void updateProgress(int progress) {
        if (mProgressBar != null) {
            setMusicProgress(progress);
        }
        if (playingFragment != null) {
            playingFragment.updateProgress(progress);
        }
        if (playerFragment != null) {
            playerFragment.updateProgress(progress);
        }

    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (playingFragment != null) {
            playingFragment.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides a shown now-playing fragment.
        if (playingFragment != null && isPlayingFragmentShowed) {
            hidePlayingFragment();
            return;
        } else if (!(this instanceof G_MainActivity)) {
            super.onBackPressed();
        }
    }

    /**
     * Empty by default; the download button calls it only when the service has a current song.
     */
    protected void downloadCurrentMusic() {
    }
}
