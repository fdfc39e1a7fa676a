package com.talvito.news.us;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.talvito.news.us.model.FeedItemModel;
import com.talvito.news.us.model.ModelManager;
import com.talvito.news.us.network.FastFeedDownload;
import com.talvito.news.us.network.HtmlDownloader;
import com.talvito.news.us.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads, off the UI thread, every feed chosen for automatic download and saves its new
 * articles for offline reading; again after each check interval, until stopped.
 */
public class AutoDownloadService extends Service {
    /**
     * The running worker; onDestroy clears it, and a worker that is no longer this one ends
     * once its download in progress is done, even where that download swallowed the interrupt.
     */
    volatile Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            worker = new Thread() {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        downloadAll();
                        if (worker != this) {
                            return;
                        }
                        try {
                            long interval = NewsApplication.getInstance().getCheckNewArticleInterval(AutoDownloadService.this);
                            Thread.sleep(Math.max(interval, 60000L));
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            worker.start();
        }
        return START_STICKY;
    }

    /**
     * Each flagged leaf feed is stored under the path its news screen reads: the site name for
     * a single-feed site, "Site > Category" for a category.
     */
    void downloadAll() {
        List<String[]> feeds = new ArrayList<String[]>();
        Cursor c = ModelManager.queryFeed(this, null, "autodownload=1 AND leaf=1 AND direct=0", null, null);
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));
            Cursor parent = ModelManager.queryFeed(this, new String[]{"name"}, "_id=?",
                    new String[]{"" + c.getLong(c.getColumnIndex("parentid"))}, null);
            String path = parent.moveToFirst() ? parent.getString(0) + " > " + name : name;
            parent.close();
            feeds.add(new String[]{c.getString(c.getColumnIndex("url")), path});
        }
        c.close();

        for (String[] feed : feeds) {
            if (worker != Thread.currentThread()) {
                return;
            }
            try {
                List<FeedItemModel> items = new FastFeedDownload().downloadFeeds(feed[0], this, feed[1], false, null, false);
                // Relative links are resolved against the feed URL, as the news screen does.
                for (FeedItemModel item : items) {
                    item.setLink(NetworkUtils.relativeToAbsolute(feed[0], item.getLink()));
                }
                HtmlDownloader.downloadHTML(items, this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Thread stopped = worker;
        worker = null;
        if (stopped != null) {
            stopped.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
