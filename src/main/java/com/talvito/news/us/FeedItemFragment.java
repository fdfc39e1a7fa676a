/*
 * Shows the items of one feed path as a list backed by a cursor loader, and refreshes them from
 * the network on demand or by swipe. The loader queries rows whose path matches the fragment
 * arguments. onLoadFinished maps column indexes once and swaps the cursor into a
 * SimpleCursorAdapter, whose view binder fills the title, expandable description, date and
 * thumbnail of each row. Thumbnails come from a memory LRU cache, then a disk file, then an HTTP
 * download, each on a parallel AsyncTask tied to its ImageView through an AsyncDrawable. One feed
 * download runs at a time, guarded by isDownloading, and data-change callbacks either restart the
 * loader or defer the restart to onResume.
 */
package com.talvito.news.us;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvito.news.us.model.DataChangedListener;
import com.talvito.news.us.model.FeedItemCursorLoader;
import com.talvito.news.us.model.FeedItemModel;
import com.talvito.news.us.model.ModelManager;
import com.talvito.news.us.network.FastFeedDownload;
import com.talvito.news.us.network.ImageDownloader;
import com.talvito.news.us.network.MultiThreadedHttpClient;
import com.talvito.news.us.network.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Acts as its own loader callback for the feed-item cursor and as the listener told when
 * downloaded data changes.
 */
public class FeedItemFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, DataChangedListener {
	private static final int TITLE_MAX_LINE = 2;
	private static int showExpandHelpCount = 0;
	/**
	 * Cursor position of the row that shows its description; -1 means no row is expanded. The
	 * binder compares it with cursor.getPosition(), and a download that returns items resets it to
	 * -1.
	 */
	public int currentExpandPosition = -1;
	/**
	 * Set by the host before onActivityCreated; when true, a network load runs there with the
	 * auto-check preferences applied rather than bypassed.
	 */
	public boolean needToLoadNewsFromNetworkOnActivityCreated = false;

	private SimpleCursorAdapter adapter;
	/**
	 * Column indexes into the loader cursor, filled once in onLoadFinished and read by the binder
	 * and the click handler; until the first load they are all 0.
	 */
	private int feedTitleIndex;
	private int feedDescriptionIndex;
	private int feedImageIndex;
	private int feedTimeIndex;
	private int feedReadIndex;
	private int feedLinkIndex;
	private int offlineLinkIndex;
	private int feedIDIndex;

	/**
	 * Keys are image URLs and values are decoded bitmaps, weighed in kilobytes.
	 */
	private LruCache<String, Bitmap> imageMemoryCache;
	/**
	 * Created by the first download task and shut down on cancel or destroy.
	 */
	private ExecutorService imageDownloadThreadPool;

	private String path;
	private String siteName;
	private String feedName;
	private String feedURL;
	/**
	 * Loader id, the ParentFeed argument narrowed to int; onCreateLoader and onLoadFinished act
	 * only on this id.
	 */
	private int loaderId;

	private MenuItem refreshMenuItem;

