/*
 * Robolectric tests of three things: choosing which feeds download automatically, the download
 * service, and two screens. The chooser writes an autodownload flag on rows of the feeds table.
 * The download service fetches a feed and its article pages from a local TestServer while the test
 * stops it partway through. The other tests check the news screen's ad container and the broadcast
 * sent when a screen opened from the widget is left.
 */
package com.talvito.news.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.startapp.android.publish.banner.banner3d.Banner3D;
import com.talvito.news.us.model.ModelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Choosing sources for automatic download, the download service, the banner and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {

    /**
     * Counts the feed rows that have this name and the autodownload flag set.
     */
    private static long flagged(String name) {
        return TestUtils.count("feeds", "autodownload=1 AND name='" + name + "'");
    }

    @Test
    public void choosingSourcesFollowsTheParentAndChildRules() throws Exception {
        MainActivity main = TestUtils.startApp();
        AutoDownloadDetailsActivity top = TestUtils.start(AutoDownloadDetailsActivity.class, new Intent(main, AutoDownloadDetailsActivity.class));
        // Row 0 of the top list is a site with no category screen, so checking it flags just that
        // one feed.
        ListView list = TestUtils.waitForRows(top, 3);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.check)).performClick();
        assertEquals(1, flagged("NPR News"));

        top.findViewById(R.id.checkBoxCheckAll).performClick();
        // The flags are polled for rather than asserted at once, because Check all and Uncheck all
        // do their writes in background work (which the last part of this test pauses).
        TestUtils.waitFor(() -> TestUtils.count("feeds", "autodownload=0") == 0);
        top.findViewById(R.id.checkBoxUncheckAll).performClick();
        TestUtils.waitFor(() -> TestUtils.count("feeds", "autodownload=1") == 0);

        // Tapping row 1 yields the intent for that site's category list, which is then started as
        // a second chooser screen.
        Intent categories = TestUtils.tap(top, list, 1);
        ListView children = TestUtils.waitForRows(TestUtils.start(AutoDownloadDetailsActivity.class, categories), 3);
        ((CheckBox) children.getChildAt(1).findViewById(R.id.check)).performClick();
        assertEquals(1, flagged("U.S."));
        // Checking a category also flags its parent site. Unchecking the site's only checked
        // category then clears the parent's flag again.
        assertEquals("a checked category checks its site", 1, flagged("CBS News"));
        ((CheckBox) children.getChildAt(1).findViewById(R.id.check)).performClick();
        assertEquals("the site's last category unchecked", 0, flagged("CBS News"));

        // Check all, then leave before its background work has run.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks are sent to a paused executor, so the Check all work is queued but has not
        // run. The activity is then destroyed before runAll, and the final wait shows the writes
        // still reach every visible feed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<AutoDownloadDetailsActivity> left = Robolectric.buildActivity(AutoDownloadDetailsActivity.class, new Intent(main, AutoDownloadDetailsActivity.class)).setup();
        TestUtils.waitForRows(left.get(), 3).getRootView().findViewById(R.id.checkBoxCheckAll).performClick();
        left.pause().stop().destroy();
        background.runAll();
        TestUtils.waitFor(() -> TestUtils.count("feeds", "autodownload=0 AND invisible=0") == 0);
    }

    @Test
    public void serviceSavesTheFlaggedFeedsArticlesAndEndsWhenStoppedDuringAPage() throws Exception {
        TestServer server = new TestServer();
        server.serve("/pic.png", "image/png", TestUtils.png(20, 20));
        server.serve("/style.css", "text/css", "body { color: red }");
        // The first page's text is padded so that the service does not take it for a redirect
        // page. The page also links a stylesheet and an image, which the test later expects to be
        // saved.
        server.serve("/page1", "text/html+gzip", "<html><head><link rel=\"stylesheet\" href=\"style.css\"></head>"
                + "<body><p>First article, long enough not to be taken for a redirect page. "
                + "It goes on for a while, so that the page is longer than the few hundred characters "
                + "of a page that only sends the browser somewhere else. More words follow here, and "
                + "more, until the page is surely long enough.</p><img src=\"/pic.png\"></body></html>");
        // This page only redirects through a script to /page3, which the service should follow and
        // save in its place.
        server.serve("/page2", "text/html", "<html><script>\nvar target = '/page3';\nwindow.location = target;\n</script></html>");
        server.serve("/page3", "text/html+gzip", "<html><body>Moved here</body></html>");
        server.serve("/page4", "text/html+identity", "<html><body>Third article</body></html>");
        MainActivity main = TestUtils.startApp("NPR News", server.serve("/npr", "text/xml", TestUtils.rss("One", "/page1", "Two", "/page2", "Three", "/page4")));
        ContentValues flag = new ContentValues();
        flag.put("autodownload", 1);
        // The feed is flagged and auto_download is switched on. Starting MainActivity after this
        // is what starts the service, as the next assertion checks.
        ModelManager.updateFeed(main, flag, "name=?", new String[]{"NPR News"});
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_download", true).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
        // The feed goes through; the pages are held while the service is stopped.
        CountDownLatch feedHeld = new CountDownLatch(1);
        server.hold = feedHeld;
        ServiceController<AutoDownloadService> service = Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);
        // The worker thread is kept so that the test can later check that it ends.
        Thread worker = service.get().worker;
        TestUtils.waitFor(() -> server.hits("/npr") == 1);
        // The latch is swapped before the first one is released. The feed request goes through,
        // and the page requests then wait on the new latch.
        server.hold = new CountDownLatch(1);
        feedHeld.countDown();
        TestUtils.waitFor(() -> server.hits("/page1") == 1);

        // With auto_download switched off, a new MainActivity stops the service. The service is
        // destroyed while the request for /page1 is still held.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_download", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AutoDownloadService.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        server.hold.countDown();
        // After the release, all three items still get saved content, and the worker thread
        // finishes.
        TestUtils.waitFor(() -> TestUtils.count("items", "content IS NOT NULL") == 3);
        TestUtils.waitFor(() -> !worker.isAlive());

        String first = page("One");
        assertTrue(first.contains("First article"));
        // The quoted original links are gone from the saved page, so the stylesheet and image
        // links were rewritten. Each of those files was fetched exactly once.
        assertFalse(first.contains("\"style.css\""));
        assertFalse(first.contains("\"/pic.png\""));
        assertEquals(1, server.hits("/pic.png"));
        assertEquals(1, server.hits("/style.css"));
        assertTrue("a gzip redirect target", page("Two").contains("Moved here"));
        assertTrue("an encoding that is no charset", page("Three").contains("Third article"));
        server.stop();
    }

    /**
     * The item's content column holds a file URI. This reads that file and decodes it as UTF-8.
     */
    private static String page(String title) throws Exception {
        Cursor c = ModelManager.queryFeedItem(RuntimeEnvironment.getApplication(), new String[]{"content"}, "title=?", new String[]{title}, null);
        c.moveToFirst();
        String content = new String(Files.readAllBytes(new File(Uri.parse(c.getString(0)).getPath()).toPath()), "UTF-8");
        c.close();
        return content;
    }

    @Test
    public void newsScreenShowsTheStartAppBannerAfterTheOthersFail() throws Exception {
        // The feed URL points at no TestServer. This test only looks at the ad container.
        MainActivity main = TestUtils.startApp("NPR News", "http://127.0.0.1:9/npr");
        FeedItemActivity news = TestUtils.start(FeedItemActivity.class, TestUtils.tap(main, TestUtils.findList(main), 0));
        final RelativeLayout ads = (RelativeLayout) news.findViewById(R.id.adContainer);
        // Polls until the ad container holds exactly one view and that view is a Banner3D.
        TestUtils.waitFor(() -> ads.getChildCount() == 1 && ads.getChildAt(0) instanceof Banner3D);
    }

    @Test
    public void leavingTheScreenOpenedFromTheWidgetTellsTheWidget() {
        // The StartFromWidget extra marks the screen as opened from the widget. Pausing and
        // stopping the screen should send ACTION_WIDGET_FIRST as an explicit broadcast to the
        // widget provider.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoDownloadDetailsActivity.class).putExtra("StartFromWidget", true);
        Robolectric.buildActivity(AutoDownloadDetailsActivity.class, intent).setup().pause().stop();
        Intent broadcast = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(NewsAppWidgetProvider.ACTION_WIDGET_FIRST, broadcast.getAction());
        assertEquals(NewsAppWidgetProvider.class.getName(), broadcast.getComponent().getClassName());
    }
}
