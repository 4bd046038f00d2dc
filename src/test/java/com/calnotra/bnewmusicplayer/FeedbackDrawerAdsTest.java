/*
 * Robolectric tests that drive the main screen's drawer, the feedback invitation and screen, the
 * update dialogs, the ad calls and the hidden title-tap toggle. Each test resets shared app state
 * in setUp. Most tests then start the launcher and let the splash publish the server's config into
 * the global FreeMusic object. startMain lets a test edit that object before the main screen's
 * onCreate reads it, and later tests change it again while the screen runs. The helpers work
 * together: tapDrawer opens the drawer and clicks a row, next pops the intent it caused,
 * feedbackOnServer reads stored records, and adReports counts ad log lines.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity;
import com.calnotra.bnewmusicplayer.afeedback.FreeMusic;
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackActivity;
import com.calnotra.bnewmusicplayer.amyfreemp3s.g_MyWebDownloadActivity;
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils;
import com.calnotra.bnewmusicplayer.searchfragment.G_JmdSearchFragment;
import com.calnotra.bnewmusicplayer.searchfragment.G_VNSearchFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment2;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The main screen's drawer, feedback (Bmob stand-in), the update dialog, ads and the 8-tap toggle. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDrawerAdsTest {
    /**
     * The Play Store page built from the app's own package id, which the share text must carry
     * while the config's promotionID is blank.
     */
    static final String OWN_STORE = "https://play.google.com/store/apps/details?id=com.dsfgfgf.vipnewfsmusigfg";

    @Before
    public void setUp() {
        // Clears the shared app state, including the global config and earlier toasts, so edits
        // made by one test cannot leak into the next.
        TestApp.reset();
    }

    /** Starts the app; once the splash has published the server's config, {@code config} edits it before the main screen's onCreate. */
    static G_MainActivity startMain(Consumer<FreeMusic> config) {
        // Starts the launcher screen, whose splash fetches the config before it moves on.
        Activity splash = TestApp.startLauncher();
        // The splash queues the main screen only after the config is published, so a queued
        // activity marks the moment the config may be edited; the wait gives up after 15000 ms.
        TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        // Runs before follow builds the main screen, so the edited values are the ones onCreate
        // reads.
        config.accept(G_MyApplication.Companion.getMFreeMusic());
        // Builds and shows the activity the splash queued.
        return TestApp.follow(splash, G_MainActivity.class);
    }

    static void later(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due in that span;
        // no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps the drawer row of a menu item, as a finger on the open drawer would. */
    static void tapDrawer(G_MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // The left toolbar icon opens the drawer, so the rows are laid out and can be found by
        // their text.
        main.findViewById(R.id.iv_lf_icon).performClick();
        TestApp.idle();
        ArrayList<View> found = new ArrayList<>();
        // Finds the views that show the menu item's title; the first of them is the title's text
        // view, not the clickable row.
        nav.findViewsWithText(found, nav.getMenu().findItem(id).getTitle(), View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // Runs the work the click posted, such as closing the drawer and starting a screen.
        TestApp.idle();
    }

    static Intent next(Activity from) {
        // Removes the intent from the queue, so each call checks the next started activity in
        // order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    static String feedbackOnServer() throws Exception {
        // Asks the local server for the FeedbackInfo records, sending a fixed Host header
        // alongside the request.
        Request request = new Request.Builder().url(TestApp.SERVER + "/1/classes/FeedbackInfo").header("Host", "api.bmob.cn").build();
        // try-with-resources closes the response once its body has been read into a string.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void serviceDownloadInvitesFeedbackAndTheFeedbackIsStored() throws Exception {
        G_MainActivity main = TestApp.startMain();
        // Binds the download service from the main screen, so downloads run through its binder.
        G_DownloadMusicService.DownloadMusicBinder binder = DownloadTest.downloadBinder(main);

        // The service invites feedback after a download in 1 of 3 successes: download until it does.
        Fragment invite = null;
        // Up to 60 downloads: each waits for the service's progress dialog to close, then checks
        // for the invitation fragment.
        for (int i = 0; i < 60 && invite == null; i++) {
            binder.startDownload(TestApp.SERVER + "/audio/s10.mp3", "The Lovetones", "Dancing on Wires", null, main, null);
            // The service shows its dialog for the length of a download; waiting for it to close
            // means this download has ended.
            TestApp.waitFor(() -> !binder.getService().isDialogShowing(), 60000);
            assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
            invite = main.getSupportFragmentManager().findFragmentByTag("AAFeedbackDialogFragment");
        }
        assertNotNull(invite);
        // The invitation is a DialogFragment whose dialog is an AlertDialog, so its positive
        // button can be pressed directly.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) invite).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the feedback screen from the main screen.
        G_FeedbackActivity feedback = TestApp.follow(main, G_FeedbackActivity.class);

        EditText text = feedback.findViewById(R.id.et_feedback);
        View submit = feedback.findViewById(R.id.btn_submit);
        // An empty submit shows the hint toast and leaves the screen open.
        submit.performClick();
        assertEquals("Please fill in your specific feedback and we will process it as soon as possible.", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        // The nanoTime suffix makes the text unique, so the server check cannot match a record
        // left over from an earlier run.
        String words = "Search is great " + System.nanoTime();
        text.setText(words);
        submit.performClick();
        // The screen closes once the record is saved.
        TestApp.waitFor(feedback::isFinishing, 15000);
        assertEquals("Feedback sent successfully", ShadowToast.getTextOfLatestToast());
        // Saving is asynchronous, so the server is polled until the record appears; a failed
        // request is rethrown as an AssertionError so the test fails.
        TestApp.waitFor(() -> {
            try {
                return feedbackOnServer().contains(words);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000);
        String stored = feedbackOnServer();
        // The stored record also carries the app's package id and version name, which the screen
        // adds to the text.
        assertTrue(stored.contains("\"applicationId\": \"com.dsfgfgf.vipnewfsmusigfg\""));
        assertTrue(stored.contains("\"versionName\": \"2.7.6\""));
    }

    /** A download that ends while the screen that started it is stopped invites no feedback there. */
    @Test
    public void serviceDownloadEndingBehindAStoppedScreenInvitesNothing() {
        G_MainActivity main = TestApp.startMain();
        G_DownloadMusicService.DownloadMusicBinder binder = DownloadTest.downloadBinder(main);
        // A feedback screen that has been set up, paused and stopped is used as the download's
        // caller, so the service ends each download behind a stopped screen.
        ActivityController<G_FeedbackActivity> stopped = Robolectric.buildActivity(G_FeedbackActivity.class).setup().pause().stop();
        // 1 success in 3 would invite: 20 downloads all but surely reach that.
        for (int i = 0; i < 20; i++) {
            binder.startDownload(TestApp.SERVER + "/audio/s10.mp3", "The Lovetones", "Dancing on Wires", null, stopped.get(), null);
            TestApp.waitFor(() -> !binder.getService().isDialogShowing(), 60000);
            assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        }
        // No invitation fragment was ever added to the stopped screen.
        assertNull(stopped.get().getSupportFragmentManager().findFragmentByTag("AAFeedbackDialogFragment"));
    }

    /** Feedback that can't be saved keeps the screen open with its text, and says so. */
    @Test
    public void unsavedFeedbackKeepsTheScreen() throws Exception {
        // The feedback screen is built on its own, without the launcher or the config.
        G_FeedbackActivity feedback = Robolectric.buildActivity(G_FeedbackActivity.class).setup().get();
        // Makes the server unreachable before submitting.
        TestApp.serverDown();
        try {
            EditText text = feedback.findViewById(R.id.et_feedback);
            text.setText("Search is great");
            feedback.findViewById(R.id.btn_submit).performClick();
            // The failure toast comes from the asynchronous save, so it is polled for.
            TestApp.waitFor(() -> "Fail, please try again".equals(ShadowToast.getTextOfLatestToast()), 15000);
            assertFalse(feedback.isFinishing());
            assertEquals("Search is great", text.getText().toString());
        } finally {
            // Points music.server back at the normal server even when an assertion failed, so
            // later tests still reach it.
            System.setProperty("music.server", TestApp.SERVER);
        }
    }

    @Test
    public void feedbackBackIconCloses() {
        G_FeedbackActivity feedback = Robolectric.buildActivity(G_FeedbackActivity.class).setup().get();
        // The left icon on the feedback screen finishes it.
        feedback.findViewById(R.id.iv_lf_icon).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void drawerSharesIntroducesAndOpensDownloads() {
        G_MainActivity main = TestApp.startMain();
        NavigationView nav = main.findViewById(R.id.navigation_view);

        // The chooser wraps the share intent in EXTRA_INTENT, so both the outer action and the
        // inner text are checked.
        tapDrawer(main, R.id.menu_nav_share); // the config's promotionID is blank: the app's own id
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(OWN_STORE, share.getStringExtra(Intent.EXTRA_TEXT));
        tapDrawer(main, R.id.menu_nav_introduction_tip); // so does the store page
        // With no promotionID, the store row also opens the app's own market page.
        assertEquals("market://details?id=com.dsfgfgf.vipnewfsmusigfg", next(main).getDataString());

        // A non-blank promotionID replaces the app's own id in both the share text and the store
        // link.
        G_MyApplication.Companion.getMFreeMusic().setPromotionID("com.example.other");
        tapDrawer(main, R.id.menu_nav_share);
        share = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", share.getStringExtra(Intent.EXTRA_TEXT));

        tapDrawer(main, R.id.menu_nav_introduction_tip);
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());

        // The downloads row starts G_MyDownloadActivity.
        tapDrawer(main, R.id.menu_nav_my_download);
        assertEquals(G_MyDownloadActivity.class.getName(), next(main).getComponent().getClassName());

        // The web-downloads item is hidden; its branch still opens its screen once it is shown.
        assertFalse(nav.getMenu().findItem(R.id.menu_nav_my_free_mp3s_download).isVisible());
        // The item is made visible first, so that tapDrawer can find its row by text in the open
        // drawer.
        nav.getMenu().findItem(R.id.menu_nav_my_free_mp3s_download).setVisible(true);
        tapDrawer(main, R.id.menu_nav_my_free_mp3s_download);
        assertEquals(g_MyWebDownloadActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateDialogCannotBeDismissed() {
        // Both flags are set before onCreate, so the update dialog appears while the main screen
        // starts.
        G_MainActivity main = startMain(c -> {
            c.setShowUpdate(true);
            c.setForcedUpdate(true);
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // A dialog that cannot be cancelled ignores the back key and taps outside it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the store page.
        assertEquals("market://details?id=com.dsfgfgf.vipnewfsmusigfg", next(main).getDataString());
        // The dialog is still showing after back and after the button, so a forced update leaves
        // the user no way past it.
        assertTrue(dialog.isShowing());
    }

    /** Every answer the ad stand-ins gave: MAX's "No fill" as the app logs it, Unity's in its own log. */
    static int adReports() {
        // Runs posted callbacks first, so replies the ad SDKs delivered on the main looper have
        // already been logged.
        TestApp.idle();
        // Sums the log entries under the two tags the ad paths write to; each ad request adds one.
        return ShadowLog.getLogsForTag("下载失败").size() + ShadowLog.getLogsForTag("UnityAds").size();
    }

    @Test
    public void adsGoThroughTheStandInsByTheirRules() {
        G_MainActivity main = startMain(c -> {
            c.setShowAD(true);
            // Strategy 3 delays every ad network until a later launch.
            c.setStrategyAD(3);
            // A popup probability of 1 lets every show call through.
            c.setPopupProbability(1);
        });
        // Drops the queued permission request, so the final assertNull sees only what the ad calls
        // started.
        shadowOf(main).clearNextStartedActivities(); // the storage permission request
        later(4);
        assertEquals("strategy 3 starts no ad network on the first launch", 0, adReports());
        // Calling init again counts as the next launch, on which strategy 3 starts the ad
        // networks.
        Constants.init(main); // the next launch
        later(4);
        assertTrue(adReports() > 0);

        while (!Constants.isUnityAds) Constants.initAd(main); // Unity Ads, through ADUtil
        later(4);
        int n = adReports();
        // One show call gives exactly one logged reply.
        Constants.showAd();
        assertEquals(n + 1, adReports());

        while (Constants.isUnityAds) Constants.initAd(main); // AppLovin MAX
        later(4);
        FreeMusic config = G_MyApplication.Companion.getMFreeMusic();
        n = adReports();
        Constants.showAd();
        Constants.showDownload();
        Constants.showLocal();
        // Three show calls at probability 1 add three replies.
        assertEquals(n += 3, adReports());
        config.setPopupProbability(Integer.MAX_VALUE); // practically never
        Constants.showAd();
        assertEquals(n, adReports());
        // Version 10015 sends downloads past the probability check, so one ad comes even at
        // Integer.MAX_VALUE.
        config.setVersionJMD(10015); // downloads skip the probability
        Constants.showDownload();
        assertEquals(++n, adReports());
        config.setPopupProbability(1);
        // Version 10014 shows no ad for local songs, even at probability 1.
        config.setVersionJMD(10014); // no ads from local songs
        Constants.showLocal();
        assertEquals(n, adReports());
        // Strategy 2 holds ads back while the feedback dialog may still appear, and releases them
        // once neverShowFeedbackDialog has been stored.
        config.setStrategyAD(2); // no ads while the feedback dialog may still show
        Constants.showAd();
        assertEquals(n, adReports());
        G_PreferencesUtils.neverShowFeedbackDialog(main);
        Constants.showAd();
        assertEquals(++n, adReports());
        // None of the ad calls started an activity on the main screen.
        assertNull("no ad screen", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void updateActivityShowsLoadingAdAndClosesAfterTwoSeconds() {
        // Version 10001 makes showStart open UpdateActivity.
        G_MainActivity main = startMain(c -> c.setVersionJMD(10001));
        Constants.showStart(); // what a loaded MAX ad triggers for version 10001
        Intent intent = next(main);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the queued intent, so it receives the same extras the app
        // sent.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading ad...", shadowOf(dialog).getMessage().toString());
        // After one second the loading dialog is still up and the activity is not finishing.
        later(1);
        assertFalse(update.isFinishing());
        later(1);
        // By two seconds of looper time the activity has finished itself.
        assertTrue(update.isFinishing());
    }

    @Test
    public void eightTapsOnTheTitleRestartWithTheNonJamendoTabs() {
        // Version 200 gives the Jamendo-only mode: a single G_JmdSearchFragment tab and a hidden
        // introduction row.
        G_MainActivity main = startMain(c -> c.setVersionJMD(200));
        NavigationView nav = main.findViewById(R.id.navigation_view);
        assertFalse("no introduction in the Jamendo-only mode", nav.getMenu().findItem(R.id.menu_nav_introduction_tip).isVisible());
        assertEquals(Arrays.asList(G_JmdSearchFragment.class), Arrays.asList(StartTest.tabs(main)));

        // The title view lives in the layout of the main screen's first fragment.
        View title = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.title);
        later(2); // a device has been up for a while: the taps' 1 s window must start from the first tap
        // Seven taps inside the window change nothing.
        for (int i = 0; i < 7; i++) title.performClick();
        assertFalse(main.isFinishing());
        // The eighth tap shows the toast and finishes the screen so that it restarts.
        title.performClick();
        assertEquals("show", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // The restarted main screen shows five tabs in a fixed order, and the introduction row is
        // visible again.
        G_MainActivity again = TestApp.follow(main, G_MainActivity.class);
        assertEquals(Arrays.asList(YTFragment.class, YTFragment2.class, G_KWSearchFragment.class, G_SearchMusicFragment.class, G_VNSearchFragment.class),
                Arrays.asList(StartTest.tabs(again)));
        assertTrue(((NavigationView) again.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.menu_nav_introduction_tip).isVisible());
    }
}
