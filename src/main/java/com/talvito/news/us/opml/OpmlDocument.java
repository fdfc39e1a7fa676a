/*
 * Mutable data holder pairing a title with a list of outlines.
 */
package com.talvito.news.us.opml;

import java.util.ArrayList;

public class OpmlDocument
{
	public String title;
	/**
	 * Starts null until assigned.
	 */
	public ArrayList<OpmlOutline> outlines;
}
