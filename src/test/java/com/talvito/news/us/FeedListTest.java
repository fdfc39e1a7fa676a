/*
 * Robolectric tests of FeedItemActivity, the screen that lists a site's news. Before each test, a
 * fresh TestServer serves an image and a two-story RSS feed, and the app is started with its first
 * site pointing at that feed. Most checks count the server's hits to tell whether a download
 * happened, or wait for list rows and views to change. tearDown clears any latch a test left on
 * the server and stops it.
 */
package com.talvito.news.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/**
 * The news screen: download, refresh, the automatic load's settings, thumbnails, opening items.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    private TestServer server;
    private SharedPreferences settings;
    private String feedUrl;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.serve("/img.png", "image/png", TestUtils.png(300, 200));
        // The first story's description becomes escaped img markup pointing at the served image,
        // so only that story gets a thumbnail. Its link is relative, and the browser intent later
        // expects it resolved against the feed's URL. The second story's link is already absolute.
        String feed = TestUtils.rss("First story", "/news/1", "Second story", "http://127.0.0.1/news/2")
                .replace("About First story", "&lt;img src=\"" + server.url("/img.png") + "\"&gt;About");
        feedUrl = server.serve("/npr.xml", "application/rss+xml", feed);
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        main = TestUtils.startApp("NPR News", feedUrl);
    }

    @After
    public void tearDown() {
        // Clears any latch a test left set before the server is stopped.
        server.hold = null;
        server.stop();
    }

    /**
     * Taps row 0 of the main list, the site the app was started with, and starts the news screen
     * from the intent the tap produces.
     */
    private FeedItemActivity openNpr() {
        return TestUtils.start(FeedItemActivity.class, TestUtils.tap(main, TestUtils.findList(main), 0));
    }

    @Test
    public void leafSiteDownloadsListsAndOpensItems() throws Exception {
        FeedItemActivity activity = openNpr();
        final ListView list = TestUtils.waitForRows(activity, 2);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.textTitle);
        assertEquals("First story", title.getText().toString());
        // A story not yet read is shown in bold. Opening it removes the bold and sets read=1 on
        // its row.
        assertTrue(title.getTypeface().isBold());
        assertEquals("Mon, 14 Dec 2026 10:00:00 GMT", ((TextView) list.getChildAt(0).findViewById(R.id.textDate)).getText().toString());
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.imageFeed);
        TestUtils.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
        // The second story has no image, so its image container is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageContainer).getVisibility());

        Intent browser = TestUtils.tap(activity, list, 0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url("/news/1"), browser.getDataString());
        assertFalse(title.getTypeface().isBold());
        TestUtils.waitFor(() -> TestUtils.count("items", "read=1 AND title='First story'") == 1);
    }

    /**
     * The refresh menu item shows the stop icon while a download runs and the refresh icon
     * otherwise.
     */
    private MenuItem refreshItem(FeedItemActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
    }

    @Test
    public void aThumbnailViewGivenAnotherImageWhileLoadingLoadsThatImage() throws Exception {
        FeedItemActivity activity = openNpr();
        View row = TestUtils.waitForRows(activity, 2).getChildAt(1);
        ImageView image = (ImageView) row.findViewById(R.id.imageFeed);
        LinearLayout container = (LinearLayout) row.findViewById(R.id.imageContainer);
        FeedItemFragment fragment = (FeedItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        server.hold = new CountDownLatch(1);
        // The row's image view is handed /a.png while that request is held, then /b.png. The test
        // passes only if the second image is requested without waiting for the first load to
        // finish.
        fragment.loadBitmap(server.url("/a.png"), image, container, activity, new BasicHttpContext(), 1, false);
        TestUtils.waitFor(() -> server.hits("/a.png") == 1);
        fragment.loadBitmap(server.url("/b.png"), image, container, activity, new BasicHttpContext(), 1, false);
        TestUtils.waitFor(() -> server.hits("/b.png") == 1);
        server.hold.countDown();
    }

    @Test
    public void refreshTurnsIntoStopAndCancels() throws Exception {
        // The held feed request keeps the download running, which is why the menu item shows the
        // stop icon.
        server.hold = new CountDownLatch(1);
        final FeedItemActivity activity = openNpr();
        TestUtils.waitFor(() -> server.hits("/npr.xml") == 1);
        assertEquals(R.drawable.ic_action_stop, Shadows.shadowOf(refreshItem(activity).getIcon()).getCreatedFromResId());

        // Selecting the item while the download runs cancels the task. After the release, the icon
        // returns to refresh and downloadTask reports that it was cancelled.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refreshItem(activity));
        server.hold.countDown();
        TestUtils.waitFor(() -> Shadows.shadowOf(refreshItem(activity).getIcon()).getCreatedFromResId() == R.drawable.ic_action_refresh);
        assertTrue(((FeedItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer)).downloadTask.isCancelled());

        // Selecting the item a second time starts a fresh download: two rows appear and the feed
        // is fetched twice in total.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refreshItem(activity));
        TestUtils.waitForRows(activity, 2);
        assertEquals(2, server.hits("/npr.xml"));
    }

    @Test
    public void swipeDownloadsAgain() throws Exception {
        FeedItemActivity activity = openNpr();
        TestUtils.waitForRows(activity, 2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(android.R.id.list).getParent();
        // The layout's refresh listener is read by reflection from its private mListener field.
        // onRefresh is then called directly, as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestUtils.waitFor(() -> server.hits("/npr.xml") == 2);
    }

    @Test
    public void automaticLoadFollowsTheSettings() throws Exception {
        TestUtils.waitForRows(openNpr(), 2);
        TestUtils.waitForRows(openNpr(), 2);
        // Opening the screen a second time inside the check interval does not fetch the feed
        // again.
        assertEquals("no new check inside the interval", 1, server.hits("/npr.xml"));

        // With the interval set to 0 and checks allowed only over Wi-Fi, opening the screen shows
        // the Wi-Fi alert toast. Turning automatic checks off afterwards shows a different alert.
        // The hit count stays at 1 through both.
        settings.edit().putString("check_new_article_interval", "0").putBoolean("check_new_article_over_wifi", true).commit();
        openNpr();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_new_article_over_wifi_enabled_alert), ShadowToast.getTextOfLatestToast());

        settings.edit().putBoolean("check_new_article_auto", false).commit();
        openNpr();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auto_check_new_article_disabled_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.hits("/npr.xml"));
    }

    @Test
    public void blockedImagesShowDiskCopiesOnly() throws Exception {
        ImageView image = (ImageView) TestUtils.waitForRows(openNpr(), 2).getChildAt(0).findViewById(R.id.imageFeed);
        TestUtils.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
        // Images are blocked from now on, and the feed is replaced by a third story whose image
        // has never been downloaded.
        settings.edit().putBoolean("block_images", true).putString("check_new_article_interval", "0").commit();
        server.serve("/npr.xml", "application/rss+xml", TestUtils.rss("Third story", "/news/3")
                .replace("About Third story", "&lt;img src=\"" + server.url("/other.png") + "\"&gt;"));

        // New items rank above stored ones, so the old first story moves to row 1. That row still
        // shows its saved image. Row 0, the new story, hides its image, and /other.png is never
        // requested.
        ListView list = TestUtils.waitForRows(openNpr(), 3);
        ImageView diskCopy = (ImageView) list.getChildAt(1).findViewById(R.id.imageFeed);
        TestUtils.waitFor(() -> diskCopy.getDrawable() != null && diskCopy.getDrawable().getIntrinsicWidth() > 0);
        TestUtils.waitFor(() -> list.getChildAt(0).findViewById(R.id.imageContainer).getVisibility() == View.GONE);
        assertEquals(1, server.hits("/img.png"));
        assertEquals(0, server.hits("/other.png"));
    }

    @Test
    public void siteDownloadsEachTabAsItIsSelected() throws Exception {
        // The second site in the main list has tabs, and each tab's feed is pointed at the server
        // here. Only the selected tab downloads. Switching the pager to page 1 fetches the second
        // tab's feed without showing a toast.
        TestUtils.setFeedUrl("Top Stories", server.serve("/cbs/main", "application/rss+xml", TestUtils.rss("Top", "/t")));
        TestUtils.setFeedUrl("U.S.", server.serve("/cbs/us", "application/rss+xml", TestUtils.rss("Nation", "/n")));
        FeedItemActivity activity = TestUtils.start(FeedItemActivity.class, TestUtils.tap(main, TestUtils.findList(main), 1));
        TestUtils.waitFor(() -> server.hits("/cbs/main") == 1);
        assertEquals(0, server.hits("/cbs/us"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        TestUtils.waitFor(() -> server.hits("/cbs/us") == 1);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
