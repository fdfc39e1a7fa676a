package com.talvito.news.us.model;

import android.content.Context;
import android.database.Cursor;

/**
 * Loads the stored news items in the given order, reloading as FeedCursorLoader does.
 */
public class FeedItemCursorLoader extends FeedCursorLoader {

    public FeedItemCursorLoader(Context context, String selection, String[] selectionArgs, String orderBy) {
        super(context, selection, selectionArgs, orderBy);
    }

    @Override
    protected Cursor query() {
        return ModelManager.queryFeedItem(getContext(), null, selection, selectionArgs, sortOrder);
    }
}
