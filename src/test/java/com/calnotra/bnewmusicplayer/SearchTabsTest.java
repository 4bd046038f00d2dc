package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.calnotra.bnewmusicplayer.searchfragment.JucSearchFragment;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Each search tab of the main screen searches, loads more, plays and downloads; and the search error paths. */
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

    /** KuGou, myfreemp3juices and QQ, which no screen places, hosted in the main activity. */
    static Fragment[] hostUnplaced(G_MainActivity main) {
        Fragment[] hosted = {new G_KGSearchFragment(), new JucSearchFragment(), new com.calnotra.QQSearchFragment()};
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hosted[0])
                .add(android.R.id.content, hosted[1]).add(android.R.id.content, hosted[2]).commitNow();
        TestApp.idle();
        return hosted;
    }

    /** Searches the hosted engines: KuGou and myfreemp3juices read the main search box, QQ its own. */
    static void searchHosted(EditText box, Fragment[] hosted, String query) {
        box.setText(query);
        ((EditText) view(hosted[2], R.id.et_search_qq)).setText(query);
        for (Fragment f : hosted) view(f, R.id.btn_search_qq).performClick();
    }

    /** Runs the main looper for {@code ms} of real time. */
    static void during(long ms) {
        long end = System.currentTimeMillis() + ms;
        TestApp.waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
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

        // The mobile search form pages on from the first page: the last 2 songs, none repeated.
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
        Fragment[] hosted = hostUnplaced(main);
        Fragment kg = hosted[0], juc = hosted[1], qq = hosted[2];

        searchHosted(box, hosted, "love");
        waitRows(kg, 20);
        waitRows(juc, 22);
        waitRows(qq, 20);
        assertEquals("Love in the Static", title(qq, 0));

        row(kg, 1, 0).performClick();
        assertPlays(main, "Lovesick Satellite");
        // The played row has its URL: the download starts at once, and the loading dialog goes.
        row(kg, 1, ID_DOWNLOAD).performClick();
        assertDownloaded("Lovesick Satellite", 156);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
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

    /** Waits until the search of {@code f} has ended: no spinner, the list shown. */
    static void searchEnded(Fragment f) {
        TestApp.waitFor(() -> view(f, R.id.pb_search_loading).getVisibility() == View.GONE && list(f).getVisibility() == View.VISIBLE, 20000);
    }

    @Test
    public void failingServerEndsTheSpinnerWithAMessage() throws Exception {
        G_MainActivity main = start(c -> { });
        EditText box = main.findViewById(R.id.et_search_qq);
        Fragment[] hosted = hostUnplaced(main);
        TestApp.serverDown();
        search(main, "love");
        searchHosted(box, hosted, "love");
        for (Fragment f : List.of(tab(main, 2), tab(main, 3), tab(main, 4), hosted[0], hosted[1], hosted[2])) {
            searchEnded(f);
        }
        assertEquals("Request music list error", ShadowToast.getTextOfLatestToast());
    }

    /** A row missing a field (or with another shape) is skipped, on the first page and the next; a list that doesn't parse fails the search. */
    @Test
    public void malformedRowsAreSkippedAndAnUnparsableListFails() throws Exception {
        G_MainActivity main = start(c -> { });
        EditText box = main.findViewById(R.id.et_search_qq);
        Fragment[] hosted = hostUnplaced(main);
        String kwGood = "{\"DC_TARGETID\":\"1\",\"NAME\":\"Love One\",\"ARTIST\":\"Ann\",\"ALBUMID\":\"1\","
                + "\"MUSICRID\":\"MUSIC_1\",\"SONGNAME\":\"Love One\",\"DURATION\":\"100\",\"MVPIC\":\"\"}";
        Map<String, String> answers = new ConcurrentHashMap<>(Map.of(
                "search.kuwo.cn", "{\"abslist\":[" + kwGood + ",{\"NAME\":\"Love Two\",\"SONGNAME\":\"Love Two\",\"ARTIST\":\"Ann\",\"MUSICRID\":\"MUSIC_2\",\"DURATION\":\"1:40\"}]}",
                "chiasenhac.vn", "[{\"music\":{\"data\":[{\"music_id\":\"1\",\"music_title\":\"Love One\",\"music_artist\":\"Ann\"},{\"music_title\":\"Love Two\"}]}}]",
                "c.y.qq.com", "{\"data\":{\"song\":{\"list\":[{\"mid\":\"1\",\"title\":\"Love One\",\"singer\":{\"name\":\"Ann\"}},"
                        + "{\"mid\":\"2\",\"title\":\"Love Two\",\"singer\":[{\"name\":\"Ann\"}]}]}}}",
                "myfreemp3juices.cc", "({\"response\":[2,{\"title\":\"Love One\",\"artist\":\"Ann\",\"url\":\"u\"},{\"title\":\"Love Two\"}]});",
                "msearchcdn.kugou.com", "{}"));
        HttpServer server = TestApp.serve(x -> answers.getOrDefault(TestApp.host(x), ""));
        try {
            search(main, "love");
            searchHosted(box, hosted, "love");
            Fragment kw = tab(main, 2), qq = hosted[2];
            for (Fragment f : List.of(kw, tab(main, 4), hosted[1], qq)) {
                waitRows(f, 1);
                assertEquals("Love One", title(f, 0));
            }
            ((EasyRefreshLayout.EasyEvent) kw).onLoadMore();
            ((EasyRefreshLayout.EasyEvent) qq).onLoadMore();
            waitRows(kw, 2);
            waitRows(qq, 2);
            // The KuGou answer holds no list; nor, next, does the myfreemp3juices one.
            searchEnded(hosted[0]);
            assertEquals(0, list(hosted[0]).getAdapter().getItemCount());
            answers.put("myfreemp3juices.cc", "<html>busy</html>");
            view(hosted[1], R.id.btn_search_qq).performClick();
            searchEnded(hosted[1]);
            assertEquals("Request music list error", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /** A new search, after paging the last one, pages on from its own first page. */
    @Test
    public void aNewSearchPagesOnFromItsFirstPage() {
        G_MainActivity main = start(c -> { });
        EditText box = main.findViewById(R.id.et_search_qq);
        Fragment[] hosted = hostUnplaced(main);
        for (int round = 0; round < 2; round++) {
            searchHosted(box, hosted, "love");
            waitRows(hosted[0], 20);
            waitRows(hosted[1], 22);
            waitRows(hosted[2], 20);
            for (Fragment f : hosted) ((EasyRefreshLayout.EasyEvent) f).onLoadMore();
            waitRows(hosted[0], 22);
            waitRows(hosted[2], 22);
            // myfreemp3juices' first page held every song: the next one adds none.
            during(1000);
            assertEquals(22, list(hosted[1]).getAdapter().getItemCount());
        }
    }

    /** Jamendo: no load-more before a search; an error answer fails the search once; the last page (no next link) shows its good rows and ends the paging. */
    @Test
    public void jamendoErrorFailsOnceAndTheLastPageEndsPaging() throws Exception {
        G_MainActivity main = start(c -> c.setVersionJMD(276));
        Fragment jmd = tab(main, 0);
        List<String> asked = new CopyOnWriteArrayList<>();
        String[] answer = {"{\"headers\":{\"status\":\"failed\",\"code\":5,\"error_message\":\"Your credential is not authorized.\"}}"};
        HttpServer server = TestApp.serve(x -> {
            if ("api.jamendo.com".equals(TestApp.host(x))) asked.add(x.getRequestURI().getRawQuery());
            return answer[0];
        });
        try {
            ((EasyRefreshLayout.EasyEvent) jmd).onLoadMore();
            search(main, "love");
            searchEnded(jmd);
            assertEquals("Request music list error", ShadowToast.getTextOfLatestToast());
            during(1000);
            assertEquals(1, asked.size());
            assertTrue(asked.get(0).endsWith("namesearch=love"));

            answer[0] = "{\"headers\":{\"status\":\"success\",\"code\":0},\"results\":[{\"id\":\"1\",\"name\":\"Love One\",\"artist_name\":\"Ann\","
                    + "\"album_id\":\"1\",\"album_name\":\"A\",\"album_image\":\"\",\"audio\":\"u\"},{\"id\":\"2\",\"name\":\"Love Two\"}]}";
            search(main, "love");
            waitRows(jmd, 1);
            assertEquals("Love One", title(jmd, 0));
            ((EasyRefreshLayout.EasyEvent) jmd).onLoadMore();
            during(1000);
            assertEquals(2, asked.size());
        } finally {
            server.stop(0);
        }
    }

    /** The main screen recreated from its saved state: a search reaches the restored tabs. */
    @Test
    public void recreatedMainScreenSearchesItsRestoredTabs() {
        Activity splash = TestApp.startLauncher();
        Intent[] next = new Intent[1];
        TestApp.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
        ActivityController<G_MainActivity> controller = Robolectric.buildActivity(G_MainActivity.class, next[0]).setup();
        controller.recreate();
        G_MainActivity main = controller.get();
        TestApp.idle();
        search(main, "love");
        waitRows(tab(main, 0), 5);
        waitRows(tab(main, 4), 22);
    }
}
