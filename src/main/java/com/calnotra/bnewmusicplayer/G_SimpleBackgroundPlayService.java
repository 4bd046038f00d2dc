/*
 * Runs music playback inside a bound Android service. It holds a playlist of Music entries, turns
 * each entry into a playable URL, plays it with an ExoPlayer and reports events to registered
 * G_MediaPlayerPlayBack listeners. Clients bind through onBind, get the service from
 * SimplePlayBinder, call setPlayList and then playMusicList, and after that drive pause, resume,
 * seek and skipping. A receiver registered in onCreate lets the buttons on an ongoing notification
 * do the same. The player's READY and ENDED states feed back into listener onStart and
 * skipNextMusic, and a Handler runnable reports the position every second. mPlayingPosition,
 * mCurrentPlayingMusic and playState are the shared state that these paths read and write.
 */
package com.calnotra.bnewmusicplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.calnotra.GetYoutubeListener;
import com.calnotra.GetYoutubeVideoTask;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.G_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.youtube.GetDesiredStreamListener;
import com.calnotra.bnewmusicplayer.youtube.GetVideoStreamTask;
import com.calnotra.bnewmusicplayer.youtube.StreamMetaData;
import com.bumptech.glide.request.target.NotificationTarget;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.github.kiulian.downloader.model.videos.VideoInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaPlayer callbacks mirror what the ExoPlayer listener in initSimpleMusicPlayer does:
 * start playback, fill in a missing duration, notify listeners and skip on completion.
 */
