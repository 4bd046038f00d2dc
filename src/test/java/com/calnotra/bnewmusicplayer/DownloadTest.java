/*
 * Robolectric tests for song downloads, with TestApp reset before each test. Some tests drive the
 * real UI (search box, tabs, row icons), and others call Downloader or the download service binder
 * directly. Each then polls with TestApp.waitFor until a toast, a media scan or a row count shows
 * that the background work has finished. Helpers lay out a RecyclerView to reach a row, read the
 * posted notifications and bind the download service to get its binder.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackActivity;
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter;
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.autil.Downloader;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.dsfgfgf.vipnewfsmusigfg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Downloads: FileDownload from a search tab, and the download service with its task. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Every notification the app has posted through the shadowed NotificationManager, used to
     * check what is still shown after a download.
     */
    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Lays the list out around row {@code position} and returns its view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // scrollToPosition only asks for a scroll; measuring and laying out at a fixed 480 x 2000
        // makes the list build the holder, so findViewHolderForAdapterPosition does not return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickInRow(RecyclerView list, int position, int id) {
        row(list, position).findViewById(id).performClick();
        // Runs the main-thread work the click posted before the test goes on.
        TestApp.idle();
    }

    @Test
    public void downloadIconSavesTheSongToMusicThenKnowsItIsThere() {
        G_MainActivity main = TestApp.startMain();
        EditText box = main.findViewById(R.id.et_search_qq);
        box.setText("林小雨");
        // The search runs through the keyboard action, as pressing search on the keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        // Tab 3's fragment is read from the pager adapter to reach its result list.
        G_SearchMusicFragment vk = (G_SearchMusicFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(3);
        RecyclerView list = vk.getView().findViewById(R.id.list);
        // The search on this tab is expected to give exactly three rows.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 3, 15000);

        clickInRow(list, 0, R.id.iv_music_list_download);
        File saved = new File(Environment.getExternalStorageDirectory(), "Music/月光下的城市.mp3");
        // The media scan of the final path is the sign that the copy into Music has finished.
        TestApp.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()), 15000);
        // The same length rule as the KuGou test below, here 177 * 8000 + 44 = 1,416,044 bytes.
        assertEquals(177 * 8000 + 44, saved.length());
        // The download first goes to the app's own music folder, and that copy must be gone after
        // the move.
        assertFalse("the temp file is removed", new File(main.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "月光下的城市.mp3").exists());
        Notification done = notifications().get(0);
        assertEquals("download", done.getChannelId());
        assertEquals("月光下的城市 Download Complete", done.extras.getString(Notification.EXTRA_TITLE));
        // First launch, feedback flag on: the feedback screen opens.
        Intent[] feedback = new Intent[1];
        // The array lets the lambda hand back the started Intent, since a lambda can only capture
        // effectively final locals.
        TestApp.waitFor(() -> (feedback[0] = shadowOf(main).getNextStartedActivity()) != null, 15000);
        assertEquals(G_FeedbackActivity.class.getName(), feedback[0].getComponent().getClassName());
        TestApp.idle();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());

        long modified = saved.lastModified();
        // A second click on the same row: the toast reports the song is already there, and the
        // unchanged lastModified shows the file was not written again.
        clickInRow(list, 0, R.id.iv_music_list_download);
        assertEquals("You have already downloaded the song", ShadowToast.getTextOfLatestToast());
        assertEquals(modified, saved.lastModified());
    }

    @Test
    public void aFailedDownloadReportsTheErrorAndSavesNothing() {
        G_MainActivity main = TestApp.startMain();
        // Downloader used directly, without the UI, for a download that fails.
        new Downloader().setContext(main).setTitle("Nowhere Song").setDownloadUrl(TestApp.SERVER + "/audio/s99.mp3").download();
        TestApp.waitFor(() -> "Download Error Please try again".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Nowhere Song.mp3").exists());
        // A failed download leaves no notification behind.
        assertTrue(notifications().isEmpty());
    }

    /** When the song can't be copied to Music, the download stays in the app's own folder and the error shows. */
    @Test
    public void aFailedCopyToMusicKeepsTheDownload() throws Exception {
        G_MainActivity main = TestApp.startMain();
        // A plain file where the Music folder belongs: nothing can be written under it.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // delete removes only a file or an empty folder; assertTrue then checks that the plain
        // file really took the folder's place.
        music.delete();
        assertTrue(music.createNewFile());
        new Downloader().setContext(main).setTitle("Midnight Ferry").setDownloadUrl(TestApp.SERVER + "/audio/s02.mp3").download();
        TestApp.waitFor(() -> "Download Error Please try again".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // 44 + 255 * 8000 = 2,040,044 bytes: the whole download is still in the app folder even
        // though the copy failed.
        assertEquals(44 + 255 * 8000, new File(main.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Midnight Ferry.mp3").length());
    }

    static G_DownloadMusicService.DownloadMusicBinder downloadBinder(Context context) {
        // Holds the binder the connection callback receives, so the helper can return it.
        IBinder[] binder = new IBinder[1];
        context.bindService(new Intent(context, G_DownloadMusicService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs only on the looper, so idling first makes sure binder[0] is
        // set before it is returned.
        TestApp.idle();
        return (G_DownloadMusicService.DownloadMusicBinder) binder[0];
    }

    @Test
    public void serviceDownloadsAKuGouRowOfTheHostedYouTubeSearchThenFindsItComplete() {
        G_MainActivity main = TestApp.startMain();
        G_YTSearchFragment search = new G_YTSearchFragment();
        // commitNow attaches the fragment at once, so its views exist on the next lines.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        TestApp.idle();
        ((EditText) search.getView().findViewById(R.id.et_search_qq)).setText("love");
        search.getView().findViewById(R.id.btn_search_qq).performClick();
        RecyclerView list = search.getView().findViewById(R.id.list);
        View spinner = search.getView().findViewById(R.id.pb_search_loading);
        // A visible list and a hidden spinner together mean the first page of results has been
        // shown.
        TestApp.waitFor(() -> list.getVisibility() == View.VISIBLE && spinner.getVisibility() == View.GONE, 15000);
        search.onLoadMore(); // the next page comes from KuGou
        List<Music> rows = ((G_MyMusicRecyclerViewAdapter) list.getAdapter()).getDataList();
        // rows is the adapter's own list, so the wait sees KuGou rows as they are added.
        TestApp.waitFor(() -> rows.stream().anyMatch(m -> m.getPlatform() == Music.Platform.KG), 15000);
        Music kg = rows.stream().filter(m -> m.getPlatform() == Music.Platform.KG).findFirst().get();

        clickInRow(list, rows.indexOf(kg), R.id.iv_music_list_download);
        // Service downloads go to the KuGou base folder, not to the Music folder used by the row
        // icon test.
        File saved = new File(G_FileUtils.getKugouBaseDirectory(), kg.getSongName() + ".mp3");
        TestApp.waitFor(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // For a KuGou row the file length is duration * 8000 + 44 bytes; for example, 177 seconds
        // gives 1,416,044.
        assertEquals(kg.getDuration() * 8000 + 44, saved.length());
        // The progress dialog must have reached 100 and been dismissed.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        G_DownloadMusicService.DownloadMusicBinder binder = downloadBinder(main);
        // Binding after the download checks that the service left the foreground and kept no
        // notification.
        assertTrue(shadowOf(binder.getService()).isForegroundStopped());
        assertTrue(notifications().isEmpty());

        // The same song again: the file on disk has the server's length, so nothing is rewritten.
        saved.setLastModified(1000);
        ShadowToast.reset();
        // Arguments are the URL, singer, song name, extension, context and a null last argument.
        binder.startDownload(kg.getPlayUrl(), kg.getSingerName(), kg.getSongName(), ".mp3", main, null);
        TestApp.waitFor(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // The unchanged lastModified shows the existing file was kept as it was.
        assertEquals(1000, saved.lastModified());
    }

    @Test
    public void serviceReportsAFailedDownload() {
        G_MainActivity main = TestApp.startMain();
        G_DownloadMusicService.DownloadMusicBinder binder = downloadBinder(main);
        binder.startDownload(TestApp.SERVER + "/audio/s99.mp3", "Nobody", "Nowhere Song", ".mp3", main, null);
        // Read right after startDownload, while the download is still running in the foreground.
        Notification foreground = shadowOf(binder.getService()).getLastForegroundNotification();
        assertEquals("com.calnotra.bnewmusicplayer", foreground.getChannelId());
        assertEquals("Downloading...", foreground.extras.getString(Notification.EXTRA_TITLE));
        // The progress dialog is shown as soon as the download starts and closes once it fails.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The service uses its own failure text, not the one Downloader shows.
        TestApp.waitFor(() -> "Download failed,please try again".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed service download leaves no file in the KuGou folder.
        assertFalse(new File(G_FileUtils.getKugouBaseDirectory(), "Nowhere Song.mp3").exists());
        assertTrue(shadowOf(binder.getService()).isForegroundStopped());
        assertTrue(notifications().isEmpty());
    }
}
