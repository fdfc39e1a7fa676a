package com.talvito.news.us.network;

import android.content.Context;

import com.talvito.news.us.R;

public class RemoteAdType
{
	/**
	 * The banner networks of the news screen in the order they are tried: 2 AdMob, 4 MoPub,
	 * 1 StartApp.
	 */
	public static int[] getAdTypeForHomeScreen(Context context)
	{
		return context.getResources().getIntArray(R.array.ad_type_home_screen);
	}
}
