/*
 * A single SQLite database for the whole app, reached through a lazily created helper shared by
 * all callers. Read methods return cursors tagged with their table's URI, and each write method
 * then calls notifyChange on that URI, which is how the cursor loaders learn to reload. Feeds form
 * a tree through parentid, with -1 at the top, and are ordered by position. Items are unique per
 * path and link and ranked by priority, which both insertion and trimming rely on.
 */
package com.talvito.news.us.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.talvito.news.us.opml.OpmlOutline;

import java.util.List;

/**
 * The app's one database: the feed sources (feeds) and their downloaded news (items). Every
 * write notifies the cursors of its table, so open loaders reload.
 */
public class ModelManager {
    public static final String DATABASE_NAME = "news.db";
    private static final String FEEDS = "feeds";
    private static final String ITEMS = "items";
    /**
     * These URIs serve only as notification keys for cursors and notifyChange.
     */
    private static final Uri FEEDS_URI = Uri.parse("content://com.talvito.news.us/feeds");
    private static final Uri ITEMS_URI = Uri.parse("content://com.talvito.news.us/items");

    /**
     * Created by the first db call from the application context, and set back to null by
     * deleteDatabase.
     */
    private static DatabaseHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER NOT NULL DEFAULT -1,"
                    + " name TEXT, icon TEXT, url TEXT, direct INTEGER NOT NULL DEFAULT 0, leaf INTEGER NOT NULL DEFAULT 1,"
                    + " mobile INTEGER NOT NULL DEFAULT 0, invisible INTEGER NOT NULL DEFAULT 0,"
                    + " autodownload INTEGER NOT NULL DEFAULT 0, position INTEGER NOT NULL DEFAULT 0)");
            // UNIQUE (path, link) is what lets bulkInsertFeedItems skip items that are already
            // stored.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, title TEXT,"
                    + " link TEXT, description TEXT, pubdate TEXT, imageurl TEXT, read INTEGER NOT NULL DEFAULT 0,"
                    + " content TEXT, priority INTEGER NOT NULL DEFAULT 0, UNIQUE (path, link))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Creating the helper and deleting the database share this class lock, so one thread cannot
     * swap the helper while another is creating it.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context.getApplicationContext());
        }
        // The first open runs onCreate, which creates both tables.
        return helper.getWritableDatabase();
    }

    /**
     * Closes and deletes the database; the next call builds an empty one.
     */
    public static synchronized void deleteDatabase(Context context) {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        context.deleteDatabase(DATABASE_NAME);
    }

    private static Cursor query(Context context, String table, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor c = db(context).query(table, projection, selection, selectionArgs, null, null, orderBy);
        // The loader's observer listens on this URI.
        c.setNotificationUri(context.getContentResolver(), uri);
        return c;
    }

    public static Cursor queryFeed(Context context, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return query(context, FEEDS, FEEDS_URI, projection, selection, selectionArgs, orderBy);
    }

    public static Cursor queryFeedItem(Context context, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return query(context, ITEMS, ITEMS_URI, projection, selection, selectionArgs, orderBy);
    }

    public static int updateFeed(Context context, ContentValues values, String where, String[] whereArgs) {
        int count = db(context).update(FEEDS, values, where, whereArgs);
        context.getContentResolver().notifyChange(FEEDS_URI, null);
        return count;
    }

    public static int updateFeedItem(Context context, ContentValues values, String where, String[] whereArgs) {
        int count = db(context).update(ITEMS, values, where, whereArgs);
        context.getContentResolver().notifyChange(ITEMS_URI, null);
        return count;
    }

    public static boolean isFeedAutoDownload(Context context, long id) {
        return DatabaseUtils.queryNumEntries(db(context), FEEDS, "_id=? AND autodownload=1", new String[]{"" + id}) > 0;
    }

    public static int countSubAutoDownloadFeed(Context context, long parentId) {
        return (int) DatabaseUtils.queryNumEntries(db(context), FEEDS, "parentid=? AND autodownload=1", new String[]{"" + parentId});
    }

    public static int countSubVisibleFeed(Context context, long parentId) {
        return (int) DatabaseUtils.queryNumEntries(db(context), FEEDS, "parentid=? AND invisible=0", new String[]{"" + parentId});
    }

    /**
     * The highest priority stored under the path, or 0 when it holds no item.
     */
    public static int getMaxItemPriority(Context context, String path) {
        // MAX over no rows is NULL, which IFNULL turns into 0.
        return (int) DatabaseUtils.longForQuery(db(context), "SELECT IFNULL(MAX(priority), 0) FROM items WHERE path=?", new String[]{path});
    }

    /**
     * Stores the items in one transaction, the first with the given priority and each next one
     * lower by one. An item already stored under its path and link is skipped and keeps id -1.
     */
    public static void bulkInsertFeedItems(Context context, List<FeedItemModel> items, boolean isChannel, int priority) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (FeedItemModel item : items) {
                ContentValues values = new ContentValues();
                values.put("path", item.path);
                values.put("title", item.getTitle());
                values.put("link", item.getLink());
                values.put("description", item.getDescription());
                values.put("pubdate", item.getPubDate());
                values.put("imageurl", item.getImageUrl());
                // Post-decrement: starting at 10, three items get 10, 9 and 8, so earlier items
                // rank higher. A skipped item still uses up a number.
                values.put("priority", priority--);
                // With CONFLICT_IGNORE, a duplicate path and link inserts nothing and returns -1.
                item.id = db.insertWithOnConflict(ITEMS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once after the commit, rather than once per row.
        context.getContentResolver().notifyChange(ITEMS_URI, null);
    }

    /**
     * Keeps only the max items of the path with the highest priorities.
     */
    public static void deleteExceededItemsInCategory(Context context, String path, int max) {
        // For example, with max 100 and 130 items under the path, the 30 with the lowest priority
        // are deleted. A max of 0 empties the path.
        db(context).execSQL("DELETE FROM items WHERE path=? AND _id NOT IN (SELECT _id FROM items WHERE path=? ORDER BY priority DESC LIMIT ?)",
                new Object[]{path, path, max});
        context.getContentResolver().notifyChange(ITEMS_URI, null);
    }

    /**
     * Replaces every feed source by the outlines, in document order: a nested outline is a
     * category of its parent, one without children a leaf, one of type "link" a plain link.
     */
    public static void replaceFeeds(Context context, List<OpmlOutline> outlines) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            // Everything happens in one transaction: if any insert throws,
            // setTransactionSuccessful is skipped, the delete is rolled back and the old feeds
            // stay.
            db.delete(FEEDS, null, null);
            insertFeeds(db, outlines, -1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(FEEDS_URI, null);
    }

    private static void insertFeeds(SQLiteDatabase db, List<OpmlOutline> outlines, long parentId) {
        for (int position = 0; position < outlines.size(); position++) {
            OpmlOutline outline = outlines.get(position);
            ContentValues values = new ContentValues();
            values.put("parentid", parentId);
            values.put("name", outline.text);
            values.put("icon", outline.icon);
            // xmlUrl takes precedence over url when both are present.
            values.put("url", outline.xmlUrl != null ? outline.xmlUrl : outline.url);
            values.put("direct", "link".equals(outline.type) ? 1 : 0);
            values.put("leaf", outline.outlines.isEmpty() ? 1 : 0);
            values.put("position", position);
            // The new row's id becomes the parent id of its children. The walk is depth-first, and
            // each child's position restarts at 0 among its siblings.
            insertFeeds(db, outline.outlines, db.insertOrThrow(FEEDS, null, values));
        }
    }
}
