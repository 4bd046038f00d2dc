/*
 * Robolectric tests for the My downloads and web downloads screens, which list song files from the
 * media store, play them and act on them through a row's more menu. MediaStoreProvider is an
 * in-memory SQLite provider registered under the "media" authority in setUp, so the app's
 * MediaStore queries, inserts and deletes reach its single audio table. song writes a file under
 * the storage root and inserts its row, so ids follow insertion order: the second song inserted
 * has id 2. The static othersOwnRows flag, reset in setUp, makes delete throw SecurityException,
 * which sends the app down the system consent path. The drawer, play, more and press helpers open
 * a screen, tap a row, pick a menu item and answer a dialog, idling the main looper after each
 * step.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity;
import com.calnotra.bnewmusicplayer.amyfreemp3s.g_MyWebDownloadActivity;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.playlist.AddToPlaylistDialog;
import com.calnotra.bnewmusicplayer.playlist.Song;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The lists of downloads: My downloads (list, play, more menu, folder dialog) and web downloads. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadTest {

    /** The device's media store, which the media scanner fills: audio rows with _id, _data and title. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * create(null) gives an in-memory database, so each provider instance starts empty and
         * nothing is kept on disk.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        /** Rows of files that other apps own: the app may not delete them without asking the user. */
        static boolean othersOwnRows;

        @Override
        public boolean onCreate() {
            // Only the three columns the app reads: the row id, the file path and the title.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored, so every query, whatever its path, reads the single audio table.
            return db.query("audio", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI: the second insert under the audio URI gives
            // .../audio/media/2, the URI the ringtone test expects.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Throwing here is how the app learns that it may not delete the row itself.
            if (othersOwnRows) throw new SecurityException("owned by another app");
            return db.delete("audio", selection, args);
        }

        /** The system's delete request: a screen that asks the user. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns a PendingIntent under "result" whose intent action is the method name; the
            // app starts it as an intent-sender request that asks the user.
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        TestApp.reset();
        // Registers the provider under the "media" authority, so MediaStore content URIs resolve
        // to it for this test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The flag is static, so it is cleared before each test.
        MediaStoreProvider.othersOwnRows = false;
    }

    /** A 2 s song file (32000 bytes) under the storage root, modified at {@code time}, known to the media store. */
    static File song(String path, long time) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 32000 zero bytes; the contents are never parsed.
            out.write(new byte[32000]);
        }
        // The modification time is what orders each folder newest first.
        file.setLastModified(time);
        ContentValues values = new ContentValues();
        // The row's _data is the absolute path, and the title is the file name with its extension.
        values.put("_data", file.getPath());
        values.put("title", file.getName());
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's tag holds its Music item; DownloadTest.row returns the laid-out view at
            // that position.
            names.add(((Music) DownloadTest.row(list, i).getTag()).getSongName());
        }
        return names;
    }

    static <T extends Activity> T drawer(G_MainActivity main, int item, Class<T> screen) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Shows the item even if the menu hides it, then fires its action without opening the
        // drawer.
        drawer.getMenu().findItem(item).setVisible(true);
        drawer.getMenu().performIdentifierAction(item, 0);
        // Builds and shows the screen that the action started.
        return TestApp.follow(main, screen);
    }

    static G_SimpleBackgroundPlayService player() {
        // The playback service is reached through the application's companion.
        return G_MyApplication.Companion.getSimpleBackgroundPlayService();
    }

    static List<String> queue() {
        List<String> names = new ArrayList<>();
        for (Music music : player().getPlayList()) names.add(music.getSongName());
        return names;
    }

    /** Taps the row and waits until the service plays that file. */
    static void play(RecyclerView list, int position, File file) {
        DownloadTest.row(list, position).performClick();
        // Playback starts asynchronously, so the state is polled for up to 15000 ms before the
        // path is checked.
        TestApp.waitFor(() -> player().getPlayState() == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, 15000);
        assertEquals(file.getPath(), player().getCurrentPlayingMusic().getLocalPath());
    }

    /** Opens the more menu of a row and picks {@code item} of qq_download_more. */
    static AlertDialog more(RecyclerView list, int position, int item) {
        // The row's more button opens a list dialog; the item is picked by its position in that
        // list.
        DownloadTest.clickInRow(list, position, R.id.ib_more);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        TestApp.idle();
        // The latest dialog is whatever the item opened, such as a delete confirmation.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posted before the test checks its effects.
        TestApp.idle();
    }

    /** The user's answer on the system's "modify system settings" screen. */
    static void writeSettings(Context context, int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ERRORED acts as a denied
        // permission and MODE_ALLOWED as granted.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void toolbarIconListsTheThreeFoldersNewestFirstAndARowPlaysTheList() throws IOException {
        song("Music/Older.mp3", 1_000_000);
        File newer = song("Music/Newer.m4a", 2_000_000);
        // A file with an image extension in the Music folder, which the list must leave out.
        song("Music/cover.jpg", 3_000_000);
        // A song in the kgmusic/download folder.
        song("kgmusic/download/Kugou Song.mp3", 500_000);
        // The newest file of all, yet it is listed last, because folder order comes before
        // modification time.
        song("AFreeMusic/Free Song.mp3", 4_000_000);
        G_MainActivity main = TestApp.startMain();
        main.findViewById(R.id.iv_download_icon).performClick();
        G_MyDownloadActivity downloads = TestApp.follow(main, G_MyDownloadActivity.class);

        RecyclerView list = downloads.findViewById(R.id.rv_download);
        // Music, the KuGou folder, then AFreeMusic, each newest first; other files are left out.
        assertEquals(List.of("Newer", "Older", "Kugou Song", "Free Song"), names(list));
        assertEquals(View.GONE, downloads.findViewById(R.id.empty).getVisibility());
        play(list, 0, newer);
        // Tapping a row queues the whole list in the order shown.
        assertEquals(names(list), queue());
        assertEquals("Playing: Newer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemShowsTheEmptyImageWithoutDownloads() {
        G_MyDownloadActivity downloads = drawer(TestApp.startMain(), R.id.menu_nav_my_download, G_MyDownloadActivity.class);
        // With no song files the adapter is empty and the empty image is shown.
        assertEquals(0, ((RecyclerView) downloads.findViewById(R.id.rv_download)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void moreMenuAddsSharesSetsRingtoneAndDeletesButNotThePlayingSong() throws IOException {
        File first = song("Music/First.mp3", 3_000_000);
        File playing = song("Music/Second.mp3", 2_000_000);
        File third = song("Music/Third.mp3", 1_000_000);
        // The times 3M, 2M and 1M list the songs as First, Second, Third, so row 1 is Second.
        G_MyDownloadActivity downloads = drawer(TestApp.startMain(), R.id.menu_nav_my_download, G_MyDownloadActivity.class);
        RecyclerView list = downloads.findViewById(R.id.rv_download);
        play(list, 1, playing);

        // Item 0 opens the add-to-playlist dialog for the row's song.
        more(list, 1, 0);
        Song song = ((AddToPlaylistDialog) downloads.getSupportFragmentManager().findFragmentByTag("ADD_PLAYLIST")).getArguments().getParcelable("song");
        assertEquals(playing.getPath(), song.getData());
        // Second was the second row inserted, so its media store id is 2.
        assertEquals(2, song.id); // its media store id

        // Item 1 shares the file through the app's FileProvider, with a path relative to external
        // storage.
        more(list, 1, 1);
        Intent chooser = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dsfgfgf.vipnewfsmusigfg.fileprovider/external/Music/Second.mp3", shared.toString());

        // With WRITE_SETTINGS denied, the ringtone item opens the system settings screen for a
        // result.
        writeSettings(downloads, AppOpsManager.MODE_ERRORED);
        more(list, 1, 2);
        Intent settings = shadowOf(downloads).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(downloads, AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the permission now granted shows the success toast.
        shadowOf(downloads).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("The permission settings are successful, you can set the ringtone now", ShadowToast.getTextOfLatestToast());
        // The second try sets the ringtone to the song's media store URI, ending in id 2.
        more(list, 1, 2);
        assertEquals("content://media/external/audio/media/2", Settings.System.getString(downloads.getContentResolver(), Settings.System.RINGTONE));

        // Item 3 is delete; confirming it on the playing row is refused with a toast and the file
        // stays.
        press(more(list, 1, 3), DialogInterface.BUTTON_POSITIVE);
        assertEquals("This song is playing and cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(playing.exists());
        // Deleting the non-playing First removes the file, its row and its queue entry.
        press(more(list, 0, 3), DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertEquals(List.of("Second", "Third"), names(list));
        // The queue loses only that file and stays on the song playing: Next plays the one after it.
        assertEquals(List.of("Second", "Third"), queue());
        downloads.findViewById(R.id.skip_next).performClick();
        TestApp.waitFor(() -> third.getPath().equals(player().getCurrentPlayingMusic().getLocalPath()), 15000);

        // The right icon opens the folder dialog; its negative button copies the folder name
        // "Music".
        downloads.findViewById(R.id.iv_right_icon).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Already pasted to clipboard", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) downloads.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Music", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aSearchResultPlayingLeavesEveryFileDeletable() throws IOException {
        File file = song("Music/First.mp3", 1_000_000);
        // Starts the app with the config unchanged, on the search tabs.
        G_MainActivity main = SearchTabsTest.start(c -> { });
        // Tab 2 is searched, and a result row from it is played.
        Fragment kw = SearchTabsTest.tab(main, 2);
        SearchTabsTest.search(main, "love");
        SearchTabsTest.waitRows(kw, 20);
        SearchTabsTest.row(kw, 0, 0).performClick();
        SearchTabsTest.assertPlays(main, "Love in the Static");
        G_MyDownloadActivity downloads = drawer(main, R.id.menu_nav_my_download, G_MyDownloadActivity.class);

        // The playing song is not one of the downloads, so the only file may be deleted.
        press(more(downloads.findViewById(R.id.rv_download), 0, 3), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        // The queue still holds the 20 search results.
        assertEquals(20, player().getPlayList().size());
    }

    /** A file the app can't delete itself asks the system; its row goes only once the user agrees. */
    @Test
    public void aFileOfAnotherAppGoesOnlyWithTheUsersConsent() throws IOException {
        File file = song("Music/First.mp3", 1_000_000);
        G_MyDownloadActivity downloads = drawer(TestApp.startMain(), R.id.menu_nav_my_download, G_MyDownloadActivity.class);
        RecyclerView list = downloads.findViewById(R.id.rv_download);
        // Gone from where the app looks, while its media row belongs to another app.
        assertTrue(file.delete());
        // From here the provider refuses deletes, as for rows owned by another app.
        MediaStoreProvider.othersOwnRows = true;

        press(more(list, 0, 3), DialogInterface.BUTTON_POSITIVE);
        // The app sent the system's consent request with request code 0x101.
        assertEquals(0x101, shadowOf(downloads).getLastIntentSenderRequest().requestCode);
        assertEquals(List.of("First"), names(list));
        // A cancelled consent keeps the row.
        shadowOf(downloads).callOnActivityResult(0x101, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("First"), names(list));
        // An accepted consent removes the row once the posted refresh has run.
        shadowOf(downloads).callOnActivityResult(0x101, Activity.RESULT_OK, null);
        TestApp.idle();
        assertEquals(List.of(), names(list));
    }

    @Test
    public void hiddenDrawerItemListsWebDownloadsAndARowPlays() throws IOException {
        song("AFreeMusic/Old Web Song.mp3", 1_000_000);
        File newest = song("AFreeMusic/New Web Song.mp3", 2_000_000);
        // A file in Music, which the web downloads list must not show.
        song("Music/Not Web.mp3", 3_000_000);
        g_MyWebDownloadActivity web = drawer(TestApp.startMain(), R.id.menu_nav_my_free_mp3s_download, g_MyWebDownloadActivity.class);

        RecyclerView list = web.findViewById(R.id.rv_web_download);
        assertEquals(List.of("New Web Song", "Old Web Song"), names(list));
        play(list, 0, newest);
        assertEquals(names(list), queue());
    }
}
