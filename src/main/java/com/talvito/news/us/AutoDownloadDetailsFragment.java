/*
 * Lists the visible, non-direct child feeds of one parent and lets the user mark each one for
 * auto-download. A loader fills the rows, while checkList, built by querying each child's flag,
 * supplies the checkbox states. Every write goes through ModelManager and is followed by a loader
 * restart; the bulk tasks also rebuild checkList. Toggling a row also propagates the flag: on
 * nested levels it goes up to the parent, and on the root level (parentId -1) it goes down to the
 * row's children. Check-all and uncheck-all run their updates on a background thread.
 */
package com.talvito.news.us;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.us.model.FeedCursorLoader;
import com.talvito.news.us.model.ModelManager;

public class AutoDownloadDetailsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Column indexes are looked up only from the first non-null cursor and then reused, so every
     * later load must keep the same column layout.
     */
    private boolean isIndexMapped = false;
    private SimpleCursorAdapter adapter;
    private int nameIndex;
    private int idIndex;
    private int isLeafIndex;
    private long parentId;
    /**
     * Maps a feed id to whether its checkbox shows as checked; ids missing from the map read as
     * false.
     */
    private SparseBooleanArray checkList;
    // Set in onPause so that the check list and data are reloaded in the next onResume.
    private boolean paused = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        parentId = bundle.getLong(AutoDownloadDetailsActivity.PARENT_ID);
        initCheckList();

        // The from/to arrays are only used by the base binding. The overridden bindView below sets
        // the name, arrow and checkbox itself, using the indexes mapped in onLoadFinished.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.auto_download_details_item,null,
                new String[]{"icon","name"},
                new int[]{R.id.main_icon,R.id.main_text},0){
            @Override
            public void bindView(View view, Context context, Cursor cursor){
                if(view == null){
                    LayoutInflater inflater= getActivity().getLayoutInflater();

                    view = inflater.inflate(R.layout.auto_download_details_item,
                            getListView(),false);
                }
                String name = cursor.getString(nameIndex);
                TextView textName = (TextView) view.findViewById(R.id.main_text);
                textName.setText(name);

                int id = cursor.getInt(idIndex);
                int isLeaf = cursor.getInt(isLeafIndex);

                View arrowImageView = view.findViewById(R.id.arrowImage);
                // Only non-leaf rows show the arrow, which matches onListItemClick opening a
                // deeper level just for those rows.
                if(isLeaf == 1){
                    arrowImageView.setVisibility(View.INVISIBLE);
                }else{
                    arrowImageView.setVisibility(View.VISIBLE);
                }

                boolean checked = checkList.get(id);
                CheckBox checkbox = (CheckBox)view.findViewById(R.id.check);
                checkbox.setChecked(checked);

                // A new listener is created on each bind to carry this row's id, because recycled
                // views get rebound to other rows.
                CheckBoxListener checkBoxListener = new CheckBoxListener();
                checkBoxListener.id = id;
                checkbox.setOnClickListener(checkBoxListener);
            }
        };
        setListAdapter(adapter);
        // Loader id 0 is the one reloadData restarts, and its results arrive in onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

        CheckBox checkAllButton = (CheckBox) getView().findViewById(R.id.checkBoxCheckAll);
        checkAllButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Forces the control to show as checked even if the click toggled it off, since it
                // acts as a command rather than a state.
                checkAllButton.setChecked(true);

                CheckAllTask checkAllTask = new CheckAllTask();
                // executeParallel runs the task on the parallel thread pool rather than on the
                // serial AsyncTask queue.
                AsyncTaskCompat.executeParallel(checkAllTask);
            }
        });

        CheckBox uncheckAllButton = (CheckBox) getView().findViewById(R.id.checkBoxUncheckAll);
        uncheckAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAllButton.setChecked(false);

                UnCheckAllTask unCheckAllTask = new UnCheckAllTask();
                AsyncTaskCompat.executeParallel(unCheckAllTask);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auto_download_details, null);
        return view;
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches rows under the given parent that are neither invisible nor direct. initCheckList
        // does not filter on direct, so it can hold ids the list never shows.
        FeedCursorLoader loader = new FeedCursorLoader(getActivity(),
                "parentid=? AND invisible=? AND direct=?",
                new String[]{parentId+"","0","0"});
        // Content changes are delivered at most once per second, so a burst of updateFeed calls
        // leads to a single requery.
        loader.setUpdateThrottle(1000);
        return loader;
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(!isIndexMapped && data != null){
            nameIndex = data.getColumnIndex("name");
            idIndex = data.getColumnIndex("_id");
            isLeafIndex = data.getColumnIndex("leaf");
            isIndexMapped = true;
        }
        adapter.swapCursor(data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private void reloadData(){
        getLoaderManager().restartLoader(0, null, this); //唤醒数据查询Loader(CursorLoader)
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = adapter.getCursor();
        // Does nothing when the cursor is missing, closed or not positioned on a row.
        if(c == null || c.isClosed() || c.isAfterLast() || c.isBeforeFirst()){
            return;
        }
        // Reads from the cursor's current row. A non-leaf feed opens a nested level with itself as
        // the parent, while leaves change only through their checkbox.
        int isLeaf = c.getInt(isLeafIndex);
        boolean bLeaf = isLeaf==1;
        long feedSourceId = c.getLong(idIndex);
        if(!bLeaf){// 不是叶子结点，启动subActivity
            Intent intent = new Intent(getActivity(), AutoDownloadDetailsActivity.class);
            intent.putExtra(AutoDownloadDetailsActivity.PARENT_ID, feedSourceId);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Rebuilds the map on the calling thread from every visible child of parentId, making one
     * isFeedAutoDownload query per child.
     */
    private void initCheckList(){
        checkList = new SparseBooleanArray();
        Cursor c = ModelManager.queryFeed(getActivity(), null, "parentid=?"
                + " AND " + "invisible=?",
                new String[]{parentId + "", "0"}, "position ASC");
        int idIndex = c.getColumnIndex("_id");
        while (c.moveToNext()) {
            int id = c.getInt(idIndex);
            boolean isAuto = ModelManager.isFeedAutoDownload(getActivity(), id);
            checkList.put(id, isAuto);
        }
        c.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onActivityCreated, which already built the check list and
        // started the loader. A reload is needed only after a pause, for example on returning from
        // a nested level that changed flags.
        if(paused){
            initCheckList();
            reloadData();
            paused = false;
        }

        UIUtils.setKeepScreenOn(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Writes the row's new state to its own feed and then propagates it. Example: checking child 7
     * under parent 3 sets autodownload=1 on both 7 and 3. Unchecking 7 clears 7, and clears 3 only
     * when countSubAutoDownloadFeed(3) returns 0. On the root level the children of the clicked
     * feed follow it instead.
     */
    private class CheckBoxListener implements View.OnClickListener{
        int id;
        @Override
        public void onClick(View v) {
            CheckBox checkbox = (CheckBox)v;
            boolean isChecked = checkbox.isChecked();
            // The map is updated before the database so the rebound row shows the new state before
            // the loader requeries.
            checkList.put(id, isChecked);
            if(isChecked){
                ContentValues values = new ContentValues();
                values.put("autodownload", 1);
                ModelManager.updateFeed(getActivity(), values, "_id=?",
                        new String[]{id+""});
                // 当他的子节点被选中，它自己必定被选中，所以把它的autodownload标记设回1
                if(parentId != -1){
                    ModelManager.updateFeed(getActivity(), values, "_id=?",
                            new String[]{parentId+""});
                }else{// 如果他本身是根节点，我们就把它的子节点都跟着选中。
                    ModelManager.updateFeed(getActivity(), values, "parentid=?",
                            new String[]{id+""});
                }
            }else{
                ContentValues values = new ContentValues();
                values.put("autodownload", 0);
                ModelManager.updateFeed(getActivity(), values, "_id=?",
                        new String[]{id+""});
                if(parentId != -1){
                    int autodownloadCount = ModelManager.countSubAutoDownloadFeed(getContext(),
                            parentId);
                    // 当一个子节点没有被选中时，它的父节点未必不被选中，因为还有其他子节点被选中
                    // 但是如果所有子节点都不被选中了，它的父节点也就不被选中了。
                    if(autodownloadCount == 0){
                        ModelManager.updateFeed(getActivity(), values, "_id=?",
                                new String[]{parentId+""});
                    }
                }else{
                    ModelManager.updateFeed(getActivity(), values, "parentid=?",
                            new String[]{id+""});
                }
            }
            // Only the loader restarts here; checkList already holds this row's state, and the
            // parent or children touched above are not rows of this list.
            reloadData();
        }
    }

    /**
     * Clears autodownload in the background. On the root level every feed row is cleared with no
     * filter; otherwise all children of parentId, invisible ones included, and the parent itself
     * are cleared.
     */
    private class UnCheckAllTask extends AsyncTask<Void, Void, Void>{
        // Taken when the task is made, since getActivity() is null once the fragment is detached.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Leaving or a rotation may have detached the fragment while the task ran.
            if(getActivity() == null){
                return;
            }
            // These run on the main thread after the writes finish, so the rebuilt check list sees
            // the new flags.
            initCheckList();
            reloadData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentValues values = new ContentValues();
            values.put("autodownload", 0);

            if (parentId == -1) {
                ModelManager.updateFeed(context, values, null, null);
            } else {
                ModelManager.updateFeed(context, values, "parentid=?",
                        new String[]{parentId + ""});
                ModelManager.updateFeed(context, values, "_id=?",
                        new String[]{parentId + ""});
            }
            return null;
        }
    }
    /**
     * Sets autodownload to 1 for visible feeds only: all of them on the root level, and otherwise
     * the visible children of parentId plus the parent itself.
     */
    private class CheckAllTask extends AsyncTask<Void, Void, Void> {
        // Taken when the task is made, since getActivity() is null once the fragment is detached.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The same detached-fragment guard as in UnCheckAllTask, because initCheckList and
            // reloadData need an attached fragment.
            if(getActivity() == null){
                return;
            }
            initCheckList();
            reloadData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentValues values = new ContentValues();
            values.put("autodownload", 1);

            if (parentId == -1) {
                ModelManager.updateFeed(context, values, "invisible=?",
                        new String[]{"0"});
            } else {
                ModelManager.updateFeed(context, values, "parentid=?"
                        + " AND " + "invisible=?", new String[]{parentId + "", "0"});
                ModelManager.updateFeed(context, values, "_id=?",
                        new String[]{parentId + ""});
            }
            return null;
        }
    }
}
