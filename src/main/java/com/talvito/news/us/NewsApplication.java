/*
 * Holds the process-wide instance and app-wide helpers: typed reads of the default shared
 * preferences, screen transitions, dialogs, and managing the feed source list. loadSourceList
 * parses the list in use and replaces the feed table with it. resetDatabaseAndUpdateFeedSources
 * first deletes the whole database. checkLatestSource fetches a newer list on a background thread
 * and saves it; it sets the need-update flag, which a later loadSourceList clears. The
 * AutoDownloadService is started and stopped through an activity.
 */
package com.talvito.news.us;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.talvito.news.us.model.ModelManager;
import com.talvito.news.us.network.MultiThreadedHttpClient;
import com.talvito.news.us.opml.OpmlDocument;
import com.talvito.news.us.opml.OpmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The application: the settings, the feed source list and the app-wide dialogs. The source list
 * in use is the one last downloaded into the files dir, else the asset that ships with the app.
 */
public class NewsApplication extends Application {
    /**
     * The same file name is used for the downloaded copy in the files dir and for the bundled
     * asset.
     */
    private static final String SOURCE_LIST = "sources.opml";
    /**
     * Set to true by checkLatestSource once a new list has been saved, and back to false by
     * loadSourceList after a successful load.
     */
    private static final String NEED_UPDATE_SOURCE = "need_update_source";

    /**
     * Set in onCreate, which Android runs before any activity or service of the process is
     * created, so components can read it through getInstance.
     */
    private static NewsApplication instance;

    public static NewsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void setEnterAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void setLeaveAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private SharedPreferences preferences(Context context) {
        // The application context gives every caller the same default preferences, whatever
        // context it passes.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * No database yet: the sources have never been set up.
     */
    public boolean isFirstTimeRunning(Activity activity) {
        return !activity.getDatabasePath(ModelManager.DATABASE_NAME).exists();
    }

    public boolean isNeedUpdateSourceFromDownloaded() {
        return preferences(this).getBoolean(NEED_UPDATE_SOURCE, false);
    }

    private byte[] readSourceList() throws IOException {
        File downloaded = new File(getFilesDir(), SOURCE_LIST);
        // A downloaded list takes precedence over the asset.
        InputStream in = downloaded.exists() ? new FileInputStream(downloaded) : getAssets().open(SOURCE_LIST);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The feeds become the source list in use; the news items stay. Then no downloaded list is
     * waiting any more.
     */
    private void loadSourceList(Context context) throws Exception {
        // The whole list is read into memory first, so the file is closed before parsing starts.
        OpmlDocument document = OpmlParser.parse(new ByteArrayInputStream(readSourceList()));
        // If parsing or replaceFeeds throws, the flag below is not cleared, so a waiting
        // downloaded list still shows as waiting.
        ModelManager.replaceFeeds(context, document.outlines);
        preferences(context).edit().putBoolean(NEED_UPDATE_SOURCE, false).apply();
    }

    /**
     * Builds a new database from the source list in use. When that fails no database is left,
     * so the next start tries again.
     */
    public boolean resetDatabaseAndUpdateFeedSources(Activity activity) {
        try {
            // Deleting first means the feeds are built in a fresh database, with an empty items
            // table too.
            ModelManager.deleteDatabase(activity);
            loadSourceList(activity);
            return true;
        } catch (Exception e) {
            // Removing the half-built database makes isFirstTimeRunning report true, so the next
            // start tries again.
            ModelManager.deleteDatabase(activity);
            return false;
        }
    }

    public void restoreDefaultSource(Activity activity, boolean forceDeleteCustomSource) {
        try {
            // This reloads the list in use, which is the downloaded file when one exists. The old
            // items stay, and a failure leaves the old feeds untouched and is ignored.
            loadSourceList(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the source list from the source-list URL in the background. When it can be read
     * and differs from the list in use, it is saved as the list in use and waits for the next
     * start to restore from it.
     */
    public void checkLatestSource() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The URL comes from the source_list_url preference, falling back to the
                    // string resource.
                    String url = preferences(NewsApplication.this).getString("source_list_url", getString(R.string.source_list_url));
                    HttpResponse response = MultiThreadedHttpClient.getHttpClient(NewsApplication.this).execute(new HttpGet(url));
                    byte[] latest = EntityUtils.toByteArray(response.getEntity());
                    // Only a 200 response whose bytes differ from the list in use goes further;
                    // identical bytes write nothing and leave the flag as it was.
                    if (response.getStatusLine().getStatusCode() != 200 || Arrays.equals(latest, readSourceList())) {
                        return;
                    }
                    // The result is discarded: this parse serves as a check. A body that fails to
                    // parse throws into the catch before anything is written.
                    OpmlParser.parse(new ByteArrayInputStream(latest));
                    // This overwrites the list in use, so readSourceList and later comparisons see
                    // the new bytes.
                    FileOutputStream out = new FileOutputStream(new File(getFilesDir(), SOURCE_LIST));
                    out.write(latest);
                    out.close();
                    // The flag is set only after the file has been fully written and closed.
                    preferences(NewsApplication.this).edit().putBoolean(NEED_UPDATE_SOURCE, true).apply();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public boolean isAutoDownload(Context context) {
        return preferences(context).getBoolean("auto_download", false);
    }

    public void startAutoService(Activity activity) {
        activity.startService(new Intent(activity, AutoDownloadService.class));
    }

    public void stopAutoService(Activity activity) {
        activity.stopService(new Intent(activity, AutoDownloadService.class));
    }

    public boolean isGoogleAppStore() {
        return getResources().getBoolean(R.bool.google_app_store);
    }

    public boolean isUseLargeTextSize(Context context) {
        return preferences(context).getBoolean("use_large_text_size", false);
    }

    public boolean isImagesBlocked(Context context) {
        return preferences(context).getBoolean("block_images", false);
    }

    public boolean isKeepScreenOn(Context context) {
        return preferences(context).getBoolean("keep_screen_on", false);
    }

    public boolean isCheckNewArticleAuto(Context context) {
        return preferences(context).getBoolean("check_new_article_auto", true);
    }

    public boolean isCheckNewArticleOverWifi(Context context) {
        return preferences(context).getBoolean("check_new_article_over_wifi", false);
    }

    /**
     * In milliseconds; the setting is in minutes.
     */
    public long getCheckNewArticleInterval(Context context) {
        // For example, the string "15" gives 15 × 60000 = 900000 ms. A string that is not a number
        // throws NumberFormatException.
        return Long.parseLong(preferences(context).getString("check_new_article_interval", "15")) * 60000L;
    }

    public int getMaxItemPerCategory(Context context) {
        // The setting is stored as a string, with 100 as the default.
        return Integer.parseInt(preferences(context).getString("max_item_per_category", "100"));
    }

    public boolean isWiFiConnected() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The side of a thumbnail in pixels: 72 dp.
     */
    public int getImageMaxSize() {
        // For example, a density of 2.0 gives 144 px; the cast truncates any fraction.
        return (int) (72 * getResources().getDisplayMetrics().density);
    }

    public void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_this_app)
                .setMessage(getString(R.string.rate_message, getString(R.string.app_name)))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: URI opens the store page for this package.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getString(R.string.app_name), getPackageName()));
        activity.startActivity(Intent.createChooser(intent, getString(R.string.share_this_app)));
    }

    public void showAbout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(getString(R.string.about_message, getString(R.string.app_name), getSoftwareVersion()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public String getSoftwareVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Returns an empty string when the package info cannot be read.
            return "";
        }
    }

    public String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
