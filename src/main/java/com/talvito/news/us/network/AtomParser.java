package com.talvito.news.us.network;

import com.talvito.news.us.model.DataChangedListener;

/**
 * Reads the entries of an Atom feed; titles and images are found as in RSS.
 */
class AtomParser extends RssParser
{
	public AtomParser(DataChangedListener dataChangedListener, String baseURL)
	{
		super(dataChangedListener, baseURL);
	}

	@Override
	protected String getOpenTag()
	{
		return "<entry";
	}

	@Override
	protected String getCloseTag()
	{
		return "</entry>";
	}

	/**
	 * The href of the first link that is the entry's page: rel alternate, or no rel at all.
	 */
	@Override
	protected String parseLink(String data)
	{
		for(int at = findTag(data, "link", 0); at >= 0; at = findTag(data, "link", at + 1))
		{
			String tag = openTag(data, at);
			String rel = attribute(tag, "rel");
			if(rel == null || rel.equals("alternate"))
				return attribute(tag, "href");
		}
		return null;
	}

	@Override
	protected String parsePubDate(String data)
	{
		String date = elementText(data, "published");
		return date != null ? date : elementText(data, "updated");
	}

	@Override
	protected String parseDescription(String data)
	{
		String summary = elementText(data, "summary");
		return summary != null ? summary : elementText(data, "content");
	}
}
