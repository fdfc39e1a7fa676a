/*
 * Shows the news for one site. When the launching intent marks the site as a leaf, a single
 * FeedItemFragment fills the content container. Otherwise a tabbed ViewPager gets one fragment per
 * sub-category, built from the rows of a cursor loader that selects the visible children of the
 * parent feed id. When the first non-empty cursor arrives, the first page is asked to load from
 * the network, with polling if that page is not yet attached, and a popup list of category names
 * is filled so the user can jump between pages. Alongside this, a banner ad is tried from an
 * ordered list of network ids, and each load failure moves on to the next id.
 */
package com.talvito.news.us;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.talvito.news.us.model.FeedCursorLoader;
import com.talvito.news.us.network.RemoteAdType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.BannerListener;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FeedItemActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra keys: PARENT_FEED, LEAF and SITE_NAME are read from the launching intent, while
     * FEED_NAME, URL, PATH and SITE_NAME are also written into the arguments of each fragment.
     */
    public final static String
            FEED_NAME = "com.talvito.news.us.FeedItemActivity.FeedName",
            LEAF = "com.talvito.news.us.FeedItemActivity.Leaf",
            PARENT_FEED = "com.talvito.news.us.FeedItemActivity.ParentFeed",
            PATH = "com.talvito.news.us.FeedItemActivity.FeedPath",
            SITE_NAME = "com.talvito.news.us.FeedItemActivity.SiteName",
            URL = "com.talvito.news.us.FeedItemActivity.URL";

    public static final String WEB_BROWSER_ACTIVITY_RETURN_KEY = "WEB_BROWSER_ACTIVITY_RETURN_KEY";
    public static final boolean WEB_BROWSER_ACTIVITY_RETURN_VALUE = true;

    /**
     * onCreateLoader builds a loader only for this id and returns null for any other id.
     */
    private static final int PAGER_LOADER_ID = 2000000001;

    private ViewPager pager;
    private ListPopupWindow categoryPopup;
    private CursorPagerAdapter pagerAdapter;
    private long parentFeedId;
    private boolean isLeaf;
    /**
     * Cleared on the first non-empty cursor, so the first-page network load and the popup filling
     * run once, not again on later reloads of the loader.
     */
    private boolean needToLoadFirstFragment = true;
    /**
     * False while the activity is resumed and true after onPause.
     */
    public boolean closed;

    /**
     * ADs
     */
    private AdView bannerAdMob;
    private MoPubView bannerMoPub;
    private Banner3D bannerStartApp;
    /**
     * Only ever increased, so each entry of bannerAdNetworks is tried at most once per activity
     * instance, in list order.
     */
    private int currentBannerAdNetworkIndex = 0;
    private int[] bannerAdNetworks;
    private RelativeLayout adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtain parent feed info
        Intent intent = getIntent();
        // Falls back to -1 when the extra is missing, and this value then goes into the loader
        // selection and the edit intent.
        parentFeedId = intent.getLongExtra(PARENT_FEED, -1);
        isLeaf = intent.getBooleanExtra(LEAF, false);

        // Set content view
        setContentView(R.layout.feed_item_activity);

        // Set up toolbar and overflow menu
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
        myToolbar.setOverflowIcon(icon);

        // Both steps look up views from the layout set above, so they must follow setContentView.
        createContent();
        loadBannerAd();
    }

    private void createContent() {

        String feedPath = getIntent().getStringExtra(SITE_NAME);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setSubtitle(feedPath);
        if (isLeaf) {
            // The site has no sub-categories: show a single news list
            initSingleFragment();

        } else {
            initTabBarFragments();
        }
    }

    public boolean isSingleCategorySite() {
        return isLeaf;
    }

    public void showListDialog() {
    }

    private void initSingleFragment() {

        // Hide related views
        View tabBarContainer = findViewById(R.id.tabbarContainer);
        tabBarContainer.setVisibility(View.GONE);

        // Init fragment holding the list of news
        FragmentManager fm = getSupportFragmentManager();

        // A fragment restored by the fragment manager after recreation is already in the
        // container, and the check keeps a second one from replacing it.
        Fragment f = fm.findFragmentById(R.id.contentContainer);

        if (f == null) {

            // Build the fragment
            FeedItemFragment singleFeedItemFragment = new FeedItemFragment();

            // Set the fragment to always load news from internet when being created
            singleFeedItemFragment.needToLoadNewsFromNetworkOnActivityCreated = true;

            Bundle bundle = getIntent().getExtras();
            // A single list has no category level, so PATH is simply the site name, unlike the
            // "site > category" paths that the pager adapter builds.
            bundle.putString(FeedItemActivity.PATH, bundle.getString(FeedItemActivity.SITE_NAME));
            singleFeedItemFragment.setArguments(bundle);

            // Commit the fragment
            fm.beginTransaction().replace(R.id.contentContainer, singleFeedItemFragment).commit();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        if (id == PAGER_LOADER_ID) {

            // Selects the visible children of the parent feed; for parentFeedId 12 the arguments
            // become {"12", "0"}. The sort string "ASC" is handed to FeedCursorLoader as is.
            String selection = "parentid=? AND invisible=?";
            String[] selectionArgs = new String[]{"" + parentFeedId, "0"};
            String sortOrder = "ASC";
            loader = new FeedCursorLoader(this, selection, selectionArgs, sortOrder);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The cursor is swapped in first, so getCount and getPageTitle already see the new rows
        // when the first fragment is loaded and the popup titles are read.
        pagerAdapter.swapCursor(data);
        if ((data != null) && (data.getCount() > 0) && needToLoadFirstFragment) {
            needToLoadFirstFragment = false;
            tryToLoadFirstFragment();
            setCategoryPopupContent();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's reference so it stops reading from the cursor that the loader is
        // releasing.
        pagerAdapter.swapCursor(null);
    }

    private void initTabBarFragments() {

        // Inflate the view pager
        pager = (ViewPager) getLayoutInflater().inflate(R.layout.feed_item_paper, null);

        // Find the sliding tabs and attach the pager
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        ViewGroup container = (ViewGroup) findViewById(R.id.contentContainer);
        container.addView(pager);

        // Create the pager adapter
        String feedPath = getIntent().getStringExtra(SITE_NAME);
        pagerAdapter = new CursorPagerAdapter(getSupportFragmentManager(), this, parentFeedId, feedPath);
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // instantiateItem returns the fragment already held for this position or creates
                // one through getItem, so each page selection starts a network load on the page
                // being shown.
                FeedItemFragment page = (FeedItemFragment) pagerAdapter.instantiateItem(pager, position);
                if (page != null) {
                    page.loadNewsFromNetworkWithoutSwipeRefreshLayout();
                }
            }
        });

        // Initialize
        createCategoryList();

        // Start asynchronous loading of subscriptions
        getSupportLoaderManager().initLoader(PAGER_LOADER_ID, null, this);
    }

    private void createCategoryList() {

        ImageButton categoryButton = (ImageButton) findViewById(R.id.buttonCategory);
        categoryPopup = new ListPopupWindow(this);
        categoryPopup.setAnchorView(categoryButton);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup is two thirds of the screen width, capped at 250 dp. On a 1080 px screen at
        // density 3 this gives 1080/3*2 = 720 against a 750 cap, so 720; on a 1440 px screen at
        // density 2 it gives 960 against 500, so 500.
        int width = dm.widthPixels / 3 * 2;
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0f, dm);

        width = width > maxWidth ? maxWidth : width;
        categoryPopup.setWidth(width);
        categoryPopup.setModal(true);
        categoryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Popup rows and pager pages come from the same cursor order, so a popup position
                // is also a page index.
                pager.setCurrentItem(position);
                categoryPopup.dismiss();
            }
        });

        categoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                categoryPopup.show();
            }
        });
    }

    private void setCategoryPopupContent() {

        // Called only from onLoadFinished after a non-empty cursor has been swapped in, so every
        // index below count maps to a row with a name.
        int count = pagerAdapter.getCount();
        List<String> contents = new ArrayList<String>();

        for (int i = 0; i < count; i++) {

            contents.add(pagerAdapter.getPageTitle(i).toString());
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                this, R.layout.category_item, R.id.categoryText, contents);

        categoryPopup.setAdapter(listAdapter);
    }

    /**
     * Serves one FeedItemFragment per cursor row, reading its columns through indexes that are
     * cached when a cursor is swapped in.
     */
    class CursorPagerAdapter extends FragmentStatePagerAdapter {

        private FeedItemActivity activity;
        private long parentFeedId;
        private String parentPath;
        private Cursor cursor;
        /**
         * getColumnIndex gives -1 for any column the cursor lacks.
         */
        private int idIndex, nameIndex, urlIndex, mobileIndex;

        public CursorPagerAdapter(FragmentManager fm, FeedItemActivity parentActivity, long parentFeedId, String parentPath) {

            super(fm);
            this.activity = parentActivity;
            this.parentFeedId = parentFeedId;
            this.parentPath = parentPath;
        }

        @Override
        public Fragment getItem(int position) {

            FeedItemFragment fragment = null;
            // moveToPosition returns false for a position outside the cursor, and then no fragment
            // is built and null is returned.
            if ((cursor != null) && cursor.moveToPosition(position)) {

                Bundle bundle = new Bundle();
                bundle.putLong(PARENT_FEED, cursor.getLong(idIndex));
                String fragmentName = cursor.getString(nameIndex);
                bundle.putString(FEED_NAME, fragmentName);
                bundle.putString(URL, cursor.getString(urlIndex));
                bundle.putString(SITE_NAME, parentPath);
                // The breadcrumb joins site and category; for a parent path "Daily" and a row
                // named "Sports" it reads "Daily > Sports".
                bundle.putString(PATH, parentPath + " > " + fragmentName);
                // Fragment.instantiate uses the no-argument constructor and attaches the bundle as
                // arguments, so the framework can recreate the page with the same data.
                fragment = (FeedItemFragment) Fragment.instantiate(FeedItemActivity.this, FeedItemFragment.class.getName(), bundle);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if ((cursor != null) && cursor.moveToPosition(position)) {

                return cursor.getString(nameIndex);
            }
            return null;
        }

        @Override
        public int getCount() {
            return (cursor == null) ? 0 : cursor.getCount();
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void swapCursor(Cursor cursor) {

            // Swapping in the same cursor does nothing, and a null cursor is stored without a
            // notifyDataSetChanged call.
            if (this.cursor != cursor) {

                this.cursor = cursor;
                if (cursor != null) {

                    idIndex = cursor.getColumnIndex("_id");
                    nameIndex = cursor.getColumnIndex("name");
                    urlIndex = cursor.getColumnIndex("url");
                    mobileIndex = cursor.getColumnIndex("mobile");
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the adapter exists and the page 0 fragment is attached to an activity;
     * instantiateItem may create that fragment as a side effect.
     */
    private boolean canLoadFirstFragment() {

        boolean success = false;
        if (pagerAdapter != null) {
            FeedItemFragment page = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
            if ((page != null) && (page.getActivity() != null)) {
                success = true;
            }
        }
        return success;
    }

    private void tryToLoadFirstFragment() {

        // When page 0 is already attached it loads at once; otherwise the background task below
        // retries.
        if (canLoadFirstFragment()) {
            FeedItemFragment page = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
            page.loadNewsFromNetworkWithoutSwipeRefreshLayout();
        } else {

            // Poll in the background until the first fragment is attached, for up to 3 seconds
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {

                    Boolean result = false;
                    // This allows at most 30 checks, 100 ms apart, so about three seconds plus the
                    // time each check takes.
                    int timeout = 3000;
                    int step = 100;
                    for (int elapsed = 0; elapsed < timeout; elapsed += step) {

                        // The adapter and its fragments belong to the UI thread, so each check
                        // runs there while this thread waits for its answer.
                        FutureTask<Boolean> check = new FutureTask<Boolean>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                return canLoadFirstFragment();
                            }
                        });
                        runOnUiThread(check);
                        try {
                            // get blocks this worker until the UI thread has run
                            // canLoadFirstFragment. An exception, such as an interrupt, is
                            // swallowed, and the loop goes on to the next step without sleeping.
                            if (check.get()) {
                                result = true;
                                break;
                            }
                            Thread.sleep(step);
                        } catch (Exception e) {
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean loaded) {

                    // After a timeout nothing is loaded here.
                    if (loaded) {

                        FeedItemFragment page = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
                        page.loadNewsFromNetworkWithoutSwipeRefreshLayout();
                    }
                }
            };

            // executeParallel runs the task on the thread pool, so the polling does not wait
            // behind tasks on the serial executor.
            AsyncTaskCompat.executeParallel(asyncTask);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feed, menu);

        // Single-list sites lose the Edit item, which would otherwise open EditFeedSourceActivity
        // for this parent feed.
        if (isLeaf) {
            // Discard Edit button
            menu.removeItem(R.id.menu_edit);
        }

        // Share This App stays only when the application reports a Google store build.
        if (!NewsApplication.getInstance().isGoogleAppStore()) {

            // Discard Share This App button
            menu.removeItem(R.id.menu_share_this_app);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_edit) {
            // The edit screen gets the parent id and site name that this activity was launched
            // with.
            Intent intent = new Intent(this, EditFeedSourceActivity.class);
            intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, parentFeedId);
            intent.putExtra(SITE_NAME, getIntent().getStringExtra(SITE_NAME));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ADs
     */
    public void loadBannerAd() {

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppSDK.enableReturnAds(false);
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        // The array gives the order in which banner networks are tried; its ids are matched in
        // loadCurrentBannerAdNetwork.
        bannerAdNetworks = RemoteAdType.getAdTypeForHomeScreen(this);

        // Empties the container before the first attempt.
        adContainer.removeAllViews();
        loadCurrentBannerAdNetwork();
    }

    private void loadCurrentBannerAdNetwork() {

        // Once the index passes the end of the list nothing more is requested, and the container
        // stays empty.
        if (currentBannerAdNetworkIndex < bannerAdNetworks.length) {

            // Network ids: 2 = AdMob, 4 = MoPub, 1 = StartApp
            int id = bannerAdNetworks[currentBannerAdNetworkIndex];
            if (id == 2) {

                loadBannerAdMobAd();
            } else if (id == 4) {

                loadBannerMoPubAd();
            } else if (id == 1) {

                loadStartAppBanner();
            } else {

                // An unknown id is skipped by moving on to the next entry.
                loadNextBannerAdNetwork();
            }
        }
    }

    private void loadBannerAdMobAd() {

        adContainer.removeAllViews();
        // The AdMob view is added to the container only in onAdLoaded, so a failed request leaves
        // nothing on screen.
        bannerAdMob = new AdView(this);
        bannerAdMob.setAdSize(AdSize.SMART_BANNER);
        bannerAdMob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        bannerAdMob.setAdListener(admobListener);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        bannerAdMob.loadAd(adRequest);
    }

    private void loadBannerMoPubAd() {

        adContainer.removeAllViews();
        bannerMoPub = new MoPubView(this);
        bannerMoPub.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
        bannerMoPub.setBannerAdListener(bannerMoPubListener);
        bannerMoPub.loadAd();
    }

    private void loadStartAppBanner() {

        // Unlike the other two networks, the StartApp banner is added to the container at once,
        // and a later failure is reported through its listener.
        bannerStartApp = new Banner3D(this);
        bannerStartApp.setBannerListener(bannerStartAppListener);
        addAdView(bannerStartApp);
    }

    private AdListener admobListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // Fallback needs more than one network; with the list [2, 4], an AdMob failure moves
            // to MoPub, while a list of only [2] stops here.
            if (bannerAdNetworks.length > 1) {
                loadNextBannerAdNetwork();
            }
        }

        @Override
        public void onAdLoaded() {

            addAdView(bannerAdMob);
        }
    };

    private MoPubView.BannerAdListener bannerMoPubListener = new MoPubView.BannerAdListener() {

        @Override
        public void onBannerLoaded(MoPubView banner) {

            addAdView(banner);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {

            if (bannerAdNetworks.length > 1) {
                loadNextBannerAdNetwork();
            }
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
        }
    };

    private BannerListener bannerStartAppListener = new BannerListener() {

        @Override
        public void onReceiveAd(View view) {
        }

        @Override
        public void onFailedToReceiveAd(View view) {

            if (bannerAdNetworks.length > 1) {
                loadNextBannerAdNetwork();
            }
        }

        @Override
        public void onClick(View view) {
        }
    };

    private void loadNextBannerAdNetwork() {

        // Steps to the next id, for example from index 0 to 1 in [2, 1], which tries StartApp
        // next. Views are touched only in the posted runnable on the UI thread, where the previous
        // banners are released before the next load.
        currentBannerAdNetworkIndex++;
        if (currentBannerAdNetworkIndex < bannerAdNetworks.length) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    destroyBannerAd();
                    loadCurrentBannerAdNetwork();
                }
            };
            runOnUiThread(runnable);
        }
    }

    /**
     * Replaces whatever is in the container with the given banner, centered, and always does this
     * on the UI thread.
     */
    private void addAdView(final View view) {

        Runnable addAd = new Runnable() {

            @Override
            public void run() {

                adContainer.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                adContainer.addView(view, params);
            }
        };
        runOnUiThread(addAd);
    }

    private void destroyBannerAd() {

        // The StartApp banner is only dereferenced, while the MoPub and AdMob views are destroyed,
        // with errors ignored, and nulled so later calls skip them.
        bannerStartApp = null;
        if (bannerMoPub != null) {
            try {
                bannerMoPub.destroy();
                bannerMoPub = null;
            } catch (Exception e) {
            }
        }
        if (bannerAdMob != null) {
            try {
                bannerAdMob.destroy();
                bannerAdMob = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Releases the banner views when the activity goes away.
        destroyBannerAd();
    }

    @Override
    protected void onPause() {

        // The AdMob view is paused and resumed along with the activity.
        if (bannerAdMob != null) {
            bannerAdMob.pause();
        }
        super.onPause();
        closed = true;
    }

    @Override
    protected void onResume() {

        if (bannerAdMob != null) {
            bannerAdMob.resume();
        }
        super.onResume();
        // The flag is cleared before the screen is kept on for this resumed activity.
        closed = false;
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public void startActivity(Intent intent) {

        super.startActivity(intent);
        // Each activity started from here, including the edit screen, gets the app's enter
        // animation.
        NewsApplication.setEnterAnimation(this);
    }

    @Override
    public void finish() {

        super.finish();
        // Closing the activity plays the app's leave animation.
        NewsApplication.setLeaveAnimation(this);
    }
}
