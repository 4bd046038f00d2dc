/*
 * Shows the now-playing song in a dialog the user cannot cancel, with a title, a play/pause button
 * that a spinner replaces while loading, a seek bar with elapsed and total times, and download and
 * share buttons. Outside code pushes player events in through onChange, start, onStartPlay,
 * onPlay, onPlayerResume, onPlayerPause and updateProgress. Taps and seek-bar drops go back out to
 * the app's background play service. View fields are bound in onCreateDialog, and most event
 * methods that touch them check isAdded first. The inner Downloader drives the download widgets
 * and stores the saved path that the share button later sends.
 */
package com.calnotra.bnewmusicplayer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.FileDownload;
import com.calnotra.bnewmusicplayer.autil.G_LrcUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.dsfgfgf.vipnewfsmusigfg.R;

import java.io.File;
import java.util.Objects;

public class PlayerActivity extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {


    private TextView title;
    private ImageButton playPause;
    private ProgressBar progress;

    private SeekBar seekBar;
    private TextView startTime;
    private TextView maxTime;

    private ImageView close;
    private ImageButton download;
    private ImageButton downloaded;

    private ProgressBar downloadProgress;
    private FrameLayout viewPro;
    private TextView textProgress;
    /**
     * Path of the last completed download, written by Downloader.onDownloadComplete and read by
     * shareMusic.
     */
    String downloadedFilePath = "";

