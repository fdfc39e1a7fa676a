package com.talvito.news.us.network;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * Saves the stylesheets and scripts a page links to next to the offline pages.
 */
public class CSSDownloader
{
	/**
	 * One runnable per link, every one finished before this returns; null when the folder of
	 * the offline pages cannot be had.
	 */
	public static List<OfflineCSSDownloadRunnable> downloadCSSForOfflineView(List<String> links, String baseUrl, HttpClient httpClient)
	{
		File folder = HtmlDownloader.getHTMLDataFolder();
		if(folder == null)
			return null;

		List<OfflineCSSDownloadRunnable> runnables = new ArrayList<OfflineCSSDownloadRunnable>(links.size());
		List<Thread> threads = new ArrayList<Thread>(links.size());
		for(String link : links)
		{
			OfflineCSSDownloadRunnable runnable = new OfflineCSSDownloadRunnable(httpClient, baseUrl, link, folder);
			runnables.add(runnable);
			threads.add(new Thread(runnable));
		}
		for(Thread thread : threads)
			thread.start();
		for(Thread thread : threads)
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
			}
		}
		return runnables;
	}

	/**
	 * Fetches one linked file the way an offline image is fetched: getUrl is the link as written
	 * in the page, getSavedUrl the saved file's URI.
	 */
	public static class OfflineCSSDownloadRunnable extends ImageDownloader.OfflineImageDownloadRunnable
	{
		public OfflineCSSDownloadRunnable(HttpClient httpClient, String baseUrl, String url, File folder)
		{
			super(httpClient, null, baseUrl, url, folder);
		}
	}
}
