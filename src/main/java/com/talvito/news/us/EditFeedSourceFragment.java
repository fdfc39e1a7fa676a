/*
 * Shows one level of the feed source tree for editing. onActivityCreated reads the parent id from
 * the arguments, binds the rows through a cursor adapter and starts loader 0. That loader is a
 * FeedCursorLoader that selects the rows with that parentid, ordered by position, and its cursors
 * are swapped into the adapter. Ticking a row's box writes its invisible flag straight to the
 * database. A click on a row that is not a leaf opens another EditFeedSourceActivity one level
 * down, carrying that row's id and name.
 */
package com.talvito.news.us;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.us.model.FeedCursorLoader;
import com.talvito.news.us.model.ModelManager;

/**
 * Lists every child of the parent feed, hidden ones too, with a checkbox that shows or hides
 * it; rows with children open the next level.
 */
public class EditFeedSourceFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;
    private long parentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments or no stored id, parentId is -1, which is the parentid replaceFeeds
        // gives top-level outlines, so the screen then lists the root sources.
        parentId = getArguments() == null ? -1 : getArguments().getLong(EditFeedSourceActivity.PARENT_FEED_ID, -1);

        adapter = new SimpleCursorAdapter(getActivity(), R.layout.auto_download_details_item, null,
                new String[]{"name"}, new int[]{R.id.main_text}, 0) {
            @Override
            public void bindView(View view, android.content.Context context, Cursor cursor) {
                ((TextView) view.findViewById(R.id.main_text)).setText(cursor.getString(cursor.getColumnIndex("name")));
                boolean leaf = cursor.getInt(cursor.getColumnIndex("leaf")) == 1;
                // INVISIBLE rather than GONE keeps the arrow's space, so leaf and non-leaf rows
                // line up.
                view.findViewById(R.id.arrowImage).setVisibility(leaf ? View.INVISIBLE : View.VISIBLE);

                // Final so that the click listener built in this bind writes to this row's _id; a
                // recycled view gets a new listener on its next bind.
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.check);
                // Checked means shown: a row whose invisible column is 0 is ticked.
                checkbox.setChecked(cursor.getInt(cursor.getColumnIndex("invisible")) == 0);
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContentValues values = new ContentValues();
                        // The checkbox has already toggled when onClick runs, so a tick stores 0
                        // and an untick stores 1. updateFeed notifies the feeds URI, so the loader
                        // reloads and the row is bound again.
                        values.put("invisible", ((CheckBox) v).isChecked() ? 0 : 1);
                        ModelManager.updateFeed(getActivity(), values, "_id=?", new String[]{"" + id});
                    }
                });
            }
        };
        setListAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = adapter.getCursor();
        // Leaf rows do nothing on click. Moving the adapter's cursor to the clicked position lets
        // the code read that row's leaf flag and name; the id argument is the row's _id, as
        // SimpleCursorAdapter supplies it.
        if (c != null && c.moveToPosition(position) && c.getInt(c.getColumnIndex("leaf")) != 1) {
            Intent intent = new Intent(getActivity(), EditFeedSourceActivity.class);
            intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, id);
            intent.putExtra(FeedItemActivity.SITE_NAME, c.getString(c.getColumnIndex("name")));
            getActivity().startActivity(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new FeedCursorLoader(getActivity(), "parentid=?", new String[]{"" + parentId});
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; FeedCursorLoader closes it in deliverResult once
        // the new one has been handed over.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
