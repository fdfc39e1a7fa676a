/*
 * Shows one level of the feed-source tree as a list and opens the chosen entry. When the activity
 * is created, it picks one of three start paths: restore the default sources, set up the database
 * on first run, or load at once. The two background paths show a progress dialog and then call the
 * same load-and-schedule steps as the direct path. Rows come from a cursor loader keyed on the
 * parent feed id in the fragment arguments. Column indexes are mapped once from the first cursor
 * and then shared by the row binder and the click handler.
 */
package com.talvito.news.us;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvito.news.us.model.FeedCursorLoader;
import com.talvito.news.us.model.ModelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class MainFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter adapter;
    /**
     * Maps an icon file name to its decoded bitmap for the life of the fragment, so each icon is
     * read and decoded at most once while it decodes successfully.
     */
    private HashMap<String, Bitmap> iconCache = new HashMap<>();
    /**
     * Cursor column positions filled in by onLoadFinished; they are only valid after the first
     * non-null cursor has arrived.
     */
    private int iconIndex, nameIndex, isDirectIndex, isLeafIndex, urlIndex, isMobileIndex, idIndex;
    /**
     * Set by onPause so that onResume reloads the list, which picks up sources changed in another
     * screen.
     */
    private boolean needRestartLoading = false;
    private boolean mappedIndex = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        Intent i = activity.getIntent();
        // Restoring takes priority over the first-run check, so a restore request or a pending
        // update from a downloaded source is handled even on first launch.
        if ((i != null && i.getBooleanExtra("RestoreDefaultSource", false)) || NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded()) {
            boolean forceDeleteCustomSource = i.getBooleanExtra("RestoreForceDeleteCustomSource", false);
            restoreDefaultSource(activity, forceDeleteCustomSource);

        } else if (NewsApplication.getInstance().isFirstTimeRunning(activity)) {
            initFirstTime(activity);
        } else {
            // Direct path: sources are already in the database, so loading can begin without
            // waiting for background work.
            loadFeedSources();
            checkAutoService(activity);
            // Only this path checks for a newer source list; the two background paths do not call
            // it.
            NewsApplication.getInstance().checkLatestSource();
        }
    }

    private void initFirstTime(final Activity activity) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            AlertDialog dialog = null;
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Dismissing a dialog whose window has already gone can throw, and that exception
                // is ignored so the callback can still finish.
                if(dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch(Exception e) {
                    }
                }

                // A rotation or leaving may have detached the fragment while the task ran; a
                // recreated fragment does its own start.
                if(!isAdded()) {
                    return;
                }

                // A false result means the reset and update of feed sources failed; with no
                // sources to show, the dialog's button closes the activity.
                if(!result) {
                    // Alert the error
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(getResources().getString(R.string.update_source_error, getResources().getString(R.string.app_name)));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    builder.create().show();
                } else {
                    loadFeedSources();
                    checkAutoService(activity);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                dialog = UIUtils.createProgressDialog(getContext(), R.string.initialting);
                dialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return NewsApplication.getInstance().resetDatabaseAndUpdateFeedSources(activity);
            }
        };

        // Parallel execution runs the task on the thread pool, so it does not queue behind other
        // AsyncTasks in the app.
        AsyncTaskCompat.executeParallel(task);
    }

    private void restoreDefaultSource(final Activity activity, final boolean forceDeleteCustomSource) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            AlertDialog dialog = null;

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if(dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch(Exception e) {
                    }
                }

                // Loading needs getActivity(), so nothing is loaded once the fragment has been
                // detached while the restore ran.
                if(!isAdded()) {
                    return;
                }

                loadFeedSources();
                checkAutoService(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                NewsApplication.getInstance().restoreDefaultSource(activity, forceDeleteCustomSource);
                return null;
            }
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                dialog = UIUtils.createProgressDialog(getContext(), R.string.restoring_default);
                dialog.show();
            }
        };

        AsyncTaskCompat.executeParallel(task);
    }

    /**
     * Makes the background download service match the current auto-download setting, starting or
     * stopping it, so calling this repeatedly is harmless.
     */
    private void checkAutoService(Activity activity) {
        NewsApplication app = NewsApplication.getInstance();
        if(app.isAutoDownload(activity)) {
            app.startAutoService(activity);
        } else {
            app.stopAutoService(activity);
        }
    }

    /**
     * Returns -1 when there are no arguments or no parent id, which is the case for the top level
     * of the tree. The loader then queries "parentid=-1".
     */
    private long getParentFeedID() {
        long parentId = -1;
        if(getArguments() != null) {
            parentId = getArguments().getLong(FeedItemActivity.PARENT_FEED, -1);
        }
        
        return parentId;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        String cursorColumns[] = new String[] { "icon", "name" };
        int layoutId = R.layout.main_item;
        // The cursor starts as null; rows appear only when onLoadFinished swaps in a cursor. The
        // column names only pair views with bindings, because the binder reads through the mapped
        // indexes.
        adapter = new SimpleCursorAdapter(getActivity(), layoutId, null, cursorColumns, new int[] {R.id.main_icon, R.id.main_text}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int index) {
                int id = view.getId();

                if(id == R.id.main_text) {
                    String name = c.getString(nameIndex);
                    ((TextView)view).setText(name);
                } else if(id == R.id.main_icon) {
                    String iconName = c.getString(iconIndex);
                    ImageView mainIcon = (ImageView) view;
                    Bitmap icon = getBitmapIcon(iconName);
                    // A missing or undecodable icon falls back to the bundled default icon, which
                    // is looked up through the same cache.
                    if (icon == null)
                        icon = getBitmapIcon("ic_site_default.png");
                    mainIcon.setImageBitmap(icon);
                } else {
                    // Returning false lets SimpleCursorAdapter bind any other view in the default
                    // way.
                    return false;
                }

                return true;
            }
        });

        setListAdapter(adapter);
	}

    private Bitmap getBitmapIcon(String name) {
        // A null result is not cached, so a file that fails to open or decode is tried again on
        // every bind.
        Bitmap iconBitmap = iconCache.get(name);
        if (iconBitmap == null){
            InputStream in = null;
            try {
                // First try the file in the app's files dir, if not then the asset
                File rootFilesDir = getActivity().getFilesDir();
                File imageFile = new File(rootFilesDir, name);

                if (imageFile.exists()){
                    in = new FileInputStream(imageFile);
                }
                else
                {
                    AssetManager assetManager = getActivity().getAssets();
                    in = assetManager.open(name);
                }
                iconBitmap =  BitmapFactory.decodeStream(in);
                // If decodeStream returns null, null is stored, and the next lookup treats it as a
                // miss.
                iconCache.put(name, iconBitmap);
            }
            catch(Exception ex) {
            }
            finally {
                if (in != null){
                    try { in.close(); } catch (Exception ignored){}
                }
            }
        }

        return iconBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating without a parent leaves the attaching of the view to the fragment framework.
        View view = inflater.inflate(R.layout.main_list, null);
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if(needRestartLoading) {
            try {
                // The cast to int gives the top level the loader id -1. Restarting discards the
                // old loader, so the list is queried again after every pause.
                getActivity().getSupportLoaderManager().restartLoader((int)getParentFeedID(), null, this);
            } catch(Exception e) {
            }
            
            needRestartLoading = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        needRestartLoading = true;
    }
    
    private void loadFeedSources() {
        // initLoader reuses an existing loader with the same id and its last cursor, for example
        // after a rotation, instead of querying again.
        getActivity().getSupportLoaderManager().initLoader((int)getParentFeedID(), null, this);
    }
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = adapter.getCursor();
		// The cursor is already positioned on the clicked row by the adapter, so the checks only
		// reject a closed cursor or one that is off the ends.
		if (c != null && !c.isClosed() && !c.isAfterLast() && !c.isBeforeFirst()) {
			
			boolean isDirect = c.getInt(isDirectIndex) == 1;
            boolean isLeaf = c.getInt(isLeafIndex) == 1;
            long feedSourceId = c.getLong(idIndex);
            String name = c.getString(nameIndex);
            
            // Direct entries bypass the feed reader and open their URL in an external viewer.
            if(isDirect) {
                String url = c.getString(urlIndex);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else {
			    // A leaf is a single feed, so its URL goes to the reader. A non-leaf is a folder,
			    // and the reader receives only its id as the next parent.
			    if(isLeaf) {
			        Intent intent = new Intent(getActivity(), FeedItemActivity.class);
			        String url = c.getString(urlIndex);
                    intent.putExtra(FeedItemActivity.PARENT_FEED, feedSourceId);
                    intent.putExtra(FeedItemActivity.URL, url);
                    intent.putExtra(FeedItemActivity.SITE_NAME, name);
                    intent.putExtra(FeedItemActivity.LEAF, true);
                    startActivity(intent);
                    
			    } else {
			        
			        int count = ModelManager.countSubVisibleFeed(getActivity(), feedSourceId);
			        // A folder whose children are all hidden would open an empty list, so a toast
			        // explains this instead.
			        if(count == 0) {
			            Toast.makeText(getActivity(), R.string.no_visible_feed, Toast.LENGTH_LONG).show();
			        } else {
			            Intent intent = new Intent(getActivity(), FeedItemActivity.class);
                        intent.putExtra(FeedItemActivity.PARENT_FEED, feedSourceId);
                        intent.putExtra(FeedItemActivity.SITE_NAME, name);
                        intent.putExtra(FeedItemActivity.LEAF, false);
    					startActivity(intent);    			            
			        }		        

                }
			}
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Selects the visible children of the current parent; with no arguments the query is
        // "parentid=-1 AND invisible=0". The loader id is not used, because the parent id is read
        // again here.
        FeedCursorLoader loader = new FeedCursorLoader(getActivity(), "parentid=? AND invisible=?", new String[] { (""+getParentFeedID()), "0" });
        // Data changes trigger a reload at most once per second, which limits requeries during
        // bulk source updates.
        loader.setUpdateThrottle(1000L);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The mapping happens only once, which assumes every later cursor has the same column
        // layout. A null cursor leaves the indexes unset until a real one arrives.
        if(!mappedIndex && c != null) {
            nameIndex = c.getColumnIndex("name");
            iconIndex = c.getColumnIndex("icon");
            isDirectIndex = c.getColumnIndex("direct");
            isMobileIndex = c.getColumnIndex("mobile");
            urlIndex = c.getColumnIndex("url");
            idIndex = c.getColumnIndex("_id");
            isLeafIndex = c.getColumnIndex("leaf");
            
            mappedIndex = true;
        }
        
        adapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference to the cursor before the loader closes it, so the list
        // never reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch from this fragment, including the external URL view, gets the app's enter
        // transition.
        NewsApplication.setEnterAnimation(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
