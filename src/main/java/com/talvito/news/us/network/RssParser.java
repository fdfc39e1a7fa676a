package com.talvito.news.us.network;

import com.talvito.news.us.model.DataChangedListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the items of an RSS feed. The static helpers read one element or attribute out of an
 * item's raw markup.
 */
class RssParser extends FeedParser
{
	/**
	 * Image links, most preferred first: the element name and its attribute holding the URL.
	 */
	private static final String[][] IMAGE_TAGS = {{"media:content", "url"}, {"media:thumbnail", "url"}, {"enclosure", "url"}, {"link", "href"}};

	public RssParser(DataChangedListener dataChangedListener, String baseURL)
	{
		super(dataChangedListener, baseURL);
	}

	@Override
	protected String getOpenTag()
	{
		return "<item";
	}

	@Override
	protected String getCloseTag()
	{
		return "</item>";
	}

	@Override
	protected String parseTitle(String data)
	{
		return elementText(data, "title");
	}

	@Override
	protected String parseLink(String data)
	{
		return elementText(data, "link");
	}

	@Override
	protected String parsePubDate(String data)
	{
		String date = elementText(data, "pubDate");
		return date != null ? date : elementText(data, "dc:date");
	}

	@Override
	protected String parseDescription(String data)
	{
		String description = elementText(data, "description");
		return description != null ? description : elementText(data, "content:encoded");
	}

	/**
	 * A media:content (unless it says it is no image), a media:thumbnail, or an enclosure whose
	 * type is an image.
	 */
	@Override
	protected String parseLinkForImage(String data)
	{
		for(String[] imageTag : IMAGE_TAGS)
		{
			for(int at = findTag(data, imageTag[0], 0); at >= 0; at = findTag(data, imageTag[0], at + 1))
			{
				String tag = openTag(data, at);
				String link = attribute(tag, imageTag[1]);
				String type = attribute(tag, "type");
				String medium = attribute(tag, "medium");
				boolean image = imageTag[0].equals("media:thumbnail") || "image".equals(medium)
						|| (type != null ? type.startsWith("image") : imageTag[0].equals("media:content") && medium == null);
				if(link != null && link.length() > 0 && image)
					return link.replace("&amp;", "&");
			}
		}
		return null;
	}

	/**
	 * Where the element's open tag starts at or after from, or -1.
	 */
	static int findTag(String data, String name, int from)
	{
		Matcher matcher = Pattern.compile("<" + Pattern.quote(name) + "[\\s/>]").matcher(data);
		return matcher.find(from) ? matcher.start() : -1;
	}

	static String openTag(String data, int at)
	{
		int end = data.indexOf('>', at);
		return end < 0 ? data.substring(at) : data.substring(at, end + 1);
	}

	/**
	 * The text of the first such element, CDATA markers out and trimmed: "" when it is empty,
	 * null when there is none.
	 */
	static String elementText(String data, String name)
	{
		int at = findTag(data, name, 0);
		if(at < 0)
			return null;
		String tag = openTag(data, at);
		if(tag.endsWith("/>"))
			return "";
		int close = data.indexOf("</" + name + ">", at + tag.length());
		if(close < 0)
			return null;
		return data.substring(at + tag.length(), close).replace("<![CDATA[", "").replace("]]>", "").trim();
	}

	static String attribute(String tag, String name)
	{
		Matcher matcher = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
		if(!matcher.find())
			return null;
		return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
	}
}
