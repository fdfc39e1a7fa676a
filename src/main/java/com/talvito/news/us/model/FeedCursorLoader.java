/*
 * Loads feed rows on a background thread through an overridable query. ModelManager tags each
 * cursor with its table's URI; the observer registered here then forces a reload on writes while
 * started, or records a pending change otherwise. The last cursor is kept and delivered again on
 * each start. Cursors that are replaced, cancelled or left after a reset are closed here, so
 * clients only swap them.
 */
package com.talvito.news.us.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads feed sources ordered by position in the given direction, and loads again whenever
 * ModelManager writes to the table the cursor came from.
 */
public class FeedCursorLoader extends AsyncTaskLoader<Cursor> {
    protected final String selection;
    protected final String[] selectionArgs;
    protected final String sortOrder;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public FeedCursorLoader(Context context, String selection, String[] selectionArgs) {
        // Ascending position by default.
        this(context, selection, selectionArgs, "ASC");
    }

    public FeedCursorLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    protected Cursor query() {
        // sortOrder is appended after "position ", so here it must be a direction such as ASC or
        // DESC. FeedItemCursorLoader uses it as the whole order clause instead.
        return ModelManager.queryFeed(getContext(), null, selection, selectionArgs, "position " + sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = query();
        if (c != null) {
            // getCount fills the cursor window on the worker thread, so the first access on the UI
            // thread does not run the query.
            c.getCount();
            // The observer fires on the notifyChange calls of ModelManager's write methods.
            c.registerContentObserver(observer);
        }
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        // After a reset nothing will use the cursor, so it is closed here instead of delivered.
        if (isReset()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) {
            super.deliverResult(c);
        }
        // The old cursor is closed only after the new one has been delivered, so the adapter never
        // holds a closed cursor. When onStartLoading redelivers the same cursor, it is not closed.
        if (old != null && old != c && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged reports a change the observer saw while the loader was stopped.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
