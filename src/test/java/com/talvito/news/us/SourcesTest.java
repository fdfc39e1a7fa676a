/*
 * Tests of how each kind of row in the main list opens, and of a downloaded source list replacing
 * the stored one over several starts. Row 3 is a plain web link, row 0 a single feed, and row 1 a
 * site with category tabs; hiding every category of the site changes its tap into a toast. The
 * download test points the source_list_url preference at a TestServer. It uses NewsApplication's
 * update flag to tell whether a fetched list differed from the stored one and whether the next
 * start applied it.
 */
package com.talvito.news.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.us.model.ModelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Opening sources from the main list, and the newer source list that a start fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    @Test
    public void eachKindOfSourceOpensItsWay() throws Exception {
        MainActivity main = TestUtils.startApp();
        ListView list = TestUtils.findList(main);

        // A web-link row starts a view intent for its address instead of an app screen.
        Intent link = TestUtils.tap(main, list, 3);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.usa.gov/", link.getDataString());

        Intent leaf = TestUtils.tap(main, list, 0);
        assertEquals(FeedItemActivity.class.getName(), leaf.getComponent().getClassName());
        // The default passed here is false, so a missing LEAF extra fails the assertion; the check
        // below passes true for the same reason.
        assertTrue(leaf.getBooleanExtra(FeedItemActivity.LEAF, false));
        assertEquals("https://feeds.npr.org/1001/rss.xml", leaf.getStringExtra(FeedItemActivity.URL));

        Intent site = TestUtils.tap(main, list, 1);
        assertFalse(site.getBooleanExtra(FeedItemActivity.LEAF, true));
        FeedItemActivity categories = TestUtils.start(FeedItemActivity.class, site);
        final TabLayout tabs = (TabLayout) categories.findViewById(R.id.tabs);
        // The category tabs come from background work, so the test waits for all three before
        // reading tab 1.
        TestUtils.waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("U.S.", tabs.getTabAt(1).getText().toString());
        // The category button opens a popup list; picking entry 2 must move the pager to page 2.
        categories.findViewById(R.id.buttonCategory).performClick();
        ListView popup = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 2, 2);
        assertEquals(2, ((ViewPager) categories.findViewById(R.id.pager)).getCurrentItem());

        ContentValues hidden = new ContentValues();
        hidden.put("invisible", 1);
        // Marks every feed whose parentid is the site's PARENT_FEED extra as invisible, so the
        // site has no category left to show.
        ModelManager.updateFeed(main, hidden, "parentid=?", new String[]{"" + site.getLongExtra(FeedItemActivity.PARENT_FEED, 0)});
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // With nothing visible the tap starts no activity and shows a toast instead.
        assertEquals(main.getString(R.string.no_visible_feed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerSourceListIsFetchedThenRestoredOnTheNextStart() throws Exception {
        TestServer server = new TestServer();
        // The shipped asset is read once into the buffer, and exactly the bytes read are served,
        // so the first fetch finds a list equal to the shipped one.
        byte[] shipped = new byte[8192];
        int length = RuntimeEnvironment.getApplication().getAssets().open("sources.opml").read(shipped);
        server.serve("/sources.opml", "text/xml", Arrays.copyOf(shipped, length));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("source_list_url", server.url("/sources.opml")).commit();
        // The first start sets up the database from the shipped list.
        TestUtils.startApp();

        // The second start fetches the list from the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestUtils.waitFor(() -> server.hits("/sources.opml") == 1);
        // The comparison finishes after the request is counted, so the test sleeps before checking
        // that an unchanged list raises no update flag.
        Thread.sleep(200);
        assertFalse("the same list changes nothing", NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded());

        // A list with two sources now replaces the served one, and the third start's fetch must
        // raise the update flag.
        server.serve("/sources.opml", "text/xml", "<opml><head><title>New</title></head><body>"
                + "<outline text=\"AP News\" xmlUrl=\"https://ap.example/rss\"/><outline text=\"Reuters\" xmlUrl=\"https://reuters.example/rss\"/></body></opml>");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestUtils.waitFor(() -> NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded());

        // The fourth start applies the downloaded list: two rows in its order, and the flag is
        // cleared.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = TestUtils.waitForRows(restored, 2);
        assertEquals("Reuters", ((TextView) list.getChildAt(1).findViewById(R.id.main_text)).getText().toString());
        assertFalse(NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded());
        server.stop();
    }
}
