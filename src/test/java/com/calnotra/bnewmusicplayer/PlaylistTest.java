/*
 * Robolectric tests for the playlist screens. Each test starts the main activity through TestApp
 * and reaches playlists from the navigation drawer or from the More menu in My downloads. It then
 * drives the on-screen dialogs and checks the results in list rows, toasts, the playback service
 * and H_MyDbFunctions. pick and answer always act on the most recently shown dialog, so each call
 * must come after the click that opens its dialog. row forces a layout so that list rows exist
 * before they are read.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.playlist.PlaylistActivity;
import com.calnotra.bnewmusicplayer.playlist.PlaylistDetailActivity;
import com.calnotra.bnewmusicplayer.playlist.RemoveFromPlaylistDialog;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Playlists, from the drawer's "feedback" item and from My downloads, through SQLite. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A fresh main activity from setUp. openPlaylists and the download-icon clicks both start from
     * it.
     */
    private G_MainActivity main;

    @Before
    public void setUp() {
        // Reset comes before startMain, so every test builds its activity on TestApp's reset
        // state.
        TestApp.reset();
        main = TestApp.startMain();
    }

    /** The drawer item menu_nav_feedback, then the playlists screen it starts. */
    private ActivityController<PlaylistActivity> openPlaylists() {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Runs the drawer's handler as if the item were tapped. Robolectric records the started
        // activity instead of launching it, so the next line fetches that intent.
        drawer.getMenu().performIdentifierAction(R.id.menu_nav_feedback, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the captured intent through create, start and resume. The idle call then
        // drains queued work, so the playlist rows are ready before callers read them.
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class, intent).setup();
        TestApp.idle();
        return controller;
    }

    private static void createPlaylist(Activity playlists, String name) {
        // The add button must open a dialog with a text field and a Create button, which answer
        // fills in and presses.
        playlists.findViewById(R.id.btn_add_playlist).performClick();
        answer(name, "Create");
    }

    @Test
    public void createRefusesEmptyAndExistingNames() {
        PlaylistActivity playlists = openPlaylists().get();
        createPlaylist(playlists, "Road trip");
        assertEquals(List.of("Road trip"), names(playlists));

        playlists.findViewById(R.id.btn_add_playlist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the field still empty, the Create button starts out disabled.
        assertFalse("no name, no Create", button(dialog, "Create").isEnabled());
        // Three spaces enable the button but are refused with a toast, and no playlist is added.
        answer("   ", "Create");
        assertEquals("Playlist name can not be empty", ShadowToast.getTextOfLatestToast());
        // A second "Road trip" is refused by name, so the list below still holds one entry.
        createPlaylist(playlists, "Road trip");
        assertEquals("Playlist already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Road trip"), names(playlists));
    }

    @Test
    public void songsFromMyDownloadsPlayRemoveAndShareInDetail() throws Exception {
        song("s01", "Love in the Static");
        song("s02", "Midnight Ferry");
        main.findViewById(R.id.iv_download_icon).performClick();
        G_MyDownloadActivity downloads = TestApp.follow(main, G_MyDownloadActivity.class);
        RecyclerView rows = downloads.findViewById(R.id.rv_download);
        // More menu item 0 opens AddToPlaylistDialog: row 0 of it makes a new playlist, row 1 is it.
        row(rows, 0).findViewById(R.id.ib_more).performClick();
        pick(0);
        pick(0);
        answer("Evening", "Create");
        assertEquals("Added to Evening", ShadowToast.getTextOfLatestToast());
        // For the second song, row 1 is the existing Evening playlist, so no name prompt follows
        // and it is added directly.
        row(rows, 1).findViewById(R.id.ib_more).performClick();
        pick(0);
        pick(1);
        assertEquals("Added to Evening", ShadowToast.getTextOfLatestToast());

        PlaylistActivity playlists = openPlaylists().get();
        row(playlists.findViewById(R.id.rv_playlists), 0).performClick();
        PlaylistDetailActivity detail = TestApp.follow(playlists, PlaylistDetailActivity.class);
        assertEquals("Evening", ((TextView) detail.findViewById(R.id.title_playlist)).getText().toString());
        RecyclerView songs = detail.findViewById(R.id.rv_songs);
        List<String> titles = titles(songs);
        assertEquals(2, titles.size());
        // Only membership is checked, because the detail screen's row order is not asserted.
        assertTrue(titles.containsAll(List.of("Love in the Static", "Midnight Ferry")));

        row(songs, 1).performClick();
        G_SimpleBackgroundPlayService service = G_MyApplication.Companion.getSimpleBackgroundPlayService();
        // Tapping a row starts playback asynchronously. waitFor polls the service for up to 15000
        // ms until it reports STATE_PLAYING.
        TestApp.waitFor(() -> service.getPlayState() == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING, 15000);
        Music playing = service.getCurrentPlayingMusic();
        assertEquals(titles.get(1), playing.getSongName());
        assertEquals(Music.Type.LOCAL, playing.getType());
        // The service's queue holds the whole two-song playlist, not just the tapped song.
        assertEquals(2, service.getPlayList().size());
        assertEquals(titles.get(1), ((TextView) detail.findViewById(R.id.song_name)).getText().toString());

        row(songs, 0).findViewById(R.id.options).performClick();
        // Option 2 shares the song. The chooser wraps the real send intent, whose EXTRA_STREAM
        // must be a content URI.
        pick(2);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        // Option 1 opens AddToPlaylistDialog here too, this time into a new playlist.
        row(songs, 0).findViewById(R.id.options).performClick();
        pick(1);
        pick(0);
        answer("Later", "Create");
        assertEquals("Added to Later", ShadowToast.getTextOfLatestToast());
        // Checks the database directly: the first song of Later is the one whose options were
        // opened.
        assertEquals(titles.get(0), H_MyDbFunctions.getInstance(detail).getPlaylistSongs("Later").get(0).getTitle());

        row(songs, 0).findViewById(R.id.options).performClick();
        // Option 0 opens a confirmation dialog with no text field, so answer passes null and only
        // presses Remove.
        pick(0);
        answer(null, "Remove");
        assertEquals(List.of(titles.get(1)), titles(songs));

        // The dialog made for several songs removes every one of them.
        H_MyDbFunctions db = H_MyDbFunctions.getInstance(detail);
        // After the removal, Evening's first song is titles.get(1). Adding it gives Later two
        // songs: titles.get(0) and titles.get(1).
        db.addToPlaylist(db.getPlaylistSongs("Evening").get(0), "Later");
        // The dialog is shown straight through the fragment manager under the tag REMOVE, with no
        // row click.
        RemoveFromPlaylistDialog.create(db.getPlaylistSongs("Later"), "Later").show(detail.getSupportFragmentManager(), "REMOVE");
        answer(null, "Remove");
        assertTrue(db.getPlaylistSongs("Later").isEmpty());
    }

    @Test
    public void renameMovesTheSongsAndDeleteDropsThem() throws Exception {
        song("s01", "Love in the Static");
        main.findViewById(R.id.iv_download_icon).performClick();
        RecyclerView rows = TestApp.follow(main, G_MyDownloadActivity.class).findViewById(R.id.rv_download);
        row(rows, 0).findViewById(R.id.ib_more).performClick();
        pick(0);
        pick(0);
        // Gym is made from a downloaded song, so it holds one song. Work, created below, is empty
        // and sits in row 1.
        answer("Gym", "Create");
        PlaylistActivity playlists = openPlaylists().get();
        H_MyDbFunctions db = H_MyDbFunctions.getInstance(playlists);
        createPlaylist(playlists, "Work");
        RecyclerView list = playlists.findViewById(R.id.rv_playlists);

        // Option 0 of row 0, which is Gym, renames it.
        row(list, 0).findViewById(R.id.playlist_options).performClick();
        pick(0);
        TestApp.idle();
        answer("Workout", "Rename");
        // The renamed playlist keeps its place in the list.
        assertEquals(List.of("Workout", "Work"), names(playlists));
        // Gym can be created again after the rename, and it starts empty. This shows the song
        // moved with the name to Workout and did not stay under Gym.
        createPlaylist(playlists, "Gym");
        assertEquals(1, db.getPlaylistSongs("Workout").size());
        assertTrue("a new Gym starts empty", db.getPlaylistSongs("Gym").isEmpty());

        row(list, 0).findViewById(R.id.playlist_options).performClick();
        // Option 1 deletes row 0, Workout. Recreating the name below shows its song was deleted
        // with it.
        pick(1);
        assertEquals(List.of("Work", "Gym"), names(playlists));
        createPlaylist(playlists, "Workout");
        assertTrue("a new Workout starts empty", db.getPlaylistSongs("Workout").isEmpty());
    }

    // ---- the app's views ----

    /** A file the My downloads screen lists: the server's audio bytes for a catalogue song. */
    private static void song(String id, String title) throws Exception {
        // The return value of mkdirs is ignored. If the folder cannot be made, Files.copy fails
        // instead.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        try (InputStream in = new URL(TestApp.SERVER + "/audio/" + id + ".mp3").openStream()) {
            // The file is saved as the title plus ".mp3", and that same title is later asserted in
            // the detail rows. REPLACE_EXISTING lets a song be written over an earlier copy
            // without an exception.
            Files.copy(in, new File(music, title + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Row {@code i} of a list, laid out first if the window has not been yet. */
    private static View row(RecyclerView list, int i) {
        View root = list.getRootView();
        // Measures the root at exactly 480 by 800 and lays it out. Before a first layout,
        // findViewHolderForAdapterPosition returns null. Rows that fall past the 800-pixel height
        // stay unbound and fail the assertNotNull below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        assertNotNull("no row " + i, holder);
        return holder.itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        // Idling first lets pending database and adapter updates land. The loop then reads the
        // given TextView from every adapter position through row.
        TestApp.idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> names(PlaylistActivity playlists) {
        return texts(playlists.findViewById(R.id.rv_playlists), R.id.playlist_name);
    }

    private static List<String> titles(RecyclerView songs) {
        return texts(songs, R.id.title);
    }

    /** Taps item {@code which} of the list dialog on top. */
    private static void pick(int which) {
        TestApp.idle();
        // The top dialog must be an androidx AlertDialog with a list, or the cast fails.
        // performItemClick passes a null view, with the position and id both set to which.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, which, which);
        TestApp.idle();
    }

    /** Types {@code text} (if not null) into the Material dialog on top and presses {@code label}. */
    private static void answer(String text, String label) {
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            List<EditText> inputs = new ArrayList<>();
            // Fields are gathered depth-first from the decor view, and the first one receives the
            // text. A null text skips this step, which suits confirmation dialogs.
            collect(dialog.getWindow().getDecorView(), EditText.class, inputs);
            inputs.get(0).setText(text);
        }
        button(dialog, label).performClick();
        // Idling after the click lets the handlers' posted work, such as toasts and list
        // refreshes, finish before assertions run.
        TestApp.idle();
    }

    private static Button button(Dialog dialog, String label) {
        List<Button> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), Button.class, buttons);
        for (Button b : buttons) {
            // contentEquals compares the button text exactly, including case. The first match in
            // tree order wins, and no match throws AssertionError.
            if (label.contentEquals(b.getText())) return b;
        }
        throw new AssertionError("no button " + label);
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
        // A pre-order walk: a view is added before its children, so the list follows the order of
        // the view hierarchy.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
