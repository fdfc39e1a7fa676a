/*
 * Parses an OPML stream with the platform's pull parser into an OpmlDocument that holds the head
 * title and a tree of OpmlOutline objects. A stack of child lists tracks where each new outline
 * belongs while the document is read.
 */
package com.talvito.news.us.opml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Reads an OPML document: its head title and its nested body outlines.
 */
public class OpmlParser
{
	public static OpmlDocument parse(InputStream in) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);

		OpmlDocument document = new OpmlDocument();
		document.outlines = new ArrayList<OpmlOutline>();
		// The top of this stack is the list that receives the next outline. The root is the
		// document's own list, so top-level outlines land there. For an outline nested in another,
		// the outer one goes to the root, its child list is pushed, the inner one is added to that
		// list, and two end tags pop back down to the root.
		Deque<ArrayList<OpmlOutline>> parents = new ArrayDeque<ArrayList<OpmlOutline>>();
		parents.push(document.outlines);

		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event == XmlPullParser.START_TAG && "title".equals(parser.getName()))
			{
				// nextText leaves the parser on the title's end tag, so the loop's next() carries
				// on after it. Any title element matches, and a later one replaces an earlier one.
				document.title = parser.nextText();
			}
			else if (event == XmlPullParser.START_TAG && "outline".equals(parser.getName()))
			{
				OpmlOutline outline = new OpmlOutline();
				outline.text = parser.getAttributeValue(null, "text");
				if (outline.text == null)
					outline.text = parser.getAttributeValue(null, "title");
				outline.type = parser.getAttributeValue(null, "type");
				outline.xmlUrl = parser.getAttributeValue(null, "xmlUrl");
				outline.url = parser.getAttributeValue(null, "url");
				outline.icon = parser.getAttributeValue(null, "icon");
				parents.peek().add(outline);
				// An outline's list is pushed even when it is written as an empty element. The
				// pull parser also reports an END_TAG for an empty element, so every push here has
				// a matching pop.
				parents.push(outline.outlines);
			}
			else if (event == XmlPullParser.END_TAG && "outline".equals(parser.getName()))
			{
				parents.pop();
			}
		}

		return document;
	}
}
