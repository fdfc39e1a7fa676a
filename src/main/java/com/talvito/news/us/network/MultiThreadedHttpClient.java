package com.talvito.news.us.network;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HttpClient that feeds, images and pages share; its connection manager is safe for
 * use from many threads at once.
 */
public class MultiThreadedHttpClient
{
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient(Context context)
	{
		if(httpClient == null)
		{
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager();
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(8);
			httpClient = new DefaultHttpClient(manager, params);
		}
		return httpClient;
	}
}
