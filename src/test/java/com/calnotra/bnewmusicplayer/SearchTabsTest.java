package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ajguan.library.EasyRefreshLayout;
import com.calnotra.bnewmusicplayer.afeedback.FreeMusic;
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.searchfragment.G_VNSearchFragment;
import com.dsfgfgf.vipnewfsmusigfg.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.Consumer;

/** Job 4: each search tab of the main screen searches, loads more, plays and downloads; and the search error paths. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabsTest {
    static final int ID_DOWNLOAD = com.calnotra.bnewmusicplayer.R.id.iv_music_list_download;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** The next test's Application starts before its @Before, so the setting goes back to the stand-in here. */
    @After
    public void tearDown() {
        System.setProperty("music.server", TestApp.SERVER);
    }

    /** Starts the app; {@code change} edits the published backend config before the main screen is built. */
    static G_MainActivity start(Consumer<FreeMusic> change) {
        Activity splash = TestApp.startLauncher();
        TestApp.waitFor(() -> G_MyApplication.Companion.getMFreeMusic().getVersionJMD() == 300, 15000);
        change.accept(G_MyApplication.Companion.getMFreeMusic());
        return TestApp.follow(splash, G_MainActivity.class);
    }

    static Fragment tab(G_MainActivity main, int i) {
        ViewPager pager = main.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    /** Types into the search box and presses the keyboard's search key. */
    static void search(G_MainActivity main, String query) {
        EditText box = main.findViewById(R.id.et_search_qq);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.idle();
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.list);
    }

    static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static void waitRows(Fragment f, int count) {
        TestApp.waitFor(() -> list(f).getVisibility() == View.VISIBLE && list(f).getAdapter().getItemCount() == count, 20000);
    }

    /** The row's view (or one of its icons), laid out as the list shows it. */
    static View row(Fragment f, int i, int icon) {
        RecyclerView rv = list(f);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        View item = rv.findViewHolderForAdapterPosition(i).itemView;
        return icon == 0 ? item : item.findViewById(icon);
    }

    static String title(Fragment f, int i) {
        return ((android.widget.TextView) row(f, i, com.calnotra.bnewmusicplayer.R.id.tv_song_name)).getText().toString();
    }

    static G_SimpleBackgroundPlayService service(G_MainActivity main) {
        return main.getSimplePlayServiceBinder().getService();
    }

    /** Waits until the service plays {@code title} from the stand-in's audio URL, and checks the player dialog opened. */
    static void assertPlays(G_MainActivity main, String title) {
        TestApp.waitFor(() -> {
            Music m = service(main).getCurrentPlayingMusic();
            return m != null && title.equals(m.getSongName())
                    && service(main).getPlayState() == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING;
        }, 20000);
        assertTrue(service(main).getCurrentPlayingMusic().getPlayUrl().startsWith(TestApp.SERVER + "/audio/"));
        assertTrue("player dialog shown", main.getSupportFragmentManager().getFragments().stream().anyMatch(x -> x instanceof PlayerActivity && x.isAdded()));
    }

    /** Waits until FileDownload has put the whole song under external storage /Music. */
    static void assertDownloaded(String title, int seconds) {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        TestApp.waitFor(() -> file.length() == 44 + seconds * 8000L, 30000);
    }

    /** Lets the tap guard (1 s between taps) pass before the next tap. */
    static void pause() throws InterruptedException {
        Thread.sleep(1100);
    }

    @Test
    public void jamendoTab() throws Exception {
        G_MainActivity main = start(c -> c.setVersionJMD(276));
        Fragment jmd = tab(main, 0);
        assertEquals("G_JmdSearchFragment", jmd.getClass().getSimpleName());
        search(main, "love");
        waitRows(jmd, 20);
        assertEquals("Love in the Static", title(jmd, 0));

        ((EasyRefreshLayout.EasyEvent) jmd).onLoadMore();
        waitRows(jmd, 22);
        assertEquals("Clover Fields", title(jmd, 21));

        row(jmd, 0, 0).performClick();
        assertPlays(main, "Love in the Static");
        pause();
        row(jmd, 1, com.calnotra.bnewmusicplayer.R.id.iv_music_list_audition).performClick();
        assertPlays(main, "Lovesick Satellite");

        row(jmd, 4, ID_DOWNLOAD).performClick();
        assertDownloaded("Summer Love Parade", 254);
    }

    @Test
    public void kuwoTab() {
        G_MainActivity main = start(c -> { });
        Fragment kw = tab(main, 2);
        assertEquals("G_KWSearchFragment", kw.getClass().getSimpleName());
        search(main, "love");
        waitRows(kw, 20);

        // The mobile search form pages on from the first page (E-2): the last 2 songs, none repeated.
        ((EasyRefreshLayout.EasyEvent) kw).onLoadMore();
        waitRows(kw, 22);
        assertEquals("Love Ở Sài Gòn", title(kw, 20));
        assertEquals("Clover Fields", title(kw, 21));

        row(kw, 0, 0).performClick();
        assertPlays(main, "Love in the Static");
        row(kw, 2, ID_DOWNLOAD).performClick();
        assertDownloaded("Salt Chrome and Love", 213);
    }

    @Test
    public void rildsTab() {
        G_MainActivity main = start(c -> { });
        Fragment vk = tab(main, 3);
        assertEquals("G_SearchMusicFragment", vk.getClass().getSimpleName());
        search(main, "love");
        waitRows(vk, 22);

        row(vk, 0, 0).performClick();
        assertPlays(main, "Love in the Static");
        row(vk, 3, ID_DOWNLOAD).performClick();
        assertDownloaded("Tidal Love Letter", 235);
    }

    @Test
    public void chiasenhacTab() {
        G_MainActivity main = start(c -> { });
        Fragment vn = tab(main, 4);
        assertEquals("G_VNSearchFragment", vn.getClass().getSimpleName());
        search(main, "love");
        waitRows(vn, 22);

        // The row resolves its URL, then the service asks the listen API again before it plays.
        row(vn, 0, 0).performClick();
        assertPlays(main, "Love in the Static");
        row(vn, 6, ID_DOWNLOAD).performClick();
        assertDownloaded("Dancing on Wires", 150);
    }

    /** KuGou, myfreemp3juices and QQ, which no screen places, hosted in the main activity. */
    @Test
    public void unplacedEnginesHosted() {
        G_MainActivity main = start(c -> { });
        EditText box = main.findViewById(R.id.et_search_qq);
        G_KGSearchFragment kg = new G_KGSearchFragment();
        com.calnotra.bnewmusicplayer.searchfragment.JucSearchFragment juc = new com.calnotra.bnewmusicplayer.searchfragment.JucSearchFragment();
        com.calnotra.QQSearchFragment qq = new com.calnotra.QQSearchFragment();
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, kg).add(android.R.id.content, juc).add(android.R.id.content, qq).commitNow();
        TestApp.idle();

        box.setText("love");
        view(kg, R.id.btn_search_qq).performClick();
        view(juc, R.id.btn_search_qq).performClick();
        ((EditText) view(qq, R.id.et_search_qq)).setText("love");
        view(qq, R.id.btn_search_qq).performClick();
        waitRows(kg, 20);
        waitRows(juc, 22);
        waitRows(qq, 20);
        assertEquals("Love in the Static", title(qq, 0));

        row(kg, 1, 0).performClick();
        assertPlays(main, "Lovesick Satellite");
        row(kg, 5, ID_DOWNLOAD).performClick();
        assertDownloaded("Paper Moons", 180);

        row(juc, 2, 0).performClick();
        assertPlays(main, "Salt, Chrome and Love");
        row(juc, 9, ID_DOWNLOAD).performClick();
        assertDownloaded("Velvet Sky", 189);
    }

    @Test
    public void emptyQuerySendsNothing() throws Exception {
        G_MainActivity main = start(c -> c.setTubeDownload(false));
        assertEquals(Arrays.asList(G_KWSearchFragment.class, G_SearchMusicFragment.class, G_VNSearchFragment.class), Arrays.asList(StartTest.tabs(main)));
        try (ServerSocket server = new ServerSocket(0)) {
            System.setProperty("music.server", "http://127.0.0.1:" + server.getLocalPort());
            search(main, "");
            server.setSoTimeout(1500);
            try {
                server.accept();
                throw new AssertionError("a request was sent");
            } catch (SocketTimeoutException expected) {
                // nothing connected
            }
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, view(tab(main, i), R.id.rv_placeholder).getVisibility());
        }
    }

    @Test
    public void blockedQueryShowsNoResultImage() {
        G_MainActivity main = start(c -> { });
        search(main, "Paper River");
        for (int i = 2; i < 5; i++) {
            Fragment f = tab(main, i);
            TestApp.waitFor(() -> view(f, R.id.bg_norusult).getVisibility() == View.VISIBLE, 20000);
            assertEquals(0, list(f).getAdapter().getItemCount());
        }
    }

    @Test
    public void failingServerLeavesSpinner() throws Exception {
        G_MainActivity main = start(c -> { });
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("music.server", "http://127.0.0.1:" + port);
        search(main, "love");
        long end = System.currentTimeMillis() + 2000;
        TestApp.waitFor(() -> System.currentTimeMillis() > end, 5000);
        for (int i = 2; i < 5; i++) {
            assertEquals(View.VISIBLE, view(tab(main, i), R.id.pb_search_loading).getVisibility());
            assertEquals(View.GONE, list(tab(main, i)).getVisibility());
        }
    }
}
