package com.talvito.news.us;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Waits for the app's background work (loaders, AsyncTasks, threads) while running the main
 * looper.
 */
public class TestUtils {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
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
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows;
            }
        });
        return list;
    }
}
