/*
 * Drives the app as Android would, from its launcher activity through the splash screen to the
 * main screen, using TestApp to start activities, poll the main looper and redirect the backend
 * through the music.server property. Each test resets process-wide statics first, then checks one
 * start-up path: the config served at TestApp.SERVER and the search tabs it yields, a dead config
 * server leading to defaults and a single tab, or a late backend answer. Tests that move
 * music.server set it back in finally.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnotra.bnewmusicplayer.afeedback.FreeMusic;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.searchfragment.G_JmdSearchFragment;
import com.calnotra.bnewmusicplayer.searchfragment.G_VNSearchFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment2;
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The app starts from its launcher, takes the backend config, and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() {
        // The sandbox keeps statics between tests, so the config, database handle and service
        // bindings are reset before any launch.
        TestApp.reset();
    }

    /** The search page's tab fragments, in tab order. */
    static Class<?>[] tabs(G_MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // One slot per pager page; getItem below needs the adapter to be a FragmentPagerAdapter,
        // or the cast fails.
        Class<?>[] types = new Class<?>[pager.getAdapter().getCount()];
        for (int i = 0; i < types.length; i++) {
            Fragment page = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            types[i] = page.getClass();
        }
        return types;
    }

    @Test
    public void configFromServerIsPublishedAndSearchTabsFollowIt() {
        Activity splash = TestApp.startLauncher();
        assertTrue(splash instanceof G_SplashInitActivity);
        TestApp.screenshot(splash, "1-splash");
        G_MainActivity main = TestApp.follow(splash, G_MainActivity.class);
        TestApp.screenshot(main, "2-main");

        FreeMusic config = G_MyApplication.Companion.getMFreeMusic();
        // The served config must carry versionJMD 300 and popupProbability 3; defaults would
        // differ.
        assertEquals(300, config.getVersionJMD());
        assertEquals(3, config.getPopupProbability());
        assertFalse("the config's song block list applies", Constants.isMatch(BLOCKED_SONG));
        // 300 > 276 and no CN/IN/GB region; tubeDownload and a SIM add the two YouTube tabs.
        assertEquals(java.util.Arrays.asList(YTFragment.class, YTFragment2.class, G_KWSearchFragment.class, G_SearchMusicFragment.class, G_VNSearchFragment.class),
                java.util.Arrays.asList(tabs(main)));
    }

    /**
     * Once the config request fails, the splash still opens the main screen, with a fresh
     * FreeMusic's values and only the Jamendo tab.
     */
    @Test
    public void configServerDownOpensMainOnDefaults() throws Exception {
        // The port was free and is closed again, so the config request finds nothing listening
        // there.
        TestApp.serverDown();
        G_MainActivity main;
        try {
            main = TestApp.startMain();
        } finally {
            // The next test's Application starts before its @Before, so the address is put back
            // here even if starting fails.
            System.setProperty("music.server", TestApp.SERVER);
        }
        TestApp.screenshot(main, "3-main-defaults");

        assertEquals(new FreeMusic().getVersionJMD(), G_MyApplication.Companion.getMFreeMusic().getVersionJMD());
        assertEquals(java.util.Collections.singletonList(G_JmdSearchFragment.class), java.util.Arrays.asList(tabs(main)));
    }

    /** The backend answers just after the fallback timer (about 7 s) has opened the main screen: it opens once. */
    @Test
    public void backendAnsweringAfterTheTimerOpensMainOnce() throws Exception {
        // The path is relative to the working directory the tests run from.
        String config = new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
        HttpServer server = TestApp.serve(x -> {
            try {
                // Nine seconds outlasts the fallback timer, so the timer, not the answer, opens
                // the main screen.
                Thread.sleep(9000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return config;
        });
        try {
            Activity splash = TestApp.startLauncher();
            Intent[] opened = new Intent[1];
            TestApp.waitFor(() -> (opened[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
            assertEquals(G_MainActivity.class.getName(), opened[0].getComponent().getClassName());
            // The late answer is still published once it arrives.
            TestApp.waitFor(() -> G_MyApplication.Companion.getMFreeMusic().getVersionJMD() == 300, 15000);
            SearchTabsTest.during(500);
            // Half a second more on the looper: a second started activity would show up here.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server.stop(0);
            System.setProperty("music.server", TestApp.SERVER);
        }
    }

    /**
     * A song title that the served config's block list must match.
     */
    static final String BLOCKED_SONG = "Paper River";
}
