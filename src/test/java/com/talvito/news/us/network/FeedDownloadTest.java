/*
 * Tests of FastFeedDownload and its RSS and Atom parsing against feeds served by a TestServer.
 * Each test starts from an empty database and a new server. It serves one feed string, downloads
 * it under the path Site, and checks the returned items or the rows stored through ModelManager.
 * The tests cover field extraction, which image is chosen, the priority order of new and stored
 * items, trimming per path by a setting, and resolving relative links.
 */
package com.talvito.news.us.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.talvito.news.us.TestServer;
import com.talvito.news.us.TestUtils;
import com.talvito.news.us.model.FeedItemModel;
import com.talvito.news.us.model.ModelManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * FastFeedDownload and the RSS and Atom parsers, against feeds on a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Removing the database keeps items and priorities from earlier tests out of the order and
        // count checks.
        ModelManager.deleteDatabase(context);
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<FeedItemModel> download(String path, String feed) throws Exception {
        // Every feed is served as text/xml, and items are stored under the path Site, which later
        // queries select on.
        return new FastFeedDownload().downloadFeeds(server.serve(path, "text/xml", feed), context, "Site", false, null, true);
    }

    @Test
    public void rssItemsKeepTheirFieldsAndPreferMarkupImages() throws Exception {
        List<FeedItemModel> items = download("/rss", "<rss><channel><title>Channel</title>"
                + "<item><title><![CDATA[Tom &amp; Jerry <b>return</b>]]></title><link>http://a.example/x?a=1&amp;b=2</link>"
                + "<pubDate>Mon, 14 Dec 2026</pubDate><description>&lt;p&gt;Text &lt;img src=\"http://a.example/d.jpg\"&gt;&lt;/p&gt;</description>"
                + "<media:content url=\"http://a.example/m.jpg\" medium=\"image\"/></item>"
                + "<item><title>Two</title><link>/two</link><enclosure url=\"http://a.example/e.mp3\" type=\"audio/mpeg\"/>"
                + "<description>&lt;img src=\"http://a.example/d2.jpg\"&gt;</description></item>"
                + "<item><title>Three</title><link>/three</link><enclosure url=\"http://a.example/e.png\" type=\"image/png\"/></item>"
                + "<item><title>Four</title><link>/four</link><description>No picture</description></item></channel></rss>");

        assertEquals(4, items.size());
        FeedItemModel first = items.get(0);
        // The title's CDATA is entity-decoded and its tags are stripped; the link's escaped
        // ampersand is decoded once.
        assertEquals("Tom & Jerry return", first.getTitle());
        assertEquals("http://a.example/x?a=1&b=2", first.getLink());
        assertEquals("Mon, 14 Dec 2026", first.getPubDate());
        assertEquals("Text", FastFeedDownload.fixDescription(first.getDescription()));
        // The media:content image wins over the image in the description.
        assertEquals("http://a.example/m.jpg", first.getImageUrl());
        // The second item's enclosure is audio, so its image comes from the description instead.
        assertEquals("http://a.example/d2.jpg", items.get(1).getImageUrl());
        // The third item has no description image, so its image enclosure is used; the fourth has
        // no image of any kind and gets null.
        assertEquals("http://a.example/e.png", items.get(2).getImageUrl());
        assertNull(items.get(3).getImageUrl());
        // A download stores a positive number in the default preferences under the feed's URL.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong(server.url("/rss"), 0) > 0);
    }

    @Test
    public void atomEntriesKeepTheirFields() throws Exception {
        List<FeedItemModel> items = download("/atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title>"
                + "<entry><title type=\"html\">A &amp;lt;B&amp;gt;</title><link rel=\"edit\" href=\"http://a.example/edit\"/>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"http://a.example/one\"/><link rel=\"enclosure\" type=\"image/jpeg\" href=\"http://a.example/i.jpg\"/>"
                + "<updated>2026-12-01T00:00:00Z</updated><published>2026-11-30T00:00:00Z</published><summary>Short</summary></entry>"
                + "<entry><title>Second</title><link href=\"http://a.example/two\"/><updated>2026-12-02T00:00:00Z</updated>"
                + "<content type=\"html\">&lt;img src=\"http://a.example/c.jpg\"&gt;Body</content></entry></feed>");

        assertEquals(2, items.size());
        // The html title is unescaped twice, once by XML and once as HTML, so the doubly escaped
        // text becomes A <B>.
        assertEquals("A <B>", items.get(0).getTitle());
        // Among several links the alternate one is chosen, not the edit link.
        assertEquals("http://a.example/one", items.get(0).getLink());
        // When both dates are present, published is used rather than updated; the second entry has
        // only updated and uses that.
        assertEquals("2026-11-30T00:00:00Z", items.get(0).getPubDate());
        assertEquals("Short", items.get(0).getDescription());
        assertEquals("http://a.example/i.jpg", items.get(0).getImageUrl());
        assertEquals("http://a.example/two", items.get(1).getLink());
        assertEquals("2026-12-02T00:00:00Z", items.get(1).getPubDate());
        // With no image enclosure, the image comes from the first image in the HTML content.
        assertEquals("http://a.example/c.jpg", items.get(1).getImageUrl());
    }

    @Test
    public void newItemsRankAboveStoredOnesInFeedOrderAndRepeatsAreSkipped() throws Exception {
        download("/old", TestUtils.rss("Old", "/old"));
        String[] titlesAndLinks = new String[14];
        for (int i = 0; i < 7; i++) {
            titlesAndLinks[2 * i] = "New " + i;
            titlesAndLinks[2 * i + 1] = "/new/" + i;
        }
        // Index 13 replaces the link of the seventh new item with the link already stored, so that
        // item counts as a repeat and is skipped.
        titlesAndLinks[13] = "/old";
        List<FeedItemModel> items = download("/new", TestUtils.rss(titlesAndLinks));

        assertEquals("the repeated link is not stored again", 6, items.size());
        Cursor c = ModelManager.queryFeedItem(context, new String[]{"title", "priority"}, "path=?", new String[]{"Site"}, "priority DESC");
        StringBuilder order = new StringBuilder();
        int last = Integer.MAX_VALUE;
        while (c.moveToNext()) {
            order.append(c.getString(0)).append(',');
            // Priorities must strictly decrease, so no two items may share a priority.
            assertTrue(c.getInt(1) < last);
            last = c.getInt(1);
        }
        c.close();
        // The six new items rank above the stored one, and they keep feed order among themselves.
        assertEquals("New 0,New 1,New 2,New 3,New 4,New 5,Old,", order.toString());
    }

    @Test
    public void aPathKeepsItsNewestItemsUpToTheSetting() throws Exception {
        // With at most three items per path, the second download keeps C and D above A, and B, the
        // lowest, is dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("max_item_per_category", "3").commit();
        download("/a", TestUtils.rss("A", "/a", "B", "/b"));
        download("/b", TestUtils.rss("C", "/c", "D", "/d"));
        Cursor c = ModelManager.queryFeedItem(context, new String[]{"title"}, null, null, "priority DESC");
        StringBuilder titles = new StringBuilder();
        while (c.moveToNext()) {
            titles.append(c.getString(0));
        }
        c.close();
        assertEquals("CDA", titles.toString());
    }

    @Test
    public void relativeLinksResolveAgainstTheFeed() {
        // A plain relative link replaces the last path segment, a link starting with a slash
        // replaces the whole path, and a space is percent-encoded.
        assertEquals("http://a.example/news/b.html", NetworkUtils.relativeToAbsolute("http://a.example/news/feed.xml", "b.html"));
        assertEquals("http://a.example/b", NetworkUtils.relativeToAbsolute("http://a.example/news/feed.xml", "/b"));
        assertEquals("http://a.example/a%20b", NetworkUtils.relativeToAbsolute("http://a.example/feed", "a b"));
    }
}
