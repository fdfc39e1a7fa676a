/*
 * Hosts one level of the auto-download feed tree. It reads the parent feed id from its launch
 * intent, using -1 when the extra is absent, and passes it to an AutoDownloadDetailsFragment in
 * the content container. Opening a non-leaf row in that fragment starts another instance of this
 * activity, so each tree level sits on the back stack.
 */
package com.talvito.news.us;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * 自动下载的二级菜单的Activity
 */
public class AutoDownloadDetailsActivity extends AppCompatActivity{
    /**
     * Key for a long feed id, used both as the intent extra and as the fragment argument that
     * names whose children are listed.
     */
    public static final String PARENT_ID = "com.talvito.news.us.AutoDownloadDetailsActivity.PARENT_ID";
    private long parentId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.noad_toolbar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);
        actionBar.setSubtitle(R.string.check_for_auto_download);

        Intent intent =  getIntent();
        // -1 marks the root level, and the fragment's check logic branches on exactly that value.
        parentId = intent.getLongExtra(PARENT_ID, -1);

        // Create and add the fragment to this activity.
        createAndAddFragment();
    }

    private void createAndAddFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Skips creation when the container already holds a fragment, as after re-creation when
        // the fragment manager has restored it.
        if (fragmentManager.findFragmentById(R.id.contentContainer) == null) {
            AutoDownloadDetailsFragment autoDownloadDetailsFragment = new AutoDownloadDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putLong(AutoDownloadDetailsActivity.PARENT_ID, parentId);
            autoDownloadDetailsFragment.setArguments(bundle);
            fragmentManager.beginTransaction()
                    .replace(R.id.contentContainer, autoDownloadDetailsFragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When opened from the widget, tell the widget to show its first item again.
        if(getIntent().hasExtra("StartFromWidget")){
            Intent intent = new Intent(AutoDownloadDetailsActivity.this, NewsAppWidgetProvider.class);
            intent.setAction(NewsAppWidgetProvider.ACTION_WIDGET_FIRST);
            sendBroadcast(intent);
        }
    }

    /**
     * Every launch from here, including nested levels opened from the fragment's list, is followed
     * by NewsApplication.setEnterAnimation; finish pairs with setLeaveAnimation the same way.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        NewsApplication.setEnterAnimation(this);
    }
    @Override
    public void finish() {
        super.finish();
        NewsApplication.setLeaveAnimation(this);
    }
}
