/*
 * Opens the feed-source editor: it sets up the toolbar, picks a subtitle from the launch extras,
 * and places an EditFeedSourceFragment that receives those same extras. A PARENT_FEED_ID other
 * than -1 means one site is being edited, named by the SITE_NAME extra; otherwise the generic
 * editing subtitle is shown.
 */
package com.talvito.news.us;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class EditFeedSourceActivity extends AppCompatActivity{
    public static final String PARENT_FEED_ID = "com.talvito.news.us.EditFeedSourceActivity.ParentFeedId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.noad_toolbar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        Bundle bundle = getIntent().getExtras();
        // With a parent feed id the subtitle names the site being edited.
        if(bundle!=null && bundle.getLong(PARENT_FEED_ID, -1) != -1){
            String siteName = bundle.getString(FeedItemActivity.SITE_NAME);
            // Puts the site name in single quotes after the edit_site text; a missing SITE_NAME
            // appears as the text null through string concatenation.
            String subtitle = getString(R.string.edit_site) + " '" + siteName + "'";
            actionBar.setSubtitle(subtitle);
        }else{
            actionBar.setSubtitle(R.string.editing);
        }

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
        toolbar.setOverflowIcon(drawable);

        FragmentManager fm = getSupportFragmentManager();
        // Adds the fragment only into an empty container, so a fragment restored after re-creation
        // is kept.
        if (fm.findFragmentById(R.id.contentContainer) == null) {
            EditFeedSourceFragment editFeedSourceFragment = new EditFeedSourceFragment();
            // The whole extras bundle is passed on unchanged, or null when the intent had none, so
            // the fragment reads PARENT_FEED_ID and SITE_NAME under the same keys.
            editFeedSourceFragment.setArguments(bundle);
            fm.beginTransaction()
                    .replace(R.id.contentContainer, editFeedSourceFragment)
                    .commit();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        UIUtils.setKeepScreenOn(this);
    }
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
