package com.talvito.news.us.network;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.LinkedHashSet;
import java.util.Set;

public class OfflineImageParser
{
	/**
	 * The src of every img in the page as written there, each once, in page order.
	 */
	public static String[] getAllImageLinks(String html)
	{
		Set<String> links = new LinkedHashSet<String>();
		for(Element img : Jsoup.parse(html).select("img[src]"))
		{
			if(img.attr("src").length() > 0)
				links.add(img.attr("src"));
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
