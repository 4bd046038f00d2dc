/*
 * Shows the current song's cover, title, artist, position and play state. These are filled once
 * from the service in onCreateView and kept current by the host's forwarded callbacks onChange,
 * onPlayerResume, onPlayerPause, updateProgress and onBufferingUpdate. Each callback returns early
 * when the view is gone, since callbacks can arrive while no view exists. Clicks and seek-bar
 * releases look up the service afresh through the host's binder and send play, pause, skip or seek
 * commands; the play icon changes when the service calls back. isTracking links the seek-bar
 * listener to updateProgress.
 */
package com.calnotra.bnewmusicplayer.aplayview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService;
import com.calnotra.bnewmusicplayer.GlideApp;
import com.calnotra.bnewmusicplayer.autil.G_LrcUtils;
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity;
import com.calnotra.bnewmusicplayer.model.Music;
import com.dsfgfgf.vipnewfsmusigfg.R;

/**
 * Full-screen now-playing view laid over the host activity's content. The host
 * G_BaseMusicMediaPlayerActivity forwards the service callbacks here, and the buttons talk to the
 * service through the host's binder.
 */
public class G_NowPlayingFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView cover;
    private TextView title;
    private TextView artist;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private ImageButton playPause;
    private ProgressBar loading;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, updateProgress
     * drops service progress so the thumb stays under the finger.
     */
    private boolean isTracking;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_now_playing, container, false);
        cover = view.findViewById(R.id.np_cover);
        title = view.findViewById(R.id.np_title);
        artist = view.findViewById(R.id.np_artist);
        seekBar = view.findViewById(R.id.np_seek_bar);
        currentTime = view.findViewById(R.id.np_current_time);
        totalTime = view.findViewById(R.id.np_total_time);
        playPause = view.findViewById(R.id.np_play_pause);
        loading = view.findViewById(R.id.np_loading);
        playPause.setOnClickListener(this);
        view.findViewById(R.id.np_previous).setOnClickListener(this);
        view.findViewById(R.id.np_next).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The host shows this fragment only while a song is loaded, so the service has one.
        G_SimpleBackgroundPlayService service = getPlayService();
        // These checks still cover a host that isn't bound yet or isn't a
        // G_BaseMusicMediaPlayerActivity. In that case the views keep their layout defaults until
        // onChange arrives.
        if (service != null && service.getCurrentPlayingMusic() != null) {
            showMusic(service.getCurrentPlayingMusic());
            showProgress(service.getPlayingProgress());
            showPlayState(service.getPlayState());
        }
        return view;
    }

    /**
     * Returns null when the host isn't a G_BaseMusicMediaPlayerActivity, when the fragment is
     * detached (a null getActivity fails instanceof), or when the binder isn't connected yet.
     */
    @Nullable
    private G_SimpleBackgroundPlayService getPlayService() {
        if (getActivity() instanceof G_BaseMusicMediaPlayerActivity) {
            G_SimpleBackgroundPlayService.SimplePlayBinder binder =
                    ((G_BaseMusicMediaPlayerActivity) getActivity()).getSimplePlayServiceBinder();
            if (binder != null) {
                return binder.getService();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        G_SimpleBackgroundPlayService service = getPlayService();
        if (service == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.np_play_pause:
                G_SimpleBackgroundPlayService.PlayStateEnum playState = service.getPlayState();
                // Same rule as the control bar: paused, stopped or none resume; playing or
                // preparing pause. The service then calls back onPlayerResume/onPlayerPause.
                if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED ||
                        playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_STOPPED ||
                        playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_NONE) {
                    service.resumePlayer();
                } else if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING ||
                        playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PREPARING) {
                    service.pausePlayer();
                }
                break;
            case R.id.np_previous:
                service.skipPreviousMusic();
                break;
            case R.id.np_next:
                // Next takes the app-wide play mode, while previous takes none.
                service.skipNextMusic(G_MyApplication.Companion.getPlayMode());
                break;
            default:
                break;
        }
    }

    /**
     * Only the icon changes here; the play state itself lives in the service.
     */
    public void onPlayerResume() {
        if (getView() == null) {
            return;
        }
        playPause.setImageResource(R.drawable.g_ic_controls_pause);
    }

    public void onPlayerPause() {
        if (getView() == null) {
            return;
        }
        playPause.setImageResource(R.drawable.g_ic_controls_play);
    }

    /**
     * Called when a new song starts loading and again when it is ready, when its duration is known.
     */
    public void onChange(Music music) {
        // A null song or a missing view skips the update. Because this runs both on load and on
        // ready, the ready call redraws the seek bar maximum once the duration is known.
        if (getView() == null || music == null) {
            return;
        }
        showMusic(music);
        // Hides the buffering spinner because the song just changed. onBufferingUpdate shows it
        // again while the service reports less than 100.
        loading.setVisibility(View.INVISIBLE);
        G_SimpleBackgroundPlayService service = getPlayService();
        if (service != null) {
            showPlayState(service.getPlayState());
        }
    }

    public void updateProgress(int progress) {
        if (getView() == null || isTracking) {
            return;
        }
        showProgress(progress);
    }

    /**
     * The service reports 1 while the player is buffering.
     */
    public void onBufferingUpdate(int percent) {
        if (getView() == null) {
            return;
        }
        // Any value under 100, such as the 1 sent while buffering, shows the spinner, and 100
        // hides it.
        loading.setVisibility(percent < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    private void showMusic(Music music) {
        title.setText(music.getSongName());
        artist.setText(music.getSingerName());
        // The duration is in seconds; the seek bar works in ms like the service's progress.
        int max = music.getDuration() * 1000;
        seekBar.setMax(max);
        // For example, a 215 s song gives a maximum of 215000 and a total time of 03:35.
        totalTime.setText(formatTime(max));
        // Online songs load the cover from imageUrl, and every other type from the local album
        // path. The placeholder shows until the image has loaded.
        String artUrl = music.getType() == Music.Type.ONLINE ? music.getImageUrl() : music.getAlbumLocalPath();
        GlideApp.with(requireContext())
                .load(artUrl)
                .placeholder(R.drawable.g_ic_music_default_cover)
                .into(cover);
    }

    private void showProgress(int progress) {
        seekBar.setProgress(progress);
        currentTime.setText(formatTime(progress));
    }

    /**
     * Follows the same rule as onClick. The play icon shows for paused, stopped or none, and the
     * pause icon for every other state, including preparing.
     */
    private void showPlayState(G_SimpleBackgroundPlayService.PlayStateEnum playState) {
        if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED ||
                playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_STOPPED ||
                playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_NONE) {
            playPause.setImageResource(R.drawable.g_ic_controls_play);
        } else {
            playPause.setImageResource(R.drawable.g_ic_controls_pause);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label here. Service progress goes through showProgress, which
        // sets both the bar and the label.
        if (fromUser) {
            currentTime.setText(formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before seeking so the next updateProgress moves the bar again. The seek uses the
        // released thumb position in ms.
        isTracking = false;
        G_SimpleBackgroundPlayService service = getPlayService();
        if (service != null) {
            // The service seeks only while playing or paused.
            service.seekTo(seekBar.getProgress());
        }
    }

    /**
     * The mm:ss pattern wraps past an hour: 3725000 ms (1 h 2 min 5 s) shows as 02:05.
     */
    private String formatTime(long milliseconds) {
        return G_LrcUtils.formatTime("mm:ss", milliseconds);
    }
}