	private HttpContext httpContext;
	/**
	 * Binds the five mapped fields to their views. Returning true tells SimpleCursorAdapter the
	 * view is handled; false would let it apply its default text binding.
	 */
	SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			int viewId = view.getId();
			boolean ret = false;
			if (viewId == R.id.textTitle) {
				TextView feedTitle = (TextView) view;
				if (NewsApplication.getInstance().isUseLargeTextSize(
						getActivity())) {
					feedTitle
							.setTextAppearance(getActivity(),
									R.style.TextAppearanceTitleLarge);
				}
				final String title = cursor.getString(feedTitleIndex);
				feedTitle.setText(title);

				// Check read
				boolean hasRead = cursor.getInt(feedReadIndex) == 1;
				// Unread rows get a bold title and read rows normal weight, through setTitleRead.
				setTitleRead(feedTitle, hasRead);

				feedTitle.setMaxLines(4);

				ret = true;
			} else if (viewId == R.id.textExpandContainer) {
				// Only the row whose position equals currentExpandPosition shows the container;
				// every other row hides it, so a recycled view never keeps an old expansion.
				if (currentExpandPosition == cursor.getPosition()) {
					view.setVisibility(View.VISIBLE);

					// Show description
					TextView feedDescription = (TextView) view
							.findViewById(R.id.textExpandContent);
					final String description = cursor
							.getString(feedDescriptionIndex);

					if (description != null) {
						feedDescription.setText(FastFeedDownload
								.fixDescription(description));
						if (NewsApplication.getInstance().isUseLargeTextSize(
								getActivity())) {
							feedDescription
									.setTextAppearance(getActivity(),
											R.style.TextAppearanceContentLarge);
						}
					} else {
						// An empty string clears text a recycled view may still hold from an
						// earlier row.
						feedDescription.setText("");
					}

					// Show date
					TextView textViewDate = (TextView) view
							.findViewById(R.id.textExpandDate);
					final String time = cursor.getString(feedTimeIndex);
					if (time != null) {
						textViewDate.setText(time);
					} else {
						textViewDate.setText("");
					}
				} else {
					view.setVisibility(View.GONE);
				}
				ret = true;
			} else if (viewId == R.id.imageContainer) {
				// Show image
				final String imageUrl = cursor.getString(feedImageIndex);
				LinearLayout imageContainer = (LinearLayout) view;

				ImageView image = (ImageView) imageContainer
						.findViewById(R.id.imageFeed);
				if (imageUrl != null && imageUrl.length() > 0) {
					Context context = getActivity();
					// Passes the images-blocked setting so the worker skips the network when
					// images are blocked but still uses disk copies.
					loadBitmap(imageUrl, image, imageContainer, context,
							httpContext, cursor.getLong(feedIDIndex),
							NewsApplication.getInstance()
									.isImagesBlocked(context));
				} else {
					// Rows without an image URL hide the whole image container.
					imageContainer.setVisibility(View.GONE);
				}

				ret = true;
			} else if (viewId == R.id.textDate) {
				// Show date when the item is not expanded
				final String time = cursor.getString(feedTimeIndex);
				TextView textViewTime = (TextView) view;
				// The compact date shows only on collapsed rows, since the expanded row shows its
				// date inside the expand container; with currentExpandPosition 3, row 3 hides this
				// view.
				if (time != null && time.length() != 0
						&& currentExpandPosition != cursor.getPosition()) {
					textViewTime.setVisibility(View.VISIBLE);
					textViewTime.setText(time);
				} else {
					textViewTime.setVisibility(View.GONE);
				}
				ret = true;
			} else if (viewId == R.id.buttonExpandContainer) {
				// The tag stores the row position on the container, while the expand button itself
				// is always hidden and disabled here.
				view.setTag(cursor.getPosition());
				ImageView expandButton = (ImageView) view
						.findViewById(R.id.buttonExpand);
				expandButton.setEnabled(false);
				expandButton.setVisibility(View.GONE);
				ret = true;
			}

