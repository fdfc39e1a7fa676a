package com.talvito.news.us;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import com.talvito.news.us.model.ModelManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Starts the app's screens as a user reaches them and waits for their background work
 * (loaders, AsyncTasks, threads) while running the main looper.
 */
public class TestUtils {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * The activity's list once it shows the given number of rows.
     */
    public static ListView waitForRows(Activity activity, final int rows) throws Exception {
        final ListView list = findList(activity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /**
     * The launcher activity after its first-run set-up, its four top-level sources listed; each
     * pair of arguments points a source's feed URL somewhere else.
     */
    public static MainActivity startApp(String... namesAndUrls) throws Exception {
        ModelManager.deleteDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = waitForRows(activity, 4);
        final Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
        for (int i = 0; i < namesAndUrls.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("url", namesAndUrls[i + 1]);
            ModelManager.updateFeed(activity, values, "name=?", new String[]{namesAndUrls[i]});
        }
        // The list reloads once the change is seen.
        waitFor(() -> namesAndUrls.length == 0 || ((CursorAdapter) list.getAdapter()).getCursor() != before);
        return activity;
    }

    /**
     * The activity's list as it is now, without waiting.
     */
    public static ListView findList(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    public static void setFeedUrl(String name, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        ModelManager.updateFeed(RuntimeEnvironment.getApplication(), values, "name=?", new String[]{name});
    }

    /**
     * Taps the row and returns the intent of the activity it started.
     */
    public static Intent tap(Activity activity, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * The rows of the app's table that match the selection.
     */
    public static long count(String table, String selection) {
        Cursor c = "items".equals(table)
                ? ModelManager.queryFeedItem(RuntimeEnvironment.getApplication(), null, selection, null, null)
                : ModelManager.queryFeed(RuntimeEnvironment.getApplication(), null, selection, null, null);
        long count = c.getCount();
        c.close();
        return count;
    }

    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String rss(String... titlesAndLinks) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int i = 0; i < titlesAndLinks.length; i += 2) {
            feed.append("<item><title>").append(titlesAndLinks[i]).append("</title><link>").append(titlesAndLinks[i + 1])
                    .append("</link><pubDate>Mon, 14 Dec 2026 10:00:00 GMT</pubDate><description>About ")
                    .append(titlesAndLinks[i]).append("</description></item>");
        }
        return feed.append("</channel></rss>").toString();
    }
}
