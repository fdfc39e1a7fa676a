package com.talvito.news.us.network;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.UUID;

public class NetworkUtils
{
	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String generateUniqueID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Resolves a link found in a page against the page's URL; an unparsable pair gives the link
	 * back unchanged.
	 */
	public static String relativeToAbsolute(String baseUrl, String link)
	{
		try
		{
			return new URI(baseUrl).resolve(link.trim().replaceAll(" ", "%20")).toString();
		}
		catch(Exception e)
		{
			return link;
		}
	}
}
