/*
 * Saves full article pages for offline reading. downloadHTML starts one low-priority thread per
 * feed item, all sharing one HTTP client, and waits for them. Each thread fetches the item's link
 * and follows a JavaScript redirect when the page is tiny. It then downloads the page's images and
 * its linked stylesheets and scripts through ImageDownloader and CSSDownloader, and rewrites their
 * URLs in the HTML to the local copies. It writes the result to a file under the app's external
 * storage folder and records the file URI in the item's row. The Accept header and the folder are
 * computed once and kept in static fields.
 */
package com.talvito.news.us.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.talvito.news.us.NewsApplication;
import com.talvito.news.us.R;
import com.talvito.news.us.model.FeedItemModel;
import com.talvito.news.us.model.ModelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlDownloader 
{   
	private static File htmlDataFolder = null;
	/**
	 * Built once by getAcceptHeader and reused by every request.
	 */
	private static Header acceptHeader = null;
	
	/**
	 * Creates the folder once and caches it. If creation fails, the field stays null and the next
	 * call tries again. Callers must handle a null result.
	 */
	public static File getHTMLDataFolder()
	{	
		if(htmlDataFolder == null)
		{
			try
			{
				File sdcard = Environment.getExternalStorageDirectory();
				String appName = NewsApplication.getInstance().getResources().getString(R.string.app_name);
				
				htmlDataFolder = new File(sdcard,appName);
				htmlDataFolder = new File(htmlDataFolder,"OfflineHTMLs");
				
				if(!htmlDataFolder.exists())
				{
					htmlDataFolder.mkdirs();
				}
				if(!htmlDataFolder.isDirectory())
				{
					htmlDataFolder = null;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return htmlDataFolder;
	}

	/**
	 * Blocks until every item's thread has ended, and returns at once without downloading when the
	 * storage folder can't be had. An interrupt while waiting only skips the wait for that one
	 * thread.
	 */
	public static void downloadHTML(List<FeedItemModel> feedItems, Context context)
	{
		File htmlDataFolder = getHTMLDataFolder();
		
		if(htmlDataFolder == null)
			return;
		
		int size = feedItems.size();
		FeedItemModel feedItem = null;
		String url = null;
		
		List<HtmlDownloadThread> threadList = new ArrayList<HtmlDownloader.HtmlDownloadThread>();
		
		for(int k = 0; k < size; k++)
		{
			feedItem = feedItems.get(k);
			url = feedItem.getLink();
			
			// Each request carries the same cached Accept header. The client comes from
			// MultiThreadedHttpClient and is shared by all threads, while each thread keeps its
			// own HTTP context.
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader(getAcceptHeader(context));
			
			HtmlDownloadThread htmlDownloadThread = new HtmlDownloadThread(context, MultiThreadedHttpClient.getHttpClient(context), httpget, feedItem.id, htmlDataFolder);
			threadList.add(htmlDownloadThread);
		}
		
		// All threads are created before any starts, then started together and joined after, so
		// the downloads run in parallel.
		for(HtmlDownloadThread thread:threadList)
		{
			thread.start();
		}
		
		for(HtmlDownloadThread thread:threadList)
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
				
			}
		}	
	}
	
	/**
	 * Finds simple assignments of the form name = value; in the script text and keeps every one in
	 * a map. It takes the value of the last assignment whose left side looks like a location or
	 * navigate target. If that value is the name of a recorded variable, it is swapped once for
	 * that variable's value, and matching surrounding quotes are stripped. Example: var u='/a';
	 * window.location=u; records u as '/a', takes u as the redirect, swaps it for '/a', then
	 * strips it to /a. Returns an empty string when nothing matches.
	 */
	private static String getJSRedirect(String js)
	{
		final String empty = "";
		
		if(js.length() == 0)
			return empty;
		
		// The name part excludes whitespace, semicolons, braces and closing parentheses; the lazy
		// value part stops at the first semicolon.
		Pattern jsAssignmentPattern = Pattern.compile("[^\\s^;^\\{^)]*\\s*=\\s*.*?;", Pattern.CASE_INSENSITIVE);
		Matcher matcher = jsAssignmentPattern.matcher(js);
		
		String statement = null;
		int equalToPos = -1;
		Map<String, String> variables = new HashMap<String, String>();
		String key = null;
		String value = null;
		String redirect = null;
		
		while(matcher.find())
		{
			statement = matcher.group(0);
			
			// Requires a non-empty name before the equals sign.
			if(statement != null && (equalToPos = statement.indexOf('=')) > 0)
			{
				key = statement.substring(0,equalToPos).trim();
				value = statement.substring(equalToPos + 1).trim();
				
				if(value.endsWith(";"))
					value = value.substring(0,value.length()-1);
					
				variables.put(key, value);
				
				if(key.contains(".location") || key.contains("location.") || key.contains(".navigate"))
				{
					redirect = value;
				}
			}
		}
		
		if(redirect != null)
		{
			if(variables.containsKey(redirect))
			{
				redirect = variables.get(redirect);
			}
			
			if(redirect.startsWith("'") && redirect.endsWith("'") || redirect.startsWith("\"") && redirect.endsWith("\""))
				redirect = redirect.substring(1, redirect.length()-1);
		}
		else
			redirect = empty;
		
		return redirect;
	}
	
	/**
	 * Parses the page with jsoup. The javascript field gets the text of all script elements joined
	 * with nothing between them, and is used only for redirect detection. The cssLinks list gets
	 * stylesheet hrefs and also the src of text/javascript elements, so CSSDownloader fetches
	 * external scripts too.
	 */
	private static HTMLComponents getHTMLComponents(String html)
	{
		
		HTMLComponents htmlComponents = new HTMLComponents();
		String js = "";
		
		Document doc = Jsoup.parse(html);
		Elements elems = doc.getElementsByTag("script");
		Iterator<Element> iter = elems.iterator();
		
		Element e = null;
		String code = null;
		
		while(iter.hasNext())
		{
			e = iter.next();
			code = e.html();
			
			js += code;
		}
		
		htmlComponents.javascript = js;
		
		elems = doc.getElementsByAttributeValue("rel", "stylesheet");
		iter = elems.iterator();
		
		String stylesheetLink = null;
		List<String> cssLinks = new ArrayList<String>();
		
		while(iter.hasNext())
		{
			stylesheetLink = iter.next().attr("href");
			
			if(stylesheetLink != null)
				cssLinks.add(stylesheetLink);
		}
		
		elems = doc.getElementsByAttributeValue("type", "text/javascript");
		iter = elems.iterator();
		
		while(iter.hasNext())
		{
			Element element = iter.next();
			if(element.hasAttr("src"))
			{
				stylesheetLink = element.attr("src");
				
				if(stylesheetLink != null)
				{
					cssLinks.add(stylesheetLink);
				}		
			}
		}
		
		htmlComponents.cssLinks = cssLinks;
		
		return htmlComponents;
	}
	
	private static class HTMLComponents
	{
		public String javascript;
		public List<String> cssLinks;
	}
	
	/**
	 * Synchronized so concurrent threads build the header only once; the result is kept for the
	 * life of the process. The Flash check asks the package manager: a missing package throws and
	 * counts as not installed, and when the package is present the Flash type is put first in the
	 * list.
	 */
	private synchronized static Header getAcceptHeader(Context context)
	{	
		if(acceptHeader != null)
			return acceptHeader;
		
		String acceptValue = "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5";
		
		boolean flashInstalled = false;
		
		try
		{
			PackageManager pm = context.getPackageManager();
	        String flashversion = pm.getPackageInfo("com.adobe.flashplayer", 0).versionName;

	        if(flashversion != null) 
	        {
	            // flash is present
	            flashInstalled = true;
	        }
		}
		catch(Exception e)
		{
			
		}
		
		if(flashInstalled)
		{
			acceptValue = "application/x-shockwave-flash,"+acceptValue;
		}
		
		acceptHeader = new BasicHeader("Accept",acceptValue);
		return acceptHeader;
	}

	/**
	 * Downloads one item's page on its own thread at minimum priority; the item is known here only
	 * by its row id.
	 */
	static class HtmlDownloadThread extends Thread
	{
		private final HttpClient httpClient;
		/**
		 * Not final because a JavaScript redirect replaces it; saveHTML is passed the URL of
		 * whichever request was made last.
		 */
		private HttpGet httpget;
		private final HttpContext context;
		private final Context appContext;
		private final long id;
		private File folder;
		
		public HtmlDownloadThread(Context appContext, HttpClient httpClient, HttpGet httpget, long id, File folder) 
		{
			this.httpClient = httpClient;
			this.context = new BasicHttpContext();
			this.appContext = appContext;
			this.httpget = httpget;
			this.id = id;
			this.folder = folder;
			
			this.setPriority(MIN_PRIORITY);
		}
		
		@Override
		public void run() 
		{
			try 
			{
                HttpResponse response = httpClient.execute(this.httpget, this.context);
                HttpEntity entity = response.getEntity();
                
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                
                // Responses marked gzip are unwrapped before reading, so the text is decoded from
                // the plain bytes.
                if(contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue()))
                {
                	entity = new GzipDecompressingEntity(entity);
                }
                             
                String encoding = "UTF-8";

                // The charset comes from the Content-Type header; UTF-8 is used when it names none.
                String charset = EntityUtils.getContentCharSet(entity);
                
                if(charset != null)
                {
                	encoding = charset;
                }
                
                // The same encoding is later used to write the file, so the saved bytes match the
                // charset the response gave.
                String content = EntityUtils.toString(entity,encoding);

                String baseUrl = null;

                if(content != null)
                {
                	baseUrl = this.httpget.getURI().toString();
                	HTMLComponents htmlComponents = HtmlDownloader.getHTMLComponents(content);
                	
                	// A very short page may only be a JavaScript redirect
                	if(content.length() < 384)
                	{
                		String jsRedirectUrl = getJSRedirect(htmlComponents.javascript);
                    	
                    	if(jsRedirectUrl.length() > 0)
                    	{
        					// A redirect target not starting with http: is resolved against the
        					// first page's URL; if resolving fails, the raw string is fetched as
        					// is.
        					if(!jsRedirectUrl.startsWith("http:"))
        					{
        						try
        						{
        							URI uri = new URI(baseUrl);
        							jsRedirectUrl = uri.resolve(jsRedirectUrl).toString();
        						}
        						catch(Exception e)
        						{
        						}
        					}
        				
        			    	// The second page replaces the first only if its body is non-empty,
        			    	// and its charset then also drives the save. The script and stylesheet
        			    	// lists still come from the first page.
        			    	this.httpget = new HttpGet(jsRedirectUrl);
        			    
        			    	response = httpClient.execute(this.httpget, this.context);
        			    	entity = response.getEntity();
        			    
        			    	if(entity != null)
        			    	{
        			    		contentEncoding = response.getFirstHeader("Content-Encoding");
        			    		if(contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue()))
        			    		{
        			    			entity = new GzipDecompressingEntity(entity);
        			    		}
        			    		charset = EntityUtils.getContentCharSet(entity);
        	                
        	                	if(charset != null)
        	                	{
        	                		encoding = charset;
        	                	}
        			    	
        	                	String newContent = EntityUtils.toString(entity,encoding);
        	           
        	                	if(newContent != null && newContent.length() > 0)
        	                	{
        	                		content = newContent;
        	                		baseUrl = this.httpget.getURI().toString();
        	                	}
        			    	}
        				}
                	}
                	
                	// Images are skipped when the app's setting blocks them. For each image that
                	// downloaded, every occurrence of its URL as written in the page is swapped
                	// for the local file URI; failed images keep their remote URL.
                	if(!NewsApplication.getInstance().isImagesBlocked(this.appContext))
                	{
	            		List<ImageDownloader.OfflineImageDownloadRunnable> imgDownloadRunnableList = ImageDownloader.downloadImagesForOfflineView(content, baseUrl, this.httpClient);
	            		
	            		String originalURL = null;
	            		String newURL = null;
	            		
	            		if(imgDownloadRunnableList != null && imgDownloadRunnableList.size() > 0)
	            		{
	            			for(ImageDownloader.OfflineImageDownloadRunnable imgDownloadRunnable:imgDownloadRunnableList)
	            			{
                                if(imgDownloadRunnable.isSuccess())
                                {
                                    originalURL = imgDownloadRunnable.getUrl();
                                    newURL = imgDownloadRunnable.getSavedUrl();
                                    while(content.contains(originalURL))
                                    {
                                        content = content.replace(originalURL,newURL);
                                    }
                                }
	            			}
	            		}
                	}

                	List<String> cssLinkList = htmlComponents.cssLinks;
                	// Stylesheets and script files are handled the same way as images, but there
                	// is no setting to skip them.
                	List<CSSDownloader.OfflineCSSDownloadRunnable> cssDownloadRunnableList = CSSDownloader.downloadCSSForOfflineView(cssLinkList, baseUrl, this.httpClient);
            		
            		String originalURL = null;
            		String newURL = null;
            		
            		if(cssDownloadRunnableList != null && cssDownloadRunnableList.size() > 0)
            		{
            			for(CSSDownloader.OfflineCSSDownloadRunnable cssDownloadRunnable:cssDownloadRunnableList)
            			{
            				if(cssDownloadRunnable.isSuccess())
                            {
                                originalURL = cssDownloadRunnable.getUrl();
                                newURL = cssDownloadRunnable.getSavedUrl();
                                while(content.contains(originalURL))
                                {
                                    content = content.replace(originalURL,newURL);
                                }
                            }
            			}
            		}

                	// Saves under the URL of the last request made, which is the redirect target
                	// when one was followed.
                	this.saveHTML(this.appContext, content, this.httpget.getURI().toString(), this.id, encoding);
                }
            } 
			catch (Exception ex) 
			{
                // Any failure in fetching or rewriting ends the run without saving, and the item's
                // row is left as it was.
                this.httpget.abort();
            }
		}
		
		/**
		 * Writes the page to a new, uniquely named file in the offline folder and stores its file
		 * URI in the content column of the row with this id. On a write error the row is not
		 * updated; the stream is closed again in finally in case the write threw before the close.
		 */
		private void saveHTML(Context context, String html, String url, long id, String encoding)
		{
			String fileName = NetworkUtils.generateUniqueID()+".html";
			File file = new File(this.folder,fileName);
			OutputStream fOut = null;
			OutputStreamWriter osw = null;
			String htmlPath = null;
			
			try
			{
				fOut = new FileOutputStream(file);
				osw = new OutputStreamWriter(fOut,encoding);
				
				osw.write(html);
				osw.flush();
				
				fOut.close();
				
				htmlPath = file.toURI().toString();
				
				ContentValues values = new ContentValues();
				values.put("content", htmlPath);
				
				ModelManager.updateFeedItem(context, values, "_id=?", new String[]{id+""});
			}
			catch(IOException e)
			{
				
			}
			finally
			{
				try
				{
					if(fOut != null)
						fOut.close();
				}
				catch(IOException e)
				{
				}
			}
		}
	}
}
