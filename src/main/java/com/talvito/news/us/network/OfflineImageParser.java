package com.talvito.news.us.network;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineImageParser
{
	private static final Pattern IMG_SRC = Pattern.compile("<img\\b[^>]*?\\ssrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

	/**
	 * The src of every img in the page as written there, entities included, each once, in page
	 * order.
	 */
	public static String[] getAllImageLinks(String html)
	{
		Set<String> links = new LinkedHashSet<String>();
		Matcher matcher = IMG_SRC.matcher(html);
		while(matcher.find())
		{
			String link = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
			if(link.length() > 0)
				links.add(link);
		}
		return links.toArray(new String[links.size()]);
	}

	/**
	 * A file name that is the same for the same URL: its MD5, with the extension of the URL's
	 * path when it has a short one.
	 */
	public static String urlToFile(String url)
	{
		String path = url.replaceAll("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = (dot >= 0 && name.length() - dot <= 6) ? name.substring(dot) : "";
		return NetworkUtils.md5(url) + extension;
	}
}