			return ret;
		}
	};

	/**
	 * Root view returned by onCreateView; it is null before then, hence the null check in
	 * setSwipeRefreshLayout.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * The current network refresh; cancelDownload cancels it only while isDownloading is true.
	 */
	AsyncTask<Void, Void, String> downloadTask;

	/**
	 * Set on pause or when data changes while hidden; onResume restarts the loader once and clears
	 * it.
	 */
	private boolean needRestartLoading = false;

	/**
	 * Starts true so onDataChanged ignores changes until the first onResume.
	 */
	private boolean isPaused = true;

	@SuppressWarnings("deprecation")
	private void initImageCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// Entries are weighed by byte size in KB, rounded down by integer division; a 200 by 200
		// ARGB_8888 bitmap is 160000 bytes and weighs 156. With 64 MB of heap, maxMemory is 65536
		// and the cache holds 8192 KB.
		imageMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				} else {
					return bitmap.getByteCount() / 1024;
				}
			}
		};
	}

	/**
	 * Keeps the first bitmap stored for a URL; a later decode of the same URL, say from two
	 * parallel tasks, is dropped rather than replacing it.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			imageMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null on a miss, which loadBitmap takes as the signal to load in the background.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return imageMemoryCache.get(key);
	}

	/**
	 * Builds the image cache, the HTTP context shared by all image tasks, the adapter and the
	 * loader. The cache must exist before the adapter binds any row, because loadBitmap reads it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initImageCache();

		httpContext = new BasicHttpContext();

		Bundle bundle = getArguments();
		siteName = bundle.getString(FeedItemActivity.SITE_NAME);
		feedName = bundle.getString(FeedItemActivity.FEED_NAME);
		feedURL = bundle.getString(FeedItemActivity.URL);
		path = bundle.getString(FeedItemActivity.PATH);
		// The fields and views arrays pair by index: title to textTitle, description to
		// textExpandContainer, imageurl to imageContainer, pubdate to textDate, _id to
		// buttonExpandContainer. The binder ignores the column index passed in and reads its own
		// mapped indexes.
		String[] fields = { "title", "description", "imageurl", "pubdate", "_id" };
		int[] views = { R.id.textTitle, R.id.textExpandContainer,
				R.id.imageContainer, R.id.textDate,R.id.buttonExpandContainer };
		int feedItemLayoutId = R.layout.feed_item;
		adapter = new SimpleCursorAdapter(getActivity(), feedItemLayoutId,
				null, fields, views, 0);

		adapter.setViewBinder(viewBinder);
		setListAdapter(adapter);
		// Narrowing the long ParentFeed argument gives the loader id; 42L becomes 42.
		loaderId = (int) getArguments()
				.getLong(FeedItemActivity.PARENT_FEED);
		// initLoader reuses an existing loader with this id or creates one through onCreateLoader.
		getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
		registerForContextMenu(getListView());

		// Runs last so the adapter and loader are in place before the download starts writing
		// rows.
		if (needToLoadNewsFromNetworkOnActivityCreated) {
			loadNewsFromNetworkWithoutSwipeRefreshLayout();
		}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.feed_refresh, menu);
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        
        // The menu may be built after a download has started, so the icon follows isDownloading at
        // inflation time: stop while downloading, refresh otherwise.
        setRefreshMenuItemStatus(isDownloading);
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// The refresh item is matched by reference and toggles between starting and cancelling a
    	// download.
    	if(item == refreshMenuItem) {
			menuRefreshClicked();
    	} else {
    	    switch (item.getItemId()) {
	            case R.id.menu_settings:
	            	// Saves the scroll position before leaving so onResume can restore it.
	            	rememberOldListPosition();
	            	
	            	Intent intent = new Intent(getActivity(), SettingsActivity.class);
	            	getActivity().startActivity(intent);
	                break;
	            
	            case R.id.menu_report_error:
	            	reportErrorLink();
	            	break;
	            	
	            case R.id.menu_rate_this_app:
	            	NewsApplication.getInstance().showRateDialog(getActivity());
	            	break;
	            	
	            case R.id.menu_share_this_app:            	
	            	NewsApplication.getInstance().shareApp(getActivity());
	            	break;
	            	
	            case R.id.menu_about:
	            	NewsApplication.getInstance().showAbout(getActivity());
	            	break;
	            	
	            default:
	                // Unhandled items return false so the activity or other fragments can handle
	                // them.
	                return false;
	        }
    	}
    	
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable the options menu of this fragment
		setHasOptionsMenu(true);
	}

	/**
	 * A memory hit sets the bitmap at once. Otherwise, when cancelPotentialWork returns true, a
	 * BitmapWorkerTask is attached to the ImageView through an empty AsyncDrawable, so later binds
	 * can find it, and is run in parallel with the URL as its only parameter. When it returns
	 * false, no task starts and the view keeps its current drawable.
	 */
	protected void loadBitmap(String data, ImageView imageView,
                              LinearLayout imageContainer, Context uiContext, HttpContext httpContext,
                              long feedId, boolean isImageBlocked) {
		// Check image in memory
		Bitmap bitmap = getBitmapFromMemCache(data);
		if (bitmap != null) {
			setBitmap(imageView, imageContainer, bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			// Load image in background
			BitmapWorkerTask task = new BitmapWorkerTask(imageView,
					imageContainer, uiContext, httpContext, feedId,
					isImageBlocked);
			// The AsyncDrawable holds no bitmap; it only marks the view as owned by this task.
			AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(),
					null, task);
			imageView.setImageDrawable(asyncDrawable);
			// Execute
			AsyncTaskCompat.executeParallel(task, data);
		}
	}

	/**
	 * Shows the bitmap, sizes the inner container to a square of getImageMaxSize per side, and
	 * reveals the outer container that binding or a failed load may have hidden.
	 */
	private void setBitmap(ImageView imageView,
			LinearLayout imageContainer, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		
		LinearLayout subImageContainer = (LinearLayout) imageContainer.findViewById(R.id.subImageContainer);
		int size = NewsApplication.getInstance().getImageMaxSize();		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		subImageContainer.setLayoutParams(params);
		imageContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * The actual AsyncTask that will asynchronously download the image.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Set from params[0] in doInBackground, so it stays null until the task starts running;
		 * cancelPotentialWork reads it.
		 */
		private String data = null;
		/**
		 * Weak references let the row views be collected if the list drops them before the task
		 * finishes.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<LinearLayout> imageContainerReference;
		private boolean imageBlocked;
		private Context uiContext;
		private HttpContext httpContext;
		private long feedId;

		public BitmapWorkerTask(ImageView imageView,
				LinearLayout imageContainer, Context uiContext,
				HttpContext httpContext, long feedId, boolean isImageBlocked) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			// Also for use in onPostExecute
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageContainerReference = new WeakReference<LinearLayout>(
					imageContainer);
			this.imageBlocked = isImageBlocked;
			this.uiContext = uiContext;
			// A context of its own over the fragment's shared one, so that parallel image tasks
			// don't write their request state into the same instance.
			this.httpContext = new BasicHttpContext(httpContext);
			this.feedId = feedId;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			// Looks first for a disk copy at the path derived from the URL. Only when none exists
			// and images are not blocked does it download, scale through UIUtils.fixBitmap to the
			// max image size, and save the result to disk for the next load. Any exception leaves
			// bitmap null.
			data = params[0];
			Bitmap bitmap = null;

			// Get image from disk
			String offlinePath = ImageDownloader.urlToOfflinePath(data);
			File file = new File(offlinePath);

			// Disk copies are decoded even when images are blocked.
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(offlinePath);
			} else if (!imageBlocked) {
				// Download image
				HttpGet httpget = null;

				try {
					httpget = new HttpGet(data);
					HttpResponse response = MultiThreadedHttpClient
							.getHttpClient(uiContext).execute(httpget,
									httpContext);

					HttpEntity entity = response.getEntity();
					if (entity != null) {						
						byte[] imageData = EntityUtils.toByteArray(entity);
						if (imageData != null) {
							bitmap = UIUtils.fixBitmap(imageData, NewsApplication.getInstance().getImageMaxSize());
							if(bitmap != null) {
								ImageDownloader.saveImageToFile(bitmap,data);
							}
						}
					}
				} catch (Exception e) {
				} finally {
					try {
						// Runs whether the request succeeded or threw, releasing the request.
						httpget.abort();
					} catch (Exception e) {
					}
				}
			}

			if (bitmap != null) {
				addBitmapToMemoryCache(data, bitmap);
			}
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Nothing happens if either view has been collected; a null bitmap hides the image
			// container so the row shows no empty slot.
			if (imageViewReference != null && imageContainerReference != null) {
				ImageView imageView = imageViewReference.get();
				LinearLayout imageContainer = imageContainerReference.get();
				if (imageView != null && imageContainer != null) {
					if (bitmap != null) {
						setBitmap(imageView, imageContainer, bitmap);
					} else {
						imageContainer.setVisibility(View.GONE);						
					}
				}
			}
		}
	}

	/**
	 * Finds the task attached to the view through its AsyncDrawable; with no such task the result
	 * is true and the caller may start a new one.
	 */
	public static boolean cancelPotentialWork(String data,
			ImageView imageView) {
		boolean ret = true;
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.data;
			if (bitmapData != null && bitmapData.equals(data)) {
				// The same image is still loading into this view
				ret = false;
			} else {
				bitmapWorkerTask.cancel(true);
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return ret;
	}

	/**
	 * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task already
	 * cleared from the weak reference.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(
			ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Placeholder that links an ImageView to its BitmapWorkerTask; the link is weak so the
	 * drawable does not keep a finished task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
	
    @Override
    public void onPause() {
        super.onPause();
        
        // Saves the scroll position, and needRestartLoading makes onResume run a new query so
        // changes made while paused appear.
        rememberOldListPosition();
        
		needRestartLoading = true;
    	isPaused = true;
    }

	@Override
	public void onResume() {
		super.onResume();

		isPaused = false;
		if (needRestartLoading) {
			try {
				// Uses the same ParentFeed-derived id as loaderId, so the existing loader is
				// replaced by a fresh query.
				getActivity()
						.getSupportLoaderManager()
						.restartLoader(
								(int) getArguments()
										.getLong(FeedItemActivity.PARENT_FEED),
								null, this);
			} catch (Exception e) {
			}
			needRestartLoading = false;
		}
		
		// Restores the position saved by rememberOldListPosition.
		scrollToOldListPosition();
	}

	/**
	 * Read titles use the default typeface and unread ones bold.
	 */
	private void setTitleRead(TextView tv, boolean hasRead) {
		if (hasRead) {
			tv.setTypeface(Typeface.DEFAULT);
		} else {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {			
		// Inflated with no parent; the SwipeRefreshLayout itself becomes the fragment's root view.
		swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(
				R.layout.feed_item_list, null);
		// setup pulltoRefresh		
		
		swipeRefreshLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// One-shot: removes itself on the first layout and syncs the spinner with
				// isDownloading, covering a download that started before the view existed.
				swipeRefreshLayout.removeOnLayoutChangeListener(this);
				swipeRefreshLayout.setRefreshing(isDownloading);
			}
		});
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A swipe bypasses the preference checks, and fromSwipeRefresh tells the task not
				// to start the spinner the gesture already shows.
				loadNewsFromNetwork(true, true);
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.primary);
		
		return swipeRefreshLayout;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> ret = null;
		// Any other id yields a null loader.
		if (id != (int) getArguments().getLong(
				FeedItemActivity.PARENT_FEED)) {
		} else {
			final String select = "path=?";
			// Selects items whose path equals the FeedPath argument, highest priority first; the
			// 500 ms throttle limits how often content changes trigger a reload.
			ret = new FeedItemCursorLoader(getActivity(), select,
					new String[] { getArguments().getString(FeedItemActivity.PATH) },
					"priority DESC");
			((FeedItemCursorLoader) ret).setUpdateThrottle(500);
		}

		return ret;
	}

	private boolean mappedIndex = false;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		if (id == (int) getArguments().getLong(
				FeedItemActivity.PARENT_FEED)) {
			// Indexes are mapped from the first non-null cursor only and reused for later ones;
			// getColumnIndex returns -1 for a column that is missing.
			if (!mappedIndex && cursor != null) {
				feedTitleIndex = cursor.getColumnIndex("title");
				feedDescriptionIndex = cursor.getColumnIndex("description");
				feedImageIndex = cursor.getColumnIndex("imageurl");
				feedTimeIndex = cursor.getColumnIndex("pubdate");
				feedReadIndex = cursor.getColumnIndex("read");
				feedLinkIndex = cursor.getColumnIndex("link");
				offlineLinkIndex = cursor.getColumnIndex("content");
				feedIDIndex = cursor.getColumnIndex("_id");
				mappedIndex = true;

			}

			// swapCursor, unlike changeCursor, leaves the old cursor open, since the loader owns
			// and closes it.
			adapter.swapCursor(cursor);

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor before the loader closes it, so the list stops reading it.
		if (loader != null) {
			Bundle arg = getArguments();
			if (arg != null) {
				Long parentFeed = arg
						.getLong(FeedItemActivity.PARENT_FEED);
				if (parentFeed != null) {
					if (loader.getId() == parentFeed.intValue()) {
						adapter.swapCursor(null);
					}
				}
			}
		}
	}

    /**
     * True from onPreExecute until onPostExecute or onCancelled; it blocks a second download and
     * picks the menu icon.
     */
    private boolean isDownloading = false;

    /**
     * Cancels with interrupt; the task's onCancelled resets the flag, spinner and icon.
     */
    public void cancelDownload() {
    	if(isDownloading && downloadTask != null) {
        	try {
        		downloadTask.cancel(true);        		
        	} catch (Exception e) {
			}
    	}
    }

    /**
     * The menu button starts a download that bypasses the preference checks, or stops the running
     * one.
     */
    private void menuRefreshClicked() {
    	if(isDownloading) {
    		cancelDownload();
    	} else {
    		loadNewsFromNetwork(true, false);
    	}    	
    }
    
	/**
	 * Path for automatic loads: the preference checks apply and onPreExecute starts the spinner.
	 */
	public void loadNewsFromNetworkWithoutSwipeRefreshLayout() {
		loadNewsFromNetwork(false, false);
	}
	
    /**
     * ignoreCheckTimeInterval skips all preference checks; fromSwipeRefresh means the spinner is
     * already showing. Returns at once while a download runs.
     */
    private void loadNewsFromNetwork( final boolean ignoreCheckTimeInterval, final boolean fromSwipeRefresh ) {    	
    	if(isDownloading) {
    		return;
    	}
    	
    	String alert = null;
    	NewsApplication app = NewsApplication.getInstance();
    	// Checks in order: auto-check disabled gives an alert, Wi-Fi-only without Wi-Fi gives an
    	// alert, otherwise the interval decides. With an interval of 3600000 ms and a last check
    	// 600000 ms ago, 600000 < 3600000, so nothing is downloaded.
    	if(!ignoreCheckTimeInterval) {
        	if(!app.isCheckNewArticleAuto(getActivity())) {
        		alert = getResources().getString(R.string.auto_check_new_article_disabled_alert);
        	} else if(app.isCheckNewArticleOverWifi(getActivity()) && !app.isWiFiConnected()) {
        		alert = getResources().getString(R.string.check_new_article_over_wifi_enabled_alert);
        	} else {
        		long interval = app.getCheckNewArticleInterval(getActivity());    		    		
        		if(interval > 0) {
        			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        			String path = getArguments().getString(FeedItemActivity.URL);
        			// The key is the feed URL argument; a missing key reads as 0, so a feed with
        			// no recorded check always passes the interval test.
        			long lastCheckFeedPath = sp.getLong(path, 0);        			
        			if(System.currentTimeMillis() - lastCheckFeedPath < interval) {
        				// If check time is bellow timer for check
        				if(fromSwipeRefresh) {
        					// Stops the spinner the swipe started, since no download will stop it.
        					setSwipeRefreshLayout(false);
        				}
        				return;
        			}
        		}
        	}    		
    	}
    	
    	// An alert replaces the download; for a swipe the spinner is stopped too.
    	if(alert != null) {
    		Toast.makeText(getActivity(), alert, Toast.LENGTH_LONG).show();
    		
    		if(fromSwipeRefresh) {
    			setSwipeRefreshLayout(false);    			
    		}
    	} else {
	    	downloadTask = new AsyncTask<Void, Void, String>() {
	    		
	    		private FastFeedDownload fastFeedDownload = null;
				private String currentPath;
	    		
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					fastFeedDownload = new FastFeedDownload();
					
					// Set on the UI thread before doInBackground runs, so a second call returns
					// early.
					isDownloading = true;
					
					// A swipe already shows the spinner.
					if(!fromSwipeRefresh) {
						setSwipeRefreshLayout(true);
					}
					
					setRefreshMenuItemStatus(true);

				}

				@Override
				protected void onCancelled(String s) {
					super.onCancelled(s);
					
					onCancelled();
				}

				@Override
				protected String doInBackground(Void... params) {
					final String FALSE = "false";
					final String TRUE = "true";
					
					// The result is "true" only when the download returned at least one item; an
					// exception leaves "false".
					String ret = FALSE;
					try {
						// Create thread pool for images download
						if(imageDownloadThreadPool == null) {
							// Four fixed threads, created on the first download that finds no
							// pool.
							int concurrentDownload = 4;
							imageDownloadThreadPool = Executors.newFixedThreadPool(concurrentDownload);
						}
						
						// Get current path
						currentPath = getArguments().getString(FeedItemActivity.PATH);							
						
						// Start download
						List<FeedItemModel> list = null;
						// Skips the network when a cancel arrived before this point.
						if(!isCancelled()) {
							// Passes this fragment as the DataChangedListener, so onDataChanged
							// can fire from the download while it runs.
							list = fastFeedDownload.downloadFeeds(feedURL, getActivity(), currentPath, false, FeedItemFragment.this, true);
						}
						
						if(list != null && list.size() != 0) {
	            			// New items shift row positions, so the expansion is cleared.
	            			currentExpandPosition = -1;
	            			
	    					ret = TRUE;	                			            			
	            		} else {
	            			ret = FALSE;
	            		}
					} catch (Exception e) {
					}
					
					return ret;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					
					isDownloading = false;
					// Touches the UI only while the host activity exists and its closed flag is
					// false.
					FeedItemActivity activity = (FeedItemActivity) getActivity();
					if(activity != null && !activity.closed) {
						setRefreshMenuItemStatus(false);
						
						setSwipeRefreshLayout(false);
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					
					// Resets the flag, cancels the feed download, stops image threads with
					// interrupts, and resets the spinner and icon.
					isDownloading = false;
					
					fastFeedDownload.cancel();
					
					if(imageDownloadThreadPool != null) {
						imageDownloadThreadPool.shutdownNow();
					}					
					
					setRefreshMenuItemStatus(false);
					
					setSwipeRefreshLayout(false);
				}
	    	};
	    	
	    	// executeParallel runs the task on the thread-pool executor, so it does not queue
	    	// behind other tasks.
	    	AsyncTaskCompat.executeParallel(downloadTask);
    	}
    }

	/**
	 * Null-safe because a download can start or finish before the view exists.
	 */
	private void setSwipeRefreshLayout(boolean state) {
		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(state);
		}
	}
    

	/**
	 * Before onCreateOptionsMenu the item is null and this does nothing; onCreateOptionsMenu
	 * applies the current state itself.
	 */
	private void setRefreshMenuItemStatus(boolean status) {
		if(refreshMenuItem != null) {
			int iconRes = status?R.drawable.ic_action_stop:R.drawable.ic_action_refresh;
			refreshMenuItem.setIcon(iconRes);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
			
		// A plain shutdown lets already queued image jobs finish.
		if(imageDownloadThreadPool != null) {
			try {
				imageDownloadThreadPool.shutdown();					
			} catch (Exception e) {
			}
		}	
		
	}
	
	/**
	 * First visible position, saved on pause or before opening settings; 0 means nothing to
	 * restore.
	 */
	private int oldListPosition = 0;
	
	public void rememberOldListPosition() {
		  oldListPosition = getListView().getFirstVisiblePosition();
	}
	
	private void scrollToOldListPosition() {
	    // Position 0 is skipped since the list already starts there. The top offset comes from the
	    // current first child, or 0 when the list has no children.
	    if(oldListPosition > 0) {
	      ListView listview = getListView();

	      View v = listview.getChildAt(0);
	      int top = (v == null) ? 0 : v.getTop();
	      listview.setSelectionFromTop(oldListPosition, top);
	    }		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Clicks on rows whose id is -1 are ignored.
		if(id != -1) {
			Cursor cursor = adapter.getCursor();
			final Activity activity = getActivity();
			// Move to the clicked row before reading its values
			if(cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)
					&& !cursor.isAfterLast() && !cursor.isBeforeFirst()) {

				// Update read status
				TextView feedTitle = (TextView)v.findViewById(R.id.textTitle);
				// Styles the title as read at once, before the database update and reload.
				setTitleRead(feedTitle, true);

				// Open link in browser
				final String link = cursor.getString(feedLinkIndex);
				if(link != null) {
					final long feedId = cursor.getLong(feedIDIndex);

					// Links not starting with "http" are resolved against the feed URL through
					// NetworkUtils.relativeToAbsolute; links that do are used unchanged.
					final String url = !link.startsWith("http") ? NetworkUtils.relativeToAbsolute(feedURL, link) : link;

					Intent i = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					
					// Goes through this class's override, so the enter animation runs too.
					startActivity(i);

					// Mark this item has read
					Thread updateThread = new Thread() {
						@Override
						public void run() {
							try {
								// Writes read=1 off the UI thread; the thread captures final
								// copies of activity and feedId, not the cursor.
								ContentValues values = new ContentValues();
								values.put("read", 1);
								ModelManager.updateFeedItem(activity, values, "_id=?", new String[]{"" + feedId});								
							} catch (Exception e) {
							}

						}

					};
					updateThread.start();						
				}
			}
		}
	}

	/**
	 * Asks for confirmation, then opens a chooser for a mail whose body holds the app version,
	 * feed path, feed URL and device ID.
	 */
	public void reportErrorLink() {
		final AlertDialog.Builder popFinalAlert = new AlertDialog.Builder(
				getActivity());
		popFinalAlert.setTitle(R.string.app_name);
		popFinalAlert.setMessage(R.string.report_error_confirm);
		popFinalAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"support@newsapp.example"});
				String appName = getString(R.string.app_name);
				i.putExtra(Intent.EXTRA_SUBJECT, appName + " Broken Link");
				String textContent = "Path: " + appName + " "
						+ NewsApplication.getInstance().getSoftwareVersion() + " > "
						+ getArguments().getString(FeedItemActivity.PATH) + "\n";
				textContent += "Link: "	+ getArguments().getString(FeedItemActivity.URL) + "\n";
				textContent += "Device: " + NewsApplication.getInstance().getDeviceID();
				i.putExtra(Intent.EXTRA_TEXT, textContent);
				getActivity().startActivity(Intent.createChooser(i, "Send Mail..."));
				dialog.dismiss();
			}
		});
		popFinalAlert.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		popFinalAlert.create().show();

	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);

		// Every activity started from this fragment gets the application's enter animation.
		NewsApplication.setEnterAnimation(getActivity());
	}

	@Override
	public void onDataChanged() {
		// A paused fragment ignores changes; onPause has already set needRestartLoading, so
		// onResume reloads.
		if(isPaused) {
			return;
		}

		// A hidden fragment defers the reload to onResume. A visible one restarts the loader on
		// the UI thread, because this callback can arrive from the download's background thread.
		if (!isVisible()) {
			needRestartLoading = true;
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getActivity().getSupportLoaderManager().restartLoader(
							loaderId, null, FeedItemFragment.this);
				}
			});
		}
		
	}
}
