package com.talvito.news.us.model;

/**
 * Told when stored feed items have changed, possibly from a background thread.
 */
public interface DataChangedListener {
    void onDataChanged();
}
