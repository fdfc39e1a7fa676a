/*
 * Splits a raw feed document into item chunks between an open and a close tag supplied by the
 * subclass, and turns each chunk into a FeedItemModel through the subclass's field parsers. It
 * stores the items through ModelManager in batches of five, each batch getting a priority five
 * lower than the one before. A listener is told once after the first batch that stores anything,
 * and again at the end after old items over the category's limit are trimmed. cancel() may be
 * called from another thread to stop the scan between items.
 */
package com.talvito.news.us.network;

import android.content.Context;

import com.talvito.news.us.NewsApplication;
import com.talvito.news.us.model.DataChangedListener;
import com.talvito.news.us.model.FeedItemModel;
import com.talvito.news.us.model.ModelManager;

import java.util.ArrayList;
import java.util.List;

abstract class FeedParser 
{
	private DataChangedListener dataChangedListener = null;
	private String baseURL = null;
	/**
	 * Written by cancel() from another thread and read by the parse loop; volatile makes the write
	 * visible without locking. Items parsed before the stop are still stored.
	 */
	volatile boolean cancelled = false;
	
	public FeedParser(DataChangedListener dataChangedListener, String baseURL)
	{
		this.dataChangedListener = dataChangedListener;
		this.baseURL = baseURL;
	}
	
	protected abstract String getOpenTag();
	protected abstract String getCloseTag();
	protected abstract String parseTitle(String data);
	protected abstract String parseLink(String data);
	protected abstract String parsePubDate(String data);
	protected abstract String parseDescription(String data);
	
	public void cancel()
	{
		cancelled = true;
	}

    public List<FeedItemModel> parse(String data, Context context, String categoryCode, boolean isChannel, int priority, boolean visibleOnScreen)
    {
        String openFeed = getOpenTag();
        String closeFeed = getCloseTag();
        // Skips one character past the open tag as well, so the item text starts after it; the
        // close tag is left out by substring's end index.
        int openFeedLen = openFeed.length()+1;
        
        int startIndex = -1;
        int endIndex = -1;
        
        boolean dataChangedNotified = false;
        List<FeedItemModel> itemList = new ArrayList<FeedItemModel>(5);
        List<FeedItemModel> insertedRows = new ArrayList<FeedItemModel>();
        
		startIndex = data.indexOf(openFeed);
		// Each pass takes the text from one open tag to the next close tag after it; an open tag
		// with no close tag after it ends the scan.
		while(startIndex != -1 && !cancelled)
		{
			endIndex = data.indexOf(closeFeed,startIndex);
			if(endIndex == -1)
				break;
			
			String feedData = data.substring(startIndex+openFeedLen,endIndex);
			
			FeedItemModel feed = parseFeedItem(feedData);
			feed.path = categoryCode;
			feed.rawFeedItemData = feedData;
			parseImageLink(feed);
			// The next open tag is searched from the close tag onward, so chunks never overlap.
			startIndex = data.indexOf(openFeed, endIndex);
			
			itemList.add(feed);
			
			// Items are inserted in batches of five
			if(itemList.size() == 5)
			{
				List<FeedItemModel> inserted = insertItems(context, itemList, categoryCode, isChannel, priority);
				// Example: starting at 100 with 12 items, the two full batches go in at 100 and 95
				// and the last two items at 90.
				priority = priority - 5;
				
				insertedRows.addAll(inserted);
				itemList.clear();
				
				// Only the first batch that stores at least one row triggers this early notice, so
				// the list can show items while the rest is still being parsed.
				if(!dataChangedNotified && inserted.size() > 0)
				{
					if(dataChangedListener != null)
						dataChangedListener.onDataChanged();
					
					dataChangedNotified = true;
				}
			}
		}
		
		// Stores the leftover items; when the count was a multiple of five the list is empty here
		// and no call is made.
		if(itemList.size() > 0 && itemList.size() < 5)
		{
			List<FeedItemModel> inserted = insertItems(context, itemList, categoryCode, isChannel, priority);
			insertedRows.addAll(inserted);
		}

        // Trimming and the final notice run only when something new was stored; a trim failure is
        // swallowed so the notice still goes out.
        if(insertedRows.size() > 0)
        {
            int maxItemPerCategory = NewsApplication.getInstance().getMaxItemPerCategory(context);

            try
            {
                ModelManager.deleteExceededItemsInCategory(context, categoryCode, maxItemPerCategory);
            }
            catch(Exception e)
            {

            }

            if(dataChangedListener != null)
                dataChangedListener.onDataChanged();
        }

		return insertedRows;
    }
    
    /**
     * Store errors are swallowed, and which items made it is judged afterwards by their id: an
     * item whose id is still -1 is left out of the result.
     */
    private List<FeedItemModel> insertItems(Context context, List<FeedItemModel> itemList, String categoryId, boolean isChannel, int priority)
    {
    	int size = itemList.size();
    	
    	try
    	{
    		ModelManager.bulkInsertFeedItems(context, itemList, isChannel, priority);
    	}
    	catch(Exception e)
    	{
    		
    	}
        
        ArrayList<FeedItemModel> inserted = new ArrayList<FeedItemModel>(size); 
        
        for(int k=0; k < size; k++)
        {
        	FeedItemModel itemModel = itemList.get(k);
        	if(itemModel.id != -1)
        	{
        		inserted.add(itemModel);
        	}
        }
        
        return inserted;
    }

 
    /**
     * A null link leaves the item's link unset; an escaped ampersand in the link is turned back
     * into a plain one.
     */
    protected FeedItemModel parseFeedItem(String data)
    {
        FeedItemModel feed = new FeedItemModel();
        feed.setTitle(FastFeedDownload.fixTitle(parseTitle(data)));

        String link = parseLink(data);
        
        if(link != null)
        {
        	if(link.contains("&amp;"))
        	{
        		link = link.replace("&amp;", "&");
        	}
        	
        	feed.setLink(link);
        }
        
        feed.setPubDate(parsePubDate(data));
        feed.setDescription(parseDescription(data));

        return feed;
    }
    
    /**
     * Takes the image from the subclass's own parser first and falls back to
     * FastFeedDownload.getImageUrl on the description after simple HTML unescaping. It reads
     * rawFeedItemData, so that field must be set before the call.
     */
    public void parseImageLink(FeedItemModel item)
    {
    	String data = item.rawFeedItemData;
    	String linkForImage = parseLinkForImage(data);
        if(linkForImage == null || linkForImage.length() == 0)
        {
            String content = item.getDescription();                  
            if(content != null)
            {      
                content = FastFeedDownload.simpleEscapeHTML(content);
                linkForImage = FastFeedDownload.getImageUrl(content);
            }
        }
        
        item.setImageUrl(linkForImage);
    }

    protected abstract String parseLinkForImage(String data);
}
