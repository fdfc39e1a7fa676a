/*
 * Manages the app's image folders on external storage and downloads a page's images for offline
 * viewing. downloadImagesForOfflineView collects the image links in the HTML, runs one
 * low-priority thread per link and waits for all of them. It then hands back the runnables so the
 * caller can read which links were saved and where. A file already in the folder is reused instead
 * of being downloaded again. Thumbnails are saved separately as JPEG files named by the hash of
 * their URL.
 */
package com.talvito.news.us.network;

import android.graphics.Bitmap;
import android.os.Environment;

import com.talvito.news.us.NewsApplication;
import com.talvito.news.us.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ImageDownloader 
{
	/**
	 * Both folders are resolved lazily and cached in these static fields.
	 */
	private static File thumbnailImageFolder = null;
	private static File imageDataFolder = null;
	
	/**
	 * Builds the ThumbnailImages folder under a folder named after the app on external storage,
	 * creating it if needed; once set, the same File is returned on every call.
	 */
	public static File getThumbnailFolder()
	{
		if(thumbnailImageFolder == null)
		{
			try
			{
				File sdcard = Environment.getExternalStorageDirectory();
				String appName = NewsApplication.getInstance().getResources().getString(R.string.app_name);
				
				thumbnailImageFolder = new File(sdcard,appName);
				thumbnailImageFolder = new File(thumbnailImageFolder,"ThumbnailImages");
				
				if(!thumbnailImageFolder.exists())
				{
					thumbnailImageFolder.mkdirs();
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return thumbnailImageFolder;
	}
	
	/**
	 * The thumbnail's file inside the thumbnail folder, named by the hash of its URL.
	 */
	public static String urlToOfflinePath(String url)
	{
		return new File(getThumbnailFolder(), NetworkUtils.md5(url) + ".dat").getPath();
	}
	
	/**
	 * Returns null if the write fails.
	 */
	public static String saveImageToFile(Bitmap bitmap, String url)
	{
		String imagePath = null;
		
		try
		{
			File file = new File(urlToOfflinePath(url));
			FileOutputStream fOut = new FileOutputStream(file);

			// Always written as JPEG at quality 100, whatever the source format. The file is named
			// by urlToOfflinePath, so the same URL overwrites the same file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.close();
			
			imagePath = file.getAbsolutePath();
		}
		catch(Exception e)
		{
			
		}
		
		return imagePath;
	}
	
	public static File getImageDataFolder()
	{
		if(imageDataFolder == null)
		{
			try
			{
				File sdcard = Environment.getExternalStorageDirectory();
				String appName = NewsApplication.getInstance().getResources().getString(R.string.app_name);
				
				imageDataFolder = new File(sdcard,appName);
				imageDataFolder = new File(imageDataFolder,"OfflineImages");
				
				if(!imageDataFolder.exists())
				{
					imageDataFolder.mkdirs();
				}
				// A folder that can't be made is not kept, so the next call tries again.
				if(!imageDataFolder.isDirectory())
				{
					imageDataFolder = null;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return imageDataFolder;
	}
	
	/**
	 * Returns null, not an empty list, when the offline image folder can't be had. Every runnable
	 * is returned, failed ones included, so callers must check isSuccess. All threads have
	 * finished when this returns, so their results can be read directly.
	 */
	public static List<OfflineImageDownloadRunnable> downloadImagesForOfflineView(String html, String baseUrl, HttpClient httpClient)
	{		
		File imageDataFolder = getImageDataFolder();
		
		if(imageDataFolder == null)
			return null;
		
		// The links as they appear in the page, possibly relative.
		String[] adjustedImageUrls = OfflineImageParser.getAllImageLinks(html);
		List<Thread> threadList = new ArrayList<Thread>();
		List<OfflineImageDownloadRunnable> offlineImageDownloadRunnables = new ArrayList<ImageDownloader.OfflineImageDownloadRunnable>(adjustedImageUrls.length);
		OfflineImageDownloadRunnable offlineImageDownloadRunnable = null;
		Thread thread = null;
		
		for(String adjustedUrl:adjustedImageUrls)
		{
			offlineImageDownloadRunnable = new OfflineImageDownloadRunnable(httpClient, html, baseUrl, adjustedUrl, imageDataFolder);
			offlineImageDownloadRunnables.add(offlineImageDownloadRunnable);
			thread = new Thread(offlineImageDownloadRunnable);
			thread.setPriority(Thread.MIN_PRIORITY);
			threadList.add(thread);
		}
		
		for(Thread imageThread:threadList)
		{
			imageThread.start();
		}
		
		for(Thread imageThread:threadList)
		{
			try
			{
				imageThread.join();
			}
			catch(InterruptedException e)
			{
				
			}
		}
		
		return offlineImageDownloadRunnables;
	}
	
	/**
	 * Fetches one image link. url keeps the link as written in the page so the caller can find it
	 * in the HTML, while downloadUrl is the absolute form used for the request and the file name.
	 */
	public static class OfflineImageDownloadRunnable implements Runnable
	{
		String html = null;
		String url = null;
		String downloadUrl = null;
		File folder = null;
		String savedUrl = null;
		boolean success = false;
		private HttpClient httpClient;
		
		public String getUrl()
		{
			return url;
		}
		
		public String getSavedUrl()
		{
			return savedUrl;
		}

		public boolean isSuccess()
		{
			return success;
		}
		
		private final HttpContext context;
		private final HttpGet httpget; 

		public OfflineImageDownloadRunnable(HttpClient httpClient, String html, String baseUrl, String url, File folder) 
		{
			this.html = html;
			this.url = url;
			this.folder = folder;
			this.context = new BasicHttpContext();
			
			try
			{
				// Spaces are turned into plus signs before resolving, since URI rejects raw
				// spaces. On any error downloadUrl stays null and run does nothing, leaving
				// success false. Example: for a page under /x/, the link img/c d.png resolves to
				// /x/img/c+d.png.
				downloadUrl = new URI(baseUrl).resolve(url.replaceAll(" ", "+")).toString();
			}
			catch(Exception e)
			{
				
			}
			
			if(downloadUrl != null)
			{
				this.httpget = new HttpGet(downloadUrl);
			}
			else
			{
				this.httpget = null; 
			}

			this.httpClient = httpClient;
		}
		
		@Override
		public void run() 
		{	
			if(downloadUrl == null || downloadUrl.length() == 0)
			{
				return;
			}
			
			try 
            {
				String fileName = OfflineImageParser.urlToFile(downloadUrl);
				File file = new File(folder,fileName);
				
				// An existing file is taken as already saved, so an image shared by several pages
				// is fetched once.
				if(file.exists())
				{
					savedUrl = file.toURI().toString();
					success = true;
				}
				else
				{
					if(httpget != null)
					{
		                HttpResponse response = httpClient.execute(this.httpget, this.context);
		                HttpEntity entity = response.getEntity();
		                byte[] imageBytes = null;
		                
		                if(entity != null)
		                {
		                    imageBytes = EntityUtils.toByteArray(entity);
		                    
		                    if(imageBytes != null)
		                    {
		                    	// A response without an entity leaves success false.
		                    	saveImageBytes(imageBytes, fileName);
		                    }
		                }
					}
				}
            } 
			catch (Exception ex) 
			{
                this.httpget.abort();
            }
		}
		
		/**
		 * Checks again whether the file exists, since another runnable whose link maps to the same
		 * file name may have written it in the meantime.
		 */
		private void saveImageBytes(byte[] imageBytes, String fileName)
		{
			File file = new File(folder,fileName);
			OutputStream fOut = null;
			
			if(!file.exists())
			{
				try
				{
					fOut = new FileOutputStream(file);
					fOut.write(imageBytes);
					fOut.flush();
					fOut.close();
					
					savedUrl = file.toURI().toString();
					success = true;
				}
				catch(IOException e)
				{
					// A partly written file is removed, or a later run would take it as saved.
					try
					{
						if(fOut != null)
							fOut.close();
					}
					catch(IOException ignored)
					{
					}
					file.delete();
				}
			}
			else
			{
				savedUrl = file.toURI().toString();
				success = true;
			}
		}
	}
}
