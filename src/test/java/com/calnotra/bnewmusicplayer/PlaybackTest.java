/*
 * Robolectric tests for the playback service and the views that follow it: the control bar, the
 * now-playing fragment, the player dialog fragment and the notification. playFirstRow starts the
 * launcher, waits for the server's config, forces version 276, and taps the first "river" result
 * on the single search tab. It also registers a listener that stores each started song in the
 * started field. playing consumes that field, so each call waits for a fresh start. Song time runs
 * on the main looper's clock through advance, while source lookups and downloads run in real time
 * and are polled with TestApp.waitFor.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.G_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.aplayview.G_NowPlayingFragment;
import com.calnotra.bnewmusicplayer.autil.G_LrcUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.searchfragment.G_JmdSearchFragment;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.time.Duration;

/** The playback service, the control bar, the now-playing view, the player dialog and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    // "river" on the Jamendo tab: two rows (the config's block list drops "Paper River").
    static final String FIRST = "River of Lanterns", SECOND = "Down by the River";
    /**
     * Song lengths in seconds: 174 s shows as 02:54 and 232 s as 03:52, and advancing by a length
     * ends that song.
     */
    static final int FIRST_SECONDS = 174, SECOND_SECONDS = 232;

    private G_MainActivity main;
    private G_SimpleBackgroundPlayService service;
    /** The last song the service reported started (its source open and playing), taken by {@link #playing}. */
    private Music started;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** Starts the app on the Jamendo-only tab (config VersionJMD 276), searches "river" and taps the first row. */
    private void playFirstRow() {
        Activity splash = TestApp.startLauncher();
        // 300 is the version the server's config carries, so a match means the config has been
        // published and may be overridden.
        TestApp.waitFor(() -> G_MyApplication.Companion.getMFreeMusic().getVersionJMD() == 300, 15000);
        // Set before the main screen is built, so it shows only the G_JmdSearchFragment tab.
        G_MyApplication.Companion.getMFreeMusic().setVersionJMD(276);
        main = TestApp.follow(splash, G_MainActivity.class);
        service = G_MyApplication.Companion.getSimpleBackgroundPlayService();
        // Only onStart records anything; the other callbacks are required by the interface and
        // left empty.
        service.addMediaPlayBackListener(new G_MediaPlayerPlayBack() {
            @Override public void onStart(Music music) { started = music; }
            @Override public void onBufferingUpdate(int percent) { }
            @Override public void onChange(Music music) { }
            @Override public void play() { }
            @Override public void pause() { }
            @Override public void updateProgress(int progress) { }
        });
        // Two rows are expected for "river", because the config's block list drops one result.
        searchAndTapFirstRow("river", 2);
        playing(FIRST);
    }

    private void searchAndTapFirstRow(String query, int rows) {
        Fragment mainFragment = main.getSupportFragmentManager().getFragments().get(0);
        // The search box sits in the main screen's first fragment.
        EditText box = mainFragment.getView().findViewById(R.id.et_search_qq);
        box.setText(query);
        // Sending the IME search action submits the query as the keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first child fragment is the search tab; the assertion guards against the mode being
        // different.
        Fragment jmd = mainFragment.getChildFragmentManager().getFragments().get(0);
        assertTrue(jmd instanceof G_JmdSearchFragment);
        RecyclerView list = jmd.getView().findViewById(R.id.list);
        // Waits until the adapter holds exactly rows items and the first one is laid out, so it
        // can be clicked.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(0) != null, 15000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** Waits (in real time) until the service reports a song started (its source open), which must be {@code title}. */
    private void playing(String title) {
        TestApp.waitFor(() -> started != null, 15000);
        // A null title skips the name check, for RANDOM mode where any song may start.
        if (title != null) assertEquals(title, started.getSongName());
        assertEquals(started, service.getCurrentPlayingMusic());
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
        // Clearing the field makes the next call wait for a new start rather than reuse this one.
        started = null;
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Progress ticks come once a second, so a reported position lags the player by up to a second. */
    private static void near(int expectedMs, int actualMs) {
        // Accepts a second either way: an expected 3000 passes for any value from 2000 to 4000.
        assertTrue("expected about " + expectedMs + " but was " + actualMs, Math.abs(expectedMs - actualMs) <= 1000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // The resource id the image's drawable was created from, which identifies the icon shown.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(View root, int id) {
        // performClick returns true only when a listener handled the click, so this also checks
        // that the view is wired.
        assertTrue(root.findViewById(id).performClick());
        TestApp.idle();
    }

    /** The next activity {@code from} starts that is {@code wanted}, passing over others (the start-up's
     * permission request; the feedback screen that follows a first download). */
    private static Intent nextStarted(Activity from, Predicate<Intent> wanted) {
        // A one-element array carries the match out of the lambda.
        Intent[] found = new Intent[1];
        TestApp.waitFor(() -> {
            // Drains started intents in order and throws away those that do not match, such as the
            // permission request.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // The assignment always yields a non-null intent, so this stores the match and
                // returns true.
                if (wanted.test(i)) return (found[0] = i) != null;
            }
            return false;
        }, 15000);
        return found[0];
    }

    private static File music(String title) {
        return new File(Environment.getExternalStorageDirectory() + "/Music/" + title + ".mp3");
    }

    /** Bytes the stand-in server sends for a song: a 44-byte WAV header and 8000 bytes a second. */
    private static long audioBytes(int seconds) {
        // 174 s gives 44 + 1,392,000 = 1,392,044 bytes.
        return 44 + 8000L * seconds;
    }

    @Test
    public void rowTapQueuesListAndControlBarDrivesPlayback() {
        playFirstRow();
        View bar = main.findViewById(R.id.play_controls_bar_container);
        assertEquals(2, service.getPlayList().size());
        assertEquals(0, service.getPlayingPosition());
        assertEquals(FIRST, text(bar, R.id.song_name));
        assertEquals("Owen Marsh", text(bar, R.id.artist));
        // The cover: Glide replaces the placeholder with the row's album image.
        TestApp.waitFor(() -> icon(bar, R.id.album_art) != R.drawable.g_ic_music_default_cover, 15000);
        assertEquals(R.drawable.g_ic_controls_pause, icon(bar, R.id.play_pause));
        advance(3);
        ProgressBar progress = bar.findViewById(R.id.progressBar);
        // The bar's maximum is the song length in milliseconds: 174 × 1000 = 174000.
        assertEquals(FIRST_SECONDS * 1000, progress.getMax());
        assertEquals(service.getPlayingProgress(), progress.getProgress());
        near(3000, progress.getProgress());

        click(bar, R.id.play_pause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
        assertEquals(R.drawable.g_ic_controls_play, icon(bar, R.id.play_pause));
        int paused = service.getPlayingProgress();
        // Five seconds of looper time while paused leave the position unchanged.
        advance(5);
        assertEquals(paused, service.getPlayingProgress());
        click(bar, R.id.play_pause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
        assertEquals(R.drawable.g_ic_controls_pause, icon(bar, R.id.play_pause));
        advance(2);
        near(paused + 2000, service.getPlayingProgress());

        // Next moves to queue position 1.
        click(bar, R.id.skip_next);
        playing(SECOND);
        assertEquals(1, service.getPlayingPosition());
        assertEquals(SECOND, text(bar, R.id.song_name));

        // The mode button cycles QUEUE, SINGLE, RANDOM and back to QUEUE, changing its icon each
        // time.
        click(bar, R.id.ib_play_mode);
        assertEquals(G_PlayMode.SINGLE, G_MyApplication.Companion.getPlayMode());
        assertEquals(R.drawable.g_ic_control_bar_play_mode_single, icon(bar, R.id.ib_play_mode));
        click(bar, R.id.ib_play_mode);
        assertEquals(G_PlayMode.RANDOM, G_MyApplication.Companion.getPlayMode());
        assertEquals(R.drawable.g_ic_control_bar_play_mode_random, icon(bar, R.id.ib_play_mode));
        click(bar, R.id.ib_play_mode);
        assertEquals(G_PlayMode.QUEUE, G_MyApplication.Companion.getPlayMode());
        assertEquals(R.drawable.g_ic_control_bar_play_mode_queue, icon(bar, R.id.ib_play_mode));

        click(bar, R.id.ib_download);
        // Polls until the file under Music has the full byte count for 232 s.
        TestApp.waitFor(() -> music(SECOND).length() == audioBytes(SECOND_SECONDS), 15000);

        // Another player screen: its bar shows the playing song, without the download button.
        click(main.getWindow().getDecorView(), R.id.iv_download_icon);
        // Skips other started screens until the downloads screen's intent turns up.
        Intent open = nextStarted(main, i -> i.getComponent() != null && G_MyDownloadActivity.class.getName().equals(i.getComponent().getClassName()));
        Activity downloads = Robolectric.buildActivity(G_MyDownloadActivity.class, open).setup().get();
        TestApp.idle();
        View otherBar = downloads.findViewById(R.id.play_controls_bar_container);
        assertEquals(SECOND, text(otherBar, R.id.song_name));
        assertEquals(R.drawable.g_ic_controls_pause, icon(otherBar, R.id.play_pause));
        // The bar on the downloads screen shows the same song and state, with its download button
        // gone.
        assertEquals(View.GONE, otherBar.findViewById(R.id.ib_download).getVisibility());
    }

    @Test
    public void nowPlayingViewFollowsTheServiceAndBackHidesIt() {
        playFirstRow();
        View bar = main.findViewById(R.id.play_controls_bar_container);
        // Tapping the bar itself shows the now-playing fragment.
        click(bar, R.id.play_controls_bar_container);
        G_NowPlayingFragment nowPlaying = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof G_NowPlayingFragment) nowPlaying = (G_NowPlayingFragment) f;
        }
        assertNotNull(nowPlaying);
        View view = nowPlaying.getView();
        assertTrue(view.isShown());
        // While the fragment is shown, the window keeps the screen on.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(FIRST, text(view, R.id.np_title));
        assertEquals("Owen Marsh", text(view, R.id.np_artist));
        assertEquals("02:54", text(view, R.id.np_total_time));
        advance(2);
        near(2000, service.getPlayingProgress());
        assertEquals(G_LrcUtils.formatTime("mm:ss", service.getPlayingProgress()), text(view, R.id.np_current_time));

        // Next from the bar: the view shows the new song, the spinner while the source buffers, then the song.
        assertTrue(bar.findViewById(R.id.skip_next).performClick());
        View loading = view.findViewById(R.id.np_loading);
        boolean buffering = false;
        // Runs main-looper tasks one at a time, so the short buffering state is seen before a full
        // idle would pass it; the loop stops once no task is scheduled.
        while (!buffering && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            buffering = loading.getVisibility() == View.VISIBLE;
        }
        assertTrue(buffering);
        playing(SECOND);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(SECOND, text(view, R.id.np_title));
        assertEquals("03:52", text(view, R.id.np_total_time));

        click(view, R.id.np_play_pause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
        assertEquals(R.drawable.g_ic_controls_play, icon(view, R.id.np_play_pause));
        // The bar's play button resumes playback, and the fragment's icon follows the service.
        click(bar, R.id.play_pause);
        assertEquals(R.drawable.g_ic_controls_pause, icon(view, R.id.np_play_pause));

        while (shadowOf(main).getNextStartedActivity() != null) ; // the start-up's permission request
        // Back hides the fragment rather than leaving the screen, clears keep-screen-on and starts
        // nothing.
        main.onBackPressed();
        TestApp.idle();
        assertTrue(nowPlaying.isHidden());
        assertFalse(view.isShown());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void playerDialogSeeksPausesDownloadsAndSharesTheSavedFile() {
        playFirstRow();
        PlayerActivity player = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayerActivity) player = (PlayerActivity) f;
        }
        assertNotNull(player);
        Dialog dialog = player.getDialog();
        assertTrue(dialog.isShowing());
        // The views sit in the dialog's window, so the root is found from one of them.
        View view = dialog.findViewById(R.id.sb_progress).getRootView();
        assertEquals(FIRST, text(view, R.id.title));
        assertEquals("02:54", text(view, R.id.tv_total_time));
        assertEquals(View.VISIBLE, view.findViewById(R.id.play_pause).getVisibility());
        advance(2);
        near(2000, service.getPlayingProgress());
        assertEquals(G_LrcUtils.formatTime("mm:ss", service.getPlayingProgress()), text(view, R.id.tv_current_time));

        SeekBar seekBar = view.findViewById(R.id.sb_progress);
        seekBar.setProgress(90000);
        // setProgress from code does not fire onStopTrackingTouch, so the listener is called
        // directly to seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("01:30", text(view, R.id.tv_current_time));
        advance(3);
        // After a seek to 90000 and 3 s of looper time, the position is near 93000.
        near(93000, service.getPlayingProgress());
        assertEquals(G_LrcUtils.formatTime("mm:ss", service.getPlayingProgress()), text(view, R.id.tv_current_time));

        click(view, R.id.play_pause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
        // The dialog's play button shows its state through its background, not through an image
        // drawable.
        assertEquals(R.drawable.player_play, shadowOf(view.findViewById(R.id.play_pause).getBackground()).getCreatedFromResId());
        click(view, R.id.play_pause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
        assertEquals(R.drawable.player_pause, shadowOf(view.findViewById(R.id.play_pause).getBackground()).getCreatedFromResId());

        click(view, R.id.download);
        View downloaded = view.findViewById(R.id.downloaded);
        // Waits until the downloaded marker is visible and the file has all its bytes.
        TestApp.waitFor(() -> downloaded.getVisibility() == View.VISIBLE && music(FIRST).length() == audioBytes(FIRST_SECONDS), 15000);
        assertEquals("100%", text(view, R.id.text_progress));
        ProgressBar downloadProgress = view.findViewById(R.id.progressBar);
        // The progress bar counts bytes, so its maximum is 1,392,044 for the first song.
        assertEquals(audioBytes(FIRST_SECONDS), downloadProgress.getMax());
        assertEquals(downloadProgress.getMax(), downloadProgress.getProgress());
        // The downloaded marker shares the saved file through the app's FileProvider.
        click(view, R.id.downloaded);
        Intent chooser = nextStarted(main, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dsfgfgf.vipnewfsmusigfg.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/Music/" + FIRST + ".mp3"));

        // Closing the dialog removes the fragment but leaves the song playing.
        click(view, R.id.close);
        assertFalse(player.isAdded());
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
    }

    @Test
    public void songEndsByPlayModeAndErrorEntriesAreSkipped() {
        playFirstRow();
        View bar = main.findViewById(R.id.play_controls_bar_container);
        // QUEUE: the next song, then back to the first.
        advance(FIRST_SECONDS);
        playing(SECOND);
        advance(SECOND_SECONDS);
        playing(FIRST);
        assertEquals(0, service.getPlayingPosition());
        // SINGLE: the same song again.
        click(bar, R.id.ib_play_mode);
        advance(FIRST_SECONDS);
        playing(FIRST);
        assertEquals(0, service.getPlayingPosition());
        advance(1);
        near(1000, service.getPlayingProgress());
        // RANDOM: any song of the queue, from its start.
        click(bar, R.id.ib_play_mode);
        advance(FIRST_SECONDS);
        playing(null);
        assertEquals(service.getPlayList().get(service.getPlayingPosition()), service.getCurrentPlayingMusic());
        advance(1);
        near(1000, service.getPlayingProgress());

        // An entry with an error is skipped with its toast: next wraps past the other entry to this one.
        click(bar, R.id.ib_play_mode);
        assertEquals(G_PlayMode.QUEUE, G_MyApplication.Companion.getPlayMode());
        int current = service.getPlayingPosition();
        // With two entries, 1 - current is the index of the other entry.
        service.getPlayList().get(1 - current).setError("This song is not available");
        // Next skips the error entry with its toast and wraps back to the current entry.
        click(bar, R.id.skip_next);
        assertEquals("This song is not available", ShadowToast.getTextOfLatestToast());
        playing(service.getPlayList().get(current).getSongName());
        assertEquals(current, service.getPlayingPosition());

        // Paused while the next song's source opens: it stays paused through the song's length.
        bar.findViewById(R.id.skip_next).performClick();
        // The pause comes before the next source opens, so the song opens paused.
        bar.findViewById(R.id.play_pause).performClick();
        TestApp.waitFor(() -> started != null, 15000);
        Music held = started;
        started = null;
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
        // Advancing past the song's length neither starts another song nor resumes this one.
        advance(SECOND_SECONDS + 1);
        assertNull(started);
        assertEquals(held, service.getCurrentPlayingMusic());
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
    }

    /** A song's URL lookup that answers after another song was picked starts nothing. */
    @Test
    public void aLateLookupLeavesTheSongPickedSince() throws Exception {
        playFirstRow();
        // The URL the service holds for the song playing now.
        String firstUrl = service.getCurrentPlayingMusic().getPlayUrl();
        // The latch keeps the slow server from answering until the test releases it.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = TestApp.serve(x -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return "{\"music_info\":{\"file_url\":\"" + TestApp.SERVER + "/audio/s10.mp3\"}}";
        });
        try {
            // An added entry whose play URL must be looked up, with songmid s10.
            Music late = new Music();
            late.setType(Music.Type.ONLINE);
            late.setPlatform(Music.Platform.VN);
            late.setSongmid("s10");
            late.setSongName("Dancing on Wires");
            List<Music> queue = new ArrayList<>(service.getPlayList());
            queue.add(late);
            service.setPlayList(queue);
            // Starts the lookup for the added entry at index 2, which blocks on the latch.
            service.playMusicList(2);
            // Points music.server back at the normal server, so the song picked next loads from
            // it.
            System.setProperty("music.server", TestApp.SERVER);
            // Next from index 2 of three entries wraps to index 0, the first song.
            click(main.findViewById(R.id.play_controls_bar_container), R.id.skip_next);
            playing(FIRST);
            answer.countDown();
            // Gives the late answer 1.5 s to arrive and be handled.
            SearchTabsTest.during(1500);
            // Reads the private musicUrl field by reflection: it still holds the first song's URL,
            // so the late answer changed nothing.
            assertEquals(firstUrl, TestApp.field(G_SimpleBackgroundPlayService.class, "musicUrl").get(service));
            assertNull(started);
        } finally {
            // Also released here, so a failure cannot leave the server thread blocked.
            answer.countDown();
            slow.stop(0);
            System.setProperty("music.server", TestApp.SERVER);
        }
    }

    @Test
    public void notificationShowsTheSongAndItsActionsDriveTheService() throws Exception {
        playFirstRow();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The service posts its notification under id 123789 on the channel "CHANELL".
        Notification notification = shadowOf(manager).getNotification(123789);
        assertEquals("CHANELL", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("CHANELL"));
        // Inflates the expanded layout so its text views can be read.
        View big = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(FIRST, text(big, R.id.notificationSongName));
        assertEquals("Owen Marsh", text(big, R.id.notificationArtist));

        // Each click reinflates the current notification, so the view reflects the latest update.
        click(notificationView(manager), R.id.notificationPlayPause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
        assertEquals(R.drawable.g_ic_controls_play, icon(main.findViewById(R.id.play_controls_bar_container), R.id.play_pause));
        assertEquals(R.drawable.exo_controls_play, icon(notificationView(manager), R.id.notificationPlayPause));
        click(notificationView(manager), R.id.notificationPlayPause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
        assertEquals(R.drawable.exo_controls_pause, icon(notificationView(manager), R.id.notificationPlayPause));
        // The repeat button changes neither the state nor the position.
        click(notificationView(manager), R.id.notificationRepeat); // received, and does nothing
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
        assertEquals(0, service.getPlayingPosition());

        // Two songs: previous and next are wired; previous from the first wraps to the last.
        click(notificationView(manager), R.id.notificationFForward);
        playing(SECOND);
        assertEquals(SECOND, text(notificationView(manager), R.id.notificationSongName));
        click(notificationView(manager), R.id.notificationFRewind);
        playing(FIRST);
        // Previous from position 0 wraps to the last entry, position 1.
        click(notificationView(manager), R.id.notificationFRewind);
        playing(SECOND);
        assertEquals(1, service.getPlayingPosition());

        // The content area starts the main screen from the application context.
        click(notificationView(manager), R.id.notificationContent);
        assertEquals(G_MainActivity.class.getName(), shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());

        // Stop pauses playback and removes the notification.
        click(notificationView(manager), R.id.notificationStop);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PAUSED, service.getPlayState());
        assertNull(shadowOf(manager).getNotification(123789));

        // One song in the queue: previous and next are not wired. (Row taps less than a second apart
        // count as a double tap, on the real clock.)
        Thread.sleep(1000);
        // A search with a single result, so the queue holds one song.
        searchAndTapFirstRow("golden", 1);
        playing("Golden Hour");
        assertEquals(1, service.getPlayList().size());
        // With one song the previous and next buttons have no listener, so performClick returns
        // false.
        assertFalse(notificationView(manager).findViewById(R.id.notificationFForward).performClick());
        assertFalse(notificationView(manager).findViewById(R.id.notificationFRewind).performClick());
        assertTrue(notificationView(manager).findViewById(R.id.notificationPlayPause).performClick());

        // Destroyed while playing, the service leaves no progress tick behind.
        click(notificationView(manager), R.id.notificationPlayPause);
        assertEquals(G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, service.getPlayState());
        service.onDestroy();
        Handler handler = (Handler) TestApp.field(G_SimpleBackgroundPlayService.class, "handler").get(service);
        // After onDestroy, the service's handler holds no pending mUpdateProgress tick, read
        // through its private fields.
        assertFalse(handler.hasCallbacks((Runnable) TestApp.field(G_SimpleBackgroundPlayService.class, "mUpdateProgress").get(service)));
    }

    private static View notificationView(NotificationManager manager) {
        Context app = RuntimeEnvironment.getApplication();
        // Inflates the notification's compact layout as it stands now; each call builds a new view
        // because the notification is replaced on every update.
        return shadowOf(manager).getNotification(123789).contentView.apply(app, new FrameLayout(app));
    }
}