    /**
     * Song shown by the dialog. start sets it before the dialog exists so init can show its title,
     * and onChange and onPlay replace it afterwards.
     */
    private Music currentMusic;


    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.PlayTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.activity_player, null);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);
        // The fragment's own flag decides for its dialog, so it is set too.
        setCancelable(false);

        // Each view field gets its value only here.
        title = view.findViewById(R.id.title);
        playPause = view.findViewById(R.id.play_pause);
        progress = view.findViewById(R.id.progress);
        seekBar = view.findViewById(R.id.sb_progress);
        startTime = view.findViewById(R.id.tv_current_time);
        maxTime = view.findViewById(R.id.tv_total_time);
        close = view.findViewById(R.id.close);

        download = view.findViewById(R.id.download);
        downloadProgress = view.findViewById(R.id.progressBar);
        viewPro = view.findViewById(R.id.view_progress);
        textProgress = view.findViewById(R.id.text_progress);
        downloaded = view.findViewById(R.id.downloaded);

        seekBar.setOnSeekBarChangeListener(this);
        init();
        // The spinner stands in for the play/pause button until onStartPlay reports that playback
        // began.
        playPause.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        return alertDialogBuilder.create();
    }


    /**
     * Commits with commitAllowingStateLoss, so showing the player after the host activity saved
     * its state does not throw as a plain commit would.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Registers this fragment as the click listener for the four buttons, so every tap lands in
     * onClick. It also shows the title if start already set a song.
     */
    private void init() {

        close.setOnClickListener(this);
        playPause.setOnClickListener(this);
        download.setOnClickListener(this);
        downloaded.setOnClickListener(this);


        if (currentMusic != null) {
            title.setText(currentMusic.getSongName());
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.play_pause:

                play();

                break;

            case R.id.close:
                dismiss();
                break;


            // A download starts only for a song with a non-null, non-empty play URL. The
            // Downloader is given this fragment's context, the URL, and the song name as title.
            case R.id.download:
                if (currentMusic == null) {
                    return;
                }
                if (currentMusic.getPlayUrl() == null) {

                    return;

                } else {

                    if (!TextUtils.isEmpty(currentMusic.getPlayUrl())) {
                        Constants.showDownload();
                        new Downloader()
                                .setContext(getContext())
                                .setDownloadUrl(currentMusic.getPlayUrl())
                                .setTitle(currentMusic.getSongName()).download();
                    }

                }
                break;

            case R.id.downloaded:

                shareMusic();
                break;
        }
    }

    /**
     * downloadedFilePath stays empty until onDownloadComplete. The share button becomes visible
     * only at that point.
     */
    private void shareMusic() {

        File fileBeingSent = new File(downloadedFilePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");

        Uri uri;
        // From Android N, a file URI passed to another app raises FileUriExposedException. A
        // content URI from the FileProvider is used there, and the raw file URI only on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(),
                    "com.dsfgfgf.vipnewfsmusigfg.fileprovider",
                    fileBeingSent);
        } else {
            uri = Uri.fromFile(fileBeingSent);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(intent, "Share"));


    }


    /**
     * Toggles on the service's current state. Paused, stopped or none resumes and shows the pause
     * icon; playing or preparing pauses and shows the play icon; any other state leaves both
     * untouched.
     */
    private void play() {
        G_SimpleBackgroundPlayService.PlayStateEnum playState = getPlayService().getPlayState();
        if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED ||
                playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_STOPPED ||
                playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_NONE) {
            getPlayService().resumePlayer();
            onPlayerResume();

        } else if (playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING || playState == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PREPARING) {
            getPlayService().pausePlayer();
            onPlayerPause();
        }
    }

    /**
     * Resets the dialog for a new song. The spinner comes back on, both times show 00:00, and the
     * download area returns to its starting look with the download button showing and the progress
     * and share views hidden.
     */
    public void onChange(Music item) {
        if (!isAdded()) {
            return;
        }
        currentMusic = item;
        title.setText(item.getSongName());
        playPause.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);

        startTime.setText("00:00");
        maxTime.setText("00:00");


        downloadProgress.setProgress(0);
        textProgress.setText("0%");
        download.setVisibility(View.VISIBLE);
        viewPro.setVisibility(View.INVISIBLE);
        downloaded.setVisibility(View.INVISIBLE);


    }

    /**
     * Only stores the song. Call it before the dialog is created so init shows its title.
     */
    public void start(Music currentSelectedMusic) {
        currentMusic = currentSelectedMusic;
    }


    public void onStartPlay(Music currentSelectedMusic) {

        if (!isAdded()) {
            return;
        }
        playPause.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        onPlay(currentSelectedMusic);
    }

    /**
     * Multiplies getDuration by 1000 to get the seek bar max. A duration of 215 gives a max of
     * 215000, and the total label is formatted from that value with the mm:ss pattern.
     */
    public void onPlay(Music currentSelectedMusic) {

        currentMusic = currentSelectedMusic;


        int max = currentSelectedMusic.getDuration() * 1000;
        seekBar.setMax(max);
        String maxTimeString = formatTime(max);

        startTime.setText("00:00");
        maxTime.setText(maxTimeString);

    }

    public void onPlayerResume() {

        if (!isAdded()) {
            return;
        }
        playPause.setBackgroundResource(R.drawable.player_pause);
    }


    /**
     * Moves both the thumb and the elapsed label to currentPosition, in the same units as the seek
     * bar max set in onPlay.
     */
    public void updateProgress(int currentPosition) {

        if (!isAdded() || seekBar == null) {
            return;
        }

        String currentTimeString = formatTime(currentPosition);
        startTime.setText(currentTimeString);
        seekBar.setProgress(currentPosition);
    }


    public void onPlayerPause() {

        if (!isAdded()) {
            return;
        }
        playPause.setBackgroundResource(R.drawable.player_play);
    }


    /**
     * Progress changes while dragging are ignored; the seek happens only once the touch ends, in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // When the service is neither playing nor paused, the thumb snaps back to 0 and no seek is
        // made. Otherwise the drop position goes to seekTo, and the elapsed label updates at once
        // rather than waiting for the next updateProgress.
        if (seekBar == this.seekBar) {
            if (!getPlayService().isSimplePlayerPlaying() && !getPlayService().getPlayState().equals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED)) {
                seekBar.setProgress(0);
                return;
            }
            int progress = seekBar.getProgress();


            getPlayService().seekTo(progress);


            String progressString = formatTime(progress);
            startTime.setText(progressString);
        }
    }

    /**
     * Throws NullPointerException with the message "play service is null" when the application
     * holds no service, so callers never receive null.
     */
    private G_SimpleBackgroundPlayService getPlayService() {
        return Objects.requireNonNull(G_MyApplication.Companion.getSimpleBackgroundPlayService(), "play service is null");
    }


    private String formatTime(long milliseconds) {
        return G_LrcUtils.formatTime("mm:ss", milliseconds);
    }

    /**
     * Inner rather than static, so its callbacks change this dialog's download widgets and path
     * field directly.
     */
    public class Downloader extends FileDownload {

        @Override
        public void onFileDownloadStarted() {

            download.setVisibility(View.INVISIBLE);
            viewPro.setVisibility(View.VISIBLE);

        }

        /**
         * Puts the download area back to its starting look so the user can try again.
         */
        @Override
        public void onDownloadError() {
            downloadProgress.setProgress(0);
            textProgress.setText("0%");
            download.setVisibility(View.VISIBLE);
            viewPro.setVisibility(View.INVISIBLE);

        }


        @Override
        public void onDownloading(int total, int progress) {

            // The total check avoids dividing by zero. The float cast keeps the ratio from
            // truncating to 0, so 512 of 2048 gives 0.25, times 100, shown as 25%.
            if (total > 0) {
                downloadProgress.setMax(total);
                downloadProgress.setProgress(progress);
                int downloadPercent = (int) (((float) progress / total) * 100);
                textProgress.setText(downloadPercent + "%");
            }

        }

        @Override
        public void onDownloadComplete(String savedFilePath) {
            isDownloaded = true;
            textProgress.setText("100%");
            download.setVisibility(View.INVISIBLE);
            downloaded.setVisibility(View.VISIBLE);
            viewPro.setVisibility(View.INVISIBLE);
            downloadedFilePath = savedFilePath;
        }
    }

    /**
     * Becomes true once a Downloader reports completion.
     */
    boolean isDownloaded;


}
