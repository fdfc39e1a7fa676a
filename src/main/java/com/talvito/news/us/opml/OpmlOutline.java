package com.talvito.news.us.opml;

import java.util.ArrayList;

/**
 * One outline of an OPML document: a news site, a category feed of its parent, or a plain link
 * (type "link").
 */
public class OpmlOutline
{
	public String text;
	public String type;
	public String xmlUrl;
	public String url;
	public String icon;
	public ArrayList<OpmlOutline> outlines = new ArrayList<OpmlOutline>();
}
