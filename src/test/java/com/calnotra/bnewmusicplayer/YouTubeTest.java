/*
 * Robolectric tests that drive YouTube search against the test server named by TestApp.SERVER:
 * suggestions on the main screen, the YTFragment and YTFragment2 tabs, and a G_YTSearchFragment
 * added by hand. A search should fill a list with five rows, and onLoadMore should bring it to
 * seven. Tapping a row, its play icon or skip_next should leave the play service on that Music
 * with the URL SERVER/audio/<id>.mp3. Download icons should write files of an exact size, and an
 * unknown video should end in the error toast. setUp finds the G_MainFragment that tab() and
 * search() read, and row() lays a list out until the wanted holder exists.
 */
package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.TestApp.SERVER;
import static com.calnotra.bnewmusicplayer.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment2;
import com.dsfgfgf.vipnewfsmusigfg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** YouTube suggestions, the two YouTube tabs and the hosted G_YTSearchFragment. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private G_MainActivity main;
    private G_MainFragment page;

    @Before
    public void setUp() {
        // Reset runs before startMain. If no G_MainFragment is attached, page stays null, and
        // tests that read it fail with a NullPointerException.
        TestApp.reset();
        main = TestApp.startMain();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // With more than one G_MainFragment in the manager, the last one in its list wins.
            if (f instanceof G_MainFragment) page = (G_MainFragment) f;
        }
    }

    @Test
    public void typingListsSuggestionsAndTappingOneSearches() {
        EditText box = page.getView().findViewById(R.id.et_search_qq);
        RecyclerView suggestions = page.getView().findViewById(R.id.rv_search_suggestion);
        // setText alone, with no editor action, is expected to fill the suggestion list, with row
        // 0 reading Neon Harbor.
        box.setText("harbor");
        View row = row(suggestions, 0);
        assertEquals("Neon Harbor", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // Tapping the suggestion copies it into the box and starts the search, which the
        // YTFragment tab answers with a first page of five rows.
        row.performClick();
        assertEquals("Neon Harbor", box.getText().toString());
        RecyclerView list = tab(YTFragment.class).getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 5, 20000);
    }

    @Test
    public void ytTabSearchesPagesPlaysThroughNewPipeAndDownloads() {
        YTFragment yt = tab(YTFragment.class);
        List<Music> rows = search(yt, "harbor");
        // Load-more is called directly instead of by scrolling. The wait watches rows itself, so
        // it relies on getDataList handing back the very list the adapter grows from 5 to 7.
        yt.onLoadMore();
        waitFor(() -> rows.size() == 7, 20000);

        // Row 1 is the second song of the first page. Its server id is s02, so in these tabs the
        // ids run one ahead of the row index.
        row(yt.getView().findViewById(R.id.list), 1).performClick();
        assertPlays(rows.get(1), "s02");
        // The next song of the queue has no URL yet: the service resolves it through NewPipe.
        main.findViewById(R.id.skip_next).performClick();
        assertPlays(rows.get(2), "s03");

        // Two download taps before either lookup answers: each row downloads its own song.
        View first = row(yt.getView().findViewById(R.id.list), 0).findViewById(R.id.iv_music_list_download);
        View second = row(yt.getView().findViewById(R.id.list), 1).findViewById(R.id.iv_music_list_download);
        first.performClick();
        second.performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "Music/Love in the Static.mp3");
        File other = new File(Environment.getExternalStorageDirectory(), "Music/Midnight Ferry.mp3");
        // Both files are checked in one condition: 44 + 260 × 8000 = 2,080,044 bytes for row 0's
        // song and 44 + 255 × 8000 = 2,040,044 for row 1's. A download written into the other
        // row's file would fail the wait.
        waitFor(() -> file.length() == 44 + 260 * 8000 && other.length() == 44 + 255 * 8000, 20000);
    }

    @Test
    public void yt2TabSearchesPagesAndPlaysThroughKiulian() {
        YTFragment2 yt2 = tab(YTFragment2.class);
        List<Music> rows = search(yt2, "harbor");
        yt2.onLoadMore();
        waitFor(() -> rows.size() == 7, 20000);

        // Row 5 is the first row of the page added by onLoadMore, since rows 0 to 4 are the first
        // page.
        row(yt2.getView().findViewById(R.id.list), 5).performClick();
        assertPlays(rows.get(5), "s06");
        main.findViewById(R.id.skip_next).performClick();
        assertPlays(rows.get(6), "s07");
    }

    @Test
    public void hostedYtSearchFragmentSearchesYouTubeThenPagesKuGou() {
        G_YTSearchFragment fragment = new G_YTSearchFragment();
        // commitNow attaches the fragment at once, so getView() on the next line is not null.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((EditText) fragment.getView().findViewById(R.id.et_search_qq)).setText("love");
        fragment.getView().findViewById(R.id.btn_search_qq).performClick();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // The rows are added off the main thread; the list shows once the page is in (and mPageNo counted).
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 5, 20000);
        // The first load-more asks KuGou for page 2 (mPageNo went up with the YouTube page): songs 21 and 22.
        fragment.onLoadMore();
        waitFor(() -> list.getAdapter().getItemCount() == 7, 20000);
        // A new search pages on the same way.
        fragment.getView().findViewById(R.id.btn_search_qq).performClick();
        // The second search must bring the list back to five rows rather than add to the seven
        // already shown.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 5, 20000);
        fragment.onLoadMore();
        waitFor(() -> list.getAdapter().getItemCount() == 7, 20000);

        // Read after the second search and load-more, so these Music objects are the ones behind
        // the rows tapped below.
        List<Music> rows = ((G_MyMusicRecyclerViewAdapter) list.getAdapter()).getDataList();
        // Row 6 is the second KuGou song of page 2, and its server id is s32.
        row(list, 6).performClick();
        assertPlays(rows.get(6), "s32");
        // The play icon plays a YouTube row as it is: the service resolves it through NewPipe.
        row(list, 0).findViewById(R.id.iv_music_list_audition).performClick();
        assertPlays(rows.get(0), "s01");

        // Row 5 is the first KuGou row. Its download lands under kgmusic/download, not Music, and
        // must reach 44 + 255 × 8000 = 2,040,044 bytes.
        row(list, 5).findViewById(R.id.iv_music_list_download).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "kgmusic/download/Love Ở Sài Gòn.mp3");
        waitFor(() -> file.length() == 44 + 255 * 8000, 20000);
    }

    @Test
    public void unknownVideoEndsInTheErrorToast() {
        // TubeEngine "2": YTFragment resolves through the kiulian downloader.
        G_MyApplication.Companion.getMFreeMusic().setTubeEngine("2");
        YTFragment yt = tab(YTFragment.class);
        List<Music> rows = search(yt, "harbor");
        // Swaps the first row's id for one the test server has no video for, so the lookup fails.
        rows.get(0).setSongmid("xxxxxxxxxxx");
        row(yt.getView().findViewById(R.id.list), 0).performClick();
        waitFor(() -> "Fail, please try again".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // No Music became current, so the failed lookup started no playback.
        assertNull(main.getSimplePlayServiceBinder().getService().getCurrentPlayingMusic());
    }

    /**
     * Looks only among page's child fragments and returns the first of the requested type. If none
     * matches, the AssertionError names the missing tab.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Types the query in the search box and sends the IME search action; waits for the first page (5 rows). */
    private List<Music> search(Fragment tab, String query) {
        EditText box = page.getView().findViewById(R.id.et_search_qq);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The query goes into page's box, but the rows are read from the given tab's list, so the
        // tab passed in must be the one that answers the search.
        RecyclerView list = tab.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 5, 20000);
        return ((G_MyMusicRecyclerViewAdapter) list.getAdapter()).getDataList();
    }

    /** The laid-out row view at the position (waits for it). */
    private static View row(RecyclerView list, int position) {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the view out.
        View[] row = new View[1];
        waitFor(() -> {
            list.scrollToPosition(position);
            // Each poll scrolls, then measures and lays out at 480 × 800 so the RecyclerView binds
            // the holder. Until then findViewHolderForAdapterPosition returns null and the poll
            // repeats.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return (row[0] = holder == null ? null : holder.itemView) != null;
        }, 20000);
        return row[0];
    }

    private void assertPlays(Music music, String songId) {
        G_SimpleBackgroundPlayService service = main.getSimplePlayServiceBinder().getService();
        // For example, songId s02 gives SERVER + "/audio/s02.mp3".
        String url = SERVER + "/audio/" + songId + ".mp3";
        // The Music is compared by identity, so it must be the very object from the adapter's
        // list, and its playUrl must already be resolved to the server URL.
        waitFor(() -> service.getCurrentPlayingMusic() == music && url.equals(music.getPlayUrl()), 20000);
        // Checked once after the wait, so playback must still be running at that moment.
        assertTrue(service.isSimplePlayerPlaying());
    }
}
