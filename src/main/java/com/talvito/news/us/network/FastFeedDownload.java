package com.talvito.news.us.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talvito.news.us.model.DataChangedListener;
import com.talvito.news.us.model.FeedItemModel;
import com.talvito.news.us.model.ModelManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Downloads one feed, RSS or Atom, and stores its new items under a path.
 */
public class FastFeedDownload
{
	private volatile boolean cancelled = false;
	private volatile HttpGet httpGet = null;
	private volatile FeedParser parser = null;

	/**
	 * Returns the items that were stored, new ones only. They rank above every item already
	 * stored under the path. The time of the check is kept under the feed URL in the default
	 * preferences.
	 */
	public List<FeedItemModel> downloadFeeds(String url, Context context, String path, boolean isChannel, DataChangedListener listener, boolean visibleOnScreen) throws IOException
	{
		httpGet = new HttpGet(url);
		HttpResponse response = MultiThreadedHttpClient.getHttpClient(context).execute(httpGet);
		String data = EntityUtils.toString(response.getEntity(), "UTF-8");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(url, System.currentTimeMillis()).apply();

		parser = data.contains("<entry") ? new AtomParser(listener, url) : new RssParser(listener, url);
		if(cancelled)
			return new ArrayList<FeedItemModel>();

		int itemCount = 0;
		for(int at = data.indexOf(parser.getOpenTag()); at >= 0; at = data.indexOf(parser.getOpenTag(), at + 1))
			itemCount++;
		int priority = ModelManager.getMaxItemPriority(context, path) + itemCount;

		return parser.parse(data, context, path, isChannel, priority, visibleOnScreen);
	}

	public void cancel()
	{
		cancelled = true;
		if(parser != null)
			parser.cancel();
		if(httpGet != null)
			httpGet.abort();
	}

	/**
	 * Plain text: CDATA markers, entities and tags out.
	 */
	public static String fixTitle(String title)
	{
		if(title == null)
			return null;
		return Jsoup.parse(simpleEscapeHTML(title.replace("<![CDATA[", "").replace("]]>", ""))).text();
	}

	/**
	 * The readable text of an HTML description, escaped or not.
	 */
	public static String fixDescription(String description)
	{
		return fixTitle(description);
	}

	/**
	 * Turns HTML entities into the characters they stand for.
	 */
	public static String simpleEscapeHTML(String html)
	{
		return Parser.unescapeEntities(html, false);
	}

	/**
	 * The src of the first img in the HTML, or null.
	 */
	public static String getImageUrl(String html)
	{
		Element img = Jsoup.parse(html).selectFirst("img[src]");
		return img == null ? null : img.attr("src");
	}
}
