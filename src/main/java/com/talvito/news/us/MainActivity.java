/*
 * The launcher screen. It installs the toolbar as the action bar and hosts MainFragment in
 * contentContainer, and its menu opens the edit and settings screens. Every start goes through the
 * overridden startActivity, so it plays the fade transition, and finish plays the slide-out
 * transition.
 */
package com.talvito.news.us;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher activity: the top-level news sources, with Edit and Settings in its menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.noad_toolbar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow));

        FragmentManager fm = getSupportFragmentManager();
        // After a rotation or other recreation, the fragment manager restores the fragment already
        // there. Adding one only when the container is empty avoids stacking a second copy on top
        // of it.
        if (fm.findFragmentById(R.id.contentContainer) == null) {
            fm.beginTransaction()
                    .replace(R.id.contentContainer, new MainFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            startActivity(new Intent(this, EditFeedSourceActivity.class));
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Any other item, such as the home button, is left to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so a change made in Settings takes effect on return.
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must follow startActivity or finish directly for it to apply
        // to that transition.
        NewsApplication.setEnterAnimation(this);
    }

    @Override
    public void finish() {
        super.finish();
        NewsApplication.setLeaveAnimation(this);
    }
}