public class G_SimpleBackgroundPlayService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Assigned in onCreate and used for every notify and cancel with the shared id 123789.
     */
    private NotificationManager notificationManager;
    private final String
            TAG = G_LogHelper.makeLogTag(G_SimpleBackgroundPlayService.class);

    /**
     * Every playback event is fanned out to each entry in order. add does not check for
     * duplicates, so a listener added twice gets each event twice.
     */
    private List<G_MediaPlayerPlayBack> mPlayBackListenerList = new ArrayList<>();

    /**
     * setPlayList refills this same list object, and getPlayList hands out this object rather than
     * a copy.
     */
    private List<Music> mMusicList = new ArrayList<>(); //Danh sách phát
    /**
     * Can be briefly out of range after removals; playMusicList wraps whatever index it is given
     * before using it.
     */
    private int mPlayingPosition = 0;
    /**
     * Null before the first startPlayer and again after stopPlayer releases it.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * URL most recently passed to startPlayer; initSimpleMusicPlayer reads it to build the
     * MediaItem.
     */
    private String musicUrl;

    private SimplePlayBinder simplePlayBinder=new SimplePlayBinder();
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the service,
     * the main thread, and the progress runnable runs there.
     */
    private Handler handler=new Handler();
    /**
     * Set true by startPlayer and cleared only by stopPlayer, so it stays true while paused; pause
     * and progress reporting are gated on it.
     */
    private boolean isPlayingSong=false;

    /**
     * Besides the notification icon, this state decides whether READY auto-plays, whether
     * resumePlayer acts, and whether seekTo reaches the player.
     */
    private PlayStateEnum playState=PlayStateEnum.STATE_NONE;
    /**
     * Written by the progress loop once a second and directly by seekTo.
     */
    private int mCurrentProgress=0; // Vị trí phát hiện tại (ms)

    /**
     * Set in playMusicList before the URL is resolved; the asynchronous callbacks compare against
     * it by identity so a stale lookup never starts playback.
     */
    private Music mCurrentPlayingMusic;

    /**
     * Only resetNotification assigns this, and updateNotification posts nothing while it is null.
     */
    private NotificationCompat.Builder notBuilder;
    private RemoteViews notRemoteView;
    private RemoteViews bigNotRemoteView;

    /**
     * Written by skipNextMusic(G_PlayMode); the skip order itself is read from G_MyApplication's
     * play mode.
     */
    private G_PlayMode playMode = G_PlayMode.QUEUE;

    /**
     * Inflates the compact and expanded layouts, wires their buttons through setupNotification,
     * and wraps them in an ongoing max-priority builder. showNotification posts the result
     * directly, while resetNotification keeps it in the field for later icon updates.
     */
    private NotificationCompat.Builder createNotification(){
        // RemoteViews inflates the layout inside the named package, so this string has to be the
        // package that owns the R resources imported above.
        notRemoteView = new RemoteViews(
                "com.dsfgfgf.vipnewfsmusigfg",
                R.layout.g_player_notification
        );

        bigNotRemoteView = new RemoteViews(
                "com.dsfgfgf.vipnewfsmusigfg",
                R.layout.g_player_notification_expanded
        );

        // With no current song, setupNotification returns at once and both views keep their layout
        // defaults.
        setupNotification(notRemoteView);
        setupNotification(bigNotRemoteView);

        // This local builder shadows the notBuilder field, so showNotification posts a notification
        // without storing the builder. On Android 8 and later it is shown only if a channel with
        // this id exists.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this, "CHANELL")
                .setOngoing(true)
                .setSmallIcon(R.drawable.exo_icon_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCustomContentView(notRemoteView)
                .setCustomBigContentView(bigNotRemoteView);

        // Notification priority applies on API 16 and later, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Both views are targeted at the cover image under the shared id 123789.
        loadImage(notRemoteView, notBuilder);
        loadImage(bigNotRemoteView, notBuilder);

        return notBuilder;
    }

    // Đặt thông số của thanh bar như hình ảnh, tên bài hát, ...
    private void setupNotification(RemoteViews remoteViews) {
        // Nothing is known to show until playMusicList has set a current song.
        if (mCurrentPlayingMusic == null) return;

        // Đặt tên bài hát và tên ca sĩ
        remoteViews.setTextViewText(R.id.notificationSongName, mCurrentPlayingMusic.getSongName());
        remoteViews.setTextViewText(R.id.notificationArtist, mCurrentPlayingMusic.getSingerName());

        // Cho phép nút Play
        remoteViews.setOnClickPendingIntent(
                R.id.notificationPlayPause,
                PendingIntent.getBroadcast(
                        this,
                        123789,
                        new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE"),
                        Constants.getPendingFlag()
                )
        );

        // Cho phép nút Close
        remoteViews.setOnClickPendingIntent(
                R.id.notificationStop,
                PendingIntent.getBroadcast(
                        this,
                        123789,
                        new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE"),
                        Constants.getPendingFlag()
                )
        );

        // Cho phép nút Repeat
        remoteViews.setOnClickPendingIntent(
                R.id.notificationRepeat,
                PendingIntent.getBroadcast(
                        this,
                        123789,
                        new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.REPEAT"),
                        Constants.getPendingFlag()
                )
        );

        // Tapping the body of the notification opens G_MainActivity.
        remoteViews.setOnClickPendingIntent(
                R.id.notificationContent,
                PendingIntent.getActivity(
                        this,
                        123789,
                        new Intent(this, G_MainActivity.class),
                        Constants.getPendingFlag()
                )
        );

        // Previous and next buttons get icons and actions only when there is more than one song;
        // with one song those views keep whatever the layout defines.
        if (mMusicList.size() > 1) {
            remoteViews.setInt(R.id.notificationFRewind, "setImageResource", R.drawable.exo_controls_previous);
            remoteViews.setInt(R.id.notificationFForward, "setImageResource", R.drawable.exo_controls_next);
            remoteViews.setOnClickPendingIntent(
                    R.id.notificationFRewind,
                    PendingIntent.getBroadcast(
                            this,
                            123789,
                            new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_PREVIOUS"),
                            Constants.getPendingFlag()
                    )
            );
            remoteViews.setOnClickPendingIntent(
                    R.id.notificationFForward,
                    PendingIntent.getBroadcast(
                            this,
                            123789,
                            new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_NEXT"),
                            Constants.getPendingFlag()
                    )
            );
        }

        // Kiểm trả xem bài hát đang Playing hay giang dừng để THay đổi hình ảnh Play/Pause ở status bar
        if (playState == PlayStateEnum.STATE_PLAYING) {
            // This runs while the new builder is still being built, so it reposts with whatever
            // builder the field held before this rebuild, or does nothing if the field is null.
            updateNotification(R.drawable.exo_controls_pause);
        } else {
            updateNotification(R.drawable.exo_controls_play);
        }
    }


    /**
     * Synchronized so that icon changes on the two views and the repost happen together.
     */
    private synchronized void updateNotification(int drawableId) {
        if (notBuilder == null) return;
        // Passing -1 leaves the play/pause icon unchanged and only reposts the stored builder.
        if (drawableId != -1) {
            if (notRemoteView != null) {
                notRemoteView.setImageViewResource(R.id.notificationPlayPause, drawableId);
            }
            if (bigNotRemoteView != null) {
                bigNotRemoteView.setImageViewResource(R.id.notificationPlayPause, drawableId);
            }
        }
        // The field notBuilder is assigned only in resetNotification, so before the first pause or
        // resume this returns without posting anything. The id 123789 must match notify in
        // showNotification, cancel in Receive and the NotificationTarget, or the updates land on a
        // different notification.
        notificationManager.notify(123789, notBuilder.build());
    }

    /**
     * Builds the notification from the given builder and creates a Glide NotificationTarget for
     * the cover view under id 123789.
     */
    private void loadImage(RemoteViews remoteViews, NotificationCompat.Builder builder) {
        new NotificationTarget(getApplicationContext(), R.id.notificationCover, remoteViews, builder.build(), 123789);
    }

    /**
     * Posts a freshly built notification on each call; startPlayer calls it every time a song
     * starts.
     */
    void showNotification(){
        notificationManager.notify(123789,createNotification().build());
    }


    /**
     * Keeps the rebuilt builder so the following updateNotification can set the play/pause icon on
     * its views and repost it.
     */
    private void resetNotification() {
        notBuilder = createNotification();
    }

    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private Receive receive;

    /**
     * These actions must match the Intent actions set in setupNotification, or the button taps
     * never reach Receive.
     */
    protected void setupBroadcastReceiver(){
        receive = new Receive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE");
        filter.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE");
        filter.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.REPEAT");
        filter.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_PREVIOUS");
        filter.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_NEXT");
        registerReceiver(receive,filter);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any notify; startPlayer and the receiver both depend on it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        setupBroadcastReceiver();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default start mode; all control goes through the bound interface.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.w("播放服务","已经销毁");
        super.onDestroy();
        // The progress loop and the notification receiver end with the service.
        stopUpdateProgress();
        // Pairs with registerReceiver in setupBroadcastReceiver.
        unregisterReceiver(receive);
        if (exoPlayer!=null){
            // Frees the player's decoders and buffers; this is skipped if nothing was ever played
            // or stopPlayer already released it.
            exoPlayer.release();
        }
        stopSelf();
    }

    /**
     * Prepares a player for musicUrl. If none exists one is built; if a song was already started,
     * stopPlayer releases the old player and sets exoPlayer to null, and the block below builds a
     * new one. For example, a second song starts from a fresh player whose listener refers to the
     * new song.
     */
    private void initSimpleMusicPlayer(){
        if (exoPlayer==null){
            playState=PlayStateEnum.STATE_NONE;
            exoPlayer=new SimpleExoPlayer.Builder(this).build();
            playState=PlayStateEnum.STATE_IDLE;
            Log.d("initSimpleMusicPlayer","1");
        }else {
            if (isPlayingSong){
                stopPlayer();
                playState=PlayStateEnum.STATE_IDLE;
                Log.d("initSimpleMusicPlayer","2");
            }
        }
        try {
            // Covers the case where stopPlayer just nulled the player in the branch above.
            if (exoPlayer==null){
                exoPlayer=new SimpleExoPlayer.Builder(this).build();
            }
            // Any failure here, such as an unparsable or null URL, lands in the catch below and is
            // only logged, so playback silently does not start.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(musicUrl));
            exoPlayer.setMediaItem(mediaItem);
            // prepare runs asynchronously, and actual playback begins in the READY branch of the
            // listener below.
            exoPlayer.prepare();

            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    switch (state) {
                        // Buffering is reported to listeners as the fixed value 1 rather than a
                        // real percentage.
                        case Player.STATE_BUFFERING:
                            for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
                                listener.onBufferingUpdate(1);
                            }
                            break;
                        // READY is reported again after every rebuffer or seek, so listener
                        // onStart can run several times for one song. A pause made meanwhile
                        // holds: play() runs only when not PAUSED.
                        case Player.STATE_READY:
                            if (playState != PlayStateEnum.STATE_PAUSED) exoPlayer.play();
                            // Duration is stored in seconds: the cast applies first, then the
                            // division, so 215000 ms becomes 215. It is only filled in when the
                            // Music has none.
                            if (mCurrentPlayingMusic.getDuration() == 0) {
                                mCurrentPlayingMusic.setDuration((int) exoPlayer.getDuration() / 1000);
                            }
                            for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
                                listener.onStart(mCurrentPlayingMusic);
                            }
                            break;
                        // A natural end passes complete=true, so SINGLE mode replays the same
                        // index.
                        case Player.STATE_ENDED:
                            skipNextMusic(true);
                            break;
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * MediaPlayer.OnPreparedListener
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        exoPlayer.play();
        if (mCurrentPlayingMusic.getDuration() == 0) {
            mCurrentPlayingMusic.setDuration(mp.getDuration() / 1000);
        }
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
            listener.onStart(mCurrentPlayingMusic);
        }
    }

    /*
     * MediaPlayer.OnBufferingUpdateListener
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Forwards the MediaPlayer buffer percentage, 0 to 100, to every listener.
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
            listener.onBufferingUpdate(percent);
        }
    }

    /*
     * MediaPlayer.OnErrorListener
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Music_onError", "onError: " + what + " " + extra);
        // Returning true tells MediaPlayer the error was handled, so it does not follow up with
        // onCompletion.
        return true;
    }

    /*
     * MediaPlayer.OnCompletionListener
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Treated as a natural end, like ExoPlayer's STATE_ENDED.
        skipNextMusic(true);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, so all clients share this one service.
        return simplePlayBinder;
    }

    /**
     * Lets a bound client reach the service object directly; this only works within the same
     * process.
     */
    public final class SimplePlayBinder extends Binder {
        public  G_SimpleBackgroundPlayService getService(){
            return G_SimpleBackgroundPlayService.this;
        }
    }

    /**
     * The order matters: the URL must be stored before initSimpleMusicPlayer reads it, and the
     * state is set to PLAYING before READY arrives, so the READY branch calls play instead of
     * holding a pause.
     */
    public void startPlayer(String musicUrl){
        this.musicUrl=musicUrl;
        initSimpleMusicPlayer();
        playState=PlayStateEnum.STATE_PLAYING;
        isPlayingSong=true;
        // Starts or extends the one-second progress loop.
        updateProgress();
        showNotification();
    }

    /**
     * Acts only once a song has been started; the loop stops so listeners stop getting position
     * updates while paused.
     */
    public void pausePlayer(){
        if (exoPlayer!=null&&isPlayingSong){
            exoPlayer.pause();
            playState=PlayStateEnum.STATE_PAUSED;
            stopUpdateProgress();
            for(G_MediaPlayerPlayBack listener:mPlayBackListenerList) {
                listener.pause();
            }
            // Rebuilds the builder so the icon change below has a stored builder to repost.
            resetNotification();
            updateNotification(R.drawable.exo_controls_play);
        }
    }

    /**
     * Same pause steps as pausePlayer, but without touching the notification; Receive cancels it
     * right after this.
     */
    private void pauseOnCloseNotification(){
        if (exoPlayer!=null&&isPlayingSong){
            exoPlayer.pause();
            playState=PlayStateEnum.STATE_PAUSED;
            stopUpdateProgress();
            for(G_MediaPlayerPlayBack listener:mPlayBackListenerList) {
                listener.pause();
            }
        }
    }

    /**
     * Acts only from PAUSED, so resuming a stopped or never-started player does nothing.
     */
    public void resumePlayer(){
        if (exoPlayer!=null&&playState==PlayStateEnum.STATE_PAUSED){
            exoPlayer.play();
            for(G_MediaPlayerPlayBack listener:mPlayBackListenerList){
                listener.play();
            }
            updateProgress();
            // Set after play so a READY during rebuffering auto-plays from now on.
            playState=PlayStateEnum.STATE_PLAYING;
            resetNotification();
            updateNotification(R.drawable.exo_controls_pause);
        }
    }

    /**
     * Releases the player and sets it to null, so any later call has to go through
     * initSimpleMusicPlayer again; the state ends as NONE.
     */
    public void stopPlayer(){
        if (exoPlayer!=null){
            exoPlayer.stop();
            playState=PlayStateEnum.STATE_STOPPED;
            exoPlayer.release();
            exoPlayer=null;
            isPlayingSong=false;
            playState=PlayStateEnum.STATE_NONE;
        }
    }

    /**
     * Stays true while paused; it means a song has been started and not stopped, not that sound is
     * playing.
     */
    public Boolean isSimplePlayerPlaying(){
        return isPlayingSong;
    }

    public PlayStateEnum getPlayState(){
        return playState;
    }

    /**
     * Each call posts the runnable once more.
     */
    public void updateProgress(){
        handler.post(mUpdateProgress);
    }

    /**
     * Removes every pending post of the runnable, ending the loop until updateProgress is called
     * again.
     */
    public void stopUpdateProgress(){
        handler.removeCallbacks(mUpdateProgress);
    }

    /**
     * Reads the position in milliseconds and hands it to the listeners. When the player is null
     * the exception is caught, and the progress is reported as 0 if isPlayingSong is set.
     */
    private Runnable mUpdateProgress=new Runnable() {
        @Override
        public void run() {
            int progress=0;
            try {
                progress = (int) exoPlayer.getCurrentPosition();
                mCurrentProgress=progress;
            }catch (Exception e){
                e.printStackTrace();
                G_LogHelper.d(TAG,"Update Progress Error");
            }
            // Position reports go out only after a song has been started and not stopped.
            if (isPlayingSong){
                for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
                    listener.updateProgress(progress);
                }
            }
            // Reschedules itself, so the loop runs every second until stopUpdateProgress removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Replaces the contents but keeps the same list object. mPlayingPosition is not reset and can
     * point at a different song after this.
     */
    public void setPlayList(List<Music> list) {
        mMusicList.clear();
        mMusicList.addAll(list);
    }

    public List<Music> getPlayList() {
        return mMusicList;
    }

    // Mở nghe nhạc của bài hát thứ postion tron trong mMusicList
    public void playMusicList(int position){
        // An empty list returns without changing anything, so the current song and player stay as
        // they are.
        if (mMusicList.isEmpty()) return; // Playlist vẫn chưa có bài hát

        // Wraps out-of-range indices: with 5 songs, -1 becomes 4 and 5 becomes 0, which lets
        // skipPreviousMusic and skipNextMusic pass neighbours blindly.
        if (position < 0) {
            position = mMusicList.size() - 1;
        } else if (position >= mMusicList.size()) {
            position = 0; //Nếu đang phát bài hát đến đang hát bài cuối thì phát bài vừa đầu
        }

        // An entry with a non-empty error is skipped forward with wrap-around, and only its
        // message is shown. With 3 songs all in error starting at 1: checked becomes 1 at index 2,
        // 2 at index 0, then 3, which reaches the size and returns without playing.
        if (mMusicList.get(position).getError()!=null&&!Objects.equals(mMusicList.get(position).getError(), "")) {
            G_ToastUtils.commonToast(this,mMusicList.get(position).getError());
            int checked = 0;
            while (mMusicList.get(position).getError()!=null&&!Objects.equals(mMusicList.get(position).getError(), "")) {
                if (++checked >= mMusicList.size()) return; // Tất cả bài hát đều lỗi
                position++;
                if (position < 0) {
                    position = mMusicList.size() - 1;
                } else if (position >= mMusicList.size()) {
                    position = 0;
                }
            }
        }
        // The position is committed before the type check below, so a rejected entry still becomes
        // the current position.
        mPlayingPosition = position;
        Music music = mMusicList.get(mPlayingPosition);
        if (music == null || music.getType() == null) return; // Bài hát lỗi
        // Cập nhật File đang phát cho những người nghe
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
            listener.onChange(music);
        }
        mCurrentPlayingMusic = music; //Gán CurrentPlayingMusic với bài hát đang phát
        // Only LOCAL and ONLINE types start playback; any other type only updates the position and
        // the current song.
        switch (music.getType()){
            case LOCAL:
                startPlayer(music.getLocalPath()); // Mở nhạc Local thì sử dụng link path
                break;
            case ONLINE:
                // VK, JMD and KW need a stored URL; the other platforms resolve one over the
                // network when it is missing.
                switch (music.getPlatform()){
                    case VK:
                    case JMD:
                    case KW:
                        // A missing URL only shows a toast, and the player keeps whatever it was
                        // doing.
                        if (music.getPlayUrl()!=null&&!"".equals(music.getPlayUrl())){
                            startPlayer(music.getPlayUrl());
                        }else {
                            G_ToastUtils.commonToast(getApplicationContext(),"Song does not exist");
                        }
                        break;
                    case YT: // Youtube thì sử dụng Video code, Ex: SUMxrOdAITg
                        if (music.getPlayUrl()!=null&&!"".equals(music.getPlayUrl())){
                            startPlayer(music.getPlayUrl());
                        }else {
                            // Resolves a stream for the songmid in the background; failure only
                            // shows a toast and does not skip to another song.
                            GetVideoStreamTask task = new GetVideoStreamTask(music.getSongmid(), new GetDesiredStreamListener() {
                                @Override
                                public void onGetDesiredStream(StreamMetaData desiredStreamMetaData) {
                                    // The resolved stream URL is stored on the Music, so replaying
                                    // it skips the lookup. It plays only if no other song was
                                    // picked meanwhile.
                                    music.setPlayUrl(desiredStreamMetaData.getUri().toString());
                                    if (music == mCurrentPlayingMusic) startPlayer(music.getPlayUrl());
                                }

                                @Override
                                public void onGetDesiredStreamError(String error) {
                                    G_ToastUtils.commonToast(getApplicationContext(),"Fail, please try again");
                                }
                            }, false);
                            task.executeInParallel();
                        }
                        break;
                    case YT2: // Youtube thì sử dụng Video code, Ex: SUMxrOdAITg
                        if (music.getPlayUrl()!=null&&!"".equals(music.getPlayUrl())){
                            startPlayer(music.getPlayUrl());
                        }else {
                            // Picks the best audio format from the fetched video info and caches
                            // its URL on the Music.
                            GetYoutubeVideoTask task = new GetYoutubeVideoTask(music.getSongmid(), new GetYoutubeListener() {
                                @Override
                                public void onGet(VideoInfo info) {
                                    music.setPlayUrl(info.bestAudioFormat().url());
                                    if (music == mCurrentPlayingMusic) startPlayer(music.getPlayUrl());
                                }

                                @Override
                                public void onError(String e) {
                                    G_ToastUtils.commonToast(getApplicationContext(),"Fail, please try again");
                                }
                            });
                            task.executeInParallel();
                        }
                        break;
                    // Uses a cached URL if there is one. Otherwise it queries a JSON endpoint with
                    // the song's hash and album id plus fixed query values, and the current-time
                    // parameter makes each request URL distinct.
                    case KG:
                        if (music.getPlayUrl()!=null&&!"".equals(music.getPlayUrl())){
                            startPlayer(music.getPlayUrl());
                        }else {
                            String url = "https://wwwapi.kugou.com/yy/index.php?" +
                                    "r=play/getdata" +
                                    "&hash=" + music.getHash() +
                                    "&album_id=" + music.getAlbumid() +
                                    "&dfid=3dTk9E0IfcV50gyRKr3OGZey" +
                                    "&mid=0407f15d60c01b0ccb16bf2323d904b2" +
                                    "&platid=" +
                                    "&_=" + System.currentTimeMillis();

                            // Sends a mobile browser user-agent with the request.
                            Request request = new Request.Builder()
                                    .url(url)
                                    .addHeader("user-agent","Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) " +
                                            "AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1")
                                    .build();

                            // OkHttp runs these callbacks on a background thread, so each one
                            // moves to the main thread through Constants.activity before touching
                            // the player.
                            Constants.getOkhttp().newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Constants.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the request fails, playback moves on to the next
                                            // song rather than stopping, unless another song was
                                            // picked meanwhile.
                                            if (music == mCurrentPlayingMusic) skipNextMusic(false);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    // The body is read on the background thread, because reading
                                    // it consumes the stream and that network work must stay off
                                    // the main thread.
                                    final String json = response.body().string();
                                    Constants.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject rootObj = new JSONObject(json);
                                                JSONObject data = rootObj.getJSONObject("data");
                                                // Unlike the other platforms, the URL is not stored
                                                // on the Music, so every play of this song fetches
                                                // it again.
                                                String play_url = data.getString("play_url");
                                                if (music == mCurrentPlayingMusic) startPlayer(play_url);
                                            }catch (JSONException e){
                                                // A response without data.play_url counts as a
                                                // failure and moves on to the next song.
                                                if (music == mCurrentPlayingMusic) skipNextMusic(false);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    // Always fetches, with no check for a cached URL, and looks the song up by its
                    // songmid.
                    case VN:
                        String url_vn_music = "http://old.chiasenhac.vn/api/listen.php?code=YOUR_CSN_API_CODE&return=json&m="+music.getSongmid();

                        Request request = new Request.Builder()
                                .url(url_vn_music)
                                .build();

                        Constants.getOkhttp().newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Constants.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A network failure only shows a toast; playback does not
                                        // move on.
                                        G_ToastUtils.commonToast(getApplicationContext(),"Fail, please try again");
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                final String json = response.body().string();
                                Constants.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            JSONObject rootObj = new JSONObject(json);
                                            JSONObject data = rootObj.getJSONObject("music_info");
                                            // Reads music_info.file_url and caches it on the
                                            // Music. A parse failure is swallowed and nothing
                                            // plays.
                                            String play_url = data.getString("file_url");
                                            music.setPlayUrl(play_url);
                                            if (music == mCurrentPlayingMusic) startPlayer(play_url);
                                        }catch (Exception e){ }
                                    }
                                });
                            }
                        });
                        break;
                }
                break;
        }
    }

    /**
     * Stores the given mode and then skips as a user action, complete=false, so SINGLE mode
     * advances instead of repeating.
     */
    public void skipNextMusic(G_PlayMode playMode){ this.playMode = playMode; skipNextMusic(false); }

    /**
     * complete is true only for a natural end. QUEUE plays the next index, SINGLE repeats on
     * completion and otherwise moves on, and RANDOM picks any index. For example, with 4 songs in
     * QUEUE at index 3, this calls playMusicList(4), which wraps to 0.
     */
    public void skipNextMusic(boolean complete){
        if (mMusicList.isEmpty()) return;

        switch (G_MyApplication.Companion.getPlayMode()) {
            case QUEUE: playMusicList(mPlayingPosition+1); break;
            case SINGLE: if (complete) playMusicList(mPlayingPosition); else playMusicList(mPlayingPosition+1); break;
            // A random index from 0 to size-1 that can equal the current one, so the same song may
            // play again.
            case RANDOM: mPlayingPosition = new Random().nextInt(mMusicList.size()); playMusicList(mPlayingPosition); break;
        }
    }

    public void getSearchedMusic(Music music){

    }

    /**
     * At index 0 this passes -1, which playMusicList wraps to the last song.
     */
    public void skipPreviousMusic() {
        if (mMusicList.isEmpty()) return;
        playMusicList(mPlayingPosition-1);
    }

    /**
     * For example, with [a,b,a,c] playing index 3 (c) and a removed: i=2 drops it and the position
     * becomes 2, then i=0 drops it and the position becomes 1, still on c. When the current entry
     * itself is removed, the position lands on the entry that followed it. path must not be null.
     */
    public void removeDeletedMusicFromPlayList(String path) {
        // Only the entries of that file leave; mPlayingPosition shifts to stay on the song playing.
        for (int i = mMusicList.size() - 1; i >= 0; i--) {
            if (path.equals(mMusicList.get(i).getLocalPath())) {
                mMusicList.remove(i);
                if (i < mPlayingPosition) mPlayingPosition--;
            }
        }
    }

    public int getPlayingPosition() { return mPlayingPosition; }

    public Music getCurrentPlayingMusic() { return mCurrentPlayingMusic; }

    public int getPlayingProgress() { return mCurrentProgress; }

    /**
     * The value is always stored, but the player seeks only while PLAYING or PAUSED; in any other
     * state only the reported progress changes.
     */
    public void seekTo(int msec) {
        mCurrentProgress = msec;
        if (getPlayState().equals(PlayStateEnum.STATE_PLAYING)||
                getPlayState().equals(PlayStateEnum.STATE_PAUSED)) {
            exoPlayer.seekTo(msec);
            for(G_MediaPlayerPlayBack listener:mPlayBackListenerList) {
                listener.updateProgress(msec);
            }
        }
    }

    // Nhận các thao tác từ các nút trên thanh thông báo
    public class Receive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored, and the string switch below would throw on
            // null.
            if (intent.getAction()==null)return;
            switch (intent.getAction()){
                // Pauses without the notification rebuild; the cancel after the switch removes the
                // notification.
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE":
                    pauseOnCloseNotification();
                    break;
                // Repeat taps are received but change nothing.
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.REPEAT":
                    break;
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_PREVIOUS":
                    skipPreviousMusic();
                    break;
                // Passes the stored playMode, which becomes the field's value again, and skips
                // with complete=false.
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_NEXT":
                    skipNextMusic(playMode);
                    break;
                // Any state other than PLAYING tries to resume, and resumePlayer only acts from
                // PAUSED.
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE":
                    if (playState == PlayStateEnum.STATE_PLAYING) {
                        pausePlayer();
                    } else {
                        resumePlayer();
                    }
                    break;
            }
            // Only the close action removes the notification, using the same id it was posted
            // under.
            if (intent.getAction().equals("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE")){
                notificationManager.cancel(123789);
            }
        }
    }

    /**
     * Listeners are notified in the order they were added.
     */
    public void addMediaPlayBackListener(G_MediaPlayerPlayBack listener) { mPlayBackListenerList.add(listener); }

    /**
     * Removes the first entry that equals the listener; a listener added twice needs two removals.
     */
    public void removePlayBackListener(G_MediaPlayerPlayBack listener) { mPlayBackListenerList.remove(listener); }

    /**
     * In this file init sets NONE and then IDLE, startPlayer and resume set PLAYING, pause sets
     * PAUSED, and stopPlayer sets STOPPED and then NONE.
     */
    public enum PlayStateEnum {
        STATE_IDLE, //空闲状态  Trạng thái nhàn rỗi
        STATE_PREPARING, //初始化状态 Trạng thái khởi tạo
        STATE_PLAYING, //播放状态 Trạng thái chơi
        STATE_PAUSED, //暂停状态 Tạm dừng
        STATE_STOPPED, //阻止状态 Trạng thái dừng
        STATE_ERROR, //错误状态 Trạng thái lỗi
        STATE_NONE
    }
}
